package com.example.androidffmpeg;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

/**
 * Base activity for screens that run ffmpeg. It builds the command lines; the caller starts them
 * with ProcessBuilder. The executable is the ffmpeg found on the PATH (here Debian's package, in
 * place of the binary that a device build bundles). Both commands read the video as it is stored,
 * without ffmpeg's automatic rotation, since the caller chooses the rotation itself.
 */
public class FfmpegAndroid extends Activity {
    public static final String FFMPEG = "ffmpeg";

    /** Writes the video's first frame to framePath as a PNG. */
    public List<String> getFrameArgs(String videoPath, String framePath) {
        return Arrays.asList(FFMPEG, "-nostdin", "-y", "-noautorotate", "-i", videoPath,
                "-frames:v", "1", framePath);
    }

    /**
     * Renders the first seconds of the video, turned by transposeCommand (empty, or filters that
     * start with a comma), centred on the overlay image scaled to a biggerDimension square, to
     * outputPath. Progress lines ("time=...") go to stderr.
     */
    public List<String> getSquareArgs(String overlayPath, int biggerDimension, int smallerDimension,
                                      String videoPath, int seconds, String transposeCommand,
                                      String outputPath) {
        String filter = "[1:v]scale=" + biggerDimension + ":" + biggerDimension + "[bg];"
                + "[0:v]setsar=1" + transposeCommand + "[fg];"
                + "[bg][fg]overlay=(W-w)/2:(H-h)/2:shortest=1,format=yuv420p";
        return Arrays.asList(FFMPEG, "-nostdin", "-y", "-noautorotate", "-i", videoPath,
                "-loop", "1", "-i", overlayPath, "-filter_complex", filter, "-t", String.valueOf(seconds),
                "-c:v", "libx264", "-preset", "veryfast", "-c:a", "aac", outputPath);
    }
}
