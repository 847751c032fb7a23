/*
 * Drives MainActivity under Robolectric with AndroidSystem playing the system's service work. Each
 * test starts from deviceWithFlash: a flash is present, the camera is granted and a fresh
 * AndroidSystem exists. start() and tap() call system.run() after each step, so services are
 * started, bound and stopped before anything is asserted. flashMode() reads the torch state from
 * the running FlashService's camera, and the brightness helpers write and read Settings.System.
 * Tests preset the app's preferences before start() and then check views, the notification, the
 * brightness and the stored values.
 */
package com.pritezo.bgflashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * The same preferences file MainActivity uses, so tests can seed values before start and read
     * what it stored.
     */
    private SharedPreferences preferences;
    private AndroidSystem system;

    @Before
    public void deviceWithFlash() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        preferences = app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        // Built before any activity exists, so MainActivity's binding to FlashService is only
        // recorded and run() connects it later.
        system = new AndroidSystem();
    }

    /**
     * setup() takes the activity through create, start and resume; run() then starts and binds the
     * services it asked for.
     */
    private ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        system.run();
        return controller;
    }

    private void tap(MainActivity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        system.run();
    }

    /**
     * FlashService must be running with a camera; otherwise this throws NullPointerException.
     */
    private String flashMode() {
        return system.flashService().camera.getParameters().getFlashMode();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Seeds the user's brightness, which the screen flash must restore afterwards.
     */
    private void brightness(int mode, int level) {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, level);
    }

    /**
     * getInt throws SettingNotFoundException when the setting was never written, hence the throws
     * clause.
     */
    private void assertBrightness(int mode, int level) throws Exception {
        assertEquals(mode, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(level, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void startRunsAndBindsFlashServiceWithTheTorchOff() throws Exception {
        MainActivity activity = start().get();

        assertTrue(ServiceUtils.isServiceRunning(app, FlashService.class));
        assertNotNull(system.flashService().camera);
        assertFalse(system.flashService().isFlashOn());
        assertEquals(View.VISIBLE, visibility(activity, R.id.ivFlashOff));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.ivFlashOn));
    }

    @Test
    public void flashIconsSwitchTheTorchAndItsNotification() throws Exception {
        // Built without run(), so FlashService does not exist yet and the tap only shows the
        // camera_not_available toast.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.ivFlashOn).performClick();
        assertEquals(app.getString(R.string.camera_not_available), ShadowToast.getTextOfLatestToast());
        system.run();

        tap(activity, R.id.ivFlashOff);
        FlashService service = system.flashService();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notify_title), shadowOf(notification).getContentTitle());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(View.VISIBLE, visibility(activity, R.id.ivFlashOn));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.ivFlashOff));
        // While the torch is on, viewDark is shown at 0.85 alpha; it drops back to 0 when the
        // torch goes off.
        assertEquals(0.85f, activity.findViewById(R.id.viewDark).getAlpha(), 0.001f);

        tap(activity, R.id.ivFlashOn);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Turning the torch off both leaves the foreground state and removes its notification.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertEquals(View.VISIBLE, visibility(activity, R.id.ivFlashOff));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.ivFlashOn));
        assertEquals(0f, activity.findViewById(R.id.viewDark).getAlpha(), 0.001f);
    }

    @Test
    public void torchStaysOnAfterTheScreenIsGone() throws Exception {
        ActivityController<MainActivity> first = start();
        tap(first.get(), R.id.ivFlashOff);
        FlashService service = system.flashService();
        // Destroying the activity only ends its binding; FlashService was started, so it keeps
        // running and keeps the torch lit.
        first.pause().stop().destroy();
        system.run();

        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertFalse(shadowOf(service).isForegroundStopped());
        MainActivity second = start().get();
        // The second activity binds to the same instance, as AndroidSystem keeps the controller in
        // its running map.
        assertSame(service, system.flashService());
        assertEquals(View.VISIBLE, visibility(second, R.id.ivFlashOn));
    }

    @Test
    public void notificationTapTurnsTheTorchOff() throws Exception {
        MainActivity activity = start().get();
        tap(activity, R.id.ivFlashOff);

        // run() handles the service start that the notification's intent makes; afterwards
        // NotifyService has stopped while FlashService still runs.
        shadowOf(system.flashService()).getLastForegroundNotification().contentIntent.send();
        system.run();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(View.VISIBLE, visibility(activity, R.id.ivFlashOff));
        assertFalse(ServiceUtils.isServiceRunning(app, NotifyService.class));
        assertTrue(ServiceUtils.isServiceRunning(app, FlashService.class));
    }

    @Test
    public void notifyServiceWithoutFlashServiceStopsAtOnce() {
        // Built directly and not through AndroidSystem, so no FlashService exists when
        // onStartCommand runs with start id 1.
        NotifyService service = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1).get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void screenFlashRaisesAndRestoresTheBrightness() throws Exception {
        // Automatic mode at level 100 is the user's setting that the screen flash must bring back.
        brightness(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 100);
        MainActivity activity = start().get();
        ((Switch) activity.findViewById(R.id.switchFlashType)).performClick();

        tap(activity, R.id.ivFlashOff);
        // While the screen flash is lit, brightness is forced to manual mode at the maximum of
        // 255.
        assertBrightness(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 255);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layLightScreen));
        assertEquals(View.GONE, visibility(activity, R.id.layScreen));
        assertFalse(system.flashService().isFlashOn());

        tap(activity, R.id.ivScreenFlashOn);
        assertBrightness(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 100);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layScreen));
        assertEquals(View.GONE, visibility(activity, R.id.layLightScreen));
    }

    @Test
    public void screenFlashWithoutTheWriteGrantOpensItsSystemPage() throws Exception {
        // Refuses the app-op for writing system settings, so the app cannot change the brightness
        // itself.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // commit() writes synchronously, so MainActivity reads the screen flash choice when it is
        // created.
        preferences.edit().putBoolean(MainActivity.PREF_SCREEN_FLASH, true).commit();
        MainActivity activity = start().get();

        tap(activity, R.id.ivFlashOff);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        // The settings page is opened for this app through a package: URI.
        assertEquals("package:" + app.getPackageName(), page.getDataString());
        assertEquals(View.GONE, visibility(activity, R.id.layLightScreen));
    }

    @Test
    public void withoutAFlashTheScreenFlashIsTheOnlyMode() throws Exception {
        // Overrides the flash feature set in deviceWithFlash.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        MainActivity activity = start().get();

        Switch flashType = activity.findViewById(R.id.switchFlashType);
        assertTrue(flashType.isChecked());
        assertEquals(View.GONE, flashType.getVisibility());
        // Without a flash, no FlashService is started.
        assertNull(system.flashService());
        tap(activity, R.id.ivFlashOff);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layLightScreen));
    }

    @Test
    public void soundSwitchDecidesWhetherTheClickPlays() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a 200 ms duration and a preparation delay of 0, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Collects every MediaPlayer the app creates, so played() can inspect them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity activity = start().get();
        Switch sound = activity.findViewById(R.id.switchSound);
        assertTrue(sound.isChecked());

        sound.performClick();
        assertFalse(preferences.getBoolean(MainActivity.PREF_PLAY_SOUND, true));
        tap(activity, R.id.ivFlashOff);
        tap(activity, R.id.ivFlashOn);
        // With sound off, neither tap starts the click.
        assertEquals(0, played(players));

        sound.performClick();
        assertTrue(preferences.getBoolean(MainActivity.PREF_PLAY_SOUND, false));
        tap(activity, R.id.ivFlashOff);
        assertEquals(1, played(players));
    }

    /**
     * Counts each player whose state is anything but PREPARED, so a player that was started counts
     * as played; with sound on, one tap gives 1.
     */
    private static int played(List<MediaPlayer> players) {
        int played = 0;
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() != ShadowMediaPlayer.State.PREPARED) {
                played++;
            }
        }
        return played;
    }

    @Test
    public void flashTypeIsKeptForTheNextStart() throws Exception {
        ActivityController<MainActivity> first = start();
        ((Switch) first.get().findViewById(R.id.switchFlashType)).performClick();
        assertTrue(preferences.getBoolean(MainActivity.PREF_SCREEN_FLASH, false));
        first.pause().stop().destroy();

        MainActivity second = start().get();
        assertTrue(((Switch) second.findViewById(R.id.switchFlashType)).isChecked());
    }

    @Test
    public void autoOnLightsTheTorchAtStartOnlyOnce() throws Exception {
        preferences.edit().putBoolean(MainActivity.PREF_AUTO_ON, true).commit();
        ActivityController<MainActivity> first = start();
        // Auto-on lights the torch during the first start without any tap.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(View.VISIBLE, visibility(first.get(), R.id.ivFlashOn));

        first.pause().stop().destroy();
        MainActivity second = start().get();
        // The second start finds the torch already on and leaves it on rather than switching it
        // again.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(View.VISIBLE, visibility(second, R.id.ivFlashOn));
    }

    @Test
    public void autoOnLightsTheScreenFlashWhenItIsChosen() throws Exception {
        preferences.edit().putBoolean(MainActivity.PREF_AUTO_ON, true)
                .putBoolean(MainActivity.PREF_SCREEN_FLASH, true).commit();
        MainActivity activity = start().get();

        assertEquals(View.VISIBLE, visibility(activity, R.id.layLightScreen));
        assertFalse(system.flashService().isFlashOn());
    }

    @Test
    public void backTurnsTheTorchOffOnlyWhenSetTo() throws Exception {
        MainActivity first = start().get();
        tap(first, R.id.ivFlashOff);
        // With the default preference, back leaves the torch on.
        first.onBackPressed();
        system.run();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());

        // Stored before the second start, which reads it when it is created.
        preferences.edit().putBoolean(MainActivity.PREF_BACK_PRESS_OFF, true).commit();
        ActivityController<MainActivity> second = start();
        second.get().onBackPressed();
        system.run();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        second.pause().stop().destroy();
        // Destroying the activity after the back press releases the camera, while FlashService
        // itself still runs.
        assertNull(system.flashService().camera);
    }

    @Test
    public void backRestoresTheBrightnessOfTheScreenFlash() throws Exception {
        brightness(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 100);
        preferences.edit().putBoolean(MainActivity.PREF_SCREEN_FLASH, true).commit();
        MainActivity activity = start().get();
        tap(activity, R.id.ivFlashOff);

        activity.onBackPressed();
        // Checked without run(), so the brightness is restored within onBackPressed itself.
        assertBrightness(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 100);
    }

    @Test
    public void cameraPermissionIsAskedForAtStart() throws Exception {
        // Overrides the grant from deviceWithFlash, so start() leads to a permission request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity granted = start().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(granted).getLastRequestedPermission().requestedPermissions);
        system.answerPermissions(granted, true);
        // Once granted, FlashService has opened the camera.
        assertNotNull(system.flashService().camera);

        // Denied again so the second activity asks once more.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity denied = start().get();
        system.answerPermissions(denied, false);
        assertEquals(app.getString(R.string.toast_permissions_denied), ShadowToast.getTextOfLatestToast());
        // A refusal shows the toast and closes the main screen.
        assertTrue(denied.isFinishing());
    }
}
