/*
 * Stand-in for the Facebook login SDK (a sign-in service): the members this app calls. It never
 * signs anybody in: every login attempt ends in the callback's onCancel, as when the user backs
 * out of the login screen.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /**
     * Ignored here.
     */
    public void setLoginBehavior(LoginBehavior behavior) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** The login screen "returns" on the main thread, after the caller has registered its callback. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Never opens a login screen, unlike the SDK. It only posts onCancel to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onCancel();
            }
        });
    }

    public void logOut() {
    }
}
