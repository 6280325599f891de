/*
 * Tests the client-telemetry path in two settings. sendFailsWithoutPlayServices sends through the
 * factory-built client with no Play services present and expects an API_NOT_CONNECTED failure.
 * clientBindsAndLogsThroughTheService registers two Binders with Robolectric to act as Play
 * services' broker and telemetry service. It connects a TelemetryServiceClient to them, sends
 * through TelemetryDataCall, and compares the parcel bytes the service received with the data
 * sent.
 */
package telemetry.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import common.internal.TelemetryLoggingOptions;
import common.internal.TelemetryClientFactory;
import common.internal.TelemetryDataCreator;

/** The library needs no app: the plain Application runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelemetryClientTest {
    /**
     * The interface token that the client writes and the fake telemetry service checks on every
     * transaction.
     */
    private static final String SERVICE = "com.google.android.gms.common.internal.service.IClientTelemetryService";

    /**
     * Returns a new TelemetryData on each call, so the value sent and the value it is compared
     * with are separate objects with equal content.
     */
    private static TelemetryData data() {
        return new TelemetryData(0, Collections.singletonList(new MethodInvocation(1, 2, 3, 4L, 5L, "six", "seven", 8, 9)));
    }

    /**
     * Serialises the data with its own writeToParcel, so two values count as equal when their
     * parcel bytes match. The parcel is recycled once marshall has copied the bytes out.
     */
    private static byte[] bytes(TelemetryData data) {
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /** Without Play services on this machine the request ends at the availability check. */
    @Test
    public void sendFailsWithoutPlayServices() throws Exception {
        // send returns at once; the task completes later, through other threads and the main
        // looper.
        Task<Void> task = TelemetryClientFactory.create(RuntimeEnvironment.getApplication()).send(data());
        // Polls up to 500 times, 10 ms apart, which is about 5 s. Each round idles the main looper
        // so posted results run, and the loop stops early once the task completes.
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ApiException failure = (ApiException) task.getException();
        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, failure.getStatusCode());
        // The failure message must name the API the client asked for.
        assertTrue(failure.getMessage().contains("ClientTelemetry.API"));
    }

    /** Play services' own side (broker and telemetry service) is played by two binders here. */
    @Test
    public void clientBindsAndLogsThroughTheService() throws Exception {
        List<TelemetryData> logged = new ArrayList<>();
        // Acts as the telemetry service. It checks that each call carries the interface token,
        // code 1 and the one-way flag. It then reads the presence flag 1 that AIDL writes before a
        // non-null parcelable and keeps the data it decodes.
        Binder telemetryService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(SERVICE);
                assertEquals(1, code);
                assertEquals(IBinder.FLAG_ONEWAY, flags);
                assertEquals(1, data.readInt());
                logged.add((TelemetryData) new TelemetryDataCreator().createFromParcel(data));
                return true;
            }
        };
        // With a null owner, queryLocalInterface finds nothing, so the client has to go through
        // transact and the parcel path really runs.
        telemetryService.attachInterface(null, SERVICE);
        List<GetServiceRequest> requests = new ArrayList<>();
        // Acts as the broker. It records each request and answers at once with onPostInitComplete
        // and status 0, handing over the telemetry binder.
        IGmsServiceBroker.Stub broker = new IGmsServiceBroker.Stub() {
            @Override
            public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws android.os.RemoteException {
                requests.add(request);
                callbacks.onPostInitComplete(0, telemetryService, null);
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        // Makes Robolectric answer a bindService for the telemetry START action in the Play
        // services package with the broker binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.common.telemetry.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "TelemetryService"), broker);
        List<String> events = new ArrayList<>();
        TelemetryLoggingOptions options = TelemetryLoggingOptions.DEFAULT;
        // The connection listeners only record what happens in events, so the order can be checked
        // below.
        TelemetryServiceClient client = (TelemetryServiceClient) new TelemetryClientBuilder().buildClient(app, Looper.getMainLooper(),
                ClientSettings.createDefault(app), options, new ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        events.add("connected");
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        events.add("suspended");
                    }
                }, result -> events.add("failed " + result));

        // The connect callback records the bind result and then asks for the remote service. That
        // call is what reaches getService on the broker; the broker's reply lets onConnected fire.
        client.connect(result -> {
            events.add("bound " + result.getErrorCode());
            client.getRemoteService(null, Collections.emptySet());
        });
        // Idling the main looper delivers the bind and the broker's reply, so bound comes before
        // connected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("bound " + ConnectionResult.SUCCESS, "connected"), events);
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).getExtraArgs().isEmpty()); // the default options name no api

        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // accept runs the call on the connected client and completes the source. Binder.transact
        // runs the fake service's onTransact on this thread, so both results are visible at once.
        new TelemetryDataCall(data()).accept(client, source);
        assertTrue(source.getTask().isSuccessful());
        // Equal parcel bytes stand in for an equals check on TelemetryData.
        assertArrayEquals(bytes(data()), bytes(logged.get(0)));
    }
}
