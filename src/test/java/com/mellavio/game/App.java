/*
 * Starts MainActivity under Robolectric with a fake WebView package installed. It then drives
 * Capacitor plugins the way page JavaScript does: it posts JSON messages to the bridge's
 * JavaScript interface and reads the answers from the last script the bridge evaluated in the
 * WebView. call posts through post and then polls lastReply until a reply carries the same
 * callback id; data adds a success check on top of call. The callbacks counter belongs to one App,
 * so ids run cb1, cb2 and so on in posting order.
 */
package com.mellavio.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: starts MainActivity under Robolectric and calls its plugins as the page does. */
final class App {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    /**
     * Incremented before use, so the first id is cb1 and ids never repeat within one App.
     */
    private int callbacks;

    private App() {
        // Capacitor's Bridge checks the WebView package version, which a device provides.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        // Installed before setup, because setup runs the activity through onCreate, and that
        // creates the bridge that checks this package.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    static App launch() {
        return new App();
    }

    /** Posts a call to the "androidBridge" interface and returns the bridge's reply to the page. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = post(plugin, method, options);
        // Tries up to 1000 times, 10 ms apart, which is about 10 seconds before failing. Each pass
        // idles the main looper through lastReply so that queued bridge work can post its answer.
        for (int i = 0; i < 1000; i++) {
            JSONObject reply = lastReply();
            if (reply != null && id.equals(reply.optString("callbackId"))) return reply;
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + plugin + "." + method);
    }

    /** Posts a call without waiting, as for "addListener"; returns its callback id. */
    String post(String plugin, String method, String options) throws JSONException {
        String id = "cb" + (++callbacks);
        // Uses the interface object registered under that name, just as page JavaScript calls it.
        // The options must be valid JSON text, or the JSONObject constructor below throws before
        // anything is posted.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
            .put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** The data of a resolved call; fails on a rejection. */
    JSONObject data(String plugin, String method, String options) throws Exception {
        JSONObject reply = call(plugin, method, options);
        if (!reply.getBoolean("success")) throw new AssertionError(reply.toString());
        // A resolved reply without data gives an empty object rather than null, so callers can
        // read fields without a null check.
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    /** The last message sent to the page, after the main looper has run what is due. */
    JSONObject lastReply() throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        if (js == null || !js.startsWith(prefix)) return null;
        // Strips the prefix and the closing parenthesis, so window.Capacitor.fromNative({...})
        // becomes {...}. Any other script, or none at all, reads as no reply.
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }
}
