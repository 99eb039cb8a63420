package jp.zensatec.ebireader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.zensatec.ebireader.net.EBIDownloadServiceHB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StandInServer;

/**
 * Runs the app in Robolectric as Android would: from the manifest's launcher, starting each
 * activity the app starts, handing results back to the caller, answering permission requests
 * as a user who grants them, and saving a PNG of each screen under target/screens/.
 */
public class AppRunner {

	public final Application app = RuntimeEnvironment.getApplication();

	/** Each activity reached, in order. */
	public final List<Activity> reached = new ArrayList<Activity>();

	private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<ActivityController<? extends Activity>>();

	private final List<Dialog> mShownDialogs = new ArrayList<Dialog>();

	private final List<Object> mAnswered = new ArrayList<Object>();

	private final List<ShadowActivity.IntentForResult> mPending = new ArrayList<ShadowActivity.IntentForResult>();

	/** The activity on top when each started one came up: its caller. */
	private final java.util.Map<Intent, Activity> mCallers = new java.util.IdentityHashMap<Intent, Activity>();

	private final List<Activity> mDelivered = new ArrayList<Activity>();

	private int mShot;

	/** Exceptions that would have crashed the app on a device (Android's own default handler). */
	public final List<Throwable> crashes = new ArrayList<Throwable>();

