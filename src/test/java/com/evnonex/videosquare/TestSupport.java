package com.evnonex.videosquare;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import crosspromo.CrossPromoServer;

/** Shared by the tests: data made for the run, the list server, and waits for the app's tasks. */
final class TestSupport {
    static final String LIST_PATH = "mobilestores/cross_promo_videoapps/cross_promo_videoapps_firstscreen.json";

    private TestSupport() {
    }

    /** Runs AsyncTasks queued so far to their end, then the main looper. */
    static void drain() throws Exception {
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(120, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new AssertionError(String.join(" ", command) + "\n" + new String(out, StandardCharsets.UTF_8));
    }

    static String output(String... command) throws Exception {
        Process p = new ProcessBuilder(command).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }

    /** A test-pattern clip made by ffmpeg, with its real values registered as a device would. */
    static File video(File dir, String name, int width, int height, int seconds, int rotation) throws Exception {
        File file = new File(dir, name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=size=" + width + "x" + height + ":rate=10:duration=" + seconds));
        if (rotation != 0)
            cmd.addAll(Arrays.asList("-metadata:s:v", "rotate=" + rotation));
        cmd.addAll(Arrays.asList("-pix_fmt", "yuv420p", file.getPath()));
        run(cmd.toArray(new String[0]));
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(seconds * 1000));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                String.valueOf(rotation));
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
        ShadowMediaMetadataRetriever.addFrame(path, 1000, frame);
        return file;
    }

    /** Serves a list (and a green icon) from a new folder under dir through the list server. */
    static void serveList(File dir, String json) throws Exception {
        File root = new File(dir, "server");
        File list = new File(root, LIST_PATH);
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), json.getBytes(StandardCharsets.UTF_8));
        new File(root, "icons").mkdirs();
        run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=green:s=32x32",
                "-frames:v", "1", new File(root, "icons/a.png").getPath());
        CrossPromoServer.start(root);
    }

    static String app(String name, String pkg) {
        return "{\"app_name\":\"" + name + "\",\"app_package\":\"" + pkg
                + "\",\"icon_url\":\"https://" + CrossPromoServer.HOST + "/icons/a.png\"}";
    }
}
