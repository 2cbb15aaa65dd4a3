/*
 * Tests MainActivity's window handling under Robolectric: plugin registration, hiding the system
 * bars again after they are revealed, and keeping the web view at the landscape size while the
 * window is unfocused in portrait. Time is driven by idling the main looper for set durations, so
 * the re-hide delay and the recheck interval are checked to the millisecond. hold() sets up the
 * focused landscape frame followed by the unfocused portrait frame that the landscape tests need.
 */
package com.mellavio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithAllPluginsAndAnswersThePage() throws Exception {
        App app = App.launch();
        for (String id : new String[] {"AssetStorage", "PlayStore", "DisplayCutout", "NetworkTuning", "AppSettings", "BackgroundTransfer"}) {
            assertNotNull(id, app.activity.getBridge().getPlugin(id));
        }
        assertEquals(100, app.webView.getSettings().getTextZoom());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            app.activity.getWindow().getInsetsController().getSystemBarsBehavior());

        // A URL other than the store listing is rejected with INVALID_URL, which also shows that a
        // full round trip through the bridge works.
        JSONObject reply = app.call("PlayStore", "open", "{\"url\":\"https://example.com\"}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("INVALID_URL", reply.getJSONObject("error").getString("code"));
    }

    @Test
    public void systemBarsThatShowWithFocusAreHiddenAgain() {
        App app = App.launch();
        WindowInsetsController bars = app.activity.getWindow().getInsetsController();
        focus(app, true);
        assertFalse("regaining focus hides the bars", barsShown(bars));

        bars.show(WindowInsets.Type.systemBars());
        insets(app, true);
        // Bars shown with focus are still visible at 2400 ms and hidden by 2600 ms.
        idleFor(2400);
        assertTrue(barsShown(bars));
        idleFor(200);
        assertFalse("hidden 2.5 s later", barsShown(bars));

        bars.show(WindowInsets.Type.systemBars());
        insets(app, true);
        // Bars reported hidden before the delay ends cancel the scheduled re-hide, so showing them
        // again by hand lasts.
        insets(app, false);
        idleFor(3000);
        assertTrue("hidden bars cancel the pending re-hide", barsShown(bars));

        focus(app, false);
        insets(app, true);
        idleFor(3000);
        assertTrue("nothing is re-hidden without focus", barsShown(bars));
    }

    @Test
    public void webViewKeepsTheLandscapeSizeWhileUnfocusedAndFillsTheFrameInFront() {
        App app = App.launch();
        View webView = app.webView;
        hold(app);
        assertEquals(2400, webView.getLayoutParams().width);
        assertEquals(1080, webView.getLayoutParams().height);
        // In the unfocused portrait frame of 1080 by 2400, the web view keeps 2400 by 1080, turned
        // 90 degrees at scale 1. Its centred position is (1080 - 2400) / 2 = -660 across and (2400
        // - 1080) / 2 = 660 down.
        assertEquals(90f, webView.getRotation(), 0f);
        assertEquals(1f, webView.getScaleX(), 0f);
        assertEquals(-660f, webView.getTranslationX() + webView.getLeft(), 0f);
        assertEquals(660f, webView.getTranslationY() + webView.getTop(), 0f);

        webView.setRotation(0f);
        // A rotation undone by hand is restored at the next recheck, 500 ms later.
        idleFor(500);
        assertEquals("rechecked after 500 ms", 90f, webView.getRotation(), 0f);
        // After 5.5 more seconds the rechecks are used up, so a later reset of the rotation stays
        // at 0.
        idleFor(5000);
        webView.setRotation(0f);
        idleFor(1000);
        assertEquals("at most 10 rechecks", 0f, webView.getRotation(), 0f);

        // Regaining focus restores MATCH_PARENT and clears rotation, scale and translation.
        focus(app, true);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        assertEquals(0f, webView.getRotation(), 0f);
        assertEquals(1f, webView.getScaleY(), 0f);
        assertEquals(0f, webView.getTranslationX(), 0f);
        assertEquals(0f, webView.getTranslationY(), 0f);
    }

    @Test
    public void stopEndsPlayingAndDropsThePendingRecheck() throws Exception {
        App app = App.launch();
        app.data("BackgroundTransfer", "setBackgroundTransferPlaying", "{\"playing\":true}");
        // playing is a private static field, so it is read by reflection with a null target.
        Field playing = BackgroundTransferJobService.class.getDeclaredField("playing");
        playing.setAccessible(true);
        assertTrue(playing.getBoolean(null));
        hold(app);

        // Stopping the activity clears playing and drops the pending recheck, so a rotation reset
        // after the stop is not restored.
        app.controller.pause().stop();
        app.webView.setRotation(0f);
        idleFor(1000);
        assertEquals(0f, app.webView.getRotation(), 0f);
        assertFalse(playing.getBoolean(null));
    }

    /** A focused 2400x1080 frame at rotation 1, then an unfocused 1080x2400 frame at rotation 0. */
    private static void hold(App app) {
        View frame = (View) app.webView.getParent();
        // Rotation 90 with focus records 2400 by 1080 as the landscape size. The unfocused
        // portrait layout that follows then starts the hold.
        shadowOf(app.activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        focus(app, true);
        frame.layout(0, 0, 2400, 1080);
        focus(app, false);
        shadowOf(app.activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        frame.layout(0, 0, 1080, 2400);
        // Runs whatever the focus and layout changes posted to the main looper.
        idleFor(0);
    }

    private static void focus(App app, boolean hasFocus) {
        app.controller.windowFocusChanged(hasFocus);
        idleFor(0);
    }

    private static void insets(App app, boolean barsVisible) {
        idleFor(0);
        app.activity.getWindow().getDecorView().dispatchApplyWindowInsets(
            new WindowInsets.Builder().setVisible(WindowInsets.Type.systemBars(), barsVisible).build());
    }

    private static boolean barsShown(WindowInsetsController bars) {
        // The bars count as shown when the status bars are among the requested visible types.
        return (bars.getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
