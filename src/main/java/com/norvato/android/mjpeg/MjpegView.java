/*
 * Reads frames from a StreamSource on a worker thread and paints them straight onto the surface,
 * letterboxed or stretched, with an optional frame-rate line. The worker reads the public paused
 * and sourceReady flags on every frame: frames keep being read but are dropped unless sourceReady
 * is true and paused is false. surfaceChanged records the drawing size that drawFrame and
 * onMeasure use. surfaceDestroyed clears sourceReady and interrupts the thread, whose finally
 * block closes the source.
 */
package com.norvato.android.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import stream.StreamSource;

/**
 * Draws an MJPEG stream frame by frame on a SurfaceView. setSource starts a playback thread for
 * the stream (until then, thread is one that never starts); interrupting the thread ends it after
 * the frame it is reading. The display size comes from surfaceChanged, which the screen may call
 * itself to size the view.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Read once per frame by the playback thread; a paused stream is still read, only not drawn.
	 */
	public boolean paused;
	public boolean sourceReady;
	/**
	 * Starts as a thread that is never started, so surfaceDestroyed can interrupt it before any
	 * source is set.
	 */
	public Thread thread = new Thread();

	private int displayMode;
	private boolean overlayEnabled;
	private int displayWidth;
	private int displayHeight;
	private final Paint textPaint = new Paint();

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		textPaint.setColor(Color.WHITE);
		// Paint text size is in pixels.
		textPaint.setTextSize(36);
	}

	/** 1 keeps the frame's proportions inside the display area; other modes fill the area. */
	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	/** Shows the frame rate in the corner. */
	public void setOverlayEnabled(boolean enabled) {
		overlayEnabled = enabled;
	}

	public void setSource(final StreamSource source) {
		// Each call makes a new thread and replaces the field; this method does not interrupt a
		// thread from an earlier call.
		thread = new Thread() {
			public void run() {
				long start = System.currentTimeMillis();
				int frames = 0;
				try {
					while (!isInterrupted()) {
						Bitmap frame = source.readFrame();
						// Dropped frames are not counted, so the rate reflects drawn frames only.
						if (paused || !sourceReady || frame == null || isInterrupted())
							continue;
						frames++;
						// Elapsed time is held to at least one second to avoid dividing by 0, e.g.
						// 45 frames after 3 s show 15 fps; the average runs from start, paused
						// time included.
						long seconds = Math.max(1, (System.currentTimeMillis() - start) / 1000);
						drawFrame(frame, overlayEnabled ? frames / seconds + " fps" : null);
					}
				} catch (Exception e) {
					if (!isInterrupted())
						showLoadError();
				} finally {
					// The source is closed however the loop ends.
					source.close();
				}
			}
		};
		thread.start();
	}

	/** Replaces the picture with a notice that the stream could not be loaded. */
	public void showLoadError() {
		drawFrame(null, "影像載入失敗，請稍後再試");
	}

	private void drawFrame(Bitmap frame, String text) {
		// lockCanvas returns null when there is no surface, e.g. after surfaceDestroyed, and the
		// frame is then skipped.
		Canvas canvas = getHolder().lockCanvas();
		if (canvas == null)
			return;
		try {
			canvas.drawColor(Color.BLACK);
			// Until surfaceChanged has reported a size, the canvas size is used.
			int width = displayWidth > 0 ? displayWidth : canvas.getWidth();
			int height = displayHeight > 0 ? displayHeight : canvas.getHeight();
			if (frame != null) {
				Rect area = new Rect(0, 0, width, height);
				if (displayMode == 1) {
					// E.g. a 640x480 frame on 1080x1920: the scale is 1.6875, giving 1080x810
					// placed 555 px from the top.
					float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
					int w = (int) (frame.getWidth() * scale), h = (int) (frame.getHeight() * scale);
					area.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
				}
				// A null source rectangle draws the whole frame scaled into area; in other modes
				// that is the full display.
				canvas.drawBitmap(frame, null, area, null);
			}
			if (text != null)
				canvas.drawText(text, 12, height - 16, textPaint);
		} finally {
			// Posting in finally releases the canvas even if drawing throws.
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Once the surface size is known, the view asks its parent for exactly that size.
		if (displayWidth > 0 && displayHeight > 0)
			setMeasuredDimension(resolveSize(displayWidth, widthMeasureSpec), resolveSize(displayHeight, heightMeasureSpec));
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Only a changed size requests a new layout; the same size again does nothing.
		if (width != displayWidth || height != displayHeight) {
			displayWidth = width;
			displayHeight = height;
			requestLayout();
		}
	}

	/** Stops the playback. */
	public void surfaceDestroyed(SurfaceHolder holder) {
		sourceReady = false;
		thread.interrupt();
	}
}
