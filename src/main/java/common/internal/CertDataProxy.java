/*
 * Client-side Binder proxy for ICertData. Each call takes a reply Parcel from zzB with the code
 * that CertDataStub dispatches (1 for cert data, 2 for version), reads the result from it and then
 * recycles the reply.
 */
package common.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.common.zza;

final class CertDataProxy extends zza implements ICertData {
    CertDataProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final IObjectWrapper getCertData() throws RemoteException {
        Parcel reply = zzB(1, zza());
        IObjectWrapper certData = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // The result is read before recycling because the reply is not touched afterwards.
        reply.recycle();
        return certData;
    }

    @Override
    public final int getVersion() throws RemoteException {
        Parcel reply = zzB(2, zza());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }
}
