package com.norvato.android.googleanalytics;

import android.app.Application;

import com.norvato.android.traffic.plus.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
	
	private static Tracker tracker;
	private static GoogleAnalytics analytics;
	
	/**
	 * Creates the tracker once and reuses it. onCreate must have set analytics before the first
	 * call.
	 */
	synchronized public Tracker getTracker() 
	{
		if (tracker == null) 
		{
		    // Get tracker.
			tracker = analytics.newTracker(R.xml.global_tracker);
		}
		return tracker;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
	}
}
