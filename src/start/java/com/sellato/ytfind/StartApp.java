package com.sellato.ytfind;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AdServer;
import standin.YouTubeApiServer;

/**
 * Starts the app in its host: MainActivity under Robolectric, with the stand-in YouTube API and ad
 * servers running on this machine and the settings pointed at them. It leaves a screenshot of the
 * first screen in target/screenshot.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        YouTubeApiServer youtube = new YouTubeApiServer();
        AdServer ads = new AdServer();
        // Both properties are set before the activity is built, so its first requests already go
        // to the local servers.
        System.setProperty("ytfind.youtube.root", youtube.root());
        System.setProperty("velvozo.ad.server", ads.base());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fifty rounds of idling the main looper plus 20 ms sleeps, about one second, let
        // background loads post their results before the screenshot.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app started on " + activity.getTitle() + "; its first screen is in " + file);
        youtube.stop();
        ads.stop();
    }
}
