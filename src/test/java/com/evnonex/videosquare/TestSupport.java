/*
 * Helpers shared by the start-screen tests. They build the served list, its icon and test clips
 * with a host ffmpeg, register clip metadata with Robolectric's media shadow, switch connectivity
 * off, and push queued work forward. drain waits on the serial AsyncTask executor and the main
 * looper in turn, while await and tap advance simulated time. serveList and video write only under
 * the folder they are given.
 */
package com.evnonex.videosquare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import crosspromo.CrossPromoServer;

/** Shared by the tests: data made for the run, the list server, and waits for the app's tasks. */
final class TestSupport {
    static final String LIST_PATH = "mobilestores/cross_promo_videoapps/cross_promo_videoapps_firstscreen.json";

    private TestSupport() {
    }

    /** Runs AsyncTasks queued so far to their end, then the main looper. */
    static void drain() throws Exception {
        // Each round queues a no-op marker behind everything on the serial executor, blocks until
        // it has run, then idles the main looper, whose callbacks may queue more tasks; three
        // rounds cover chains up to three deep.
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            // Throws TimeoutException after 120 seconds rather than hanging the test.
            marker.get(120, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps a full pipe from blocking the child, and merging
        // stderr puts both streams into the failure message.
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new AssertionError(String.join(" ", command) + "\n" + new String(out, StandardCharsets.UTF_8));
    }

    static String output(String... command) throws Exception {
        Process p = new ProcessBuilder(command).start();
        // Reads stdout only and trims it; the exit status is not checked.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }

    /** A test-pattern clip made by ffmpeg, with its real values registered as a device would. */
    static File video(File dir, String name, int width, int height, int ms, int rotation) throws Exception {
        File file = new File(dir, name);
        // The clip length is given in seconds from ms, so 1500 becomes duration=1.5 at 10 frames
        // per second.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=size=" + width + "x" + height + ":rate=10:duration=" + ms / 1000.0));
        // A rotation of 0 writes no rotate tag.
        if (rotation != 0)
            cmd.addAll(Arrays.asList("-metadata:s:v", "rotate=" + rotation));
        cmd.addAll(Arrays.asList("-pix_fmt", "yuv420p", file.getPath()));
        run(cmd.toArray(new String[0]));
        String path = file.getPath();
        // The media shadow answers from values registered under the data-source path, so duration
        // and rotation are registered under the path the activity will pass.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(ms));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                String.valueOf(rotation));
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The same blank bitmap is registered at two frame times.
        ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
        ShadowMediaMetadataRetriever.addFrame(path, 1000, frame);
        return file;
    }

    /** Serves a list (and a green icon) from a new folder under dir through the list server. */
    static void serveList(File dir, String json) throws Exception {
        // The list is written at LIST_PATH under a server subfolder, and the icon at icons/a.png,
        // the path that app() sets as every icon_url.
        File root = new File(dir, "server");
        File list = new File(root, LIST_PATH);
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), json.getBytes(StandardCharsets.UTF_8));
        new File(root, "icons").mkdirs();
        run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=green:s=32x32",
                "-frames:v", "1", new File(root, "icons/a.png").getPath());
        CrossPromoServer.start(root);
    }

    static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
    }

    /** Waits, with the clock running, until the condition holds or five seconds have passed. */
    static void await(BooleanSupplier condition) {
        // Checks the condition before each of at most 50 steps of 100 ms and returns silently when
        // time runs out, so callers assert afterwards.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the index-th laid-out item of a RecyclerView, as a finger would. */
    static void tap(RecyclerView list, int index) {
        // A second of simulated time lets pending layout and posted work finish, so the child
        // exists and has bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View child = list.getChildAt(index);
        // Finds the child's centre in the list's coordinates, since getLeft and getTop are
        // relative to the parent.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An UP event 50 ms after the DOWN at the same point makes a click rather than a long
        // press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Builds one JSON entry with name and pkg inserted unescaped, so neither may contain quotes or
     * backslashes.
     */
    static String app(String name, String pkg) {
        return "{\"app_name\":\"" + name + "\",\"app_package\":\"" + pkg
                + "\",\"icon_url\":\"https://" + CrossPromoServer.HOST + "/icons/a.png\"}";
    }
}
