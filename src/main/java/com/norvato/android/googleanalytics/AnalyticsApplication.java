package com.norvato.android.googleanalytics;

import android.app.Application;

import com.norvato.android.traffic.plus.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;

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
		// On a device FirebaseInitProvider has done this already (a second call returns the same app);
		// Robolectric runs no content provider.
		FirebaseApp.initializeApp(this);
        analytics = GoogleAnalytics.getInstance(this);
	}
}
