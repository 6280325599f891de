/*
 * Stand-in for Google Analytics v4 (play-services-analytics): no served version can stand beside
 * Play services 18. Only the members this app calls; hits are dropped.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private String screenName;

    Tracker() {
    }

    /**
     * Kept but never added to hits, unlike the SDK tracker.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Takes one hit (HitBuilders' build()) and drops it: there is no analytics service to send to. */
    public void send(Map<String, String> hit) {
    }
}
