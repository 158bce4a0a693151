package com.dorsanor.swinfen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.SwinfenRequest;

import org.json.JSONObject;

import standin.CaseServer;

/**
 * The device's part for tests and the start: starts the stand-in server once per JVM and points
 * the app at it, launches the app, starts the activities it asks for, hands results back when
 * they finish, and reads the screen.
 */
public class Host {

	/**
	 * Starts the stand-in server, once per JVM, on the port of the app's base URL (the
	 * swinfen.base_url setting that the build gives the JVM).
	 */
	public static synchronized Object server() {
		Object server = System.getProperties().get("standin.server");
		if (server == null) {
			try {
				server = CaseServer.start(new java.net.URL(Global.BASE_URL).getPort());
			} catch (java.net.MalformedURLException e) {
				throw new RuntimeException(e);
			}
			System.getProperties().put("standin.server", server);
		}
		return server;
	}

	static class Screen {
		ActivityController<? extends Activity> controller;
		Screen caller;
		int requestCode = -1;
		Intent intent;
	}

	public final ArrayList<Screen> stack = new ArrayList<Screen>();
	/** Intents the app sent outside itself (camera, gallery, viewers), in order. */
	public final ArrayList<Intent> outside = new ArrayList<Intent>();

	/** Launches the manifest's LAUNCHER activity with the launcher intent. */
	public static Host launch() {
		server();
		return new Host().open(launcher());
	}

	/** The launcher intent, as tapping the app's icon sends it. */
	public static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Starts a screen of the app with the intent that its caller gives. */
	public Host open(Intent intent) {
		start(intent, null, -1);
		return pump(0);
	}

	/**
	 * Logs in to the stand-in server through the app's own request, which keeps the session
	 * cookie, and saves the user as the login screen does.
	 */
	public static void signIn(String user, String pass) throws Exception {
		server();
		Global.USER_TYPE = post("m_login.php", "user", user, "pass", pass).getString("u_type");
		RuntimeEnvironment.getApplication().getSharedPreferences(Global.SHARED_PREF_KEY, 0).edit()
				.putString("username", user)
				.putString("user_type", Global.USER_TYPE).commit();
	}

	/** Sends an action with its fields to the stand-in server as the signed-in user. */
	public static JSONObject post(String action, String... keysAndValues) throws Exception {
		Bundle params = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new JSONObject(new SwinfenRequest(RuntimeEnvironment.getApplication()).request(
				action, params, "POST"));
	}

