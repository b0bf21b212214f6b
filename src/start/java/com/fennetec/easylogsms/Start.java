/*
 * Runs the app's launcher screen under Robolectric as a JUnit test started from main, and saves
 * what it draws as a PNG. The launcher is looked up through the package manager rather than named
 * in code, so the picture follows whichever activity the manifest marks as launcher.
 */
package com.fennetec.easylogsms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric (which stands in for the phone): launches the activity
 * that the manifest declares as the launcher and saves a picture of its screen as target/home.png.
 * Run with: mvn test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        // runClasses runs the test in this process, and each failure's trace goes to stderr.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when every test passed, so a build step can fail on 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and making it visible, so the
        // decor view has a size before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full colour and alpha; the size is that of the laid-out decor view under
        // the @Config qualifiers.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws. Try-with-resources
        // closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + "; its screen is in target/home.png");
    }
}
