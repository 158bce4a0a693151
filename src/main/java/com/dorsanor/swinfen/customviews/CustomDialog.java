/*
 * Builds a themed, title-less dialog from an inflated layout with a title, an HTML-capable
 * message, an icon, a divider and two buttons. The constructor adds both buttons to the button
 * strip hidden, and setPositiveButton or setNegativeButton gives a button its text and click
 * action and only then shows it. Every public setter returns the dialog itself, so calls can be
 * chained before show().
 */
package com.dorsanor.swinfen.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsanor.swinfen.R;

public class CustomDialog extends Dialog {
	Context mContext;
	/**
	 * Codes passed as the "which" argument to click listeners: 1 for the negative button and 0 for
	 * the positive one. They are not the DialogInterface BUTTON_* values, so a listener has to
	 * compare against these numbers.
	 */
	final int BTN_NEG = 1;
	final int BTN_POS = 0;
	private View mDialogView;
	private TextView mTitle;
	private TextView mMessage;
	private ImageView mIcon;
	private View mDivider;
	private Button positiveBtn;
	private Button negativeButton;
	/**
	 * Lets the anonymous click listeners pass this dialog as the dialog argument of
	 * DialogInterface.OnClickListener.
	 */
	CustomDialog mInstance;

	public CustomDialog(Context context) {
		// Wrapping the caller's context applies DialogTheme to the dialog window.
		super(new ContextThemeWrapper(context, R.style.DialogTheme));
		mContext = context;
		// This must run before setContentView, because window features can't be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialogView = View.inflate(context, R.layout.qustom_dialog_layout, null);
		setContentView(mDialogView);
		mTitle = (TextView) findViewById(R.id.alertTitle);
		mMessage = (TextView) findViewById(R.id.message);
		// Makes links in the message, which setMessage can produce from HTML, respond to taps.
		mMessage.setMovementMethod(LinkMovementMethod.getInstance());
		mIcon = (ImageView) findViewById(R.id.icon);
		mDivider = findViewById(R.id.titleDivider);
		mInstance = this;

		positiveBtn = createGenericButton();
		negativeButton = createGenericButton();

		// Added the buttons to the dialog
		addView(negativeButton);
		// The strip keeps insertion order, so the negative button comes before the positive one.
		addView(positiveBtn);

		// Make buttons Invisible initially
		positiveBtn.setVisibility(View.GONE);
		negativeButton.setVisibility(View.GONE);
	}

	/**
	 * Creates one unlabelled button with the shared styling. The sizes and margins are raw pixels,
	 * so the button is 100 by 40 pixels with 5-pixel side margins at every screen density.
	 */
	private Button createGenericButton() {
		Button b = new Button(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				100, 40);
		layoutParams.leftMargin = 5;
		layoutParams.rightMargin = 5;
		b.setLayoutParams(layoutParams);
		b.setBackgroundDrawable(mContext.getResources().getDrawable(
				R.drawable.button_click));
		b.setPadding(5, 5, 5, 5);
		b.setTypeface(null, Typeface.BOLD);
		b.setGravity(Gravity.CENTER);
		b.setTextColor(mContext.getResources().getColor(
				R.color.online_text_color));
		return b;
	}

	/**
	 * A null text leaves the button unchanged and hidden. With a listener, a click calls it with
	 * this dialog and BTN_NEG (1), and the dialog is not dismissed automatically. Without a
	 * listener, a click only dismisses the dialog. Calling this again replaces the earlier
	 * listener.
	 */
	public CustomDialog setNegativeButton(String btnText,
			final android.content.DialogInterface.OnClickListener listener) {
		if (btnText != null) {
			negativeButton.setText(btnText);
			if (listener != null) {
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onClick(mInstance, BTN_NEG);
					}
				});
			} else {
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
			activateButton(BTN_NEG);
		}
		return this;

	}

	/**
	 * Works like setNegativeButton but for the positive button, and passes BTN_POS (0) to the
	 * listener.
	 */
	public CustomDialog setPositiveButton(String btnText,
			final android.content.DialogInterface.OnClickListener listener) {
		if (btnText != null) {
			positiveBtn.setText(btnText);
			if (listener != null) {
				positiveBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onClick(mInstance, BTN_POS);
					}
				});
			} else {
				positiveBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
			activateButton(BTN_POS);
		}
		return this;
	}

	public CustomDialog setBackgroundColor(int colorValue) {
		mDialogView.setBackgroundColor(colorValue);
		return this;
	}

	/**
	 * Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for a
	 * string it can't read.
	 */
	public CustomDialog setDividerColor(String colorString) {
		mDivider.setBackgroundColor(Color.parseColor(colorString));
		return this;
	}

	public CustomDialog setDividerColor(int colorValue) {
		mDivider.setBackgroundColor(colorValue);
		return this;
	}

	public CustomDialog setCustomTitle(CharSequence text) {
		mTitle.setText(text);
		return this;
	}

	public CustomDialog setTitleColor(String colorString) {
		mTitle.setTextColor(Color.parseColor(colorString));
		return this;
	}

	public CustomDialog setTitleColor(int colorValue) {
		mTitle.setTextColor(colorValue);
		return this;
	}

	public CustomDialog setMessageColor(int colorValue) {
		mMessage.setTextColor(colorValue);
		return this;
	}

	public CustomDialog setMessage(int textResId) {
		mMessage.setText(textResId);
		return this;
	}

	/**
	 * The text is parsed as HTML, so tags become styling and links. Any spans already on a Spanned
	 * argument are dropped by toString(), and a null text throws NullPointerException. The
	 * resource-id overload sets its text without parsing.
	 */
	public CustomDialog setMessage(CharSequence text) {
		mMessage.setText(Html.fromHtml(text.toString()));
		return this;
	}

	public CustomDialog setIcon(int drawableResId) {
		mIcon.setImageResource(drawableResId);
		return this;
	}

	public CustomDialog setIcon(Drawable icon) {
		mIcon.setImageDrawable(icon);
		return this;
	}

	/**
	 * Only makes a button visible; an index other than BTN_POS or BTN_NEG does nothing.
	 */
	private void activateButton(int btnIndex) {
		switch (btnIndex) {
		case BTN_POS:
			positiveBtn.setVisibility(View.VISIBLE);
			break;
		case BTN_NEG:
			negativeButton.setVisibility(View.VISIBLE);
			break;
		}
	}

	private CustomDialog addView(View view) {
		ViewGroup parent = (ViewGroup) mDialogView
				.findViewById(R.id.buttonstrip);
		parent.addView(view);
		return this;
	}

}
