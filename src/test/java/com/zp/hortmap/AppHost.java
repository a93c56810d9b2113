package com.zp.hortmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Test helper: plays the host's part for the tests (storage, permissions, background work). */
class AppHost {
    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** The state after a first start: rules agreed, permissions granted, map archive in place. */
    static void installed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.getSharedPreferences("rules", 0).edit().putBoolean("agree", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        File archive = storage("hortmap/Hortica.gemf");
        archive.getParentFile().mkdirs();
        Files.createSymbolicLink(archive.toPath(), new File(System.getProperty("stubs.work"), "Hortica.gemf").toPath());
    }

    static ActivityController<HortMap> startMap() throws Exception {
        installed();
        return Robolectric.buildActivity(HortMap.class).setup();
    }

    /** Lets background tasks finish and their results reach the main thread. */
    static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
