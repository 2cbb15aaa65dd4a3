package com.mellavio.game;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private View webViewFrame;

    // The window size last seen while the game had focus (0 = none yet)
    // and the display rotation at that moment, which every hold uses as
    // its landscape direction.
    private int heldWidth;
    private int heldHeight;
    /**
     * -1 means no rotation recorded yet.
     */
    private int heldRotation = -1;

    // True only while the WebView carries the under-another-window hold.
    private boolean holding;

    // How many delayed re-measurements of frame and window are still due
    // after a hold starts.
    private int rechecksLeft;

    private final Runnable recheckHold = () -> {
        // Does nothing if the hold ended meanwhile or the frame has no width yet.
        if (holding && webViewFrame != null && webViewFrame.getWidth() > 0) {
            applyLandscapeHold(getBridge().getWebView(), webViewFrame.getWidth(), webViewFrame.getHeight());
        }
    };

    // Hides the system bars again if they are still showing while we have
    // focus.
    private final Runnable rehideSystemBars = () -> {
        // Hides nothing without focus, since the bars then belong to another window.
        if (!hasWindowFocus()) return;
        Log.i("MellaVioImmersive", "system bars came back without a focus change: hidden again");
        insetsController().hide(WindowInsetsCompat.Type.systemBars());
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins BEFORE super.onCreate, which creates
        // the bridge from the registry.
        registerPlugin(AssetStoragePlugin.class);
        registerPlugin(PlayStorePlugin.class);
        registerPlugin(DisplayCutoutPlugin.class);
        registerPlugin(NetworkTuningPlugin.class);
        registerPlugin(AppSettingsPlugin.class);
        registerPlugin(BackgroundTransferPlugin.class);

        super.onCreate(savedInstanceState);

        // Pin the WebView text-zoom to a fixed 100%, so the OS font-scale
        // setting does not change the in-game text size.
        getBridge().getWebView().getSettings().setTextZoom(100);

        // Keep the device in immersive mode.
        insetsController().setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        // If the system bars come back visible, hide them again a moment
        // later.
        ViewCompat.setOnApplyWindowInsetsListener(
            getWindow().getDecorView(),
            (v, insets) -> {
                boolean visible = insets.isVisible(WindowInsetsCompat.Type.systemBars());
                boolean hasFocus = hasWindowFocus();
                // Clearing first leaves at most one rehide pending, and a later inset change with
                // hidden bars cancels it.
                v.removeCallbacks(rehideSystemBars);
                if (ImmersiveGuard.shouldRehide(visible, hasFocus)) {
                    v.postDelayed(rehideSystemBars, ImmersiveGuard.REHIDE_DELAY_MS);
                }
                // Default dispatch still runs, so child views keep receiving insets.
                return ViewCompat.onApplyWindowInsets(v, insets);
            }
        );

        // Keep the game picture pinned to the landscape direction while the
        // window is smaller than the screen, i.e. another window is in
        // front. Only the window size is used; device sensors are never read.
        WebView webView = getBridge().getWebView();
        webViewFrame = (View) webView.getParent();
        webViewFrame.addOnLayoutChangeListener((v, left, top, right, bottom, old1, old2, old3, old4) -> {
            int width = right - left;
            int height = bottom - top;
            // A zero or negative size means the frame is not laid out yet. Such a size would give
            // a meaningless hold, so it is ignored.
            if (width <= 0 || height <= 0) return;
            // Deferred with post so the WebView's layout params change after the current layout
            // pass ends, not from inside the layout-change callback.
            v.post(() -> applyLandscapeHold(webView, width, height));
        });
    }

    private int displayRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Decide from the game window size whether the device is under
     * another foreground window, and size, rotate and place the WebView
     * accordingly.
     */
    private void applyLandscapeHold(WebView webView, int frameW, int frameH) {
        ViewGroup.LayoutParams lp = webView.getLayoutParams();
        // Any pending recheck is dropped first, so at most one is ever queued.
        webView.removeCallbacks(recheckHold);
        boolean foreground = hasWindowFocus();
        if (!LandscapeHold.shouldHold(frameW, frameH, heldWidth, heldHeight, foreground)) {
            // We are in front: this frame IS the window. Remember it and
            // the rotation it shows.
            if (foreground) {
                heldWidth = frameW;
                heldHeight = frameH;
                heldRotation = displayRotation();
            }
            if (!holding) return;
            holding = false;
            webView.setRotation(0f);
            webView.setScaleX(1f);
            webView.setScaleY(1f);
            webView.setTranslationX(0f);
            webView.setTranslationY(0f);
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            webView.setLayoutParams(lp);
            Log.i("MellaVioLandscapeHold",
                "game window " + frameW + "x" + frameH + " again: WebView fills it");
            return;
        }
        int current = displayRotation();
        LandscapeHold.Placement p = LandscapeHold.place(
            frameW, frameH, heldWidth, heldHeight, heldRotation < 0 ? current : heldRotation, current);
        // Skipping setLayoutParams when the size already matches avoids a new layout request on
        // every recheck.
        boolean sizeUnchanged = holding && lp.width == p.width && lp.height == p.height;
        // The budget is reset only when a hold begins. Ten rechecks at 500 ms each keep
        // re-measuring for about 5 s while the frame settles.
        if (!holding) rechecksLeft = 10;
        holding = true;
        // Rotate about the center of the window we size to, then move the
        // result over the current frame.
        webView.setPivotX(p.width / 2f);
        webView.setPivotY(p.height / 2f);
        webView.setRotation(p.rotation);
        webView.setScaleX(p.scale);
        webView.setScaleY(p.scale);
        // Placement values are in frame coordinates, while translation is relative to the view's
        // laid-out position, so its left and top are subtracted.
        webView.setTranslationX(p.translationX - webView.getLeft());
        webView.setTranslationY(p.translationY - webView.getTop());
        if (rechecksLeft > 0) {
            rechecksLeft--;
            webView.postDelayed(recheckHold, 500);
        }
        // Same size as already held: keep the layout and skip the log.
        if (sizeUnchanged) return;
        lp.width = p.width;
        lp.height = p.height;
        webView.setLayoutParams(lp);
        Log.i("MellaVioLandscapeHold",
            "game window " + frameW + "x" + frameH + " under another window: WebView kept at "
                + p.width + "x" + p.height + ", turned " + p.rotation + ", scaled " + p.scale);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When we regain focus, hide the system bars again.
        if (hasFocus) {
            insetsController().hide(WindowInsetsCompat.Type.systemBars());
        }

        // The frame is null before onCreate finishes and has width 0 before its first layout.
        if (hasFocus && webViewFrame != null && webViewFrame.getWidth() > 0) {
            // Re-measure straight away: the frame size may have changed
            // while we were away.
            applyLandscapeHold(getBridge().getWebView(), webViewFrame.getWidth(), webViewFrame.getHeight());
        }
    }

    private WindowInsetsControllerCompat insetsController() {
        return WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Once the activity stops, no game is playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            BackgroundTransferJobService.setPlaying(false);
        }
        // Drop any pending landscape recheck.
        if (getBridge() != null) {
            getBridge().getWebView().removeCallbacks(recheckHold);
        }
    }
}
