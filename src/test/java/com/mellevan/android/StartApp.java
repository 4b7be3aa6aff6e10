/*
 * Runs the app on a simulated phone: TestWifi.start launches MainActivity and waits for its first
 * worker tick, then the service the activity asked for is created and started here, because
 * Robolectric only records startService calls. Real sleeps and simulated main-looper time advance
 * together for three seconds, so background threads and posted work both progress. Then the title,
 * any showing dialog and a rendered screenshot are reported.
 */
package com.mellevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mellevan.android.service.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README), not a test: Robolectric plays the phone. It launches the app as a
 * launcher would, starts the service the app asks for, lets both run a few seconds, prints what the
 * screen shows and saves it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestWifi.start();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // The class check skips this when the activity asked for no service or another one;
        // startCommand gets flags 0 and start id 1.
        if (started != null && MyService.class.getName().equals(started.getComponent().getClassName())) {
            Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        }
        for (int i = 0; i < 3; i++) {
            // Sleeping lets the app's own threads run in real time, and idleFor then runs
            // main-looper work due within the next simulated second.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is printed; without a message view it prints empty text.
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (message == null ? "" : message.getText()));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode gives real pixels,
        // and the PNG encoder is lossless, so quality 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
