package com.dorsanor.swinfen;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's part: for an app that targets an SDK below 30, a text toast has the platform's
 * view (transient_notification, its text in android.R.id.message), which Robolectric's own
 * toast leaves out. Registered in robolectric.properties.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		int layout = Resources.getSystem().getIdentifier("transient_notification", "layout",
				"android");
		View view = LayoutInflater.from(context).inflate(layout, null);
		((TextView) view.findViewById(android.R.id.message)).setText(text);
		toast.setView(view);
		return toast;
	}
}
