/* Stand-in for the Facebook login SDK (a sign-in service): the members this app calls. */
package com.facebook;

import android.content.Intent;

/** Hands a login screen's result to the registered callback; the stand-in has no login screen. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false here; the real manager passes results to registered callbacks.
                    return false;
                }
            };
        }
    }
}
