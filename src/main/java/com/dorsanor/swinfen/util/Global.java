/*
 * Shared static helpers and settings for the app: server script names and base URL, key and column
 * names, request codes, a list of weak activity references that killAllExcept finishes and clears,
 * a small private file of past user names for login autocomplete, the stored session cookie, and
 * view helpers for dialogs, title bar colours and attachment rows. Opening an attachment runs
 * through getFileInfo to find the extension, then goes either to the preview activity or to an
 * ACTION_VIEW intent, with showAlert as the fallback. getThumbnail picks an image, video or icon
 * bitmap by extension. All state is held in static fields shared by every caller.
 */
package com.dorsanor.swinfen.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.activities.FilePreviewActivity;
import com.dorsanor.swinfen.app.SwinfenApp;
import com.dorsanor.swinfen.customviews.CustomDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class Global {

	public static final String LIVE_URL = "https://doctors.telemedicine.example/sct/m_native/";
	public static final String DEMO_URL = "https://demo.telemedicine.example/sct/m_native/";
	public static final String DEMO_URL2 = "https://203.0.113.10/sct/m_native/";
	/**
	 * Requests go to LIVE_URL unless the system property swinfen.base_url names another server,
	 * such as DEMO_URL or a local one.
	 */
	public static final String BASE_URL = System.getProperty("swinfen.base_url", LIVE_URL);

	/**
	 * Method names given as the last argument of ServerRequestProcess.makeRequest, as NewRow does
	 * with POST.
	 */
	public static final String GET = "GET";
	public static final String POST = "POST";

	/**
	 * Server script names that a request names as its action, in the same way NewRow passes a
	 * script name to makeRequest.
	 */
	public static final String ACTION_LOGIN = "m_login.php";
	public static final String ACTION_CREATE_CASE = "m_store_referral_info.php";
	public static final String ACTION_FETCH_CASES = "m_display_users_cases.php";
	public static final String ACTION_FETCH_MSG_FOR_CASE = "m_display_case_msgs.php";
	public static final String ACTION_FETCH_MSG_OF_NUMBER = "m_display_one_msg.php";
	public static final String ACTION_FETCH_REPLY = "m_answer.php";
	public static final String ACTION_FETCH_SYSOP_MSGS = "m_fetch_sysop_msgs.php";
	public static final String ACTION_FETCH_SPLIST = "m_spclist.php";
	public static final String ACTION_ALLOC_SPC = "m_allocate.php";
	public static final String ACTION_SYSOP_REPLY = "m_create_new_message.php";

	public static final String UA = "UA-XXXXXXXX-X";

	public static String USER_TYPE = "refferer";

	public static String FONT_FAMILY = "myriad-pro";

	public static String MYRIADPRO_REGULAR = "myriadpro-regular.otf";

	/**
	 * Weak references added by addToActivityStack. An entry whose activity has been collected
	 * stays in the list with get() returning null, and the lookups skip it until killAllExcept
	 * clears the list.
	 */
	public static ArrayList<WeakReference<Activity>> activity_stack = new ArrayList<WeakReference<Activity>>();

	public static String SHARED_PREF_KEY = "shared";
	
	public static String SWINFEN_EMPTY = "emp";

	/**
	 * NewRow sets this to true when the server rejects the referral request and the session cookie
	 * is cleared.
	 */
	public static boolean showLogin = false;

	public static final String AGE = "age";
	public static final String AGE_UNIT = "age_unit";
	public static final String SEX = "sex";
	public static final String PATIENT_NAME = "patient_name";
	public static final String RECIPIENT = "recipient";

	public static final String MSG_STATUS = "status";
	public static final String MSG_EXPANDED = "exp";

	public static final String SYSOP_TYPE = "sysop";
	public static final String SPECIALIST_TYPE = "specialist";
	public static final String REFERRER_TYPE = "referrer";

	public static final String SERVER_TIME = "current_time";
	public static final String SUBMISSION_TIME = "received_at";

	public static final String CASE_NO = "case_no";
	public static final String CASE_STATUS = "case_status";

	public static final String TABLE_CASES = "cases";
	public static final String TABLE_ATTACHMENTS = "attachments";

	/**
	 * Column lists for the cases table; the WITH_ID variant has the same columns in the same order
	 * with _id in front.
	 */
	public static final String[] FIELDS_CASES_WITH_ID = { "_id", "patient",
			"location", "country", "age", "age_unit", "sex", "referral_msg",
			"email", "timestamp" };
	public static final String[] FIELDS_CASES = { "patient", "location",
			"country", "age", "age_unit", "sex", "referral_msg", "email", "timestamp" };

	/**
	 * Column lists for the attachments table, built the same way with _id first in the WITH_ID
	 * variant.
	 */
	public static final String[] FIELDS_ATTACHMENTS_WITH_ID = { "_id",
			"case_id", "path", "description", "is_uploaded" };
	public static final String[] FIELDS_ATTACHMENTS = { "case_id", "path",
			"description", "is_uploaded" };

	public static final int REPLY_SCREEN_RESULT = 1212;
	public static final int REC_ACTIVITY = 342934;

	/**
	 * View ids inside the file_presenter layout that the attachment presenter methods look up.
	 */
	public static int ATTACHMENT_FILE_DELETE_ID = R.id.btnDel;
	public static int ATTACHMENT_FILE_PREVIEW_ID = R.id.imgThmbnail;
	public static int ATTACHMENT_FILE_NAME_FIELD = R.id.lblName;
	public static int ATTACHMENT_FILE_DESC_FIELD = R.id.lblDesc;

	public static final int ATTACHMENT_SCREEN_RESULT = 1212;
	public static int ATTACHMENT_ICON = 9214;
	public static final int ATTACHMENT_PRESENTER_SIMPLE = 121345;

	/**
	 * REFERREL_SENT is the request code NewRow uses when it opens the referral form for a result.
	 */
	public static final int REFERREL_SENT = 4356;
	public static final int ALLOC_DONE = 3245;
	public static final int ALLOC_DONE_FROM_CASE_DETAILS = 3246;

	/**
	 * getApplicationInstance reads this field; nothing in this class assigns it, and
	 * openFileWithDefaultApp uses a local variable of the same name instead.
	 */
	public static WeakReference<Activity> context = null;
	public static File baseFolder = null;

	/**
	 * Opens a file. Images and videos are shown in the preview activity,
	 * other files are handed to the default app for their type.
	 * 
	 * If no file name is given, the name of the file itself is shown.
	 * 
	 * @param act
	 * @param theFile
	 * @param filename
	 * @param filedesc
	 * */
	public static void openFileWithDefaultApp(Activity act, File theFile,
			String filename, String filedesc) {

		// This local shadows the static Global.context field, which stays unchanged.
		WeakReference<Activity> context = new WeakReference<Activity>(act);

		MimeTypeMap mime = MimeTypeMap.getSingleton();

		// The name is lowercased first, so PHOTO.JPG looks up jpg; getFileInfo throws if the name
		// has no dot.
		String extention = Global.getFileInfo(theFile.getName().toLowerCase(
				Locale.US))[1];

		log("Global", "File extention:" + extention);

		// An extension the map does not know gives null, which sends the file to the ACTION_VIEW
		// branch with a null type.
		String mimeType = mime.getMimeTypeFromExtension(extention);

		if (mimeType != null
				&& (mimeType.contains("image") || mimeType.contains("video"))) {

			Bundle fileProperty = new Bundle();

			fileProperty.putString("path", theFile.getAbsolutePath());

			// The preview shows the given display name, or the file's own name when filename is
			// null.
			fileProperty.putString("file_name",filename==null?theFile.getName():filename);
			fileProperty.putString("file_description", filedesc);

			// This will show the file preview.
			fileProperty.putBoolean("isPreviewOnly", true);

			Intent intent = new Intent(context.get(),
					FilePreviewActivity.class);

			intent.putExtra("file", fileProperty);

			context.get().startActivity(intent);
		}

		else {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(theFile), mimeType);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// resolveActivity returns null when no installed app handles this data and type, so
			// startActivity is called only when a handler exists and cannot fail with
			// ActivityNotFoundException.
			if (intent.resolveActivity(context.get().getPackageManager()) != null) {

				context.get().startActivity(intent);
			} else {
				// no installed app can open this file.
				Global.showAlert(context.get(), -1,
						"Could not open " + theFile.getName(),
						"(Check if you have proper app installed to open such files)",
						"Ok", null, null, null);
			}
		}
	}

	/**
	 * This method returns an array of arguments of a file. Basically
	 * returns,first its name and then its extension.
	 * 
	 * @param name
	 * */
	public static String[] getFileInfo(String name) {
		// Drops everything up to the last slash, then splits at the last dot, so
		// /sdcard/docs/report.final.pdf gives {report.final, pdf}. With no dot, lastIndexOf
		// returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException; a name ending in
		// a dot gives an empty extension.
		String fileName = name.substring(name.lastIndexOf('/') + 1,
				name.length());
		String[] info = {
				fileName.substring(0, fileName.lastIndexOf('.')),
				fileName.substring(fileName.lastIndexOf('.') + 1) };

		return info;
	}

	/**
	 * Reads the comma-separated names that addUsernameToPreviousList appends to the private file
	 * init.dbo. Lines are joined with no separator before splitting, and StringTokenizer skips
	 * empty tokens, so a file holding u1,u2, gives [u1, u2]. If the file does not exist yet or
	 * cannot be read, the exception is printed and an empty list is returned.
	 */
	public static ArrayList<String> getPreviousUsernamesForAutocomplete(
			Context context) {
		ArrayList<String> retVal = new ArrayList<String>();
		try {
			FileInputStream in = context.openFileInput("init.dbo");
			InputStreamReader inputStreamReader = new InputStreamReader(in);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
			bufferedReader.close();
			String text = sb.toString();
			// Whitespace-only text would otherwise come back as one blank token, because only
			// commas are delimiters.
			if (!text.trim().isEmpty()) {
				StringTokenizer tokens = new StringTokenizer(text, ",");
				while (tokens.hasMoreTokens()) {
					retVal.add(tokens.nextToken());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Re-reads the whole file to skip an exact, case-sensitive duplicate, then appends the name
	 * plus a trailing comma in MODE_APPEND, so earlier names are kept.
	 */
	public static void addUsernameToPreviousList(String uname, Context context) {
		try {
			ArrayList<String> previousNames = getPreviousUsernamesForAutocomplete(context);
			if (!previousNames.contains(uname)) {
				FileOutputStream ous = context.openFileOutput("init.dbo",
						Context.MODE_APPEND);
				String text = uname + ",";
				ous.write(text.getBytes());
				ous.flush();
				ous.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// this method splits the name "Name Representation" by spaces and creates
	// its simplified form with each word starting with capital letter.
	public static String getNameRepresentation(String name) {
		// The words are joined with no space between them, so new CASE file becomes NewCaseFile.
		// Repeated spaces yield no empty tokens, so substring(0, 1) always has a character, and a
		// name of only spaces returns the empty string.
		String parsed = "";
		StringTokenizer tokens = new StringTokenizer(name, " ");

		while (tokens.hasMoreTokens()) {

			String token = tokens.nextToken();
			parsed += token.substring(0, 1).toUpperCase()
					+ token.substring(1, token.length()).toLowerCase();
		}

		return parsed;

	}

	public static void addToActivityStack(Activity act) {
		// A weak reference keeps the list from holding the activity alive; registering the same
		// activity twice adds two entries.
		WeakReference<Activity> ref = new WeakReference<Activity>(act);
		activity_stack.add(ref);
	}

	public static boolean isInActivityStack(Activity act) {

		for (WeakReference<Activity> ref : activity_stack) {
			// Compares with equals against each live reference; collected entries are skipped.
			if (ref.get() != null && ref.get().equals(act)) {
				return true;
			}
		}

		return false;

	}

	public static void log(Object obj, String msg) {
		// The log tag is the simple name of obj's runtime class.
		Log.d(obj.getClass().getSimpleName(), msg);
	}

	public static void prepareNoInternet(WeakReference<Activity> context) {
		// Depends on Global.context holding a live activity, because the application object is
		// reached through it.
		Global.getApplicationInstance().handleNoInternetSituation();
	}

	public static SwinfenApp getApplicationInstance() {
		// Returns null when the static field is null; otherwise the activity it refers to must
		// still be alive, since get() is dereferenced directly.
		return context != null ? ((SwinfenApp) context.get().getApplication())
				: null;
	}

	public static ViewGroup getParentView(View v) {
		ViewGroup vg = null;
		if (v != null) {
			// getRootView returns the topmost view of v's hierarchy, which is cast to ViewGroup.
			vg = (ViewGroup) v.getRootView();
		}
		return vg;
	}

	/* Fetch the root-layout of an activity to manipulate it as required. */
	public static View getRootOfAnActivity(Activity act) {

		WeakReference<Activity> ref = new WeakReference<Activity>(act);
		// android.R.id.content is the frame inside the window's decor view that holds the layout
		// set with setContentView.
		return ref.get().getWindow().getDecorView()
				.findViewById(android.R.id.content);

	}

	/**
	 * Applies the offline or online colours to the activity's title bar.
	 * */
	public static void applyBaseTheme(Activity context, boolean isOffline) {
		WeakReference<Activity> ref = new WeakReference<Activity>(context);
		// The activity's layout must contain a view with id titleBar that holds one with id
		// backDrop; the colours are applied to that inner group.
		ViewGroup bgContainer = (ViewGroup) getRootOfAnActivity(ref.get())
				.findViewById(R.id.titleBar).findViewById(R.id.backDrop);
		offlineTitleBarTheme(bgContainer, isOffline);

	}

	/**
	 * Loads a font from the "fonts" folder of the assets.
	 * */
	public static Typeface getFont(Activity context, String fontName) {

		// fontName is a file name inside assets/fonts, such as MYRIADPRO_REGULAR.
		return Typeface.createFromAsset(context.getAssets(), "fonts/"
				+ fontName);
	}

	/**
	 * Finishes every live activity in the list except act, then clears the whole list, act's entry
	 * included, so act must be registered again before isInActivityStack can find it.
	 */
	public static void killAllExcept(Activity act) {

		log(Global.class, "Activity Stack Size:" + activity_stack.size());

		for (WeakReference<Activity> ref : activity_stack) {
			if (ref != null && ref.get() != null) {
				if (ref.get().equals(act)) {
					log(Global.class,
							"Found:" + act.getClass().getSimpleName()
									+ ".Not finishing it up.");
					continue;
				} else {
					ref.get().finish();
				}
			}
		}

		activity_stack.clear();
	}

	public static void showAbout(Activity context) {

		// Shows the about text from the string resources in the shared styled dialog, with only a
		// Close button.
		showAlert(context, R.drawable.app_icon, "About Swinfen",
				context.getResources().getString(R.string.about_swinfen),
				"Close", null, null, null);
	}

	/**
	 * Builds a read-only attachment row from file_presenter: the delete button is hidden, and the
	 * name and description labels are filled, the name in the online title bar colour.
	 */
	public static View getSimpleAttachmentPresenter(String name,
			String description, String fileUri, Activity mContext) {
		View view = mContext.getLayoutInflater().inflate(
				R.layout.file_presenter, null);
		LinearLayout ll = new LinearLayout(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		ll.setLayoutParams(lp);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		view.findViewById(Global.ATTACHMENT_FILE_DELETE_ID).setVisibility(
				View.GONE);

		TextView tvName = (TextView) view
				.findViewById(Global.ATTACHMENT_FILE_NAME_FIELD);
		tvName.setText(name);
		tvName.setTextColor(mContext.getResources().getColor(
				R.color.online_tb_bg_color));
		TextView tvDesc = (TextView) view
				.findViewById(Global.ATTACHMENT_FILE_DESC_FIELD);
		tvDesc.setText(description);

		return view;
	}

	/**
	 * Chooses the bitmap by the text after the last dot of the path. Images are decoded and
	 * cropped to 64 by 64, videos get a micro video thumbnail, audio gets the file20 icon, and a
	 * .3gp file counts as video only when its MIME metadata contains video. An empty path gives
	 * the file09 icon; a missing file or any other extension returns null. For example clip.MP4
	 * becomes mp4 after lowercasing and takes the video branch.
	 */
	public static Bitmap getThumbnail(String filePath, Activity mContext) {
		Bitmap bMap = null;
		if (!filePath.equals("")) {
			File file = new File(filePath);
			if (file.exists()) {
				String[] filenameArray = filePath.split("\\.");
				String extension = filenameArray[filenameArray.length - 1]
						.toLowerCase(Locale.US);
				if (extension.equals("png") || extension.equals("jpg")
						|| extension.equals("jpeg") || extension.equals("gif")
						|| extension.equals("bmp")) {
					bMap = Global.showImageThumbnail(filePath);
				} else if (extension.equals("mp4") || extension.equals("avi")
						|| extension.equals("mpg") || extension.equals("mpeg")
						|| extension.equals("mkv")) {
					bMap = Global.showVideoThumbnail(filePath);
				} else if (extension.equals("m4a") || extension.equals("aac")
						|| extension.equals("mid") || extension.equals("wav")
						|| extension.equals("amr") || extension.equals("ogg")
						|| extension.equals("mp3")) {
					bMap = BitmapFactory.decodeResource(mContext
							.getResources(), R.drawable.file20);
				} else {
					if (extension.equals("3gp")) {
						MediaMetadataRetriever metadata = new MediaMetadataRetriever();
						metadata.setDataSource(filePath);
						String hasVideo = metadata
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
						try {
							// The retriever is released once the MIME string has been read and
							// before that string is examined.
							metadata.release();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (hasVideo.toLowerCase(Locale.US).contains("video"))
							bMap = Global.showVideoThumbnail(filePath);
						else
							bMap = BitmapFactory.decodeResource(mContext
									.getResources(), R.drawable.file20);
					}
				}
			}
		} else {
			bMap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.file09);
		}
		return bMap;
	}

	/**
	 * Builds an editable attachment row whose description label shows the add-description hint;
	 * the label is hidden when hasDescField is false, though its hint text is still set.
	 */
	public static View getAttachmentPresenter(Activity mContext,
			boolean hasDescField) {
		View view = mContext.getLayoutInflater().inflate(
				R.layout.file_presenter, null);
		TextView lblDesc = (TextView) view
				.findViewById(Global.ATTACHMENT_FILE_DESC_FIELD);
		if (!hasDescField)
			lblDesc.setVisibility(View.GONE);
		lblDesc.setText(mContext.getResources().getString(
				R.string.add_description_hint));
		return view;
	}

	private static Bitmap showImageThumbnail(String filePath) {
		// The full image is decoded first, then extractThumbnail scales and centre-crops it to
		// exactly 64 by 64 pixels.
		Bitmap bMap = ThumbnailUtils.extractThumbnail(BitmapFactory
				.decodeFile(filePath), 64, 64);
		return bMap;
	}

	private static Bitmap showVideoThumbnail(String filePath) {
		// MICRO_KIND requests the smallest square video thumbnail; the result can be null when no
		// frame can be extracted.
		Bitmap bMap = ThumbnailUtils.createVideoThumbnail(filePath,
				MediaStore.Video.Thumbnails.MICRO_KIND);
		return bMap;
	}

	/**
	 * Nothing is played: the file is only prepared in a MediaPlayer, and a video height above zero
	 * counts as video. Audio-only files report height 0, and any failure while opening or
	 * preparing is logged and also gives false.
	 */
	public static boolean is3gpFileVideo(File mediaFile) {
		int height = 0;

		try {
			MediaPlayer mp = new MediaPlayer();
			FileInputStream fs = new FileInputStream(mediaFile);
			try {
				FileDescriptor fd = fs.getFD();
				mp.setDataSource(fd);
				mp.prepare();

				height = mp.getVideoHeight();
			} finally {
				// The finally block releases the player and closes the stream whether prepare
				// succeeds or throws.
				mp.release();
				fs.close();
			}
		} catch (Exception e) {
			Log.e("Global.java",
					"Exception trying to determine if 3gp file is video.", e);
		}

		return height > 0;
	}

	/**
	 * Both strings must be in yyyy-MM-dd HH:mm:ss form, else ParseException is thrown; both are
	 * parsed in the same default time zone. The day length, 86,400,000 ms, fits in an int, and the
	 * float division keeps fractions, so 36 hours is 1.5 days. More than 7 days, such as 8.5,
	 * gives Older than a week. Anything up to exactly 7.0 days, or a time later than curTime,
	 * gives an abbreviated relative span from DateUtils with no minimum resolution.
	 */
	public static String getTimeDiff(String time, String curTime)
			throws ParseException {
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Date curDate = formatter.parse(curTime);
		Date oldDate = formatter.parse(time);
		long oldMillis = oldDate.getTime();
		long curMillis = curDate.getTime();
		float daysDiff = (float) (curMillis - oldMillis) / (float) (24 * 60
				* 60 * 1000);
		if (daysDiff > 7) {
			return "Older than a week";
		} else {
			CharSequence text = DateUtils.getRelativeTimeSpanString(oldMillis,
					curMillis, 0L, DateUtils.FORMAT_ABBREV_ALL);
			return text.toString();
		}
	}

	/**
	 * Returns the session data from the private session preferences; a missing value and a cleared
	 * one both come back as the empty string.
	 */
	public static String getCookie(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("session",
				Context.MODE_PRIVATE);
		return sharedPref.getString("sess_data", "");
	}

	public static void clearCookie(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("session",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sharedPref.edit();
		// Writes an empty string rather than removing the key; commit writes synchronously before
		// returning.
		e.putString("sess_data", "");
		e.commit();
	}

	public static void showAlert(Context context, int icon_res, String title,
			String message, String pstvBtnText,
			DialogInterface.OnClickListener pstvBtnListener, String ngtvBtnText,
			DialogInterface.OnClickListener ngtvBtnListener) {

		// -1 selects the system alert icon; any other value is used as a drawable resource id.
		int i = icon_res == -1 ? android.R.drawable.ic_dialog_alert : icon_res;

		CustomDialog myDialog = new CustomDialog(context)
				.setCustomTitle(title)
				.setTitleColor(
						context.getResources().getColor(
								R.color.online_tb_bg_color))
				.setDividerColor(
						context.getResources().getColor(
								R.color.online_tb_bg_color))
				.setMessage(message)
				.setMessageColor(
						context.getResources().getColor(
								R.color.offline_text_color))
				.setBackgroundColor(
						context.getResources().getColor(
								R.color.online_text_color))
				.setIcon(i);

		// Each button is added only when its text is non-empty, so null for both texts gives a
		// dialog with no buttons; callers in this file pass null listeners.
		if (ngtvBtnText != null && !ngtvBtnText.isEmpty()) {
			myDialog.setNegativeButton(ngtvBtnText, ngtvBtnListener);
		}

		if (pstvBtnText != null && !pstvBtnText.isEmpty()) {
			myDialog.setPositiveButton(pstvBtnText, pstvBtnListener);
		}

		myDialog.show();

	}

	public static void offlineTitleBarTheme(ViewGroup root, boolean offline) {
		// offline picks offline_tb_bg_color for the background and online picks btnbg; afterwards
		// every text view under root is recoloured.
		if (offline) {
			Log.d("Global", "OFFLINE TITLEBAR SETUP");
			root.setBackgroundColor(root.getResources().getColor(
					R.color.offline_tb_bg_color));
			setColorForTextElements(root, R.color.online_text_color);

		} else {
			Log.d("Global", "ONLINE TITLEBAR SETUP");
			root.setBackgroundColor(root.getResources().getColor(
					R.color.btnbg));
			setColorForTextElements(root, R.color.online_text_color);
		}
	}

	private static void setColorForTextElements(ViewGroup root,
			int colorCode) {
		// Walks the tree depth-first. Anything that extends TextView, such as a Button or
		// EditText, is recoloured, and other view groups are descended into.
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTextColor(root.getResources().getColor(
						colorCode));
			} else if (v instanceof ViewGroup) {
				setColorForTextElements((ViewGroup) v, colorCode);
			}
		}
	}

}
