/*
 * Holds one Camera and drives its torch mode for the whole app, handing the same service instance
 * to every client through FlashBinder. openCamera must succeed before turnOnFlash or turnOffFlash
 * can act; with no camera they show a toast and return false. Turning on also plays the switch
 * sound and enters the foreground with a notification whose tap starts NotifyService, and turning
 * off reverses both. The sound player and preferences are created only in onStartCommand, so a
 * bound but never started instance stays silent. flashOn is the shared torch state that
 * MainActivity reads after binding.
 */
package com.pritezo.bgflashlight;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class FlashService extends Service {

    /**
     * Null while closed or after Camera.open failed; openCamera sets it and releaseCamera clears
     * it.
     */
    Camera camera;
    /**
     * Changed only by turnOnFlash and turnOffFlash, and only after the camera parameters were
     * applied; it guards both methods against repeated calls.
     */
    boolean flashOn;
    private MediaPlayer soundPlayer;
    /**
     * The same id is passed to startForeground, and stopForeground(true) removes that notification
     * again.
     */
    private final int notificationId = 159;
    /**
     * Null until onStartCommand; opened under MainActivity.APP_PREFERENCES, so it sees the sound
     * switch that MainActivity writes.
     */
    SharedPreferences preferences;

    /**
     * Проигрывает звук включения/выключения фонарика
     */
    private void playSound() {
        // Both fields are set only in onStartCommand, so a call before that does nothing. The
        // default of true matches MainActivity's reading of the same key.
        if (preferences != null && soundPlayer != null) {
            if (preferences.getBoolean(MainActivity.PREF_PLAY_SOUND, true)) {
                soundPlayer.start();
            }
        }
    }

    private Notification buildNotification() {
        Resources res = getResources();
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.notify_icon)
                .setContentTitle(res.getString(R.string.notify_title))
                .setContentText(res.getString(R.string.notify_text));

        // Нажатие на уведомление запускает NotifyService, который выключает фонарик
        PendingIntent pIntent = PendingIntent.getService(
                this,
                0,
                new Intent(this, NotifyService.class),
                0);
        builder.setContentIntent(pIntent);
        // The built notification is passed to startForeground in turnOnFlash.
        return builder.getNotification();
    }

    public FlashService() {
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void openCamera() {
        // Если камера уже открыта, повторно открывать её не нужно
        if (camera == null) {
            try {
                // Camera.open takes the first back-facing camera; if it throws, the error is
                // logged and camera stays null, which later makes turnOnFlash show the toast.
                camera = Camera.open();
            } catch (RuntimeException e) {
                Log.e("FlashTag", "Ошибка, невозможно получить доступ к камере: " + e.getMessage());
            }
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            try {
                camera.release();
                // Cleared only after release returns; if release throws, the field keeps the old
                // reference.
                camera = null;
            } catch (RuntimeException e) {
                Log.e("FlashTag", "Ошибка, невозможно освободить камеру: " + e.getMessage());
            }
        }
    }

    /**
     * Включить фонарик
     *
     * @return true - операция выполнена, false - операция не выполнена
     */
    public boolean turnOnFlash() {
        boolean res = false;
        // Returns false in two cases: the torch is already on (no message), or the camera is not
        // open (toast).
        if (!flashOn) {
            if (camera == null) {
                Toast.makeText(this, getResources().getText(R.string.camera_not_available), Toast.LENGTH_SHORT).show();
            } else {
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                // The torch mode is applied with setParameters before the preview starts;
                // turnOffFlash undoes both in the same order.
                camera.setParameters(params);
                camera.startPreview();
                playSound();
                // Entering the foreground before flashOn is set keeps the service running with its
                // notification while the torch is lit.
                startForeground(notificationId, buildNotification());
                flashOn = true;
                res = true;
            }
        }
        return res;
    }

    /**
     * Выключить фонарик
     *
     * @return true - операция выполнена, false - операция не выполнена
     */
    public boolean turnOffFlash() {
        boolean res = false;
        // Mirror of turnOnFlash: false with no message when already off, false with a toast when
        // the camera is not open.
        if (flashOn) {
            if (camera == null) {
                Toast.makeText(this, getResources().getText(R.string.camera_not_available), Toast.LENGTH_SHORT).show();
            } else {
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                camera.stopPreview();
                playSound();
                stopForeground(true);
                flashOn = false;
                res = true;
            }
        }
        return res;
    }

    class FlashBinder extends Binder {
        public FlashService getService() {
            // Returns the outer instance, so MainActivity and NotifyService share this service's
            // camera and flashOn.
            return FlashService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new FlashBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand can run once per startService call, so the player is created only the
        // first time; the preferences are fetched again on each call.
        if (soundPlayer == null) {
            soundPlayer = MediaPlayer.create(this, R.raw.sound_switch);
        }
        preferences = getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        super.onDestroy();
    }
}
