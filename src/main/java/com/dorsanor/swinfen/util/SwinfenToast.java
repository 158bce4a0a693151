/*
 * Builds a standard Toast and restyles its view with a rounded background, 10-pixel padding on
 * each side, and a message text colour and shadow taken from app resources. It returns the toast
 * without showing it, so callers must call show().
 */
package com.dorsanor.swinfen.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsanor.swinfen.R;

public class SwinfenToast {
	
	public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
	public static final int LENGTH_LONG = Toast.LENGTH_LONG;
	
	public static Toast makeText(Context context, String msg, int length) {
		Toast toast = Toast.makeText(context, msg, length);
		
		// change the look 
		View toastLayout = toast.getView();
		toastLayout.setBackgroundResource(R.drawable.rounded_corner_toast_bg);
		toastLayout.setPadding(10, 10, 10, 10);
		
		// android.R.id.message is the TextView inside the default toast layout.
		TextView tv = (TextView) toastLayout.findViewById(android.R.id.message);
		
		tv.setTextColor(
				context.getResources().getColor(R.color.selected_listitem_color));
		tv.setShadowLayer(1, 1, 1,
				context.getResources().getColor(R.color.transperant));
			
		return toast;
	}
}
