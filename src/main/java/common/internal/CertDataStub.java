/*
 * Service-side Binder stub for ICertData: zza maps incoming codes 1 and 2 to the subclass's
 * getCertData and getVersion and writes each result after a no-exception marker, in the layout
 * CertDataProxy reads.
 */
package common.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.common.zzb;
import com.google.android.gms.internal.common.zzc;

public abstract class CertDataStub extends zzb implements ICertData {
    public CertDataStub() {
        super("com.google.android.gms.common.internal.ICertData");
    }

    public static ICertData asInterface(IBinder iBinder) {
        // In the same process queryLocalInterface returns the local object and no proxy is built;
        // otherwise, or if that object is not an ICertData, a CertDataProxy wraps the binder. A
        // null iBinder throws.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
        return queryLocalInterface instanceof ICertData ? (ICertData) queryLocalInterface : new CertDataProxy(iBinder);
    }

    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int version;
        if (code == 1) {
            IObjectWrapper certData = getCertData();
            reply.writeNoException();
            zzc.zze(reply, certData);
        } else {
            if (code != 2) {
                return false;
            }
            version = getVersion();
            reply.writeNoException();
            reply.writeInt(version);
        }
        return true;
    }
}
