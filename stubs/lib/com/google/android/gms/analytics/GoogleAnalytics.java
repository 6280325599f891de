/*
 * Stand-in for Google Analytics v4 (play-services-analytics): no served version can stand beside
 * Play services 18. Only the members this app calls; trackers build hits and drop them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** A tracker for the settings in the given XML resource. */
    public Tracker newTracker(int configResId) {
        // The id is ignored here, but the SDK reads tracker settings from it.
        return new Tracker();
    }
}
