/*
 * Service-side stub that decodes incoming IGmsCallbacks transactions and forwards them to the
 * subclass: code 1 to onPostInitComplete, 2 to onPostInitBundle, 3 to onAccountCallback. Handled
 * codes get a no-exception reply; any other code returns false.
 */
package common.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.internal.zzk;
import com.google.android.gms.internal.common.zzb;
import com.google.android.gms.internal.common.zzc;

public abstract class IGmsCallbacksStub extends zzb implements IGmsCallbacks {
    public IGmsCallbacksStub() {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
    }

    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            // Reads must follow the sender's write order: status int, binder, then the Bundle;
            // reordering them would misread the parcel.
            int statusCode = data.readInt();
            IBinder readStrongBinder = data.readStrongBinder();
            Bundle bundle = (Bundle) zzc.zza(data, Bundle.CREATOR);
            zzc.zzb(data);
            onPostInitComplete(statusCode, readStrongBinder, bundle);
        } else if (code == 2) {
            // Code 2 carries no binder, so the Bundle follows the status directly.
            int statusCode = data.readInt();
            Bundle bundle = (Bundle) zzc.zza(data, Bundle.CREATOR);
            zzc.zzb(data);
            onPostInitBundle(statusCode, bundle);
        } else {
            if (code != 3) {
                return false;
            }
            // Code 3 reads a zzk where code 1 reads a Bundle; both start with the status int and
            // the binder.
            int statusCode = data.readInt();
            IBinder readStrongBinder = data.readStrongBinder();
            zzk connectionInfo = (zzk) zzc.zza(data, zzk.CREATOR);
            zzc.zzb(data);
            onAccountCallback(statusCode, readStrongBinder, connectionInfo);
        }
        // Written only after the callback returns, for all three codes.
        reply.writeNoException();
        return true;
    }
}
