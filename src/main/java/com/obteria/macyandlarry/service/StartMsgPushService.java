package com.obteria.macyandlarry.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Started once the user is signed in: starts (and restarts) MsgPushService. */
public class StartMsgPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startService(new Intent(this, MsgPushService.class));
        return START_STICKY;
    }
}
