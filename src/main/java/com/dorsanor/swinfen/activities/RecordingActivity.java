/*
 * Records audio through AudioRecorder for at most two minutes and returns the saved file's path to
 * its caller. The record button toggles between start and stop, and its tag holds the current
 * state. Starting a recording names the output by date and time under the recordings folder. A
 * one-second Timer posts updateTime to the UI thread while recording; it refreshes the labels, the
 * progress bar and the voice meter, and stops recording at the limit. stopRecording sets RESULT_OK
 * with the path under "rec_file" and closes the screen; on a recorder error it shows a toast and
 * closes without a result.
 */
package com.dorsanor.swinfen.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsanor.swinfen.R;
import com.dorsanor.swinfen.util.AudioRecorder;
import com.dorsanor.swinfen.util.Global;
import com.dorsanor.swinfen.util.SwinfenToast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingActivity extends Activity implements View.OnClickListener {
	public static String REC_DIR = "recordings";
	
	ProgressBar elapsedBar, voiceLevel;
	TextView lblMin, lblSec, lblRemainingTime;
	View btnRec;
	ImageView btnRecIcon;
	/**
	 * Limit in minutes, which makes the elapsed bar's maximum 120 seconds, and the top of the
	 * voice meter, to which the amplitude is clamped.
	 */
	int maxRecordTimeInMin = 2, maxVoice = 12;
	long start_time;
	boolean isRecording = false;
	AudioRecorder recorder = null;
	File recDir = null, outFile = null;
	private Timer showTimeClock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start_time =0;
		setContentView(R.layout.activity_recording);
		recDir = new File(Global.baseFolder, REC_DIR);
		if(!recDir.exists())
			recDir.mkdir();
		isRecording = false;
		btnRec = findViewById(R.id.btnRec);
		btnRec.setOnClickListener(this);
		btnRec.setTag(isRecording);
		btnRecIcon = (ImageView) findViewById(R.id.btnRec_icon);
		lblMin = (TextView) findViewById(R.id.lblMin); // minutes
		lblSec = (TextView) findViewById(R.id.lblSec); // seconds
		lblRemainingTime = (TextView) findViewById(R.id.emptyview); 
		// Shows "-02:00" before recording starts.
		lblRemainingTime.setText(String.format("-%02d", maxRecordTimeInMin)+":"+String.format("%02d", 0));
		elapsedBar = (ProgressBar) findViewById(R.id.recordingProgressBar);
		voiceLevel = (ProgressBar) findViewById(R.id.voice_level);
		voiceLevel.setMax(maxVoice);
		elapsedBar.setMax(maxRecordTimeInMin*60);
		initTimer();
	}
	

	private void initTimer() {
		showTimeClock = new Timer();
		showTimeClock.schedule(new TimerTask() {
			public void run() {
				// Ticks run from the moment the timer is created, but the views are touched only
				// while recording. runOnUiThread is needed because the ticks arrive on the Timer's
				// own thread.
				if (isRecording) {
					runOnUiThread(update_runnable);
				}
			}
		}, 0, 1000); // updates each second
	}

	Runnable update_runnable = new Runnable() {
		public void run() {
			updateTime();
		}
	};

	// Update the time
	private void updateTime() {
		// At 45 seconds the labels show 00 and 45, and the remaining time |45 − 120| = 75 shows as
		// "-01:15", with the bar at 45. At 120 seconds or more, recording stops.
		int total_elapsed_sec = (int) ((System.currentTimeMillis() - start_time) / 1000);
		int elapsed_min = total_elapsed_sec / 60;
		int elapsed_sec = total_elapsed_sec % 60;
		if (total_elapsed_sec >= maxRecordTimeInMin * 60) {
			stopRecording();
		}
		int total_secs_remaining = Math.abs(total_elapsed_sec-maxRecordTimeInMin*60);
		int min_remaining = total_secs_remaining / 60;
		int sec_remaining = (total_secs_remaining % 60);
		String sec_min_remaining_text = "-"+String.format("%02d", min_remaining)
                +":" + String.format("%02d", sec_remaining);
		lblMin.setText(String.format("%02d", elapsed_min));
		lblSec.setText(String.format("%02d", elapsed_sec));
		lblRemainingTime.setText(sec_min_remaining_text);
		elapsedBar.setProgress(total_elapsed_sec);
		// The recorder's averaged amplitude is floored and capped at 12.
		int voice_level = (int) Math.floor(recorder.getAmplitudeEMA());
		if(voice_level > maxVoice) voice_level = maxVoice;
		voiceLevel.setProgress(voice_level);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRec:
			// The tag starts as false from onCreate, so the first tap starts recording.
			isRecording = !(Boolean) v.getTag();
			v.setTag(isRecording);
			if (isRecording) {
				btnRecIcon.setImageResource(R.drawable.rec_stop_icon);
				start_time = System.currentTimeMillis();
				String fileNameFormat[] = {"yyyy-MM-dd", "HH_mm_ss"};
				String date = "", time = "";
				Date now = new Date();
				SimpleDateFormat dateSDF = new SimpleDateFormat(fileNameFormat[0], Locale.US);
				SimpleDateFormat timeSDF = new SimpleDateFormat(fileNameFormat[1], Locale.US);
				date = dateSDF.format(now);
				time = timeSDF.format(now);
				// The output path is recordings/<yyyy-MM-dd>/rec_<HH_mm_ss> with no extension, and
				// it is this path that AudioRecorder receives.
				outFile = new File(recDir, date+File.separator+"rec_"+time);
				if (outFile != null){
					Log.d("RecordingActivity", outFile.getAbsolutePath());
					recorder = new AudioRecorder(outFile.getAbsolutePath());
					try {
			            recorder.start();
			        } catch (IOException e) {
			            e.printStackTrace();
			            SwinfenToast.makeText(this, getResources().getString(R.string.record_activity_error), Toast.LENGTH_SHORT).show();
			            // A failed start closes the screen without setting a result, so the caller
			            // gets RESULT_CANCELED.
			            finish();
			        }
				}else {
					finish();
				}
			} else {
				stopRecording();
			}

			break;

		default:
			break;
		}
	}


	private void stopRecording() {
		btnRecIcon.setImageResource(R.drawable.rec_icon);
		isRecording = false;
		// If recording never started, recorder is null and the screen stays open.
		if(recorder != null){
			try {
				recorder.stop();
				Intent soundIntent = new Intent();
				// The returned path adds ".3gp" to the path given to the recorder;
				// FileAttachActivity reads this extra under SOUND_RECORD.
				soundIntent.putExtra("rec_file",outFile.getAbsolutePath()+".3gp");
				setResult(RESULT_OK,soundIntent);
				finish();
			} catch (IOException e) {
				e.printStackTrace();
				SwinfenToast.makeText(this, getResources().getString(R.string.record_activity_error), Toast.LENGTH_SHORT).show();
				finish();
			}
			
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The clock's thread ends with the screen.
		showTimeClock.cancel();
	}
	
}
