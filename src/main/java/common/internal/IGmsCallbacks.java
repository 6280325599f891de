/*
 * Binder callback interface with three calls, each led by a status int; IGmsCallbacksStub
 * dispatches codes 1, 2 and 3 to them.
 */
package common.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.common.internal.zzk;

public interface IGmsCallbacks extends IInterface {
    void onAccountCallback(int i, IBinder iBinder, zzk connectionInfo);

    void onPostInitBundle(int i, Bundle bundle);

    void onPostInitComplete(int i, IBinder iBinder, Bundle bundle);
}
