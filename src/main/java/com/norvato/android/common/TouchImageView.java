/*
 * Adds a long-press action to the zoomable map of TouchImageViewNoEvent; every touch goes both to
 * a GestureDetector and to the parent's zoom-and-drag handling. On a long press, openSection
 * projects each interchange coordinate onto the drawable by linear interpolation within the shown
 * region. It maps that point through the image matrix into view coordinates and keeps the closest
 * one within reach. loadAndOpen then sets FreewayTrafficApi's shared statics, fetches the area on
 * a background thread if it is not cached, and starts FreewayActivity from the UI thread.
 * attachActivity must come first, because openSection does nothing without an activity.
 */
package com.norvato.android.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.Toast;

import com.norvato.android.traffic.plus.FreewayActivity;
import com.norvato.android.traffic.plus.FreewayTrafficApi;
import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;

import traffic.web.PrefStore;

/**
 * The zoomable freeway overview map. A long press on an interchange loads that freeway (unless
 * loaded already) and opens FreewayActivity scrolled to the interchange's section ("section").
 * The map of each region (area "n", "c", "s") spans the latitudes and longitudes in REGIONS
 * linearly, north at the top.
 */
public class TouchImageView extends TouchImageViewNoEvent {
	/** The region on show: "n", "c" or "s". */
	public static String area = "n";

	/** {south, north, west, east} of the north, central and south maps. */
	private static final double[][] REGIONS = {
		{24.40, 25.30, 120.70, 122.00},
		{23.40, 24.50, 120.10, 121.10},
		{22.40, 23.50, 119.90, 120.80}};

	/** Per area index (FreewayTrafficApi.areaCodes): "latitude,longitude" of each section start, in row order. */
	private static final String[] INTERCHANGES = {
		"25.129,121.74 25.108,121.712 25.068,121.662 25.072,121.616 25.073,121.525 25.062,121.503 25.074,121.445 25.063,121.373 25.008,121.3 24.99,121.285 24.95,121.21 24.91,121.15 24.81,121.03 24.69,120.92 24.56,120.83 24.23,120.68 24.06,120.54 23.8,120.46 23.48,120.4 23.3,120.31 23.07,120.28 22.87,120.27 22.67,120.32 22.57,120.35", // N1
		"25.077,121.232 25.05,121.25 24.99,121.285 24.975,121.305 24.955,121.35", // N2
		"25.15,121.75 25.065,121.655 25.04,121.62 24.99,121.58 24.99,121.49 24.955,121.35 24.89,121.28 24.79,121.17 24.76,121.05 24.48,120.9 24.04,120.72 23.76,120.69 23.43,120.52 23.2,120.4 22.96,120.33 22.78,120.37 22.62,120.52 22.43,120.52", // N3
		"24.27,120.54 24.27,120.58 24.23,120.68 24.25,120.72 24.215,120.77", // N4
		"25.04,121.62 24.99,121.66 24.935,121.71 24.86,121.8 24.76,121.75 24.68,121.77 24.6,121.83", // N5
		"24.04,120.72 23.98,120.71 24.01,120.86 23.96,120.94 23.97,120.98", // N6
		"23.07,120.28 23.07,120.31 23.07,120.33 23.04,120.34", // N8
		"22.69,120.3 22.67,120.32 22.7,120.35 22.78,120.37 22.88,120.48", // N10
		"25.03,121.55 24.99,121.58 25,121.61", // N3A
		"25.068,121.662 25.075,121.59 25.065,121.49 25.074,121.445", // N1H
		"25.108,121.712 25.1,121.74 25.11,121.81", // F62
		"25.15,121.4 25.074,121.445 25.01,121.46 24.99,121.49", // F64
		"25.03,121.08 24.95,121.21 24.89,121.28", // F66
		"24.85,120.93 24.81,121.03 24.76,121.05 24.74,121.09", // F68
		"24.61,120.79 24.56,120.83 24.48,120.9", // F72
		"24.06,120.54 24.14,120.66 24.04,120.72", // F74
		"23.97,120.36 23.99,120.46 23.96,120.57 23.95,120.69", // F76
		"23.7,120.2 23.71,120.43 23.68,120.48 23.64,120.57", // F78
		"23.45,120.15 23.46,120.25 23.48,120.4 23.5,120.55", // F82
		"23.27,120.13 23.24,120.18 23.19,120.32 23.2,120.4 23.12,120.46", // F84
		"22.96,120.2 22.97,120.25 22.96,120.33", // F86
		"22.6,120.3 22.6,120.34 22.62,120.37 22.62,120.52", // F88
	};

	/** The area icons FreewayActivity shows (FreewayTrafficApi.areaIcon), by area index. */
	private static final int[] ICONS = {
		R.drawable.freeway_1, R.drawable.freeway_2, R.drawable.freeway_3, R.drawable.freeway_4,
		R.drawable.freeway_5, R.drawable.freeway_6, R.drawable.freeway_8, R.drawable.freeway_10,
		R.drawable.freeway_3_2, R.drawable.freeway_1_2, R.drawable.highway_62_s, R.drawable.highway_64_s,
		R.drawable.highway_66_s, R.drawable.highway_68_s, R.drawable.highway_72_s, R.drawable.highway_74_s,
		R.drawable.highway_76_s, R.drawable.highway_78_s, R.drawable.highway_82_s, R.drawable.highway_84_s,
		R.drawable.highway_86_s, R.drawable.highway_88_s};

