/* Stand-in for the Facebook login SDK (a sign-in service): the members this app calls. */
package com.facebook;

public class AccessToken {
    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
