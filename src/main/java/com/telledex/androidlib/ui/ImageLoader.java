package com.telledex.androidlib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.telledex.androidlib.Config;
import com.telledex.androidlib.crypt.Digest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows images from http URLs in ImageViews. Downloads run in the background and are kept in
 * cacheDir/remote_thumbnail (emptied by prefs/ClearCache) and, decoded, in memory. A view that
 * was given another URL meanwhile (recycled list rows) is left alone.
 */
public class ImageLoader {
	private static final String LOG_TAG = "ImageLoader";

	/**
	 * Shared by all loaders, so screens that come and go start no threads of their own. Daemon
	 * threads: a pending download does not keep the process alive.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, LOG_TAG);
					t.setDaemon(true);
					return t;
				}
			});

	private final File mCacheDir;

	private final float mDensity;

	private final LruCache<String, Bitmap> mMemCache;

	/** The URL each view should show now. */
	private final Map<ImageView, String> mViews =
			Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		mCacheDir = new File(context.getCacheDir(), "remote_thumbnail");
		mDensity = context.getResources().getDisplayMetrics().density;
		// an eighth of the heap, counted in bytes
		mMemCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/** Forgets the URL view was given, so a download still running for it no longer lands there. */
	public void cancelDisplay(ImageView view) {
		mViews.remove(view);
	}

	/**
	 * Shows url in view, scaled down to about width x height dip. Until it is loaded, or if it
	 * cannot be loaded, the view shows defaultRes.
	 */
	public void DisplayImage(final String url, final ImageView view, int defaultRes,
			final int width, final int height) {
		mViews.put(view, url);
		final String key = url + "@" + width + "x" + height;
		Bitmap b = mMemCache.get(key);
		if (b != null) {
			view.setImageBitmap(b);
			return;
		}
		view.setImageResource(defaultRes);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url, (int) (width * mDensity), (int) (height * mDensity));
				if (bitmap == null) return;
				mMemCache.put(key, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mViews.get(view))) view.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	/** The image at url from the file cache, downloaded first if needed; null on failure. */
	private Bitmap load(String url, int width, int height) {
		try {
			File f = new File(mCacheDir, Digest.hash(url, Digest.KEY_MD5));
			if (!f.exists()) download(url, f);
			return decode(f, width, height);
		} catch (Exception e) {
			if (Config.VERBOSE) Log.d(LOG_TAG, "load failed: " + url + " " + e);
			return null;
		} catch (OutOfMemoryError e) {
			if (Config.VERBOSE) Log.d(LOG_TAG, "out of memory: " + url);
			mMemCache.evictAll();
			return null;
		}
	}

	private void download(String url, File f) throws Exception {
		mCacheDir.mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		File tmp = File.createTempFile(f.getName(), ".tmp", mCacheDir);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			tmp.delete();
			throw e;
		} finally {
			conn.disconnect();
		}
		// renamed only when complete, so a broken download is never taken from the cache
		if (!tmp.renameTo(f)) {
			tmp.delete();
			throw new Exception("cannot store " + f);
		}
		if (Config.VERBOSE) Log.d(LOG_TAG, "downloaded " + url);
	}

	/** Decodes f, halving its size while it stays at least width x height pixels. */
	private static Bitmap decode(File f, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), opts);
		int scale = 1;
		while (width > 0 && height > 0
				&& opts.outWidth / (scale * 2) >= width && opts.outHeight / (scale * 2) >= height)
			scale *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		Bitmap b = BitmapFactory.decodeFile(f.getPath(), opts);
		// a file that does not decode is dropped, to be fetched again next time
		if (b == null) f.delete();
		return b;
	}
}
