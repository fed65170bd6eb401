/*
 * Drives the launcher activity CrossPromoMainActivity under Robolectric through the start-screen
 * jobs: the launch overlay and ads, the offline layout, video picking and permissions, the
 * promoted-app grid, the exit dialog, a notification promo and the resume ad. Before each test a
 * list is served from a temporary folder through TestSupport.serveList. After each test the server
 * is stopped and the static failLoads switches of NativeAd and InterstitialAd are reset, because
 * they persist across tests in the same JVM. Most tests launch through launch(), which drains
 * queued AsyncTasks and the main looper, so the fetched list is applied before any assertion.
 */
package com.evnonex.videosquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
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

import java.io.File;

import crosspromo.CrossPromoServer;
import unnamed.FcmConstants;

/** Jobs 1 to 7: the start screen, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    /**
     * The app's own package appears in both arrays of LIST so the tests can check that it is left
     * out of what is shown.
     */
    static final String OWN = "com.evnonex.videosquare";
    /**
     * item_array feeds the start-screen grid and item_array_dialog feeds the exit dialog. Each
     * holds three apps, one of them OWN, so each shows two: grid index 1 is Slow Motion and dialog
     * index 1 is Filters.
     */
    static final String LIST = "{\"item_array\":[" + TestSupport.app("Clip Cutter", "com.example.cut") + ","
            + TestSupport.app("Slow Motion", "com.example.slow") + "," + TestSupport.app("Own", OWN) + "],"
            + "\"item_array_dialog\":[" + TestSupport.app("Merge", "com.example.merge") + ","
            + TestSupport.app("Own", OWN) + "," + TestSupport.app("Filters", "com.example.filters") + "]}";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        // A test that needs a different list calls serveList again before launching.
        TestSupport.serveList(dir.getRoot(), LIST);
    }

    @After
    public void reset() {
        CrossPromoServer.stop();
        // These switches are static, so a failing-load test would otherwise leak into the tests
        // that run after it.
        NativeAd.failLoads = false;
        InterstitialAd.failLoads = false;
    }

    /**
     * Builds a launcher intent, merges in optional extras such as a notification promo, runs
     * create through visible with setup(), then drains AsyncTasks and the main looper so network
     * results are delivered before the caller asserts.
     */
    private ActivityController<CrossPromoMainActivity> launch(Intent extras) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, CrossPromoMainActivity.class);
        if (extras != null)
            intent.putExtras(extras);
        ActivityController<CrossPromoMainActivity> controller =
                Robolectric.buildActivity(CrossPromoMainActivity.class, intent).setup();
        TestSupport.drain();
        return controller;
    }

    /**
     * Throws NullPointerException if the current layout has no view with this id.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Counts InterstitialAd.show() calls, each of which logs a line containing "shown" under that
     * tag; tests compare before and after because the launch ad already adds one.
     */
    private int interstitialsShown() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd"))
            n += item.msg.contains("shown") ? 1 : 0;
        return n;
    }

    /**
     * Uses create() alone rather than launch(), so the loading overlay can be seen before start
     * and resume and before any posted ad callback runs.
     */
    @Test
    public void launchOnlineShowsStartAdAndGridBehindTheLaunchAd() throws Exception {
        ActivityController<CrossPromoMainActivity> controller = Robolectric.buildActivity(
                CrossPromoMainActivity.class, new Intent(app, CrossPromoMainActivity.class)).create();
        CrossPromoMainActivity a = controller.get();
        assertTrue(shown(a, R.id.ad_loading_layout));
        controller.start().resume().visible();
        // Idling runs the posted interstitial load and close callbacks, after which the overlay is
        // gone and exactly one interstitial has been shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(a, R.id.ad_loading_layout));
        assertEquals(1, interstitialsShown());
        assertTrue(shown(a, R.id.start) && shown(a, R.id.nativeAdContainer) && shown(a, R.id.recycler_view_crosspromtion));
        assertFalse(shown(a, R.id.start_new));
    }

    @Test
    public void launchOfflineStretchesTheHeaderAndHidesTheGrid() throws Exception {
        // Going offline before launch selects the offline layout: start_new replaces start and the
        // grid, and the collapsing header is set to the full screen height.
        TestSupport.offline();
        CrossPromoMainActivity a = launch(null).get();
        assertTrue(shown(a, R.id.start_new));
        assertFalse(shown(a, R.id.start) || shown(a, R.id.recycler_view_crosspromtion));
        assertEquals(a.getResources().getDisplayMetrics().heightPixels,
                a.findViewById(R.id.collapsingLayout).getLayoutParams().height);
    }

    @Test
    public void failedLaunchAdHidesTheOverlayAndStillShowsThePromo() throws Exception {
        // Even when the launch interstitial fails to load, the overlay must be hidden and the
        // promo dialog built from the extras must still appear.
        InterstitialAd.failLoads = true;
        Intent extras = new Intent().putExtra(FcmConstants.EXTRA_PACKAGE_NAME, "com.example.promo")
                .putExtra(FcmConstants.EXTRA_IMAGE_URL, "https://" + CrossPromoServer.HOST + "/icons/a.png");
        CrossPromoMainActivity a = launch(extras).get();
        assertFalse(shown(a, R.id.ad_loading_layout));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.image));
    }

    @Test
    public void secondInstanceOnTopOfATaskClosesAtOnce() {
        ActivityController<CrossPromoMainActivity> controller = Robolectric.buildActivity(CrossPromoMainActivity.class);
        // Must be set before setup() so onCreate already sees an activity that is not the task
        // root.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pickOpensTheEditorForALongEnoughVideo() throws Exception {
        // Granting both storage permissions first makes the start button go straight to the picker
        // without asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<CrossPromoMainActivity> controller = launch(null);
        CrossPromoMainActivity a = controller.get();
        a.findViewById(R.id.start).performClick();
        // The button stays disabled after a click until the next resume, which is checked below
        // after pause().resume().
        assertFalse(a.findViewById(R.id.start).isEnabled());
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));

        // A 1500 ms clip is accepted and a 500 ms clip is rejected, so the activity's minimum
        // length lies between the two.
        File video = TestSupport.video(dir.getRoot(), "long.mp4", 64, 48, 1500, 0);
        int before = interstitialsShown();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoSquare.class.getName(), editor.getComponent().getClassName());
        assertEquals(video.getPath(), editor.getStringExtra("videoPath"));
        // Opening the editor also shows exactly one interstitial.
        assertEquals(before + 1, interstitialsShown());

        controller.pause().resume();
        assertTrue(a.findViewById(R.id.start).isEnabled());
        shadowOf(a).clearNextStartedActivities();
        File shortClip = TestSupport.video(dir.getRoot(), "short.mp4", 64, 48, 500, 0);
        // Calling onActivityResult directly with code 100, the pick's request code, skips the
        // picker.
        a.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shortClip)));
        assertEquals("video not supported...", ShadowToast.getTextOfLatestToast());
        // x.mp4 is never written and has no registered metadata, which gives the corrupted-file
        // toast instead of the too-short one.
        a.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir.getRoot(), "x.mp4"))));
        assertEquals("corrupted file...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void pickWithoutPermissionsAsksFirstAndOpensOnlyWhenGranted() throws Exception {
        CrossPromoMainActivity a = launch(null).get();
        a.findViewById(R.id.start).performClick();
        // Without grants, the click yields exactly one started-for-result entry, with code 100.
        // The picker comes only after a result with at least one grant: {GRANTED, DENIED} is
        // enough, while {DENIED, DENIED} starts nothing.
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(100, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        a.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        a.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void gridListsTheFetchedAppsButThisOneAndOpensTheStore() throws Exception {
        CrossPromoMainActivity a = launch(null).get();
        // The fetched list is cached in prefs file "string" under key "jsonstring", with a newline
        // added after the served body.
        assertEquals(LIST + "\n", a.getSharedPreferences("string", Context.MODE_PRIVATE).getString("jsonstring", null));
        RecyclerView grid = a.findViewById(R.id.recycler_view_crosspromtion);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("Slow Motion", ((TextView) grid.getChildAt(1).findViewById(R.id.name)).getText().toString());
        // Taps the grid's second laid-out child, which is Slow Motion once OWN is dropped.
        TestSupport.tap(grid, 1);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.slow"),
                shadowOf(a).getNextStartedActivity().getData());
        // Connectivity is checked at tap time, not only at launch, so a tap while offline toasts
        // and opens nothing.
        TestSupport.offline();
        TestSupport.tap(grid, 0);
        assertEquals("Please Check Internet Connection..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void listWithoutDialogAppsLeavesTheGridUnboundAndBackLeaves() throws Exception {
        // A list without item_array_dialog leaves the grid's adapter unset, and back then finishes
        // the activity.
        TestSupport.serveList(dir.getRoot(), "{\"item_array\":[" + TestSupport.app("Clip Cutter", "com.example.cut") + "]}");
        CrossPromoMainActivity a = launch(null).get();
        assertNull(((RecyclerView) a.findViewById(R.id.recycler_view_crosspromtion)).getAdapter());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backOnlineShowsTheExitDialogWhoseAppsOpenTheStoreAndYesLeaves() throws Exception {
        CrossPromoMainActivity a = launch(null).get();
        a.onBackPressed();
        // Online with dialog apps, back does not finish; it opens the exit dialog, whose row fills
        // once the looper runs.
        assertFalse(a.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView row = dialog.findViewById(R.id.recycler);
        assertEquals(2, row.getAdapter().getItemCount());
        TestSupport.tap(row, 1);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.filters"),
                shadowOf(a).getNextStartedActivity().getData());
        dialog.findViewById(R.id.btnYes).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backOfflineLeavesAtOnce() throws Exception {
        CrossPromoMainActivity a = launch(null).get();
        // Going offline after launch makes back finish at once without creating a dialog, so
        // connectivity is read when back is pressed.
        TestSupport.offline();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void promoShowsItsImageOpensTheStoreAndTracksTheInstall() throws Exception {
        Intent extras = new Intent().putExtra(FcmConstants.EXTRA_PACKAGE_NAME, "com.example.promo")
                .putExtra(FcmConstants.EXTRA_IMAGE_URL, "https://" + CrossPromoServer.HOST + "/icons/a.png");
        CrossPromoMainActivity a = launch(extras).get();
        // The promo package is stored in FcmConstants.PREFS_NAME under appPackageNameFromFCM. Of
        // the two later install broadcasts, only the one for this package adds a log, giving two
        // analytics logs in all: the click and the install.
        assertEquals("com.example.promo", app.getSharedPreferences(FcmConstants.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("appPackageNameFromFCM", null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The close button appears only after a delay, so await advances the clock in 100 ms steps
        // for up to five seconds.
        TestSupport.await(() -> dialog.findViewById(R.id.ad_close).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ad_close).getVisibility());
        dialog.findViewById(R.id.image).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.promo"), shadowOf(a).getNextStartedActivity().getData());
        assertTrue(ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).get(0).msg.contains("clicked"));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.promo")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).size());
        assertTrue(ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).get(1).msg.contains("item_name=installed"));

        // A new intent carrying a message extra makes the activity toast that message.
        a.onNewIntent(new Intent().putExtra("type", "test type").putExtra("message", "hello"));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeAdIsBoundOnceAndFailureShowsTheFallback() throws Exception {
        CrossPromoMainActivity a = launch(null).get();
        LinearLayout container = a.findViewById(R.id.nativeAdContainer);
        // On load the ad's title is bound into the container, and exactly one AdChoices view is
        // added to adChoiceNSponsorLayout.
        assertEquals("Stand-in ad", ((TextView) container.findViewById(R.id.nativeAdTitle)).getText().toString());
        LinearLayout choices = container.findViewById(R.id.adChoiceNSponsorLayout);
        assertEquals(1, choices.getChildCount());
        assertTrue(choices.getChildAt(0) instanceof AdChoicesView);
        // The media view height is a quarter of heightPixels, using integer division.
        assertEquals(a.getResources().getDisplayMetrics().heightPixels / 4,
                container.findViewById(R.id.nativeAdMedia).getLayoutParams().height);

        // With loads failing, a second launched activity's container shows
        // FcmConstants.FALLBACK_MESSAGE as its first child.
        NativeAd.failLoads = true;
        LinearLayout failed = launch(null).get().findViewById(R.id.nativeAdContainer);
        assertEquals(FcmConstants.FALLBACK_MESSAGE, ((TextView) failed.getChildAt(0)).getText().toString());
    }

    @Test
    public void comingBackShowsTheResumeAd() throws Exception {
        ActivityController<CrossPromoMainActivity> controller = launch(null);
        int before = interstitialsShown();
        // A full stop and restart of the launched activity shows one more interstitial.
        controller.pause().stop().restart().start().resume();
        assertEquals(before + 1, interstitialsShown());
    }
}
