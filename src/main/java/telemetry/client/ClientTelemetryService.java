/*
 * Sends telemetry to Play services through the binder passed to the constructor. The transaction
 * is one-way, so transact returns without waiting for the service and no reply parcel is passed.
 */
package telemetry.client;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.internal.common.zza;

/**
 * Client side of Play services' IClientTelemetryService: logTelemetryData is the one-way call 1,
 * carrying the data as a present (1) parcelable.
 */
final class ClientTelemetryService extends zza {
    ClientTelemetryService(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    public void logTelemetryData(TelemetryData telemetryData) throws RemoteException {
        // The parcel comes from zza() on the superclass.
        Parcel data = zza();
        data.writeInt(1);
        telemetryData.writeToParcel(data, 0);
        try {
            asBinder().transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycling in finally returns the parcel to the pool even when transact throws.
            data.recycle();
        }
    }
}