	/**
	 * Only long presses are acted on, and its return value is ignored, so the parent still gets
	 * every event.
	 */
	private final GestureDetector longPressDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		longPressDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				openSection(e.getX(), e.getY());
			}
		});
	}

	/** The activity the long press opens the speed page from. */
	public void attachActivity(Activity activity) {
		// Stored in the parent's mActivity, which openSection checks and loadAndOpen uses for the
		// dialog, the UI thread and the intent.
		setmActivity(activity);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs before the parent so the detector sees the full event stream; the parent's result
		// decides whether the event is consumed.
		longPressDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/** Finds the interchange drawn nearest to the view point; one farther than a tenth of the view width is no hit. */
	private void openSection(float x, float y) {
		Drawable map = getDrawable();
		if (map == null || mActivity == null)
			return;
		// area must be "n", "c" or "s"; the position of its letter picks the row of REGIONS.
		double[] region = REGIONS["ncs".indexOf(area)];
		float[] point = new float[2];
		// Starting best at a tenth of the view width makes that the hit radius, e.g. on a 1080 px
		// wide view only interchanges within 108 px of the press count.
		float best = getWidth() / 10f;
		int bestArea = -1, bestSection = -1;
		// Every area's interchanges are tried, whatever the shown region; because the comparison
		// is strict, the first of equally near points wins.
		for (int a = 0; a < INTERCHANGES.length; a++) {
			String[] sections = INTERCHANGES[a].split(" ");
			for (int s = 0; s < sections.length; s++) {
				String[] latLon = sections[s].split(",");
				// Longitude maps linearly to x, e.g. on the north map (west 120.70, east 122.00)
				// longitude 121.35 lies halfway, so x is half the intrinsic width.
				point[0] = (float) ((Double.parseDouble(latLon[1]) - region[2]) / (region[3] - region[2]) * map.getIntrinsicWidth());
				// Latitude is measured down from the north edge because y grows downward, e.g.
				// 24.85 on the north map gives (25.30 - 24.85) / 0.90 = 0.5 of the height.
				point[1] = (float) ((region[1] - Double.parseDouble(latLon[0])) / (region[1] - region[0]) * map.getIntrinsicHeight());
				// Applies the current zoom and pan, giving view coordinates that compare with the
				// touch point.
				getImageMatrix().mapPoints(point);
				float distance = (float) Math.hypot(point[0] - x, point[1] - y);
				if (distance < best) {
					best = distance;
					bestArea = a;
					bestSection = s;
				}
			}
		}
		// -1 means nothing lay within the radius, so the press is ignored without feedback.
		if (bestArea != -1) {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			// The section is the point's position within its area's string, sent on as the row to
			// scroll to.
			loadAndOpen(bestArea, bestSection);
		}
	}

	/** As FreewayMainActivity loads an area: cached areas are not fetched again. */
	private void loadAndOpen(final int areaIndex, final int section) {
		// Held in a final local because both the thread and the UI runnable use it later.
		final Activity activity = mActivity;
		// The dialog can be cancelled, but that only hides it; the thread still runs and may still
		// start the activity.
		final ProgressDialog dialog = ProgressDialog.show(activity, null, "載入資料...", true, true);
		new Thread() {
			public void run() {
				// The area is chosen only through these shared statics; loadFreewayData below
				// takes no area argument.
				FreewayTrafficApi.areaIndex = areaIndex;
				FreewayTrafficApi.areaIcon = ICONS[areaIndex];
				// Stays 0 for a cached area, so a cached area always opens.
				int result = 0;
				// routeInfos is keyed by area index; an existing entry means the area was loaded
				// before and no fetch is made.
				if (!FreewayTrafficApi.routeInfos.containsKey(areaIndex)) {
					// The uuid and the location are sent only after the privacy agreement.
					if (!PrefStore.isPrivacyAgreement())
						FreewayTrafficApi.loadFreewayData("", "", "");
					else if (LocationTracker.lastFix == null)
						FreewayTrafficApi.loadFreewayData("" + PrefStore.getUuid(), "", "");
					else
						FreewayTrafficApi.loadFreewayData("" + PrefStore.getUuid(), "" + LocationTracker.lastFix.getLatitude(), "" + LocationTracker.lastFix.getLongitude());
					// reloadNow gets 0 after a fresh fetch.
					FreewayTrafficApi.reloadNow.put(areaIndex, 0);
					// errorFlag is read right after the load; any non-zero value counts as failure
					// and shows the toast instead.
					result = FreewayTrafficApi.errorFlag;
				} else {
					// and 1 when the cached data is reused.
					FreewayTrafficApi.reloadNow.put(areaIndex, 1);
				}
				final boolean loaded = result == 0;
				// Dismissing the dialog, the toast and startActivity all touch the UI, so they run
				// on the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (loaded) {
							Intent intent = new Intent(activity, FreewayActivity.class);
							// The chosen section index travels as the "section" extra.
							intent.putExtra("section", section);
							activity.startActivity(intent);
						} else {
							Toast.makeText(activity, "網路連線異常!請稍候再試!", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}
}
