/*
 * Launches Audio480093 and then Audio480094 through one ServiceHost. For each screen it waits for
 * the list to fill, clicks the first row and waits until AudioService reports playing. It then
 * advances the main looper clock 5 s so the controls' current time moves. Finally it prints the
 * title, rows and now-playing line, and draws the laid-out window into a 480x800 PNG.
 */
package com.quaviren.rezpectordev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start under Robolectric, its host here (scripts/start.sh runs it after starting the stand-in server):
 * launches Audio480093 and Audio480094 as Android launches a launcher activity, lets each load its playlist and
 * play its first track, prints what each screen shows and writes a screenshot of each to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        // The host's part: what each audio source holds (Robolectric's MediaPlayer plays no sound).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ServiceHost host = new ServiceHost();

        for (Class<? extends Activity> screen : java.util.List.of(Audio480093.class, Audio480094.class)) {
            Activity activity = host.launch(screen).visible().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Gives the adapter up to 10000 ms to load the playlist and report at least one row.
            host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
            View decor = activity.getWindow().getDecorView();
            // RecyclerView creates view holders only during layout, so without this pass the next
            // line's holder lookup would find nothing to click.
            layOut(decor);

            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            AudioService service = host.service(AudioService.class);
            host.runUntil(service::isPlaying, 10000);
            // Moves the paused main looper 5 s ahead so the periodic progress updates run before
            // the controls are printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

            System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                System.out.println("  " + (i + 1) + ". " + text(row, R.id.title) + " | " + text(row, R.id.description));
            }
            System.out.println("  now playing: " + text(decor, R.id.track_title) + " (" + service.getNowPlayingText()
                    + "), " + text(decor, R.id.time_current) + " / " + text(decor, R.id.time_total)
                    + (service.isPlaying() ? ", playing" : ", not playing"));

            // Lays out again because playback changed texts and sizes since the first pass, and
            // draw() needs a measured 480x800 view.
            layOut(decor);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode makes this draw produce real pixels rather than an empty
            // bitmap.
            decor.draw(new Canvas(bitmap));
            String file = "target/" + screen.getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file);
        }
    }

    /**
     * Measures the window exactly 480x800 and places it at the origin, doing the layout pass a
     * real window would do.
     */
    private static void layOut(View decor) {
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /**
     * Throws if the id is missing or is not a TextView, which fails the run.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
