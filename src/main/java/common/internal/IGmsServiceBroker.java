/*
 * Binder interface with one call that takes an IGmsCallbacks and a GetServiceRequest.
 */
package common.internal;

import android.os.IInterface;

import com.google.android.gms.common.internal.GetServiceRequest;

public interface IGmsServiceBroker extends IInterface {
    void getService(IGmsCallbacks iGmsCallbacks, GetServiceRequest getServiceRequest);
}
