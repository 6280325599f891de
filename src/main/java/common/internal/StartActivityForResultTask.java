package common.internal;

import android.app.Activity;
import android.content.Intent;

final class StartActivityForResultTask extends RedirectTask {
    final Activity activity;
    final Intent intent;
    final int requestCode;

    StartActivityForResultTask(Intent intent, Activity activity, int i) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = i;
    }

    @Override
    public final void redirect() {
        Intent intent = this.intent;
        if (intent != null) {
            this.activity.startActivityForResult(intent, this.requestCode);
        }
    }
}
