/*
 * Supplies a pager with one BookList page per folder, taking the folders from setData, which
 * flattens grouped lists into a single ordered list. The frags map ties each position to the page
 * getItem made for it. destroyItem removes that entry and marks the page as on the dead stack.
 * After each notifyDataSetChanged, getItemPosition uses the map to keep a page only while its
 * position still holds the same folder id. setPrimaryItem records the page now shown, which
 * getCurrentItem reads back.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class BookListPagerAdapter extends FragmentStatePagerAdapter {
	private static final String LOG_TAG = BookListPagerAdapter.class.getSimpleName();

	private List<ListItemFolder> folders;

    /**
     * Live pages by position, filled by getItem and emptied by destroyItem; getChildren hands out
     * this same map, so callers see later changes.
     */
    SparseArray<BookList> frags = new SparseArray<BookList>();

	public BookListPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (folders == null) {
			return null;
		}
		if (position < 0 || position >= folders.size()) {
			return null;
		}
		ListItemFolder folder = folders.get(position);
		BookList target = new BookList();
		// The page learns its folder only from this Bundle, which getItemPosition later reads back
		// to compare ids.
		target.setArguments(folder.toBundle());
        frags.put(position, target);
		return target;
	}

	@Override
	public int getCount() {
		if (folders == null) {
			return 0;
		}
		return folders.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (folders == null) {
			return null;
		}
		if (position < 0 || position >= folders.size()) {
			return null;
		}
		return folders.get(position).name;
	}

	public ListItemFolder getListItem(int position) {
		if (folders == null) {
			return null;
		}
		if (position < 0 || position >= folders.size()) {
			return null;
		}
		return folders.get(position);
	}

	/**
	 * @param result 書籍フォルダ、ブックシェルフ情報の取得結果
	 * @return true:このadapterが持っていたデータが変化した false:変化しなかった
	 */
	public boolean setData(@Nullable List<List<ListItemFolder>> result) {
		// Null or empty input clears the pager and always counts as a change.
		if (result == null || result.size() < 1) {
			folders = null;
			notifyDataSetChanged();
			return true;
		}
		// Groups are joined in order, so [[A, B], [C]] gives pages A, B, C.
		List<ListItemFolder> tmp = new ArrayList<>();
        for (List<ListItemFolder> folder: result) {
			tmp.addAll(folder);
		}
		// Compared before the swap; notifyDataSetChanged runs whether or not the ids changed.
		boolean mod = compareFolderList(folders, tmp);
		folders = tmp;
		notifyDataSetChanged();
		return mod;
	}

	/**フォルダIDの並びを比較し、違いがあればtrue*/
	private boolean compareFolderList(@Nullable List<ListItemFolder> a, @Nullable List<ListItemFolder> b) {
		// Only the id sequence counts: a renamed folder at the same place is not a change, while
		// the same ids in a new order are.
		if (a == null || b == null || a.size() != b.size()) {
			return true;
		}
		for (int i = 0; i < folders.size(); i++) {
			if (a.get(i).id != b.get(i).id) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getItemPosition(Object object) {
		// A page stays only while its position still holds the folder it was made for; any other
		// page is made again by getItem.
		if(object instanceof BookList){
			// indexOfValue matches by reference, so only a page still recorded in frags can stay.
			int index = frags.indexOfValue((BookList)object);
			ListItemFolder folder = (index < 0) ? null : getListItem(frags.keyAt(index));
			Bundle args = ((BookList)object).getArguments();
			if(folder != null && args != null && folder.id == new ListItemFolder(args).id){
				return PagerAdapter.POSITION_UNCHANGED;
			}
		}
		return PagerAdapter.POSITION_NONE;
	}

	/**破棄されたフラグメントをデッドスタック扱いにする*/
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
    	// The entry is removed after marking, so frags holds only pages the pager still has.
    	BookList f = frags.get(position);
    	if (f != null) {
    		f.isOnDeadStack = true;
    	}
        frags.remove(position);
    }

    public SparseArray<BookList> getChildren() {
    	return frags;
    }

	private BookList mCurrentItem = null;
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		if (object instanceof BookList) {
			mCurrentItem = (BookList) object;
		} else {
			mCurrentItem = null;
		}
		super.setPrimaryItem(container, position, object);
	}

	@Nullable
	public BookList getCurrentItem(){
		return mCurrentItem;
	}

}
