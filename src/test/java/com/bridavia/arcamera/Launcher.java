/*
 * The program's start, with Robolectric playing Android's part and no more. Run by the README's
 * start command (mvn test -Dtest=Launcher) and left out of the test run. It starts the server
 * stand-in, lets Robolectric create the application from the manifest, starts the launcher
 * activity as Android would, and then each activity that the top one starts; it lets the first
 * second pass, prints the texts the screen shows and writes target/launch.png.
 */
package com.bridavia.arcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridavia.arcamera.activity.NewMainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    @Test
    public void launch() throws Exception {
        Activity top = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        Intent next;
        while ((next = shadowOf(top).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            top = Robolectric.buildActivity(type, next).setup().get();
        }
        Thread.sleep(1000);
        shadowOf(top.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = top.getWindow().getDecorView();
        System.out.println("Screen: " + top.getClass().getSimpleName());
        printTexts(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
