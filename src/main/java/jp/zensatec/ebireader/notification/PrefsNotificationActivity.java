/*
 * Notification list screen. Each time it starts, it reads the stored messages through
 * NotificationDataManager and shows either an empty-state text or a list filled by a
 * NotificationAdapter. Tapping an item whose category is "1" or "3" opens its URL with an
 * ACTION_VIEW intent. Items of other categories, including those saved by the messaging service
 * with no category, do nothing.
 */
package jp.zensatec.ebireader.notification;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;

public class PrefsNotificationActivity extends ActivityBase {

	public static final String CATEGORY_1 = "1";
	public static final String CATEGORY_3 = "3";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // レイアウトのセット
	    setContentView(R.layout.prefs_notification);
	    setTitle(R.string.notification_title);
	}

	@Override
	protected void onStart() {
		// Loading in onStart rather than onCreate rebuilds the list every time the screen becomes
		// visible, so messages received while the user was away appear on return.
		super.onStart();

		 // プッシュ通知内容取得
		NotificationDataManager gcmDataManager = new NotificationDataManager(this);
		NotificationData[] dataList = gcmDataManager.readMessage();

	    // Zero stored messages (or an unreadable database) shows the empty text instead of the list.
	    if (dataList == null || 0 == dataList.length) {
		    // メッセージが０件だった
		    findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
		    findViewById(R.id.list_view).setVisibility(View.GONE);

	    } else {
		    findViewById(R.id.empty_message).setVisibility(View.GONE);
		    findViewById(R.id.list_view).setVisibility(View.VISIBLE);

		    // ListViewに表示するデータ
		    List<NotificationData> notifications = new ArrayList<NotificationData>();
		    // The adapter gets a mutable list filled from the array.
		    for (NotificationData data : dataList) {
		    	notifications.add(data);
		    }
		    // Resource id 0 is passed because NotificationAdapter.getView inflates its own row
		    // layout and never uses it.
		    NotificationAdapter adapter = new NotificationAdapter(PrefsNotificationActivity.this, 0, notifications);

		    // ListViewのセット
		    ListView listView = (ListView)findViewById(R.id.list_view);
		    listView.setAdapter(adapter);
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            NotificationData gcmData = (NotificationData)((ListView)parent).getItemAtPosition(position);

		            if (Build.VERBOSE) Log.d(LOG_TAG, String.valueOf(gcmData.get_category()));
		            // For categories 1 and 3, the stored url is parsed and handed to whichever app
		            // handles ACTION_VIEW.
		            if (CATEGORY_1.equals(gcmData.get_category()) || CATEGORY_3.equals(gcmData.get_category())) {
		            	if (Build.VERBOSE) Log.d(LOG_TAG, gcmData.get_url());
		            	Uri uri = Uri.parse(gcmData.get_url());
		            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		            	startActivity(intent);
		            }
		        }
		    });
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        // The home button simply closes this screen.
        case android.R.id.home:
        	finish();
            return true;

        }

        return super.onOptionsItemSelected(item);
	}

}
