/*
 * Keeps one Matrix as the image's only transformation. fitImage resets it when the drawable, the
 * target area or the view size changes. The scale listener multiplies it around the pinch focus,
 * and one-finger moves translate it. zoom holds the product of scale factors since the last fit,
 * which keeps pinching between 1x and 4x of the fitted size. Subclasses read mActivity.
 */
package com.norvato.android.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that starts fitted into the screen area (setScreen_W/H, else the view) and can be
 * zoomed with two fingers (up to 4x) and dragged with one.
 */
public class TouchImageViewNoEvent extends ImageView {
	protected Activity mActivity;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Shared by fit, pinch and drag; every change is pushed with setImageMatrix, which
	 * ScaleType.MATRIX draws with.
	 */
	private final Matrix matrix = new Matrix();
	private float zoom = 1f;
	private float lastX, lastY;
	private boolean dragging;
	private final ScaleGestureDetector scaleDetector;

	public TouchImageViewNoEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the factor so zoom stays within 1 to 4, e.g. at zoom 3 a pinch factor of
				// 1.5 is cut to 4/3, bringing zoom to exactly 4.
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), 4f / zoom));
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void setmActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Each setter refits at once; while only one is set, the other side still falls back to the
	 * view size.
	 */
	public void setScreen_W(int width) {
		screenWidth = width;
		fitImage();
	}

	public void setScreen_H(int height) {
		screenHeight = height;
		fitImage();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Refitting here resets zoom and pan whenever a new bitmap is shown.
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Scales the whole image into the area, centred, and resets the zoom. */
	private void fitImage() {
		Drawable d = getDrawable();
		// A screen size of 0 means unset, so the view's own size is used.
		int width = screenWidth > 0 ? screenWidth : getWidth();
		int height = screenHeight > 0 ? screenHeight : getHeight();
		// Before layout the view size is 0, so the fit waits until onSizeChanged calls again.
		if (d == null || width == 0 || height == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		// The smaller ratio fits the whole image, e.g. 2000x1000 into 1000x1000 gives 0.5, and
		// centring then shifts it down by (1000 - 500) / 2 = 250.
		float scale = Math.min((float) width / d.getIntrinsicWidth(), (float) height / d.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((width - scale * d.getIntrinsicWidth()) / 2, (height - scale * d.getIntrinsicHeight()) / 2);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event, including those that move the image.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// The drag starts afresh from the finger left, so the image does not jump.
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves during a pinch belong to the scale, so the image is not panned.
			if (dragging && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			// Only one finger keeps the drag going; the first move after a second finger lifts
			// only records the position, so the image doesn't jump.
			dragging = event.getPointerCount() == 1;
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		// Always consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}
}
