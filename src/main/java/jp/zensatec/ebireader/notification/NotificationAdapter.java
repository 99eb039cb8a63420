/*
 * Binds stored notifications to list rows that show a date, a message and an optional image
 * downloaded from its URL. getView fills each row, and when a row has an image URL it has not yet
 * requested, it starts an ImageLoader task. The loader fetches the bitmap off the main thread and
 * applies it only if the view is still tagged with that URL. It then calls notifyDataSetChanged so
 * that getView runs again and reveals the image. The ImageView tag is the state shared between the
 * two.
 */
package jp.zensatec.ebireader.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import jp.zensatec.ebireader.Build;
import jp.zensatec.ebireader.R;

public class NotificationAdapter extends ArrayAdapter<NotificationData> {

	private static final String LOG_TAG = "NotificationAdapter";

	private LayoutInflater mLayoutInflater;

	public NotificationAdapter(Context context, int textViewResourceId, List<NotificationData> objects) {
		super(context, textViewResourceId, objects);

		mLayoutInflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NotificationData item = this.getItem(position);

		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			// Reused convertView rows keep the previous item's tag and drawable, and the image
			// logic below compares against them.
			view = mLayoutInflater.inflate(R.layout.prefs_notification_item, null);
		}

		// 配信日表示
		TextView textView1 = (TextView)view.findViewById(R.id.notification_date_textview);
		textView1.setText(item.get_created());

		// メッセージ表示
		TextView textView2 = (TextView)view.findViewById(R.id.notification_message_textview);
		textView2.setText(item.get_mesage());

		// 画像表示
		ImageView imageView = (ImageView)view.findViewById(R.id.notification_image_imageview);
		// The image stays hidden until a later pass confirms a drawable for this URL, so a
		// recycled row never briefly shows another item's picture.
		imageView.setVisibility(View.GONE);
		String imageUrl = item.get_image_url();
		if (imageUrl != null) {
			// The tag holds the URL last requested for this view, compared ignoring case. A
			// download starts only when the URL differs. The call to notifyDataSetChanged after a
			// download runs getView again, and that pass takes the else branch and shows the
			// image if one was set.
			if (imageView.getTag() == null || !imageUrl.equalsIgnoreCase(imageView.getTag().toString())) {
				// 画像URLが変更された場合にのみ画像を取得
				imageView.setTag(imageUrl);
				new ImageLoader(imageView).execute(new String[]{imageUrl});
			} else {
				// すでに画像を取得している場合はそのまま表示
				if (imageUrl.equalsIgnoreCase(imageView.getTag().toString()) && imageView.getDrawable() != null) {
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}

		return view;
	}

	/**
	 * 画像取得
	 */
	private class ImageLoader extends AsyncTask<String, Void, Bitmap> {

		/**
		 * The view is held weakly so that a pending download does not keep a discarded row alive.
		 * onPostExecute returns early once the view has been collected.
		 */
		private WeakReference<ImageView> imageView;
		private String imageUrl;

		private ImageLoader(ImageView imageView) {
			this.imageView = new WeakReference<>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			// The URL is kept in the field so that onPostExecute can check that the view's tag
			// still names it.
			imageUrl = args[0];

			Bitmap bmp = null;
			HttpURLConnection connection = null;
			try {
				URL imageUrl = new URL(args[0]);

				connection = (HttpURLConnection)imageUrl.openConnection();
				connection.setDoInput(true);
				connection.connect();
				bmp = BitmapFactory.decodeStream(connection.getInputStream());

			} catch (Exception e) {
				if (Build.VERBOSE) e.printStackTrace();
			} finally {
				if (connection != null) connection.disconnect();
			}

			if (Build.VERBOSE) Log.d(LOG_TAG, "imageUrl[" + this.imageUrl + "] bmp[" + bmp + "]");
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			ImageView imageView = this.imageView.get();
			if (imageView == null) {
				return;
			}

			// 画像表示
			if (bmp != null && imageUrl.equalsIgnoreCase(imageView.getTag().toString())) {
				imageView.setImageBitmap(bmp);
				imageView.setVisibility(View.VISIBLE);
			} else {
				// On failure the drawable is cleared only when the row still belongs to this URL.
				// This way a later getView pass cannot reveal a stale image, and a row rebound to
				// another URL keeps its own drawable.
				if (imageUrl.equalsIgnoreCase(imageView.getTag().toString())) {
					imageView.setImageDrawable(null);
				}
				imageView.setVisibility(View.GONE);
			}

			NotificationAdapter.this.notifyDataSetChanged();
		}

	}

}