	public AppRunner() {
		// A device with its built-in storage mounted.
		Environment.getExternalStorageDirectory().mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		// with 2 GB free (4 KB blocks)
		org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		org.robolectric.shadows.ShadowStatFs.registerStats(app.getExternalFilesDir(null).getParentFile(), 1 << 20, 1 << 19, 1 << 19);
		// The native graphics runtime looks up the java.nio buffer classes once, on first use; done
		// here on the test thread, an app thread that is interrupted (a cancelled task) cannot be
		// the one that does it and fail.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		// On a device the first WebView enables CookieSyncManager; Robolectric's WebView does not.
		android.webkit.CookieSyncManager.createInstance(app);
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			crashes.add(e);
			System.out.println("crash in " + t.getName() + ":");
			e.printStackTrace(System.out);
		});
		bindableServices();
		// A new process: an AsyncTask still running from an earlier run does not hold up this run's
		// serial queue, and the book state store of an earlier run (a singleton with its own thread) is gone.
		android.os.AsyncTask.setDefaultExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());
		try {
			java.lang.reflect.Field f = jp.zensatec.ebireader.db.BookExtraDataManager.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The download service that the app binds by component (net.EBIDownloadServiceHB) answers a
	 * bind with its own binder, as on Android (Robolectric hands a null binder otherwise).
	 */
	private void bindableServices() {
		ComponentName cn = new ComponentName(app, EBIDownloadServiceHB.class);
		Intent intent = new Intent().setComponent(cn);
		IBinder binder = Robolectric.buildService(EBIDownloadServiceHB.class, intent).create().get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, binder);
		// net.EBIDownloadService answers its action (DownloadActivity)
		cn = new ComponentName(app, jp.zensatec.ebireader.net.EBIDownloadService.class);
		intent = new Intent(jp.zensatec.ebireader.net.IEBIDownload.class.getName()).setComponent(cn);
		binder = Robolectric.buildService(jp.zensatec.ebireader.net.EBIDownloadService.class, intent).create().get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, binder);
	}

	private static StandInServer sServer;

	/**
	 * The stand-in server, started once per JVM with the property ebireader.server pointing at it
	 * (some classes keep the URLs they read when they load, so all tests share one server).
	 */
	public static synchronized StandInServer server() {
		if (sServer == null) {
			try {
				sServer = StandInServer.start(0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("ebireader.server", sServer.base());
		}
		return sServer;
	}

	/** Starts the launcher activity of the manifest. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/** Creates, starts and resumes the activity the intent names. */
	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		ComponentName cn = intent.getComponent();
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
			mCallers.put(intent, current());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			mControllers.add(c);
			reached.add(c.get());
			System.out.println("activity reached: " + cls.getSimpleName());
			screenshot(c.get().getWindow().getDecorView(), cls.getSimpleName());
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The last activity reached that is not finished. */
	public Activity current() {
		for (int i = reached.size() - 1; i >= 0; i--) {
			if (!reached.get(i).isFinishing()) return reached.get(i);
		}
		return null;
	}

	/** Runs the main looper, starting what the app starts, until an activity of cls is reached. */
	public <T extends Activity> T runUntil(Class<T> cls, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			T found = step(cls);
			if (found != null) return found;
		}
		return null;
	}

	/** Runs the main looper for a while, starting what the app starts. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) step(null);
	}

	private long mLastStep;

	private <T extends Activity> T step(Class<T> cls) {
		// The paused looper's clock moves only when told: move it as real time passes, so that
		// delayed posts (loaders, debounced reloads) run as on a device.
		long now = System.currentTimeMillis();
		long passed = mLastStep == 0 ? 0 : Math.min(now - mLastStep, 100);
		mLastStep = now;
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(passed));
		for (ActivityController<? extends Activity> c : mControllers) {
			if (!c.get().isDestroyed()) finishPageLoads(c.get().getWindow().getDecorView());
		}
		for (Dialog d : mShownDialogs) {
			if (d.isShowing()) finishPageLoads(d.getWindow().getDecorView());
		}
		grantRequestedPermissions();
		deliverResults();
		// An activity that finished itself goes away (paused, stopped, destroyed), as on Android.
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(mControllers)) {
			if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && !mShownDialogs.contains(d)) {
			mShownDialogs.add(d);
			System.out.println("dialog shown");
			screenshot(d.getWindow().getDecorView(), "dialog");
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null && next.getComponent() != null
				&& app.getPackageName().equals(next.getComponent().getPackageName())) {
			Activity a = start(next);
			if (cls != null && cls.isInstance(a)) return cls.cast(a);
		} else if (next != null) {
			System.out.println("outside the app: " + next);
		}
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/** The URL of each WebView's last loadUrl call whose load has finished. */
	private final java.util.Map<WebView, String> mLoaded = new java.util.WeakHashMap<WebView, String>();

	/**
	 * Each page load the app asks for (WebView.loadUrl) finishes, as on a device (where a page that
	 * fails to load finishes too): the WebView's client hears onPageFinished once per call. A call
	 * is told apart by its URL string (Robolectric's WebView keeps the last one as given).
	 */
	private void finishPageLoads(View v) {
		if (v instanceof WebView) {
			WebView w = (WebView) v;
			String url = shadowOf(w).getLastLoadedUrl();
			if (url == null || url == mLoaded.get(w)) return;
			mLoaded.put(w, url);
			if (shadowOf(w).getWebViewClient() != null) shadowOf(w).getWebViewClient().onPageFinished(w, url);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) finishPageLoads(((ViewGroup) v).getChildAt(i));
		}
	}

	/** true: the user denies the permissions the app asks for (default: grants them). */
	public boolean denyPermissions;

	/** A user who grants (or, with denyPermissions, denies) every permission the app asks for. */
	private void grantRequestedPermissions() {
		for (ActivityController<? extends Activity> c : mControllers) {
			ShadowActivity sa = shadowOf(c.get());
			ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
			if (req == null || mAnswered.contains(req)) continue;
			mAnswered.add(req);
			if (!denyPermissions) shadowOf(app).grantPermissions(req.requestedPermissions);
			int[] granted = new int[req.requestedPermissions.length];
			java.util.Arrays.fill(granted, denyPermissions ? -1 : 0);
			c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
		}
	}

	/** An activity started for a result that has finished hands its result to its caller. */
	private void deliverResults() {
		// Robolectric keeps one queue of starts for all activities: the caller is the one that was on
		// top when the started activity came up; a plain startActivity (request code < 0) gets no result.
		for (ActivityController<? extends Activity> c : mControllers) {
			ShadowActivity.IntentForResult ifr;
			while ((ifr = shadowOf(c.get()).getNextStartedActivityForResult()) != null) {
				if (ifr.intent.getComponent() != null && ifr.requestCode >= 0) mPending.add(ifr);
			}
		}
		for (ShadowActivity.IntentForResult ifr : new ArrayList<ShadowActivity.IntentForResult>(mPending)) {
			Activity caller = mCallers.get(ifr.intent);
			if (caller == null) continue; // not come up yet
			for (Activity a : reached) {
				if (a == caller || !a.isFinishing() || mDelivered.contains(a)
						|| !ifr.intent.getComponent().getClassName().equals(a.getClass().getName())) continue;
				mDelivered.add(a);
				mPending.remove(ifr);
				shadowOf(caller).receiveResult(ifr.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				break;
			}
		}
	}

	/** The start command's way in: launcher, EULA agree, bookshelf (null if not reached). */
	public Activity toShelf() {
		launch();
		Activity eula = runUntil(jp.zensatec.ebireader.prefs.ViewEULA.class, 60000);
		if (eula != null) clickWhenShown(eula, R.id.button_ok, 10000);
		Activity shelf = runUntil(jp.zensatec.ebireader.bookshelf.BookshelfActivity.class, 60000);
		run(300);
		return shelf;
	}

	/** A user's tap on a button (DialogInterface.BUTTON_*) of the dialog shown last. */
	public void clickDialog(int which) {
		System.out.println("click dialog button " + which);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		run(200);
	}

	/**
	 * The user's back key in the activity: it finishes and goes away, and the activity below comes
	 * to the front again (stopped while covered, then restarted and resumed).
	 */
	public void back(Activity a) {
		System.out.println("back in " + a.getClass().getSimpleName());
		if (!a.isFinishing()) a.onBackPressed(); // (one that finished itself just goes away)
		for (ActivityController<? extends Activity> c : mControllers) {
			if (c.get() == a && a.isFinishing() && !a.isDestroyed()) c.pause().stop().destroy();
		}
		Activity below = current();
		for (ActivityController<? extends Activity> c : mControllers) {
			if (c.get() == below) c.pause().stop().restart().resume();
		}
		run(200);
	}

	/** The activity goes to the background (paused, stopped) while during runs, then comes back (restarted, resumed). */
	public void away(Activity a, Runnable during) {
		for (ActivityController<? extends Activity> c : mControllers) {
			if (c.get() == a) {
				c.pause().stop();
				during.run();
				c.restart().resume();
			}
		}
		run(200);
	}

	/** The device is turned: the activity is made anew from its saved state, its fragments and dialogs with it. */
	public Activity recreate(Activity a) {
		for (ActivityController<? extends Activity> c : mControllers) {
			if (c.get() == a) {
				reached.add(c.recreate().get());
				run(300);
				return c.get();
			}
		}
		throw new IllegalStateException("not started here: " + a);
	}

	/** The activity's window gets the focus, as Android gives it to the window in front (Robolectric's setup does not). */
	public void focus(Activity a) {
		for (ActivityController<? extends Activity> c : mControllers) {
			if (c.get() == a) c.windowFocusChanged(true);
		}
	}

	/** A user's tap on the view with that id in the activity. */
	public void click(Activity a, int id) {
		View v = a.findViewById(id);
		System.out.println("click " + a.getResources().getResourceEntryName(id) + " in " + a.getClass().getSimpleName());
		v.performClick();
	}

	/** A user's tap on the view with that id once it shows; none if it does not show in time. */
	public void clickWhenShown(Activity a, int id, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!a.findViewById(id).isShown() && System.currentTimeMillis() < end) step(null);
		if (a.findViewById(id).isShown()) click(a, id);
		else System.out.println(a.getResources().getResourceEntryName(id) + " not shown in " + a.getClass().getSimpleName());
	}

	/** Saves a PNG of the view under target/screens/. */
	public File screenshot(View v, String name) {
		int w = v.getWidth() > 0 ? v.getWidth() : app.getResources().getDisplayMetrics().widthPixels;
		int h = v.getHeight() > 0 ? v.getHeight() : app.getResources().getDisplayMetrics().heightPixels;
		if (v.getWidth() == 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, w, h);
		}
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		File f = new File(dir, String.format("%02d-%s.png", ++mShot, name));
		try (FileOutputStream os = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return f;
	}
}
