/*
 * Hosts ECBookInfo as a full screen: the BOOK_ID intent extra becomes the fragment's book ID
 * argument, with finishAtClose set so closing the fragment ends this activity. Without that extra
 * the activity finishes at once.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.R;

/**
 * Activity that displays same series books information.
 */
public class ECBookInfoActivity extends ActivityBase {
    /**
     * The embedded series-list fragment, created only when the BOOK_ID extra is present.
     */
    private Fragment ecBook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ecbook_main);

        Intent i = getIntent();
        if (i != null && i.hasExtra("intent.arg.BOOK_ID")) {
            ecBook = new ECBookInfo();
            Bundle b = new Bundle();
            b.putString(ECBookInfo.ARG_BOOK_ID, i.getStringExtra("intent.arg.BOOK_ID"));
            // readNormal is not set, so selfBookID stays null and no row is disabled on this
            // screen.
            b.putBoolean(ECBookInfo.ARG_FINISH_AT_CLOSE, true);
            ecBook.setArguments(b);
            FragmentTransaction tr = getFragmentManager().beginTransaction();
            tr.replace(R.id.embedded, ecBook, null);
            tr.commit();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The Up button simply finishes the activity.
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
