/*
 * Stand-in for the Facebook login SDK (a sign-in service): the members this app calls. Nobody is
 * signed in, so there is no current profile.
 */
package com.facebook;

public class Profile {
    public static Profile getCurrentProfile() {
        // Always null here, unlike the SDK's cached profile.
        return null;
    }

    public String getId() {
        return null;
    }

    public String getName() {
        return null;
    }
}
