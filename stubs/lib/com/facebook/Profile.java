/*
 * Stand-in for the Facebook login SDK (a sign-in service): the members this app calls. Nobody is
 * signed in.
 */
package com.facebook;

public class Profile {
    private static Profile currentProfile;
    private String id;
    private String name;

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
