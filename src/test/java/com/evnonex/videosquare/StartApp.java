/*
 * Launches the start screen from a launcher intent under Robolectric, with the list server serving
 * stubs/crosspromo/sample. It lets background tasks and about two seconds of main-looper time
 * pass, then prints the visible view tree. start() owns the server's start and stop, and print
 * walks the decor view recursively.
 */
package com.evnonex.videosquare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import crosspromo.CrossPromoServer;

/**
 * The README's start: the launcher activity under Robolectric, with the list server stand-in
 * serving stubs/crosspromo/sample, printing what the start screen shows. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CrossPromoServer.start(new File("stubs/crosspromo/sample"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CrossPromoMainActivity.class);
        CrossPromoMainActivity activity = Robolectric.buildActivity(CrossPromoMainActivity.class, launcher)
                .setup().get();
        // Finishes the AsyncTasks queued during setup and their main-thread results before the
        // timed loop starts.
        TestSupport.drain();
        // Twenty rounds of a real 100 ms sleep and 100 ms of simulated looper time give off-looper
        // work about two seconds of wall time, and let main-thread posts delayed by up to two
        // seconds fire.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("== " + activity.getTitle() + ": start screen ==");
        print(activity.getWindow().getDecorView(), "");
        CrossPromoServer.stop();
    }

    /**
     * Prints one line for each visible view that has an id, text or an image, or is a
     * RecyclerView, indenting two spaces per level; an invisible or gone view hides its whole
     * subtree because the return comes before recursion.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views with no id (View.NO_ID is -1) have no resource entry name to look up, so none is
        // printed.
        String id = view.getId() <= 0 ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // For an ImageView the text part only reports whether a drawable is set, so an ImageView
        // with no drawable and no id prints nothing.
        if (view instanceof ImageView)
            text = ((ImageView) view).getDrawable() != null ? " (image shown)" : "";
        if (!id.isEmpty() || !text.isEmpty() || view instanceof RecyclerView)
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
