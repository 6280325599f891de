/*
 * Task whose zaa starts the held intent for a result through the LifecycleFragment with request
 * code 2, and does nothing when the intent is null.
 */
package common.internal;

import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleFragment;
import com.google.android.gms.common.internal.zag;

final class HubStartActivityTask extends zag {
    final LifecycleFragment lifecycleFragment;
    final Intent intent;

    /**
     * The int argument is not stored.
     */
    HubStartActivityTask(Intent intent, LifecycleFragment lifecycleFragment, int i) {
        this.intent = intent;
        this.lifecycleFragment = lifecycleFragment;
    }

    @Override
    public final void zaa() {
        if (this.intent != null) {
            this.lifecycleFragment.startActivityForResult(this.intent, 2);
        }
    }
}