	/** An 8x8 red PNG image, xray.png, in the app's cache folder. */
	public static java.io.File redImage() throws Exception {
		java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(),
				"xray.png");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8,
				android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.RED);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100,
				new java.io.FileOutputStream(file));
		return file;
	}

	/**
	 * A referrer's new case with xray.png attached, allocated by the sysop to Ben Adams; returns
	 * its row of the case list. The referrer stays signed in.
	 */
	public static Bundle newCase(String patient) throws Exception {
		signIn("referrer", "refpass");
		String rec = post("m_create_referral.php").getString("msg_id");
		post("m_attach_file.php", "rec_no", rec, "upfile", redImage().getPath(), "description",
				"Chest film", "upload", "yes");
		post("m_store_referral_info.php", "lastrec", rec, "patient", patient, "location", "St Mary",
				"country", "Kenya", "sex", "Female", "age", "42", "age_unit", "Years",
				"referral_msg", "Cough for a month");
		String no = post("m_display_users_cases.php").getJSONArray("cases").getJSONObject(0)
				.getString("case_no");
		signIn("sysop", "oppass");
		post("m_allocate.php", "recno", no, "specialist", "2");
		signIn("referrer", "refpass");
		return com.dorsanor.swinfen.util.JSONToBundleConverter.Convert(post(
				"m_display_users_cases.php").getJSONArray("cases").getJSONObject(0));
	}

	/** Opens a case's details as the case list does, and lets them load. */
	public Host openCase(Bundle row) {
		return open(new Intent(RuntimeEnvironment.getApplication(),
				com.dorsanor.swinfen.activities.SingleCaseActivity.class).putExtra("case", row)
				.putExtra("needSpAllocation", true)).pump(1500);
	}

	@SuppressWarnings("unchecked")
	void start(Intent intent, Screen caller, int requestCode) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent
					.getComponent().getClassName());
			if (!stack.isEmpty() && !top().isFinishing()) {
				front(stack.get(stack.size() - 1).controller, false).pause().stop();
			}
			Screen s = new Screen();
			s.caller = caller;
			s.requestCode = requestCode;
			s.intent = intent;
			stack.add(s);
			s.controller = Robolectric.buildActivity(c, intent);
			front(s.controller.setup(), true);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The device shows the front screen's window and gives it the focus; it takes both from the
	 * screen that another covers.
	 */
	private static ActivityController<? extends Activity> front(
			ActivityController<? extends Activity> screen, boolean front) {
		View window = screen.get().getWindow().getDecorView();
		if (window.getViewRootImpl() != null) {
			// Robolectric shows no window: its views read it as gone unless the device says so.
			ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"),
					"mWindowVisibility", front ? View.VISIBLE : View.GONE);
			screen.windowFocusChanged(front);
		}
		return screen;
	}

	public Activity top() {
		return stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> c) {
		return (T) top();
	}

	/** Runs the app for ms of real time, starting and closing screens as it asks. */
	public Host pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			boolean changed = true;
			while (changed) {
				changed = false;
				Application app = RuntimeEnvironment.getApplication();
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null) {
					// Robolectric logs each start twice: here, and with its request code for the
					// top screen, which made it.
					Screen s = stack.isEmpty() ? null : stack.get(stack.size() - 1);
					route(next, s, s == null ? -1 : shadowOf(s.controller.get())
							.getNextStartedActivityForResult().requestCode);
					changed = true;
				}
				for (int i = stack.size() - 1; i >= 0; i--) {
					Screen s = stack.get(i);
					if (s.controller.get().isFinishing()) {
						close(s);
						changed = true;
						break;
					}
				}
			}
			if (ms > 0) {
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					return this;
				}
			}
		} while (System.currentTimeMillis() < end);
		return this;
	}

	private void route(Intent intent, Screen caller, int requestCode) {
		Application app = RuntimeEnvironment.getApplication();
		if (intent.getComponent() != null
				&& intent.getComponent().getPackageName().equals(app.getPackageName())) {
			start(intent, caller, requestCode);
		} else {
			outside.add(intent);
		}
	}

	private void close(Screen s) {
		boolean wasTop = stack.get(stack.size() - 1) == s;
		stack.remove(s);
		ShadowActivity sa = shadowOf(s.controller.get());
		s.controller.pause().stop().destroy();
		if (s.caller != null && s.requestCode >= 0 && stack.contains(s.caller)) {
			shadowOf(s.caller.controller.get()).receiveResult(
					s.intent, sa.getResultCode(), sa.getResultIntent());
		}
		if (wasTop && !stack.isEmpty()) {
			front(stack.get(stack.size() - 1).controller.restart().resume(), true);
		}
	}

	/** Installs the device's camera and gallery apps, and the gallery's MediaStore rows. */
	public static void installCameraAndGallery() {
		for (Intent intent : new Intent[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
				new Intent(MediaStore.ACTION_VIDEO_CAPTURE),
				new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
				new Intent(Intent.ACTION_GET_CONTENT).setType("video/*") }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "device";
			info.activityInfo.name = "device.App";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(intent, info);
		}
		Robolectric.setupContentProvider(Gallery.class, "media");
	}

	/**
	 * The camera or the gallery answers the newest outside request with the file: the camera
	 * writes it as its photo to the file that it was given; a video or a picked item comes back
	 * as the MediaStore row of the file.
	 */
	public Host answer(File file) throws IOException {
		Intent request = outside.get(outside.size() - 1);
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
			Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			String path = "content".equals(output.getScheme())
					? Gallery.paths.get((int) ContentUris.parseId(output)) : output.getPath();
			Files.copy(file.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return answer(Activity.RESULT_OK, null);
		}
		return answer(Activity.RESULT_OK, new Intent().setData(Gallery.row(file.getPath())));
	}

	/** An image file, as a camera or the gallery has it. */
	public static File image(File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).compress(
					Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** A video file as the device's media framework reads it: its size, length and a frame. */
	public static File video(File file) throws IOException {
		if (!file.exists()) {
			image(file);
		}
		String path = file.getPath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		return file;
	}

	/** The gallery's MediaStore rows: content://media/external/N stands for the Nth file given. */
	public static class Gallery extends ContentProvider {
		static final ArrayList<String> paths = new ArrayList<String>();

		static Uri row(String path) {
			paths.add(path);
			return Uri.parse("content://media/external/" + (paths.size() - 1));
		}

		/** MediaStore.scanFile: the scanned file gets its row. */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, row(path));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { paths.get((int) ContentUris.parseId(uri)) });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static NetworkInfo network;

	/** Switches the device's network off or back on. */
	public static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	/** Answers the newest outside request of the top screen (as a camera or gallery would). */
	public Host answer(int resultCode, Intent data) {
		Screen s = stack.get(stack.size() - 1);
		Intent request = outside.remove(outside.size() - 1);
		shadowOf(s.controller.get()).receiveResult(request, resultCode, data);
		return pump(0);
	}

	public View view(int id) {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.findViewById(id) != null) {
			return d.findViewById(id);
		}
		return top().findViewById(id);
	}

	/** Types into a field, which takes the focus as the finger on it gives it. */
	public Host type(int id, String text) {
		view(id).requestFocus();
		((EditText) view(id)).setText(text);
		return pump(0);
	}

	public Host click(int id) {
		return tap(view(id));
	}

	/**
	 * A finger's tap: a touch down and up at the view's centre, through the root of the window
	 * that shows it, in touch mode as a touch puts the window.
	 */
	Host tap(View v) {
		// The finger comes once the window shows, and scrolls the view into sight first.
		shadowOf(Looper.getMainLooper()).idle();
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		View root = v.getRootView();
		touchMode(root);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent touch = MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f,
					at[1] + v.getHeight() / 2f, 0);
			touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			root.dispatchTouchEvent(touch);
			touch.recycle();
		}
		// A list's row answers once its pressed state has shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getPressedStateDuration()));
		return pump(0);
	}

	/** Puts the view's window in touch mode, as a finger's touch does. */
	private static void touchMode(View v) {
		ReflectionHelpers.callInstanceMethod(v.getViewRootImpl(), "ensureTouchMode",
				ClassParameter.from(boolean.class, true));
	}

	/** Clicks the first shown view whose text is the given one, in the front window first. */
	public Host click(String text) {
		for (View window : windows()) {
			View v = find(window, text);
			if (v != null) {
				return tap(v);
			}
		}
		throw new AssertionError("Nothing reads \"" + text + "\" on " + screen());
	}

	/**
	 * The windows that show, front first: a showing dialog, the top screen's dropdowns (the
	 * panels that hang on its window), the top screen.
	 */
	private List<View> windows() {
		ArrayList<View> windows = new ArrayList<View>();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			windows.add(d.getWindow().getDecorView());
		}
		View screen = top().getWindow().getDecorView();
		int dropdowns = windows.size();
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (window != screen
					&& window.getApplicationWindowToken() == screen.getApplicationWindowToken()) {
				windows.add(dropdowns, window);
			}
		}
		windows.add(screen);
		return windows;
	}

	/**
	 * Scrolls a list so that it shows the row at position, as a finger does: that puts the window
	 * in touch mode, where setSelection shows any row, one that can't be selected too.
	 */
	public Host scroll(int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) view(listId);
		touchMode(list);
		list.setSelection(position);
		return pump(0);
	}

	public Host item(int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) view(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		return pump(0);
	}

	public Host back() {
		top().onBackPressed();
		return pump(0);
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	public static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * What the screen shows: the top activity's texts, then a showing dropdown's rows, then a
	 * showing dialog's texts, then the toast.
	 */
	public String screen() {
		StringBuilder sb = new StringBuilder("[" + top().getClass().getSimpleName() + "]\n");
		List<View> windows = windows();
		write(windows.get(windows.size() - 1), sb);
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		for (int i = windows.size() - 2; i >= 0; i--) {
			sb.append(d != null && windows.get(i) == d.getWindow().getDecorView() ? "[dialog]\n"
					: "[dropdown]\n");
			write(windows.get(i), sb);
		}
		if (latestToast() != null) {
			sb.append("[toast] ").append(latestToast()).append('\n');
		}
		return sb.toString();
	}

	private static void write(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f
					? v.getResources().getResourceEntryName(v.getId()) : "";
			String text = t.getText().toString();
			if (text.isEmpty() && t.getHint() != null) {
				text = "(" + t.getHint() + ")";
			}
			if (!text.isEmpty() || !name.isEmpty()) {
				sb.append(name.isEmpty() ? "" : name + ": ").append(text).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				write(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
