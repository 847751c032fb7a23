/*
 * Runs when the FlashService notification is tapped: it binds to FlashService without creating it,
 * turns the torch off, and on success broadcasts BROADCAST_ACTION so MainActivity resets its
 * icons. It then unbinds and stops itself. If FlashService is not running, it stops at once.
 */
package com.pritezo.bgflashlight;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class NotifyService extends Service {
    public NotifyService() {
    }

    FlashService flashService;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("FlashTag", "NotifyService onServiceConnected");
            // получаем экземпляр FlashService
            flashService = ((FlashService.FlashBinder) service).getService();
            // отключаем фонарик
            if (flashService.turnOffFlash()) {
                // The broadcast is sent only when turnOffFlash reports a change, so an already
                // dark torch leaves MainActivity untouched.
                sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION));
            }

            // сброс
            unbindService(serviceConnection);
            stopSelf();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("FlashTag", "NotifyService onServiceDisconnected");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Binding with flags 0 would not create FlashService, so the running check decides whether
        // a connection can come at all.
        if (ServiceUtils.isServiceRunning(this, FlashService.class)) {
            Intent flashService = new Intent(this, FlashService.class);
            bindService(flashService, serviceConnection, 0);
        }
        else {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

}
