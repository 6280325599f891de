package common.internal;

import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleFragment;
import com.google.android.gms.common.internal.zag;

final class HubStartActivityTask extends zag {
    final LifecycleFragment hubActivity;
    final Intent intent;

    /**
     * The int argument is not stored.
     */
    HubStartActivityTask(Intent intent, LifecycleFragment activityCallback, int i) {
        this.intent = intent;
        this.hubActivity = activityCallback;
    }

    @Override
    public final void zaa() {
        if (this.intent != null) {
            // Always uses request code 2, whatever was passed in.
            this.hubActivity.startActivityForResult(this.intent, 2);
        }
    }
}
