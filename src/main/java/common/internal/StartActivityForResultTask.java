/*
 * Task whose zaa starts the held intent for a result on the Activity with the caller's request
 * code, and does nothing when the intent is null.
 */
package common.internal;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.internal.zag;

final class StartActivityForResultTask extends zag {
    final Activity activity;
    final Intent intent;
    final int requestCode;

    StartActivityForResultTask(Intent intent, Activity activity, int requestCode) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void zaa() {
        if (this.intent != null) {
            this.activity.startActivityForResult(this.intent, this.requestCode);
        }
    }
}
