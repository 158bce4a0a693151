/*
 * Shows one attachment described by the "file" Bundle extra: the name and description come from
 * its keys, and the lowercased path's extension picks a video player or an image view. Unless
 * isPreviewOnly is true, the description is editable, and onBackPressed writes it back into the
 * same Bundle and returns that Bundle as the RESULT_OK result. The on-screen back button goes
 * through onBackPressed too.
 */
package com.dorsanor.swinfen.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.dorsanor.swinfen.R;
import com.google.android.tv.library.aspectratio.video.AspectRatioVideoView;

import java.util.Locale;

/**
 * Shows the "file" Bundle's image, or plays its video, with its name and description. Unless
 * isPreviewOnly is set, the description can be edited, and leaving returns the Bundle with it.
 */
public class FilePreviewActivity extends Activity {

	private Bundle file;
	private EditText description;
	private boolean previewOnly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_preview);
		file = getIntent().getBundleExtra("file");
		// The key defaults to false, so a Bundle without it opens in edit mode.
		previewOnly = file.getBoolean("isPreviewOnly", false);
		String path = file.getString("path");

		((TextView) findViewById(R.id.lblFileNm)).setText(file.getString("file_name"));
		description = (EditText) findViewById(R.id.editDescrption);
		description.setText(file.getString("file_description"));
		description.setEnabled(!previewOnly);

		ViewGroup container = (ViewGroup) findViewById(R.id.container);
		// The extension test runs on the lowercased path, so "CLIP.MP4" plays as video. Any other
		// path, an .mp3 included, takes the image branch, where decodeFile returns null for data
		// it can't decode and the view stays empty.
		String name = path.toLowerCase(Locale.US);
		if (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".avi")
				|| name.endsWith(".mpg") || name.endsWith(".mpeg") || name.endsWith(".mkv")) {
			final AspectRatioVideoView video = new AspectRatioVideoView(this);
			video.setMediaController(new MediaController(this));
			// The view is sized from the media and playback starts only once preparation is done,
			// because the video's width and height are known only from then on.
			video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					video.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
					video.start();
				}
			});
			video.setVideoURI(Uri.parse(path));
			container.addView(video);
		} else {
			ImageView image = new ImageView(this);
			image.setImageBitmap(BitmapFactory.decodeFile(path));
			container.addView(image);
		}

		findViewById(R.id.btnBck).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going through onBackPressed makes this button save the description the same way
				// the device's back key does.
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (!previewOnly) {
			// The edited text is written into the incoming Bundle itself, so the caller gets its
			// other keys back with the new description.
			file.putString("file_description", description.getText().toString());
			Intent result = new Intent();
			result.putExtra("file", file);
			setResult(RESULT_OK, result);
		}
		// setResult must run before this call, which finishes the activity.
		super.onBackPressed();
	}
}
