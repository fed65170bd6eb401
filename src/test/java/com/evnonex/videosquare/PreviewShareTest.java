/*
 * Robolectric tests of the preview screen and the share screen it opens. preview builds the
 * preview for a 64 by 64 clip with the file path and two ad ids, as the editor passes them. share
 * reaches the share screen through the preview's done button, so it receives only the extras that
 * the preview forwards. NativeAd.failLoads switches Audience Network loads to failing so the AdMob
 * fallback shows; reset clears it after each test.
 */
package com.evnonex.videosquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.facebook.android.VideoWithNativeAd;
import com.facebook.android.Videosharekit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Jobs 13 and 14: the preview and share screens, opened as the editor and the preview open them. */
@RunWith(RobolectricTestRunner.class)
public class PreviewShareTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void reset() {
        // A static flag lives on across tests in the same JVM, so leaving it set would push every
        // later test onto the AdMob path.
        NativeAd.failLoads = false;
    }

    /**
     * Returns the controller, not the activity, so a test can drive pause and resume.
     */
    private ActivityController<VideoWithNativeAd> preview() throws Exception {
        File video = TestSupport.video(dir.getRoot(), "square.mp4", 64, 64, 1000, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoWithNativeAd.class)
                .putExtra("filepath", video.getPath())
                .putExtra("nativeAd1", "YOUR_NATIVE_AD_PLACEMENT_ID_1")
                .putExtra("nativeAd2", "YOUR_NATIVE_AD_PLACEMENT_ID_2");
        return Robolectric.buildActivity(VideoWithNativeAd.class, intent).setup();
    }

    private Videosharekit share() throws Exception {
        VideoWithNativeAd preview = preview().get();
        preview.findViewById(R.id.done_btn).performClick();
        Intent intent = shadowOf(preview).getNextStartedActivity();
        // The preview's own intent is used unchanged, so the test checks what the preview really
        // forwards.
        return Robolectric.buildActivity(Videosharekit.class, intent).setup().get();
    }

    /**
     * The id tells which network filled the container: nativeAdTitle belongs to the Audience
     * Network layout, popup_appinstall_headline to AdmobAds' ad_unified layout.
     */
    private static String adHeadline(Activity screen, int textId) {
        LinearLayout container = screen.findViewById(R.id.nativeAdContainer);
        return ((TextView) container.findViewById(textId)).getText().toString();
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling one second lets delayed main-thread work after the click run before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void previewPlaysAndHandsTheVideoToTheShareScreen() throws Exception {
        ActivityController<VideoWithNativeAd> controller = preview();
        VideoWithNativeAd screen = controller.get();
        View thumbnail = screen.findViewById(R.id.thumbnailView), play = screen.findViewById(R.id.play),
                video = screen.findViewById(R.id.videoView);
        // Play swaps the thumbnail and play button for the video; a pause and resume shows the
        // thumbnail again.
        assertTrue(thumbnail.getVisibility() == View.VISIBLE && play.getVisibility() == View.VISIBLE);
        play.performClick();
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(thumbnail.getVisibility() == View.INVISIBLE && play.getVisibility() == View.INVISIBLE);
        controller.pause().resume();
        assertEquals(View.VISIBLE, thumbnail.getVisibility());

        screen.findViewById(R.id.done_btn).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Videosharekit.class.getName(), next.getComponent().getClassName());
        // Done forwards the same file path and the second ad id to the share screen; back finishes
        // the preview.
        assertEquals(screen.getIntent().getStringExtra("filepath"), next.getStringExtra("filepath"));
        assertEquals("YOUR_NATIVE_AD_PLACEMENT_ID_2", next.getStringExtra("nativeAd2"));
        screen.findViewById(R.id.back_btn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void previewBindsTheNativeAdAndFallsBackToAdMob() throws Exception {
        VideoWithNativeAd screen = preview().get();
        assertEquals("Stand-in ad", adHeadline(screen, R.id.nativeAdTitle));
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        // The media view is 628/1200 of the screen width, capped at a third of the screen height;
        // for example, width 1080 gives 565 and height 1920 gives 640, so the height is 565.
        assertEquals(Math.min((int) ((double) width / 1200 * 628), height / 3),
                screen.findViewById(R.id.nativeAdMedia).getLayoutParams().height);
        // With loads failing, a new preview shows the AdMob layout instead.
        NativeAd.failLoads = true;
        assertEquals("Stand-in ad", adHeadline(preview().get(), R.id.popup_appinstall_headline));
    }

    @Test
    public void shareSendsTheVideoInstagramNeedsTheAppAndSaveSaysSo() throws Exception {
        Videosharekit screen = share();
        Uri scanned = Uri.parse("content://media/external/video/media/7");
        // Setting absoluteUri directly lets the shared stream be compared with a known content
        // Uri.
        screen.absoluteUri = scanned;
        tap(screen, R.id.share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals("VideoSquare", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(scanned, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Instagram needs its package installed: first a toast, then, once ShadowPackageManager
        // knows the package, an intent aimed at it with a file Uri of the video.
        tap(screen, R.id.instagram);
        assertEquals("Please install Instagram App to share the video...", ShadowToast.getTextOfLatestToast());
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(screen.getPackageManager()).installPackage(instagram);
        tap(screen, R.id.instagram);
        Intent direct = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.instagram.android", direct.getPackage());
        assertEquals(Uri.fromFile(new File(screen.getIntent().getStringExtra("filepath"))),
                direct.getParcelableExtra(Intent.EXTRA_STREAM));

        // The first save reports saving; a second one reports that the video is already saved.
        tap(screen, R.id.save);
        assertEquals("Video saved to sdcard..", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.save);
        assertEquals("Video already saved to sdcard..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharePageLoadsOnlineAndItsStoreLinksOpenTheStore() throws Exception {
        Videosharekit screen = share();
        WebView page = screen.findViewById(R.id.webView);
        // The page URL carries the app's package id and the video category.
        String url = "http://ads.example/share_ads.php?id=com.evnonex.videosquare&cat=video";
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // Calling the client directly checks that a market link is sent to the store rather than
        // loaded in the page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.example.cut");
        assertEquals(Uri.parse("market://details?id=com.example.cut"), shadowOf(screen).getNextStartedActivity().getData());
        assertEquals("Stand-in ad", adHeadline(screen, R.id.nativeAdTitle));
    }

    @Test
    public void shareOfflineToastsAndHidesThePageAndAdMobFillsAFailedAd() throws Exception {
        // The first share screen is built online with failing loads, so AdMob fills its ad.
        NativeAd.failLoads = true;
        assertEquals("Stand-in ad", adHeadline(share(), R.id.popup_appinstall_headline));
        // After going offline, a new share screen hides the page, and both share and Instagram
        // only toast the connection message.
        TestSupport.offline();
        Videosharekit screen = share();
        assertEquals(View.GONE, screen.findViewById(R.id.webView).getVisibility());
        tap(screen, R.id.share);
        assertEquals("Please Check Internet Connection..", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.instagram);
        assertEquals("Please Check Internet Connection..", ShadowToast.getTextOfLatestToast());
    }
}
