/* Stand-in for the Facebook login SDK (a sign-in service): the members this app calls. */
package com.facebook.login;

public enum LoginBehavior {
    /**
     * The SDK enum has further behaviors.
     */
    NATIVE_WITH_FALLBACK
}
