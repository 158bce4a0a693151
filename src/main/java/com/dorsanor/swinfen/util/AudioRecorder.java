package com.dorsanor.swinfen.util;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records 3GP audio from the microphone to path + ".3gp", making the missing folders first.
 */
public class AudioRecorder {

	private static final double EMA_FILTER = 0.6;

	private MediaRecorder recorder = null;
	private final String path;
	private double amplitudeEMA = 0.0;

	public AudioRecorder(String path) {
		this.path = path + ".3gp";
	}

	public void start() throws IOException {
		File directory = new File(path).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("Path to file could not be created.");
		}
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		recorder.prepare();
		recorder.start();
		amplitudeEMA = 0.0;
	}

	public void stop() throws IOException {
		if (recorder == null) {
			throw new IOException("Recording was not started.");
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			throw new IOException(e);
		} finally {
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * The microphone level, smoothed: each call moves the average toward the newest reading,
	 * on a scale of about 0 to 15.
	 */
	public double getAmplitudeEMA() {
		double amplitude = recorder != null ? recorder.getMaxAmplitude() / 2700.0 : 0;
		amplitudeEMA = EMA_FILTER * amplitude + (1.0 - EMA_FILTER) * amplitudeEMA;
		return amplitudeEMA;
	}
}
