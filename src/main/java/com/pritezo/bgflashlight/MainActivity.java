/*
 * Main screen that lights either the camera torch through FlashService or a screen flash, which
 * forces maximum system brightness and shows a light layout. onCreate wires the views and calls
 * initialize, which starts FlashService when the device has a flash, registers flashReceiver, and
 * binds once the CAMERA permission is present, either at once or after onRequestPermissionsResult.
 * onServiceConnected stores the service, opens the camera, copies its torch state and may switch
 * on automatically. onStart and onStop open and release the camera only while the torch is off, so
 * a lit torch keeps running after the screen is hidden.
 */
package com.pritezo.bgflashlight;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.pritezo.bgflashlight.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * A player separate from FlashService's; released in onDestroy.
     */
    private MediaPlayer soundPlayer;
    private SharedPreferences preferences;
    private ImageView flashOnIcon;
    private ImageView flashOffIcon;
    private ImageView settingsIcon;
    private ImageView screenFlashIcon;
    private AdView adView;

    private Switch soundSwitch;
    private Switch screenFlashSwitch;

    /**
     * Null until the first onServiceConnected and left set after a disconnect, so onStart, onStop
     * and onBackPressed null-check it.
     */
    private FlashService flashService;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("FlashTag", "MainActivity onServiceConnected");
            // получаем экземпляр FlashService
            flashService = ((FlashService.FlashBinder) service).getService();
            // The camera is opened before the state is read. A torch that is already lit in the
            // service is shown as on; otherwise PREF_AUTO_ON may switch it on.
            flashService.openCamera();
            flashOn = flashService.isFlashOn();
            if (flashOn) {
                setFlashState(true);
            }
            else {
                if (preferences.getBoolean(PREF_AUTO_ON, false)) {
                    Log.d("FlashTag", "MainActivity PREF_AUTO_ON true");
                    autoTurnOn();
                }
            }
            // serviceBound becomes true only after the auto-on step; for that reason autoTurnOn
            // calls flashService directly, since turnOnFlashIfReady would still see false here.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("FlashTag", "MainActivity onServiceDisconnected");
            // flashService keeps its old reference; only serviceBound blocks the taps afterwards.
            serviceBound = false;
        }
    };

    /**
     * Gates the ivFlashOn tap and turnOnFlashIfReady; a tap while it is false shows the
     * camera_not_available toast.
     */
    private boolean serviceBound;
    /**
     * Set when FlashService is bound: in initialize when no permission is missing, or once the
     * missing ones are granted. Until then a tap on ivFlashOff is ignored without a message.
     */
    boolean bindRequested;

    private RelativeLayout screenLayout;
    private RelativeLayout lightScreenLayout;
    private View darkView;

    /**
     * Set in initialize from FEATURE_CAMERA_FLASH; without it only the screen flash is offered.
     */
    private boolean hasFlash;
    /**
     * The activity's copy of the torch state, written only by setFlashState; onStart and onStop
     * use it to decide whether to touch the camera.
     */
    private boolean flashOn;

    /**
     * FlashService opens the same preferences file for the sound key.
     */
    public static final String APP_PREFERENCES = "app_settings";
    public static final String PREF_PLAY_SOUND = "play_sound";
    public static final String PREF_BACK_PRESS_OFF = "back_press_off";
    public static final String PREF_AUTO_ON = "auto_on_off";
    public static final String PREF_SCREEN_FLASH = "screen_flash";
    /**
     * NotifyService sends this action after it turns the torch off; flashReceiver listens for it.
     */
    public static final String BROADCAST_ACTION = "com.pritezo.bgflashlight.broadcastaction";
    /**
     * Captured by enableScreenFlash. A savedBrightness of 0 (never captured) makes
     * disableScreenFlash and onBackPressed skip restoring.
     */
    int savedBrightness, savedBrightnessMode;

    /**
     * Matched in onRequestPermissionsResult to tell this request apart from others.
     */
    private static final int REQUEST_CODE_PERMISSION = 4521;

    private void requestPermissions(List<String> lstPermissions) {
        String[] permissions = new String[lstPermissions.size()];
        lstPermissions.toArray(permissions);
        // The request is issued only on JELLY_BEAN or later; the answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityCompat.requestPermissions(MainActivity.this, permissions, REQUEST_CODE_PERMISSION);
        }
    }

    private boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without a flash, the switch is forced on and hidden, so a tap on ivFlashOff always goes to
     * the screen flash, and auto-on goes straight to ensureWriteSettings because no service
     * connection will arrive. flashReceiver is registered only with a flash, which the catch in
     * onDestroy relies on.
     */
    private void initialize() {
        hasFlash = getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        Intent flashService = new Intent(this, FlashService.class);
        if (hasFlash) {
            screenFlashSwitch.setChecked(preferences.getBoolean(PREF_SCREEN_FLASH, false));
            registerReceiver(flashReceiver, new IntentFilter(BROADCAST_ACTION));
            // The service is started only when it is not already running, which keeps its state
            // intact.
            if (!ServiceUtils.isServiceRunning(this, FlashService.class)) {
                startService(flashService);
            }
        }
        else {
            screenFlashSwitch.setChecked(true);
            screenFlashSwitch.setEnabled(false);
            screenFlashSwitch.setVisibility(View.GONE);
            if (preferences.getBoolean(PREF_AUTO_ON, false)) {
                ensureWriteSettings();
            }
        }
        // Without a flash the list is empty, so bindService is still called below.
        List<String> permissions = getMissingPermissions();
        if (permissions.size() > 0) {
            requestPermissions(permissions);
        }
        else {
            bindRequested = true;
            bindService(flashService, serviceConnection, 0);
        }
    }

    /**
     * Only CAMERA is checked, and only when the device has a flash.
     */
    private List<String> getMissingPermissions() {
        List<String> list = new ArrayList<>();
        if (hasFlash) {
            if (!hasPermission(Manifest.permission.CAMERA)) {
                list.add(Manifest.permission.CAMERA);
            }
        }
        return list;
    }

    private void onPermissionDenied() {
        Toast.makeText(this, R.string.toast_permissions_denied, Toast.LENGTH_SHORT).show();
        // finish leads to onDestroy, which unbinds only if bindRequested was set.
        finish();
    }

    private void turnOnFlashIfReady() {
        if (!serviceBound) {
            Toast.makeText(MainActivity.this, getResources().getText(R.string.camera_not_available), Toast.LENGTH_SHORT).show();
        } else {
            // Icons change only on success; a false return (torch already on, or no camera, for
            // which the service shows its own toast) leaves them as they are.
            if (flashService.turnOnFlash()) {
                setFlashState(true);
            }
        }
    }

    private void ensureWriteSettings() {
        // From M on, writing system settings needs the WRITE_SETTINGS grant. Without it, the
        // system screen for this package opens and nothing lights, so the user must tap again
        // after granting. Below M the screen flash lights directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                enableScreenFlash();
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + this.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        }
        else {
            enableScreenFlash();
        }
    }

    /**
     * Saves the current mode and brightness, then forces manual mode at 255, the top of the 0 to
     * 255 range. Example: auto mode with a brightness of 120 is saved, the screen goes to manual
     * 255, and disableScreenFlash writes the saved mode and 120 back.
     */
    private void enableScreenFlash() {
        playSound();
        ContentResolver cResolver = getContentResolver();
        try {
            savedBrightnessMode = android.provider.Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            savedBrightness = android.provider.Settings.System.getInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            // If a setting is missing, the fields keep their earlier values (0 on first use); a
            // savedBrightness of 0 later means nothing is restored.
            e.printStackTrace();
        }
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
        // The light layout replaces the normal screen until disableScreenFlash or a back press.
        lightScreenLayout.setVisibility(View.VISIBLE);
        screenLayout.setVisibility(View.GONE);
    }

    private void disableScreenFlash() {
        playSound();
        // The layouts swap back even when savedBrightness is 0, but the system brightness is then
        // left at 255. The saved values are not cleared, so a later back press can write them
        // again.
        if (savedBrightness > 0) {
            ContentResolver cResolver = getContentResolver();
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
            Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
        }
        lightScreenLayout.setVisibility(View.GONE);
        screenLayout.setVisibility(View.VISIBLE);
    }

    private void playSound() {
        if (preferences != null && soundPlayer != null) {
            if (preferences.getBoolean(PREF_PLAY_SOUND, true)) {
                soundPlayer.start();
            }
        }
    }

    /**
     * Called only from onServiceConnected: the screen flash if that switch is on, otherwise the
     * torch.
     */
    private void autoTurnOn() {
        if (screenFlashSwitch.isChecked()) {
            ensureWriteSettings();
        }
        else {
            if (flashService.turnOnFlash()) {
                Log.d("FlashTag", "MainActivity flashService.turnOnFlash()");
                setFlashState(true);
            }
        }
    }

    /**
     * The single place that sets flashOn. darkView gets an alpha of 0.85 while on and is fully
     * transparent while off.
     */
    public void setFlashState(boolean state) {
        flashOn = state;
        if (state) {
            flashOnIcon.setVisibility(View.VISIBLE);
            flashOffIcon.setVisibility(View.INVISIBLE);
            darkView.setAlpha(0.85f);
        } else {
            flashOffIcon.setVisibility(View.VISIBLE);
            flashOnIcon.setVisibility(View.INVISIBLE);
            darkView.setAlpha(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FlashTag", "onCreate");
        setContentView(R.layout.activity_main);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The preferences and views must exist before initialize, which reads both.
        preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        soundPlayer = MediaPlayer.create(this, R.raw.sound_switch);

        darkView = findViewById(R.id.viewDark);
        screenLayout = (RelativeLayout) findViewById(R.id.layScreen);
        lightScreenLayout = (RelativeLayout) findViewById(R.id.layLightScreen);

        flashOffIcon = (ImageView) findViewById(R.id.ivFlashOff);
        flashOnIcon = (ImageView) findViewById(R.id.ivFlashOn);
        flashOffIcon.setOnClickListener(this);
        flashOnIcon.setOnClickListener(this);

        settingsIcon = (ImageView) findViewById(R.id.ivSettings);
        settingsIcon.setOnClickListener(this);

        screenFlashIcon = (ImageView) findViewById(R.id.ivScreenFlashOn);
        screenFlashIcon.setOnClickListener(this);

        soundSwitch = (Switch) findViewById(R.id.switchSound);
        soundSwitch.setOnCheckedChangeListener(this);
        screenFlashSwitch = (Switch) findViewById(R.id.switchFlashType);
        // The listener is set before initialize and onResume call setChecked, so those calls also
        // store the value; without a flash, initialize stores PREF_SCREEN_FLASH as true.
        screenFlashSwitch.setOnCheckedChangeListener(this);

        initialize();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switchSound:
                preferences.edit().putBoolean(PREF_PLAY_SOUND, isChecked).apply();
                break;
            case R.id.switchFlashType:
                preferences.edit().putBoolean(PREF_SCREEN_FLASH, isChecked).apply();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSettings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;
            case R.id.ivFlashOn:
                // Turning off needs a live binding; flashOn in the service decides whether
                // anything changes.
                if (!serviceBound) {
                    Toast.makeText(MainActivity.this, getResources().getText(R.string.camera_not_available), Toast.LENGTH_SHORT).show();
                } else {
                    if (flashService.turnOffFlash()) {
                        setFlashState(false);
                    }
                }
                break;
            case R.id.ivFlashOff:
                // Проверяем, нужно ли включить экранный фонарик
                if (screenFlashSwitch.isChecked()) {
                    ensureWriteSettings();
                }
                else {
                    if (bindRequested) {
                        turnOnFlashIfReady();
                    }
                }
                break;
            case R.id.ivScreenFlashOn:
                // Restores brightness and swaps the layouts; the camera torch is not touched.
                disableScreenFlash();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // Any denied entry closes the screen. An empty grantResults array, as on a cancelled
            // request, closes nothing and binds nothing.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // Called once per denied entry; with the single CAMERA entry that is once.
                    onPermissionDenied();
                    granted = false;
                }
            }
            if (granted) {
                bindRequested = true;
                // Binds with flags 0 as in initialize; CAMERA is requested only when a flash
                // exists, and in that case initialize has already started FlashService.
                bindService(new Intent(this, FlashService.class), serviceConnection, 0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Проверяем, необходимо ли выключать фонарик
        if (preferences != null) {
            if (preferences.getBoolean(PREF_BACK_PRESS_OFF, false)) {
                // flashService is null when back is pressed before the first connection.
                if (flashService != null && flashService.turnOffFlash()) {
                    setFlashState(false);
                }
            }
        }

        // Проверяем включен ли экранный фонарик
        if (lightScreenLayout.getVisibility() == View.VISIBLE) {
            // Brightness is restored but the layouts are not swapped, since super.onBackPressed
            // closes the screen next.
            if (savedBrightness > 0) {
                ContentResolver cResolver = getContentResolver();
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
                Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Unbinds whenever bindService was called, also when no connection arrived (no flash, so
        // FlashService was never started).
        if (bindRequested) {
            // Sound player and receiver are released next; unregisterReceiver throws
            // IllegalArgumentException when the receiver was never registered.
            unbindService(serviceConnection);
        }
        if (soundPlayer != null) {
            soundPlayer.release();
        }

        try {
            unregisterReceiver(flashReceiver);
        }
        catch (IllegalArgumentException e) {
            // ресивер регистрируется только при наличии вспышки
        }

        super.onDestroy();
        Log.d("FlashTag", "onDestroy");
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Reread on each resume so the switch shows the stored value.
        soundSwitch.setChecked(preferences.getBoolean(PREF_PLAY_SOUND, true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("FlashTag", "onStart");
        // onStart runs before the first connection, while flashService is still null, so the first
        // open happens in onServiceConnected. Later starts reopen the camera only if the torch is
        // off.
        if (flashService != null && !flashOn) {
            flashService.openCamera();
        }
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("FlashTag", "onStop");
        // Frees the camera while the screen is hidden and the torch is off; a lit torch keeps the
        // camera.
        if (flashService != null && !flashOn) {
            flashService.releaseCamera();
        }
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    BroadcastReceiver flashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the icons and flashOn are reset; the service has already turned the torch off.
            setFlashState(false);
        }
    };
}
