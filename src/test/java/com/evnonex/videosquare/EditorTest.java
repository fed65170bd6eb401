/*
 * Robolectric tests of the VideoSquare editor as a real user flow: open launches it with a
 * videoPath extra, and render taps the square button, waits, and takes the started preview intent.
 * Clips come from TestSupport.video with a name, width, height, length and rotation. The rendered
 * files are checked with ffprobe, and RecordingSquare records the transpose suffix that each
 * ffmpeg command is built with. State is shared through files: the overlay copy in the
 * VideoSquare/temp folder and the rendered mp4 files in the VideoSquare folder of external
 * storage.
 */
package com.evnonex.videosquare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.android.VideoWithNativeAd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 8 to 12: the editor, opened as the start screen opens it, rendering with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /** The editor as the app runs it, noting each transpose suffix that processVideo chooses. */
    public static class RecordingSquare extends VideoSquare {
        /**
         * One entry per built render command, in call order; an empty list means no ffmpeg command
         * was built.
         */
        final List<String> transposes = new ArrayList<>();

        @Override
        public List<String> getSquareArgs(String overlay, int bigger, int smaller, String video, int seconds,
                                          String transpose, String output) {
            // Only records the suffix; the arguments passed on are unchanged, so the render itself
            // is the app's.
            transposes.add(transpose);
            return super.getSquareArgs(overlay, bigger, smaller, video, seconds, transpose, output);
        }
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The folder the editor copies overlay.png into; tests read, compare and delete the overlay
     * here.
     */
    private final File temp = new File(Environment.getExternalStorageDirectory(), "VideoSquare/temp");

    private RecordingSquare open(File video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordingSquare.class)
                .putExtra("videoPath", video.getPath());
        // setup drives the activity to resumed, so the overlay is copied and the square is sized
        // before a test touches it.
        return Robolectric.buildActivity(RecordingSquare.class, intent).setup().get();
    }

    /** Taps the square button and waits for the render; returns the preview intent, if any. */
    private static Intent render(VideoSquare editor) throws Exception {
        editor.findViewById(R.id.squareBtn).performClick();
        TestSupport.drain();
        // getNextStartedActivity removes the intent it returns, so a second render sees only its
        // own preview, and null means nothing was started.
        return shadowOf(editor).getNextStartedActivity();
    }

    /** Opens the colour picker, lets it lay out, touches the top of its hue bar (red) and presses OK. */
    private static void pickRed(VideoSquare editor) {
        editor.findViewById(R.id.colourPickerBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The event has down time 0, event time 0, and x and y of 0, which is the top-left corner
        // of the hue bar.
        picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads only the first video stream; csv=p=0 prints bare values joined by commas, for example
     * "160,160" for width,height or "60.000000" for duration.
     */
    private static String probe(File video, String entries) throws Exception {
        return TestSupport.output("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
                "-of", "csv=p=0", video.getPath());
    }

    @Test
    public void openSizesTheSquareCopiesTheOverlayAndPlays() throws Exception {
        // The square is as wide and as tall as the screen, the overlay is a byte-for-byte copy of
        // the raw resource, and play hides its button and starts the VideoView.
        VideoSquare editor = open(TestSupport.video(dir.getRoot(), "in.mp4", 64, 48, 1000, 0));
        int width = editor.getResources().getDisplayMetrics().widthPixels;
        View square = editor.findViewById(R.id.frameLayout1);
        assertEquals(width, square.getLayoutParams().width);
        assertEquals(width, square.getLayoutParams().height);
        byte[] bundled = editor.getResources().openRawResource(R.raw.overlay).readAllBytes();
        assertArrayEquals(bundled, Files.readAllBytes(new File(temp, "overlay.png").toPath()));
        editor.findViewById(R.id.play).performClick();
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.play).getVisibility());
        VideoView video = editor.findViewById(R.id.ipVideoView);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void colourOkPaintsAndSavesTheOverlayAndCancelKeepsIt() throws Exception {
        VideoSquare editor = open(TestSupport.video(dir.getRoot(), "in.mp4", 64, 48, 1000, 0));
        File overlay = new File(temp, "overlay.png");
        byte[] bundled = Files.readAllBytes(overlay.toPath());
        editor.findViewById(R.id.colourPickerBtn).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View newColour = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_newColor);
        // The picker opens with green as its colour; Cancel must leave the overlay file
        // byte-identical.
        assertEquals(Color.GREEN, ((ColorDrawable) newColour.getBackground()).getColor());
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(bundled, Files.readAllBytes(overlay.toPath()));

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // OK must write the chosen colour into the saved overlay, so its top-left pixel reads red.
        pickRed(editor);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap saved = BitmapFactory.decodeFile(overlay.getPath());
        assertEquals(Color.RED, saved.getPixel(0, 0));
    }

    @Test
    public void squareRendersALandscapeClipAndOpensThePreview() throws Exception {
        // A 160 by 120 clip must come out 160 by 160, the larger side, saved as a digits-only name
        // in the VideoSquare folder.
        File video = TestSupport.video(dir.getRoot(), "wide.mp4", 160, 120, 2000, 0);
        VideoSquare editor = open(video);
        Intent preview = render(editor);
        assertEquals(VideoWithNativeAd.class.getName(), preview.getComponent().getClassName());
        File out = new File(preview.getStringExtra("filepath"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "VideoSquare").getPath(), out.getParent());
        assertTrue(out.getName().matches("\\d+\\.mp4"));
        assertEquals("160,160", probe(out, "stream=width,height"));
        // The preview receives the second ad id, and rendering logs at least one interstitial ad
        // line.
        assertEquals("YOUR_NATIVE_AD_PLACEMENT_ID_2", preview.getStringExtra("nativeAd2"));
        assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
    }

    @Test
    public void aSecondRenderWithoutANewColourKeepsThePickedOverlay() throws Exception {
        RecordingSquare editor = open(TestSupport.video(dir.getRoot(), "wide.mp4", 64, 48, 1000, 0));
        pickRed(editor);
        assertNotNull(render(editor));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotNull(render(editor));
        // Two recorded suffixes show both renders built an ffmpeg command; the red pixel shows the
        // second render did not restore the bundled overlay.
        assertEquals(2, editor.transposes.size());
        assertEquals(Color.RED, BitmapFactory.decodeFile(new File(temp, "overlay.png").getPath()).getPixel(0, 0));
    }

    @Test
    public void portraitClipRendersToASquareOfItsHeight() throws Exception {
        // A 120 by 160 portrait clip also squares to its larger side, 160.
        Intent preview = render(open(TestSupport.video(dir.getRoot(), "tall.mp4", 120, 160, 1000, 0)));
        assertEquals("160,160", probe(new File(preview.getStringExtra("filepath")), "stream=width,height"));
    }

    @Test
    public void rotationMetadataChoosesTheTransposeFilters() throws Exception {
        // Rotation to suffix: 90 gives one transpose=1, 180 gives two transpose=2, 270 gives three
        // transpose=1, and 0 gives no filter.
        String[][] cases = {{"90", ",transpose=1"}, {"180", ",transpose=2,transpose=2"},
                {"270", ",transpose=1,transpose=1,transpose=1"}, {"0", ""}};
        for (String[] c : cases) {
            RecordingSquare editor = open(TestSupport.video(dir.getRoot(), c[0] + ".mp4", 64, 48, 1000,
                    Integer.parseInt(c[0])));
            assertNotNull(render(editor));
            assertEquals(c[1], editor.transposes.get(0));
        }
        // A portrait clip rotated 180 must get the same suffix as the landscape one.
        RecordingSquare tall = open(TestSupport.video(dir.getRoot(), "tall180.mp4", 48, 64, 1000, 180));
        render(tall);
        assertEquals(",transpose=2,transpose=2", tall.transposes.get(0));
    }

    @Test
    public void squareClipIsNotRenderedAgain() throws Exception {
        File video = TestSupport.video(dir.getRoot(), "square.mp4", 64, 64, 1000, 0);
        RecordingSquare editor = open(video);
        // A 64 by 64 clip skips ffmpeg: a toast, the original path handed to the preview, and no
        // recorded suffix.
        Intent preview = render(editor);
        assertEquals("Video already in square..", ShadowToast.getTextOfLatestToast());
        assertEquals(video.getPath(), preview.getStringExtra("filepath"));
        assertTrue(editor.transposes.isEmpty());
    }

    @Test
    public void ffmpegFailureLeavesNoFileAndOpensNothing() throws Exception {
        VideoSquare editor = open(TestSupport.video(dir.getRoot(), "wide.mp4", 64, 48, 1000, 0));
        // Without the overlay, ffmpeg cannot open its second input, so the render fails.
        assertTrue(new File(temp, "overlay.png").delete());
        assertNull(render(editor));
        // Only mp4 files count; the temp folder and any png in the folder are not outputs.
        File[] outputs = new File(Environment.getExternalStorageDirectory(), "VideoSquare").listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(0, outputs.length);
    }

    @Test
    public void progressIsMeasuredAgainstTheSixtySecondCap() throws Exception {
        // The clip is longer than the sixty-second cap, so the output is cut to exactly 60
        // seconds.
        File video = TestSupport.video(dir.getRoot(), "long.mp4", 32, 24, 64000, 0);
        Intent preview = render(open(video));
        assertEquals("60.000000", probe(new File(preview.getStringExtra("filepath")), "format=duration"));
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getShownDialogs().get(0);
        // Measured against the clip's full length, the last time=60 line would give only about 93
        // percent (60 of 64); 99 or more shows the cap is the denominator.
        assertTrue(String.valueOf(progress.getCurrentProgress()), progress.getCurrentProgress() >= 99);
    }

    @Test
    public void adPopupOpensOnATapAndClosesByItsButtonAndByBack() throws Exception {
        VideoSquare editor = open(TestSupport.video(dir.getRoot(), "in.mp4", 64, 48, 1000, 0));
        View button = editor.findViewById(R.id.popupButton);
        LinearLayout popup = editor.findViewById(R.id.layoutContainer);
        // Before any tap, the popup button is visible and animated and shows an image.
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNotNull(button.getAnimation());
        assertNotNull(((ImageView) editor.findViewById(R.id.popUpImageView)).getDrawable());
        button.performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        // While the popup is open, the square button is disabled, so a render cannot start beneath
        // it.
        assertFalse(editor.findViewById(R.id.squareBtn).isEnabled());
        assertEquals("Stand-in ad", ((TextView) popup.findViewById(R.id.popup_appinstall_headline)).getText().toString());
        popup.findViewById(R.id.close_ad_popup).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        assertTrue(editor.findViewById(R.id.squareBtn).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        // Back with the popup open must close the popup instead of finishing the editor.
        button.performClick();
        editor.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void backRemovesTheRootLevelFilesAndShowsTheSecondAd() throws Exception {
        VideoSquare editor = open(TestSupport.video(dir.getRoot(), "in.mp4", 64, 48, 1000, 0));
        File root = Environment.getExternalStorageDirectory();
        File frame = new File(root, "videoFrame.png"), overlay = new File(root, "overlay.png");
        // These are files at the storage root, not in the temp folder.
        assertTrue(frame.createNewFile() && overlay.createNewFile());
        int before = ShadowLog.getLogsForTag("InterstitialAd").size();
        // Back with no popup finishes the editor, deletes both root files, and logs exactly one
        // more interstitial ad line.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertFalse(frame.exists() || overlay.exists());
        assertEquals(before + 1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }
}
