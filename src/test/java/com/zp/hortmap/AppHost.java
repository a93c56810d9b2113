package com.zp.hortmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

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
        ActivityController<HortMap> map = Robolectric.buildActivity(HortMap.class).setup();
        settle();
        return map;
    }

    /** Waits until the app's background tasks (downloads, saving) are done and their results shown. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 600 && (i == 0 || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
            idle(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks run for a while and their results reach the main thread. */
    static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Draws a frame of the activity's window, as the device's screen does after each change. */
    static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The user moves the map to the point and holds a finger on it for the given time. */
    static void press(HortMap map, IGeoPoint point, long millis) {
        MapView view = (MapView) map.findViewById(R.id.mapview);
        view.getController().setCenter(point);
        draw(map);
        Point p = view.getProjection().toMapPixels(point, null);
        Rect screen = view.getProjection().getScreenRect();
        float x = p.x - screen.left, y = p.y - screen.top;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The user presses the dialog's positive button. */
    static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
