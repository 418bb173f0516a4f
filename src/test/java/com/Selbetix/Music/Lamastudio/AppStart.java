/*
 * Runs the whole app once and prints what its screen shows. AppHost creates and binds the
 * services, the main activity is built and set up, and host.run() after each step lets service
 * starts and posted work finish. The test then prints the toolbar title, the laid-out track rows
 * and the now-playing text. Next it taps the first row and prints the new title and total time.
 * Last, it renders the decor view into a PNG file.
 */
package com.Selbetix.Music.Lamastudio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does and prints what its screen shows, then taps the first track;
 * a screenshot of the screen lands in target/screenshot.png. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and it binds AudioService through AppHost.
        Audio582024 activity = Robolectric.buildActivity(Audio582024.class).setup().get();
        host.run();
        RecyclerView list = activity.findViewById(R.id.recycler);
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Only rows the RecyclerView has laid out as children are printed, not every item in its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.audio_item_title);
            System.out.println("Track " + (i + 1) + ": " + row.getText());
        }
        TextView nowPlaying = activity.findViewById(R.id.track_title);
        System.out.println("Now playing: " + nowPlaying.getText());

        list.getChildAt(0).performClick();
        host.run();
        System.out.println("Tapped track 1. Now playing: " + nowPlaying.getText()
                + " (" + ((TextView) activity.findViewById(R.id.time_total)).getText() + ")");

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw() produce real pixels, and the bitmap takes the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
