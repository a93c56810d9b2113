/*
 * Drives the app under Robolectric as a launcher would: it resolves the package's launch intent,
 * builds each started activity in turn and follows the chain of intents until no further start is
 * queued. Activities that finish during create are destroyed and skipped. The last one left open
 * is reported by class, then with each visible non-empty text in view order, and it is drawn into
 * a PNG when the shot property is set.
 */
package com.zp.hortmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * The start (not a test): plays the host's part. It starts the launcher activity of the manifest,
 * follows the activities the app starts until one stays resumed, prints that activity's class and
 * the texts it shows, and writes a screenshot to the path given by -Dshot.
 * Run: bash stubs/run.sh mvn -q test -Dtest=AppRunner -Dshot=hortmap.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage has to count as mounted before any activity runs, as the app reads and writes
        // files under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        while (intent != null) {
            // Loads the class named by the intent's component; asSubclass fails at once if it is
            // not an activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // An activity that calls finish in onCreate is torn down here and never gets the later
            // lifecycle steps.
            if (controller.get().isFinishing()) {
                controller.destroy();
            } else {
                shown = controller.start().postCreate(null).resume().visible().get();
            }
            // getNextStartedActivity takes the intent off the queue, so the loop ends once nothing
            // more has been started.
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && shown != null && !shown.isFinishing()) {
                // The shown activity is paused and stopped before the next one is built, as it
                // would be behind a new screen.
                controller.pause().stop();
            }
        }
        System.out.println("Activity: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        String shot = System.getProperty("shot");
        if (shot != null) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // try-with-resources closes the file even when compress throws.
            try (FileOutputStream out = new FileOutputStream(shot)) {
                // The quality of 100 has no effect on PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + shot);
        }
    }

    /**
     * Walks the view tree depth first; a view that is not visible is skipped together with all of
     * its children, and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
