/*
 * Stand-in for Firebase messaging's MessageForwardingService (the Unity Firebase plug-in's class is
 * not served). enqueueWork starts the service with the intent, so the forwarded message can be
 * seen as a started service; the service itself only ends.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service {
    public static void enqueueWork(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
