/*
 * Shows at most one BookList in a two-page pager: position 0 is a shared placeholder page and
 * position 1 is the list, and with no list the pager has no pages. set and clear swap the list and
 * call notifyDataSetChanged. After that, getItemPosition drops any fragment that is neither the
 * placeholder nor the current list. clear also marks the old list hidden and on the dead stack.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;

public class BookStackPagerAdapter extends FragmentStatePagerAdapter {
	private static final String LOG_TAG = BookStackPagerAdapter.class.getSimpleName();

    /**
     * One instance serves position 0, and any position above 1, for the adapter's whole life.
     */
    private PagerDummyFragment start = new PagerDummyFragment();
    private BookList mBookList;

	public BookStackPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
    	// Position 1 is the only one that yields the list.
    	if (mBookList == null || position > 1) {
    		return start;
    	}
        if (position == 0) {
            return start;
        } else if (position > 0) {
            return this.mBookList;
        }
		return null;
	}

	@Override
	public int getCount() {
		if (mBookList == null) {
			return 0;
		}
		return 2;/*ダミーとコンテンツ*/
	}

    public BookList getBookList() {
        return mBookList;
    }

    /**
     * すべて破棄
     */
	public void clear() {
        if (Build.VERBOSE) Log.v(LOG_TAG, "clear");
        if (this.mBookList != null) {
            // The outgoing list is flagged before the reference is lost, since nothing here can
            // reach it afterwards.
            this.mBookList.mVisibleToUser = false;
            this.mBookList.isOnDeadStack = true;
        }
		mBookList = null;
		notifyDataSetChanged();
	}

	/** A BookList replaced by set or clear leaves the pager. */
	@Override
	public int getItemPosition(Object object) {
		return (object == start || object == mBookList) ? POSITION_UNCHANGED : POSITION_NONE;
	}

	public void set(BookList frag) {
		this.mBookList = frag;
		notifyDataSetChanged();
	}

    /**
     * Fills position 0 with the booklist_dummy layout and holds no state.
     */
    public static class PagerDummyFragment extends Fragment {
        private static final String LOG_TAG = PagerDummyFragment.class.getSimpleName();
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            if (Build.VERBOSE) Log.d(LOG_TAG, "onCreateView()");
            return inflater.inflate(R.layout.booklist_dummy, container, false);
        }
    }

}
