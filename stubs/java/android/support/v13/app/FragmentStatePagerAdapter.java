// Stand-in for the support-v13 FragmentStatePagerAdapter, which is not served here: a pager adapter over platform fragments that keeps only the state of pages out of view.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Each page is a platform Fragment made by {@link #getItem(int)} and added to the pager's
 * container. A page the pager destroys is removed, and its saved state is given back to the
 * fragment made when the page comes again. The fragment transaction of one update is committed in
 * {@link #finishUpdate(ViewGroup)}.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private static final String LOG_TAG = "FragmentStatePagerAdapter";
	private static final String KEY_STATES = "states";
	private static final String KEY_FRAGMENT = "f";

	private final FragmentManager mFragmentManager;
	private FragmentTransaction mTransaction = null;

	/** Saved state of each destroyed page, by position. */
	private final ArrayList<Fragment.SavedState> mSavedStates = new ArrayList<Fragment.SavedState>();
	/** Fragment of each live page, by position. */
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private Fragment mPrimaryItem = null;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * Makes a new fragment for the page at the position.
	 */
	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position < mFragments.size() && mFragments.get(position) != null) {
			return mFragments.get(position);
		}
		if (mTransaction == null) {
			mTransaction = mFragmentManager.beginTransaction();
		}
		Fragment fragment = getItem(position);
		if (position < mSavedStates.size() && mSavedStates.get(position) != null) {
			fragment.setInitialSavedState(mSavedStates.get(position));
		}
		while (mFragments.size() <= position) {
			mFragments.add(null);
		}
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		mFragments.set(position, fragment);
		mTransaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (mTransaction == null) {
			mTransaction = mFragmentManager.beginTransaction();
		}
		while (mSavedStates.size() <= position) {
			mSavedStates.add(null);
		}
		mSavedStates.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
		if (position < mFragments.size()) {
			mFragments.set(position, null);
		}
		if (fragment == mPrimaryItem) {
			mPrimaryItem = null;
		}
		mTransaction.remove(fragment);
	}

	/**
	 * The page in view gets the menu and the visible hint; the one before loses them.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment == mPrimaryItem) {
			return;
		}
		if (mPrimaryItem != null) {
			mPrimaryItem.setMenuVisibility(false);
			mPrimaryItem.setUserVisibleHint(false);
		}
		if (fragment != null) {
			fragment.setMenuVisibility(true);
			fragment.setUserVisibleHint(true);
		}
		mPrimaryItem = fragment;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mTransaction != null) {
			mTransaction.commitNowAllowingStateLoss();
			mTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	/**
	 * Saves the states of destroyed pages and a reference to each live fragment.
	 */
	@Override
	public Parcelable saveState() {
		Bundle state = new Bundle();
		if (!mSavedStates.isEmpty()) {
			state.putParcelableArray(KEY_STATES, mSavedStates.toArray(new Fragment.SavedState[mSavedStates.size()]));
		}
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			if (fragment != null && fragment.isAdded()) {
				mFragmentManager.putFragment(state, KEY_FRAGMENT + i, fragment);
			}
		}
		return state.isEmpty() ? null : state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state == null) {
			return;
		}
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(loader);
		mSavedStates.clear();
		mFragments.clear();
		Parcelable[] states = bundle.getParcelableArray(KEY_STATES);
		if (states != null) {
			for (Parcelable s : states) {
				mSavedStates.add((Fragment.SavedState) s);
			}
		}
		for (String key : bundle.keySet()) {
			if (!key.startsWith(KEY_FRAGMENT) || key.equals(KEY_STATES)) {
				continue;
			}
			int position = Integer.parseInt(key.substring(KEY_FRAGMENT.length()));
			Fragment fragment = mFragmentManager.getFragment(bundle, key);
			if (fragment == null) {
				Log.w(LOG_TAG, "restoreState: no fragment for " + key);
				continue;
			}
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
			fragment.setMenuVisibility(false);
			mFragments.set(position, fragment);
		}
	}
}
