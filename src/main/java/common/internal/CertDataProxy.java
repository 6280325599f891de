package common.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.BinderProxy;
import objectwrapper.IObjectWrapper;

/**
 * Client side of ICertData. Codes must match CertDataStub: 1 is getCertData, 2 is getVersion.
 */
final class CertDataProxy extends BinderProxy implements ICertData {
    CertDataProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final IObjectWrapper getCertData() throws RemoteException {
        Parcel reply = transactAndRead(1, obtainData());
        IObjectWrapper certData = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // The reply is recycled only after its value has been read out.
        reply.recycle();
        return certData;
    }

    @Override
    public final int getVersion() throws RemoteException {
        Parcel reply = transactAndRead(2, obtainData());
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }
}
