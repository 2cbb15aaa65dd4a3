/*
 * Opens the app's Play listing on request from the web layer, accepting only the exact URL in
 * LISTING_URL and rejecting anything else, null included, with INVALID_URL. The open method first
 * aims the intent at the Play Store package, then falls back to any handler of the market URL, and
 * resolves with whether either start succeeded.
 */
package com.mellavio.game;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens this app's own Play listing. The URL is fixed here; assets may ask
 * native code to open Play, but they cannot supply an arbitrary destination.
 */
@CapacitorPlugin(name = "PlayStore")
public class PlayStorePlugin extends Plugin {
    static final String LISTING_URL = "market://details?id=com.mellavio.game";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    @PluginMethod
    public void open(PluginCall call) {
        String requested = call.getString("url");
        if (!LISTING_URL.equals(requested)) {
            call.reject("Only the MellaVio Play listing can be opened.", "INVALID_URL");
            return;
        }

        JSObject out = new JSObject();
        // The second, unrestricted attempt runs only if the Play Store package has no matching
        // activity; if neither start finds a handler, started is false and the call still resolves
        // rather than rejecting.
        boolean started = start(requested, PLAY_STORE_PACKAGE) || start(requested, null);
        out.put("started", started);
        call.resolve(out);
    }

    private boolean start(String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (packageName != null) intent.setPackage(packageName);
        try {
            getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            return false;
        }
    }
}
