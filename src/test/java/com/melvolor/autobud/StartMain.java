/*
 * Runs one Robolectric test from a plain main method: main sets system properties first, then
 * JUnitCore runs the nested Launch class, which reads the screenshot path back from a property
 * because a test method takes no arguments. Launch starts the server, launches the app, draws the
 * decor view into a bitmap, saves it as PNG and prints the shown texts. The process exit status
 * reports whether that single test passed.
 */
package com.melvolor.autobud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: starts the replacement server, launches the manifest's launcher activity under
 * Robolectric, writes a screenshot of the screen (PNG) and prints its visible texts.
 * Usage: mvn -q test-compile exec:java [-Dexec.args=screen.png]
 */
public class StartMain {

    public static void main(String[] args) {
        // These properties are set before JUnitCore runs anything, so they are in place when
        // Robolectric builds its sandbox.
        System.setProperty("java.vm.name", "Dalvik");
        // A value already given on the command line with -D is kept; only an unset one defaults to
        // false.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // Without an argument the screenshot goes to target/screenshots/start.png, relative to the
        // working directory.
        System.setProperty("start.screenshot", args.length > 0 ? args[0] : "target/screenshots/start.png");
        // runClasses does not throw on a failed test, so each failure's stack trace is printed
        // here.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Exits with 0 only when the test passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes drawing into a Bitmap produce real pixels. The qualifiers fix the
     * display at 360 by 640 dp with a density scale of 2, which is 720 by 1280 pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // Host.server() also sets the API URL properties, and it runs before launch, when the
            // app first reads them.
            System.out.println("Replacement server: " + Host.server().baseUrl());
            Activity activity = Host.launch();
            View root = activity.getWindow().getDecorView();
            // The decor view has been laid out by the time Host.launch returns, so its size is not
            // zero; createBitmap throws on a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File(System.getProperty("start.screenshot")).getAbsoluteFile();
            // Creates missing folders such as target/screenshots; the result of mkdirs is not
            // checked.
            out.getParentFile().mkdirs();
            try (OutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screen of " + activity.getClass().getSimpleName() + " written to " + out);
            // Only views that are shown and have a visible area are listed, one text per line.
            System.out.println("Visible texts:\n" + Host.texts(root));
        }
    }
}
