package common.internal;

import android.content.Intent;

final class HubStartActivityTask extends RedirectTask {
    final com.google.android.gms.common.api.internal.h_2 hubActivity;
    final Intent intent;

    /**
     * The int argument is not stored.
     */
    HubStartActivityTask(Intent intent, com.google.android.gms.common.api.internal.h_2 activityCallback, int i) {
        this.intent = intent;
        this.hubActivity = activityCallback;
    }

    @Override
    public final void redirect() {
        Intent intent = this.intent;
        if (intent != null) {
            // Always uses request code 2, whatever was passed in.
            this.hubActivity.startActivityForResult(intent, 2);
        }
    }
}
