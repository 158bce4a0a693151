/*
 * Lets the user build a list of file attachments from the camera, the gallery, the sound recorder
 * and a file explorer, then returns that list to the caller. Each button in onClick starts another
 * activity with its own request code. onActivityResult turns the result into a file path and
 * rejects files that are unreadable, 10 MB or larger, or already listed. Each remaining file is
 * added to FileListAdapter as a Bundle of path, upload flag, name and description. A row's preview
 * tap reaches filePreviewButtonHandler, which opens FilePreviewActivity; the edited Bundle comes
 * back under PREVIEW_DONE and replaces the row at the same index.
 */
package com.dorsanor.swinfen.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.adapters.FileListAdapter;
import com.dorsanor.swinfen.analytics.AnalyticsTracker;
import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.SwinfenToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileAttachActivity extends Activity implements View.OnClickListener
{
	/** For loading media from devices */
	private static final int CAMERA_PIC = 27, CAMERA_VID = 28;
	/**
	 * Request codes: each launch uses one, and onActivityResult branches on it, so the codes must
	 * stay distinct.
	 */
	private static final int GALLERY_PIC = 47, GALLERY_VID = 48;
	private static final int SOUND_RECORD = 29;
	private static final int FILE_EXPLORE = 32, PREVIEW_DONE = 30;

	final String TAG = getClass().getSimpleName();
	/**
	 * Path of the file the camera writes into. getTempImageFile sets it before the camera starts,
	 * and the CAMERA_PIC branch reads it back. It stays null if no photo was started.
	 */
	String mCurrentImagePath = null;

	FileListAdapter fileListAdapter;
	ListView fileListView;
	Button btnCls;
	ImageView btnCptrImg, btnCptrVdo, btnCptrSnd;
	ImageView btnLdImg, btnLdVdo, btnLdSnd;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_attach_dialog);
		Log.d(getClass().getSimpleName(), "onCreate:Creating...");
		Global.context = new WeakReference<>(this);

		fileListView = (ListView) findViewById(R.id.messageList);
		fileListAdapter = new FileListAdapter(this, filePreviewButtonHandler);
		fileListView.setEmptyView(findViewById(R.id.files_empty_view));
		fileListView.setAdapter(fileListAdapter);

		btnCls = (Button) findViewById(R.id.btnClose);
		btnCptrImg = (ImageView) findViewById(R.id.btn_cptr_img);
		btnCptrVdo = (ImageView) findViewById(R.id.btn_cptr_vdo);
		btnCptrSnd = (ImageView) findViewById(R.id.btn_cptr_sound);
		btnLdImg = (ImageView) findViewById(R.id.btn_load_images);
		btnLdVdo = (ImageView) findViewById(R.id.btn_load_vdo);
		btnLdSnd = (ImageView) findViewById(R.id.btn_load_sound);
		// button listeners
		btnCls.setOnClickListener(this);
		btnCptrImg.setOnClickListener(this);
		btnCptrVdo.setOnClickListener(this);
		btnCptrSnd.setOnClickListener(this);
		btnLdImg.setOnClickListener(this);
		btnLdVdo.setOnClickListener(this);
		btnLdSnd.setOnClickListener(this);

		// An incoming "files" bundle pre-fills the list, so reopening this screen keeps earlier
		// attachments.
		boolean msg_found = (getIntent().getExtras() == null) ? false : true;
		if (msg_found && getIntent().getExtras().containsKey("files")) {
			fileListAdapter.setFileListFromBundle(getIntent().getExtras().getBundle("files"));
		}
		// The photo's path outlives this screen when it is recreated while the camera is open.
		if (savedInstanceState != null) {
			mCurrentImagePath = savedInstanceState.getString("mCurrentImagePath");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("mCurrentImagePath", mCurrentImagePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed results are only logged and leave the list unchanged.
		if (resultCode == RESULT_OK) {
			String filePath = null;

			if (requestCode == CAMERA_PIC) {
				// The photo's path comes from the field set when the camera was launched, not from
				// the result Intent.
				if (mCurrentImagePath != null)
					filePath = mCurrentImagePath;
			} else if (requestCode == GALLERY_PIC || requestCode == GALLERY_VID || requestCode == CAMERA_VID) {
				// The content URI is resolved to a file path through getPath, which gives null
				// when the path can't be found.
				Uri fileUri = data.getData();
				filePath = getPath(fileUri);
			} else if (requestCode == SOUND_RECORD) {
				filePath = data.getStringExtra("rec_file");
			}
			else if (requestCode == PREVIEW_DONE) {
				// The preview returns the edited Bundle carrying the file_index set in
				// gotoPreviewActivity. It replaces that row and returns early, skipping the size
				// and duplicate checks.
				Bundle bunFile = data.getBundleExtra("file");
				int pos = bunFile.getInt("file_index");
				Global.log(this, pos + " " + bunFile.getString("file_description"));
				fileListAdapter.replaceFile(bunFile, pos);
				return;
			}
			else if (requestCode == FILE_EXPLORE) {
				filePath = data.getStringExtra("file");
			}

			Log.d("file-path", String.valueOf(filePath));

			Log.d("files:", "" + fileListAdapter.getCount());
			// The checks run in this order: a null path gives "could not be read", too large gives
			// the size error, and an already listed path gives the duplicate alert. Anything else
			// is added with isUploaded "no" and an empty description.
			if (filePath != null && isFileSizeOK(filePath)) {
				File uploadFile = new File(filePath);
				if (!fileListAdapter.isFileAdded(filePath)) {
					Bundle bunFile = new Bundle();
					bunFile.putString("path", filePath);
					bunFile.putString("isUploaded", "no");
					bunFile.putString("file_name", uploadFile.getName());
					bunFile.putString("file_description", "");
					fileListAdapter.addFile(bunFile);
				} else {
					Global.showAlert(this, -1, "Error", "You already added this.", "OK", null, null, null);
				}

			} else if (filePath == null) {
				Global.showAlert(this, -1, "Error", "The file you selected could not be read.", "OK", null, null, null);
			} else {
				Global.showAlert(this, -1, "Error", "The file you selected is larger than 10 MB.", "OK", null, null, null);
			}
		} else {
			Log.d("activity-result", "unsuccessful");
		}

	}

	/**
	 * Writes the Bitmap from the "data" extra as a quality-90 JPEG named photo_<hh_mm_ss>.jpg,
	 * inside a yyyy-MM-dd folder under photos in Global.baseFolder. A second call within the same
	 * second gets the same name, and the new stream writes over the existing file.
	 */
	private File getImageFile(Intent data) throws FileNotFoundException, IOException
	{
		File photoDir = new File(Global.baseFolder, "photos");
		photoDir.mkdir();
		String fileNameFormat[] = { "yyyy-MM-dd", "hh_mm_ss" };
		SimpleDateFormat dateSDF = new SimpleDateFormat(fileNameFormat[0], Locale.US);
		SimpleDateFormat timeSDF = new SimpleDateFormat(fileNameFormat[1], Locale.US);
		Date now = new Date();

		String date = dateSDF.format(now);
		String time = timeSDF.format(now);

		// name the date named sub-folder
		File dated_dir = new File(photoDir, date);
		dated_dir.mkdirs();
		// make the file under the dated dir
		File file = new File(dated_dir, "photo_" + time + ".jpg");
		file.createNewFile();
		Log.d("FileAttachActivity", file.getAbsolutePath());
		// write the bitmap from the intent extra 'data' to the file
		Bitmap bmp = (Bitmap) data.getExtras().get("data");
		FileOutputStream fos = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.close();
		return file;
	}

	/**
	 * The adapter posts to this handler. Only ATTACHMENT_FILE_PREVIEW_ID is acted on, with the row
	 * index carried in arg1.
	 */
	private Handler filePreviewButtonHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == Global.ATTACHMENT_FILE_PREVIEW_ID) {
				int pos = msg.arg1;
				gotoPreviewActivity(pos);
			}
		}
	};

	/**
	 * Back does nothing, so leaving through the close button, which sends the list back, is the
	 * way out of this screen.
	 */
	@Override
	public void onBackPressed()
	{

	}

	@Override
	public void onClick(View v)
	{
		// The result is set before finish so that the caller receives it.
		if (v.equals(btnCls)) {
			sendDataBack();
			finish();
		} else if (v.equals(btnCptrImg)) {
			// Creating the target file can throw; on failure a toast is shown and no camera
			// starts.
			try {
				takePhoto();
			} catch (Exception ex) {
				ex.printStackTrace();
				SwinfenToast.makeText(this, "Photo could not be taken!", Toast.LENGTH_SHORT).show();
			}
		} else if (v.equals(btnCptrVdo)) {
			takeVideo();
		} else if (v.equals(btnCptrSnd)) {
			takeSound();
		} else if (v.equals(btnLdImg)) {
			galleryPhoto();
		} else if (v.equals(btnLdVdo)) {
			galleryVideo();
		} else if (v.equals(btnLdSnd)) {
			loadSound();
		} 
	}

	private void loadSound() {
		// Keys and values are both file extensions. FileExplorerActivity receives them under
		// "filters" and returns the chosen path in the "file" extra, which is handled under
		// FILE_EXPLORE.
		Bundle filters = new Bundle();
		filters.putString("amr", "amr");
		filters.putString("mp3", "mp3");
		filters.putString("wav", "wav");
		filters.putString("aac", "aac");
		filters.putString("3gp", "3gp");
		Intent intent = new Intent(this, FileExplorerActivity.class);
		intent.putExtra("filters", filters);
		startActivityForResult(intent, FILE_EXPLORE);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Logs an "Attach file" event under the user type in capitals each time this screen
		// starts.
		AnalyticsTracker.getInstance(getApplicationContext())
				.trackEvent(Global.USER_TYPE.toUpperCase(),
						"Attach file",
						"btnAttchFile",
						0L);
	}

	private File getTempImageFile() throws IOException
	{
		File photoDir = new File(Global.baseFolder, "photos");
		photoDir.mkdirs();
		String fileNameFormat[] = { "yyyy-MM-dd", "hh_mm_ss" };
		SimpleDateFormat dateSDF = new SimpleDateFormat(fileNameFormat[0], Locale.US);
		SimpleDateFormat timeSDF = new SimpleDateFormat(fileNameFormat[1], Locale.US);
		Date now = new Date();

		String date = dateSDF.format(now);
		String time = timeSDF.format(now);

		// name the date named sub-folder
		File dated_dir = new File(photoDir, date);
		dated_dir.mkdirs();
		// make the file under the dated dir
		File image = File.createTempFile("photo_" + time, ".jpg", dated_dir);
		// Stored here so that onActivityResult and onSaveInstanceState can find it.
		mCurrentImagePath = image.getAbsolutePath();

		return image;
	}

	private void takePhoto() throws IOException
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Create the File where the photo should go
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempImageFile()));
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePictureIntent, CAMERA_PIC);
		}

	}

	private void galleryPhoto()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		if (intent.resolveActivity(getPackageManager()) != null) {
			// The chooser lets the user pick an app; the picked item's URI comes back under
			// GALLERY_PIC.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_PIC);
		}
	}

	private void takeVideo()
	{
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, CAMERA_VID);
		}
	}

	private void takeSound()
	{
		// RecordingActivity returns the recorded path in its "rec_file" extra.
		Intent recordIntent = new Intent(this, RecordingActivity.class);
		if (recordIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(recordIntent, SOUND_RECORD);
		}
	}

	private void galleryVideo()
	{
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(Intent.createChooser(intent, "Select Video"), GALLERY_VID);
		}
	}

	private void sendDataBack()
	{
		Intent returnIntent = new Intent();

		Log.d(TAG, "Sending files:" + fileListAdapter.getFileList().size());
		// The list is packed under "files", the same key onCreate reads, so the caller can pass it
		// back when reopening this screen.
		returnIntent.putExtra("files", fileListAdapter.getFileListAsBundle());
		setResult(RESULT_OK, returnIntent);
	}

	private void gotoPreviewActivity(int pos)
	{
		Intent fileExplrIntent = new Intent(this, FilePreviewActivity.class);
		Bundle file = fileListAdapter.getItem(pos);
		// The index is stored in the row's Bundle so that the preview hands it back for
		// replaceFile.
		file.putInt("file_index", pos);
		fileExplrIntent.putExtra("file", file);
		startActivityForResult(fileExplrIntent, PREVIEW_DONE);
	}

	private boolean isFileSizeOK(String path)
	{
		boolean ok = false;
		File file = new File(path);
		// limit is 10 MB
		if (file.length() < 10485760L) {
			ok = true;
		}
		return ok;
	}

	private String getPath(Uri uri)
	{
		// MediaStore's DATA constant is the shared "_data" column, so the same query also serves
		// video URIs. No cursor, no such column or no row gives no path.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null)
			return null;
		String filePath = null;
		try {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				filePath = cursor.getString(column_index);
		} finally {
			cursor.close();
		}
		return filePath;
	}
}
