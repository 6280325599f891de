package com.norvato.android.traffic.plus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.g_2;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvato.android.subscribe.SubscribeApi;
import com.norvato.android.subscribe.SubscribeListInfo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import m0.i_2;
import m0.o_2;

import traffic.web.PrefStore;

/**
 * Copies route fields from an incoming push into static fields. It then enqueues MyWorker, which
 * refreshes speed info and posts a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Shared between the service and the worker. A newer message overwrites them before an older
     * queued worker reads them.
     */
    static String routeName;
    static String routeId;
    static String traffic;
    static Context appContext;


    public static class MyWorker extends Worker {

        public MyWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public ListenableWorker.a_2 q() {
            SubscribeApi.reset();
            SubscribeApi.account = "";
            // account and routeId are assigned after reset(), so keep this order.
            SubscribeApi.routeId = routeId;

            // Uses the same consent rule as route loading: no agreement means all values are
            // empty, and no fix means only the uuid is sent.
            if(PrefStore.isPrivacyAgreement()) {
                if(LocationTracker.lastFix != null) {
                    SubscribeApi.fetchSpeedInfo("" + PrefStore.getUuid(), "" + LocationTracker.lastFix.getLatitude(), "" + LocationTracker.lastFix.getLongitude());
                } else {
                    SubscribeApi.fetchSpeedInfo("" + PrefStore.getUuid(), "", "");
                }
            } else {
                SubscribeApi.fetchSpeedInfo("","","");
            }

            // A missing "traffic" key gives the text "路況通知: null".
            showTrafficNotification(routeName, "路況通知: " + traffic);
            return ListenableWorker.a_2.c();
        }
    }

    /**
     * appContext must already be set by onMessageReceived. This is called only after it has been
     * assigned.
     */
    public static void showTrafficNotification(String routeName, String traffic){
        Intent i = new Intent(appContext, SubscribeListInfo.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(appContext.getApplicationContext(), 0, i, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        g_2.e_2 builder = new g_2.e_2(appContext, "trafficinfo_notification_channel_id")
                .k(routeName)
                .v(R.drawable.app_btn_green)
                .j(traffic)
                .f(true)
                .w(defaultSoundUri)
                .i(pi);

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = "trafficinfo_notification_channel_id";
            // The channel id must equal the one passed to the builder above.
            NotificationChannel channel = new NotificationChannel(notificationChannelId,"trafficinfo_notification_channel_name", NotificationManager.IMPORTANCE_DEFAULT );
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 0 makes each notification replace the previous one.
        notificationManager.notify(0, builder.b());
    }

    @Override
    public void r(String s) {
        super.r(s);
        Log.i("MyFirebaseService", "token " + s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Set before the work is enqueued, because the worker's notification reads it.
        appContext = this;
        Log.i("MyFirebaseService", "From: " + remoteMessage.N());

        // Check if message contains a notification payload.
        if (remoteMessage.O() != null) {
            Log.i("MyFirebaseService", "title " + remoteMessage.O().c());
            Log.i("MyFirebaseService", "body " + remoteMessage.O().a());
            Log.i("MyFirebaseService", "routeName: " + remoteMessage.M().get("routeName"));
            Log.i("MyFirebaseService", "routeID: " + remoteMessage.M().get("routeID"));
            Log.i("MyFirebaseService", "traffic: " + remoteMessage.M().get("traffic"));

            routeName = remoteMessage.M().get("routeName");
            routeId = remoteMessage.M().get("routeID");
            traffic = remoteMessage.M().get("traffic");

            i_2 request = new i_2.a_2(MyFirebaseMessagingService.MyWorker.class).b();
            o_2.c().b(request);
        }
    }
}
