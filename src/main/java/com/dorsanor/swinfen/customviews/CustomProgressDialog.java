/*
 * Shows a themed, title-less dialog with a message label and a progress bar, laid out as either a
 * spinner or a horizontal bar, which the constructor chooses once. The setters pass their values
 * on to the label or the bar and skip the call if the chosen layout has no such view. Most of them
 * return the dialog so calls can be chained.
 */
package com.dorsanor.swinfen.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsanor.swinfen.R;

public class CustomProgressDialog extends Dialog {
	Context mContext;
	public static final int STYLE_SPINNER = 0;
	public static final int STYLE_HORIZONTAL = 1;
	
	private View mDialogView;
	private TextView mMessage;
	private ProgressBar pBar;


	public CustomProgressDialog(Context context, int style) {
		super(new ContextThemeWrapper(context, R.style.DialogTheme));
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int mViewStyle = R.layout.qustom_progressdialog_spinner;
		int progressbarID = R.id.progressbar_spinner;
		// Any style other than STYLE_HORIZONTAL, including an unknown value, keeps the spinner
		// layout and bar id.
		if(style == STYLE_HORIZONTAL){
			mViewStyle = R.layout.qustom_progressdialog_horizontal;
			progressbarID = R.id.progressbar_horizontal;
		}
		mDialogView = View.inflate(context, mViewStyle, null);
		setContentView(mDialogView);
		mMessage = (TextView) mDialogView.findViewById(R.id.lblMsg);
		pBar = (ProgressBar) mDialogView.findViewById(progressbarID);
		
		// These set default colors, which callers can change with the setters after construction.
		setMessageColor(context.getResources().getColor(R.color.offline_text_color));
		setBackgroundColor(context.getResources().getColor(R.color.online_text_color));
	}

	public CustomProgressDialog setBackgroundColor(int colorValue) {
		mDialogView.setBackgroundColor(colorValue);
		return this;
	}
	
	/**
	 * Unlike the other setters it returns nothing, so it can't be chained.
	 */
	public void setIndeterminateDrawable(Drawable drawable){
		if(pBar != null){
			pBar.setIndeterminateDrawable(drawable);
		}
	}

	public CustomProgressDialog setMessage(String  text) {
		if(mMessage != null){
			mMessage.setText(text);
		}
		return this;
	}


	public CustomProgressDialog setMessage(int textResId) {
		if(mMessage != null){
			mMessage.setText(textResId);
		}
		return this;
	}

	public CustomProgressDialog setMessageColor(int colorValue) {
		if(mMessage != null){
			mMessage.setTextColor(colorValue);
		}
		return this;
	}

	public CustomProgressDialog setMax(int max){
		if(pBar != null){
			pBar.setMax(max);
		}
		return this;
	}
	
	public CustomProgressDialog setProgress(int prog){
		if(pBar != null){
			pBar.setProgress(prog);
		}
		return this;
	}
	
	public CustomProgressDialog setIndeterminate(boolean flag){
		if(pBar != null){
			pBar.setIndeterminate(flag);
		}
		return this;
	}
	
	/**
	 * Overridden so that hide() dismisses the dialog, and does so only while it is showing.
	 */
	@Override
	public void hide() {
		if(this != null && this.isShowing()){
			this.dismiss();
		}
	}
	
}
