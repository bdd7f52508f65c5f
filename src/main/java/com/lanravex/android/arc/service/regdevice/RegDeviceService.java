package com.lanravex.android.arc.service.regdevice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Keeps a registered device logged in to the registered-device server. */
public class RegDeviceService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
