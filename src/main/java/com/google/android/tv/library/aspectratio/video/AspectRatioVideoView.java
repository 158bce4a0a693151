package com.google.android.tv.library.aspectratio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class AspectRatioVideoView extends VideoView {

	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	public AspectRatioVideoView(Context context) {
		this(context, null);
	}

	public AspectRatioVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioVideoView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Set the view's dimensions to match the video's dimensions. The new
	 * dimensions keep the video's aspect ratio and are scaled to fit within
	 * the width and height that the measure specs allow.
	 * 
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until setVideoSize supplies positive sizes, VideoView's own measuring applies; otherwise
		// the video is fitted into the sizes of the measure specs.
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			// Ratios of the video size to the size the measure specs allow
			float heightRatio = (float) mVideoHeight / MeasureSpec.getSize(heightMeasureSpec);
			float widthRatio = (float) mVideoWidth / MeasureSpec.getSize(widthMeasureSpec);

			// Dividing both sides by the same ratio keeps the aspect ratio. For example, a
			// 1920x1080 video in a 1280x800 view gives ratios 1.35 and 1.5, so dividing by 1.5
			// yields 1280x720.
			int viewHeight;
			int viewWidth;

			// Scale by the larger ratio so that both dimensions fit the view
			if (heightRatio > widthRatio) {
				viewHeight = (int) Math.ceil(mVideoHeight / heightRatio);
				viewWidth = (int) Math.ceil(mVideoWidth / heightRatio);
			} else {
				viewHeight = (int) Math.ceil(mVideoHeight / widthRatio);
				viewWidth = (int) Math.ceil(mVideoWidth / widthRatio);
			}

			Log.d(getClass().getSimpleName(), String.format("W:%d,H:%d",
					viewWidth, viewHeight));
			setMeasuredDimension(viewWidth, viewHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Sets the dimensions for this surface. This means that the width and
	 * height are fixed to the provided values. By default they are 0 and the
	 * real dimensions are then picked based on the current view size
	 * 
	 * @param videoWidth width of the video
	 * @param videoHeight height of the video
	 */
	public void setVideoSize(int videoWidth, int videoHeight) {
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		// Fixes the surface buffer to the video size, not the view size.
		getHolder().setFixedSize(videoWidth, videoHeight);

		// Requesting layout makes onMeasure run again with the new video size.
		requestLayout();
		invalidate();
	}

}
