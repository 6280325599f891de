package common.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.internal.zzj;

import ipc.BinderStub;
import ipc.ParcelUtils;

public abstract class IGmsCallbacksStub extends BinderStub implements IGmsCallbacks {
    public IGmsCallbacksStub() {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            int statusCode = data.readInt();
            IBinder readStrongBinder = data.readStrongBinder();
            Bundle bundle = (Bundle) ParcelUtils.readTypedObject(data, Bundle.CREATOR);
            ParcelUtils.ensureFullyRead(data);
            onPostInitComplete(statusCode, readStrongBinder, bundle);
        } else if (code == 2) {
            int statusCode = data.readInt();
            Bundle bundle = (Bundle) ParcelUtils.readTypedObject(data, Bundle.CREATOR);
            ParcelUtils.ensureFullyRead(data);
            onPostInitBundle(statusCode, bundle);
        } else {
            if (code != 3) {
                return false;
            }
            // Code 3 reads a zzj where code 1 reads a Bundle; both start with the status int and
            // the binder.
            int statusCode = data.readInt();
            IBinder readStrongBinder = data.readStrongBinder();
            zzj connectionInfo = (zzj) ParcelUtils.readTypedObject(data, zzj.CREATOR);
            ParcelUtils.ensureFullyRead(data);
            onAccountCallback(statusCode, readStrongBinder, connectionInfo);
        }
        reply.writeNoException();
        return true;
    }
}
