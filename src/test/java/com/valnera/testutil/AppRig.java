package com.valnera.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.valnera.app.suncsmart.SpUtil;
import com.valnera.app.suncsmart.activity.MainActivity;
import com.valnera.bt.BleService;
import com.valnera.music.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The phone's part in tests: Bluetooth on with LE, location on, the runtime permissions granted and
 * the app's services bound as the system binds them; then MainActivity through its whole start.
 */
public final class AppRig {
    public static BleService ble;
    public static MusicService music;

    private AppRig() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets up the phone; call before starting a screen. */
    public static void preparePhone() {
        Application app = app();
        // A new process: SpUtil's singleton must not keep the last test's preferences.
        ReflectionHelpers.setStaticField(SpUtil.class, "instance", null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // The phone's decoder: every track opens, three seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceController<BleService> bleController = Robolectric.buildService(BleService.class).create();
        ble = bleController.get();
        bindable(app, BleService.class, ble.onBind(null));
        ServiceController<MusicService> musicController = Robolectric.buildService(MusicService.class).create();
        music = musicController.get();
        bindable(app, MusicService.class, music.onBind(null));
    }

    /** Answers bindService for the service's intent, with or without the package set. */
    private static void bindable(Application app, Class<?> service, android.os.IBinder binder) {
        ComponentName name = new ComponentName(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), name, binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service).setPackage(app.getPackageName()), name, binder);
    }

    /** Prepares the phone and takes MainActivity through create, start, resume, visible and focus. */
    public static ActivityController<MainActivity> startMain() {
        preparePhone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
