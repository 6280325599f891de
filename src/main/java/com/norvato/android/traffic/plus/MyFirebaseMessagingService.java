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

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvato.android.subscribe.SubscribeApi;
import com.norvato.android.subscribe.SubscribeListInfo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import traffic.web.PrefStore;

/**
 * Copies route fields from an incoming push into static fields and into the input of the MyWorker
 * it enqueues, which refreshes speed info and posts a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The latest message's fields. Each worker reads its own message's fields from its input data,
     * which outlives this process; a newer message overwrites these.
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
        public ListenableWorker.Result doWork() {
            SubscribeApi.context = getApplicationContext();
            SubscribeApi.reset();
            SubscribeApi.account = "";
            // account and routeId are assigned after reset(), so keep this order.
            SubscribeApi.routeId = getInputData().getString("routeID");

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

            // A missing "traffic" key gives the text "路況通知: null". The work may run in a later
            // process than the message, so the context comes from the worker.
            appContext = getApplicationContext();
            showTrafficNotification(getInputData().getString("routeName"), "路況通知: " + getInputData().getString("traffic"));
            return ListenableWorker.Result.success();
        }
    }

    /**
     * appContext must already be set, by onMessageReceived or by the worker.
     */
    public static void showTrafficNotification(String routeName, String traffic){
        Intent i = new Intent(appContext, SubscribeListInfo.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(appContext.getApplicationContext(), 0, i, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "trafficinfo_notification_channel_id")
                .setContentTitle(routeName)
                .setSmallIcon(R.drawable.app_btn_green)
                .setContentText(traffic)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pi);

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = "trafficinfo_notification_channel_id";
            // The channel id must equal the one passed to the builder above.
            NotificationChannel channel = new NotificationChannel(notificationChannelId,"trafficinfo_notification_channel_name", NotificationManager.IMPORTANCE_DEFAULT );
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 0 makes each notification replace the previous one.
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.i("MyFirebaseService", "token " + s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Set before the work is enqueued; the worker sets it again for its notification.
        appContext = this;
        Log.i("MyFirebaseService", "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.i("MyFirebaseService", "title " + remoteMessage.getNotification().getTitle());
            Log.i("MyFirebaseService", "body " + remoteMessage.getNotification().getBody());
            Log.i("MyFirebaseService", "routeName: " + remoteMessage.getData().get("routeName"));
            Log.i("MyFirebaseService", "routeID: " + remoteMessage.getData().get("routeID"));
            Log.i("MyFirebaseService", "traffic: " + remoteMessage.getData().get("traffic"));

            routeName = remoteMessage.getData().get("routeName");
            routeId = remoteMessage.getData().get("routeID");
            traffic = remoteMessage.getData().get("traffic");

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyFirebaseMessagingService.MyWorker.class)
                    .setInputData(new Data.Builder().putString("routeName", routeName).putString("routeID", routeId).putString("traffic", traffic).build()).build();
            WorkManager.getInstance().enqueue(request);
        }
    }
}
