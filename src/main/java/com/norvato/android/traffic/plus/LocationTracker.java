/*
 * Receives updates from the network and GPS providers and keeps their state in static fields that
 * other screens read, so the state belongs to the class rather than the instance. The constructor
 * registers the tracker as instance, and start or startRecordingUpdates request updates delivered
 * on the main looper. Each fix is counted, stored, and added to fixHistory while recording in
 * addsubscribe mode. In freeway mode, or subscribe mode with autofollow on, it also goes to
 * updateNearestPoint, which searches the rows' coordinates and marks the nearest row through the
 * list's adapter. stop removes the updates.
 */
package com.norvato.android.traffic.plus;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.freeway.DistanceUtil;
import app.torrotia.RoadAdapter;
import traffic.web.MapPoint;
import traffic.web.PrefStore;

/**
 * GPS and network location for the screens. The fix is kept in statics that the screens read;
 * the screen in front sets mode and the coordinates of its rows (longitudes/latitudes), and
 * each fix marks the nearest row there. While recording ("addsubscribe") each fix joins
 * fixHistory.
 */
public class LocationTracker implements LocationListener {
	/** "mainActivity", "freeway", "subscribe" or "addsubscribe": the screen in front. */
	public static String mode = "mainActivity";
	/** Least time between location updates; the version check sets it from the server's replyTime. */
	public static int sendIntervalMs = 30000;
	/**
	 * Latest fix, null until the first update; set together with lastLocation here.
	 */
	public static Location lastFix;
	public static Location lastLocation;
	public static LocationTracker instance;
	public static boolean gpsEnabled;
	public static boolean networkEnabled;

	public static Context appContext;
	public static ListView routeListView;
	public static RoadAdapter routeAdapter;
	public static List<Double> longitudes;
	public static List<Double> latitudes;
	/** Row nearest to the last fix, -1 for none; selectedIndex is the row to scroll to. */
	public static int nearestIndex = -1;
	public static int selectedIndex = -1;
	/** Row that carries the position mark in the subscription list. */
	public static int lastSelectedIndex;
	public static boolean autoScroll;
	/**
	 * Grows while recording; nothing here clears it.
	 */
	public static List<MapPoint> fixHistory = new ArrayList<MapPoint>();

	private final LocationManager locationManager;
	private boolean recording;
	private int fixCount;

	public LocationTracker(LocationManager locationManager, Context context) {
		this.locationManager = locationManager;
		// context and instance are static, so a new tracker replaces the earlier one for every
		// reader.
		appContext = context;
		instance = this;
	}

	/** Updates from GPS and network at the send interval. */
	public void start() {
		request(LocationManager.NETWORK_PROVIDER, sendIntervalMs);
		// Both providers report to this listener, so the last fix from either ends up in lastFix.
		request(LocationManager.GPS_PROVIDER, sendIntervalMs);
	}

	/** GPS every second, for recording a route. */
	public void startRecordingUpdates() {
		// Only GPS, with a 1000 ms minimum interval and no minimum distance.
		request(LocationManager.GPS_PROVIDER, 1000);
	}

	private void request(String provider, long interval) {
		// The enabled flag is recorded even if the request below then fails.
		boolean enabled = locationManager.isProviderEnabled(provider);
		if (LocationManager.GPS_PROVIDER.equals(provider)) gpsEnabled = enabled;
		else networkEnabled = enabled;
		try {
			// Minimum distance 0, so only the interval limits updates; the main looper delivers
			// callbacks on the UI thread, where updateNearestPoint touches the list view.
			locationManager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
		} catch (SecurityException | IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		locationManager.removeUpdates(this);
		// Clears instance only if it still points here, so stopping an older tracker doesn't drop
		// a newer one.
		if (instance == this) instance = null;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public int getFixCount() {
		return fixCount;
	}

	public double getLatitude() {
		return lastFix == null ? 0 : lastFix.getLatitude();
	}

	public double getLongitude() {
		return lastFix == null ? 0 : lastFix.getLongitude();
	}

	@Override
	public void onLocationChanged(Location location) {
		fixCount++;
		lastFix = location;
		lastLocation = location;
		if (recording && "addsubscribe".equals(mode)) {
			// Stamped with the fix's own time, not the time it arrived.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()));
			fixHistory.add(new MapPoint(location.getLongitude(), location.getLatitude(), time,
					location.getSpeed(), location.getBearing()));
		}
		// Only screens with a row list get nearest-row marking.
		if ("freeway".equals(mode) || ("subscribe".equals(mode) && PrefStore.isSubscribeAutofollow()))
			updateNearestPoint(location);
	}

	/**
	 * Finds the row nearest to the location and marks it on the screen in front: the freeway
	 * list highlights it (and scrolls there with autoScroll), the subscription list moves its
	 * position mark there.
	 */
	public static void updateNearestPoint(Location location) {
		// Nothing happens before the first fix or before a screen has set its coordinates.
		if (location == null || longitudes == null || latitudes == null) return;
		int nearest = -1;
		double best = Double.MAX_VALUE;
		// Only up to the shorter list's length is searched, so lists of different sizes don't
		// throw; the strict comparison keeps the first of equally near rows.
		for (int i = 0; i < Math.min(longitudes.size(), latitudes.size()); i++) {
			double d = DistanceUtil.squaredDistance(location.getLatitude(), location.getLongitude(), latitudes.get(i), longitudes.get(i));
			if (d < best) {
				best = d;
				nearest = i;
			}
		}
		// Empty lists leave the earlier marks untouched.
		if (nearest == -1) return;
		nearestIndex = nearest;
		selectedIndex = nearest;
		if ("subscribe".equals(mode) && routeAdapter != null) {
			// The old and new rows are both passed, then lastSelectedIndex moves to the new row
			// for the next fix.
			routeAdapter.markPositions(lastSelectedIndex, nearestIndex);
			lastSelectedIndex = nearestIndex;
		}
		if (routeListView == null) return;
		ListAdapter adapter = routeListView.getAdapter();
		// The adapter type is checked before the cast, since the list view may hold another
		// adapter.
		if ("freeway".equals(mode) && adapter instanceof RoadListAdapter) {
			((RoadListAdapter) adapter).highlightNearest(nearestIndex);
			if (autoScroll) routeListView.setSelection(selectedIndex);
		} else if ("subscribe".equals(mode) && adapter != null) {
			// The subscription list always scrolls, while the freeway list needs autoScroll.
			routeListView.setSelection(selectedIndex);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Keeps the flags in line with the settings while updates are registered.
		if (LocationManager.GPS_PROVIDER.equals(provider)) gpsEnabled = true;
		else if (LocationManager.NETWORK_PROVIDER.equals(provider)) networkEnabled = true;
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) gpsEnabled = false;
		else if (LocationManager.NETWORK_PROVIDER.equals(provider)) networkEnabled = false;
	}
}
