package com.selvilia.icosmostravellibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, which stands in for the device: the README's start command
 * (mvn -q test -Dtest=AppStart, with -Dtablet=true for a landscape tablet). It writes a
 * screenshot of the first screen to target/first-screen.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("tablet"))
            RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        MainActivity activity = TestApp.start().get();
        // Lets posted work and the first layout finish before the screen is drawn.
        TestApp.idle(2000);

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since createBitmap throws for a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/first-screen.png");
        for (String text : TestApp.visibleTexts(root))
            System.out.println(text.replace("\n", " / "));
    }
}
