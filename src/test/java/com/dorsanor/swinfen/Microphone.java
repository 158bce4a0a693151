package com.dorsanor.swinfen;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's part: the microphone. A recording writes its sound file, which the media
 * framework then reads as audio, and the level is steady and loud. Registered in
 * robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

	@Implementation
	@Override
	protected void start() {
		super.start();
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write(new byte[2048]);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		ShadowMediaMetadataRetriever.addMetadata(getOutputPath(),
				MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/3gpp");
	}

	@Implementation
	protected int getMaxAmplitude() {
		return 27000;
	}
}
