/*
 * Binder interface returning certificate data as an IObjectWrapper, plus an int version.
 */
package common.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface ICertData extends IInterface {
    IObjectWrapper getCertData() throws RemoteException;

    int getVersion() throws RemoteException;
}
