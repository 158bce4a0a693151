/*
 * Wraps a spinner progress dialog that the user can't cancel, shows it with a message, and
 * dismisses it through its hide override.
 */
package com.dorsanor.swinfen.customviews;

import android.content.Context;

public class WaitingDialog{
	CustomProgressDialog pDialog = null;
	public WaitingDialog(Context context) {
		pDialog = new CustomProgressDialog(context,CustomProgressDialog.STYLE_SPINNER);
		pDialog.setCancelable(false);

	}
	public void showWaiting(String message) {
			pDialog.setMessage(message);
			if(!pDialog.isShowing()){
				pDialog.show();
			}  
	}
	public void hideWaiting(){
		pDialog.hide();
	}
	
}
