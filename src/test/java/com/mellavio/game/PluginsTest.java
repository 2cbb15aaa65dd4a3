/*
 * Tests the other bridge plugins by calling them through App as the page would and checking the
 * system services they drive. AssetStorage uses DownloadManager, PlayStore and AppSettings start
 * activities, DisplayCutout reads the insets, and NetworkTuning uses Wi-Fi locks and network
 * callbacks. ITEM is a JSON template for one download item: it takes a file name for the URL and a
 * destination path.
 */
package com.mellavio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.RoundedCorner;
import android.view.RoundedCorners;
import android.view.ViewRootImpl;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class PluginsTest {

    private static final String ITEM = "{\"url\":\"https://cdn.test/%s\",\"destination\":\"%s\"}";

    @Test
    public void volumeInfoReportsTheExternalFilesDir() throws Exception {
        App app = App.launch();
        File external = app.activity.getExternalFilesDir(null);
        // Registers 100 total, 60 free and 40 available blocks. freeBytes must reflect the 40
        // available blocks, not the 60 free ones.
        ShadowStatFs.registerStats(external, 100, 60, 40);
        JSONObject info = app.data("AssetStorage", "getVolumeInfo", "{}");
        assertTrue(info.getBoolean("available"));
        assertEquals(external.getAbsolutePath(), info.getString("root"));
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, info.getLong("freeBytes"));
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, info.getLong("totalBytes"));
    }

    @Test
    public void enqueueGivesIdsInItemOrderAndMinusOneForRefusedItems() throws Exception {
        App app = App.launch();
        // With the flag cleared, the http item below is refused along with the other invalid
        // items.
        app.activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        String items = "{\"items\":[" + String.join(",",
            String.format(ITEM, "a", "bundles-incoming/a.zip"),
            String.format(ITEM, "b", "bundles-incoming/../b.zip"),
            String.format(ITEM, "c", "/bundles-incoming/c.zip"),
            String.format(ITEM, "d", "other/d.zip"),
            String.format(ITEM, "e", "bundles-incoming/e.zip").replace("https", "http"),
            String.format(ITEM, "f", "bundles-incoming/sub/f.zip")) + "]}";
        // Accepted items get DownloadManager ids 0 and 1, in item order. Refused items get -1 and
        // are never enqueued: a .. segment, a leading slash, a folder other than bundles-incoming,
        // and http. A subfolder under bundles-incoming is allowed.
        assertEquals("[0,-1,-1,-1,-1,1]", app.data("AssetStorage", "enqueueDownloads", items).getJSONArray("ids").toString());
        DownloadManager.Request request = shadowOf(downloads(app)).getRequest(1);
        // The request targets the canonical file under the external files dir.
        assertEquals(Uri.fromFile(new File(app.activity.getExternalFilesDir(null), "bundles-incoming/sub/f.zip").getCanonicalFile()),
            shadowOf(request).getDestination());
        // Downloads are limited to unmetered networks.
        assertFalse(shadowOf(request).getAllowedOverMetered());

        // A call with no items rejects instead of resolving with an empty id list.
        assertFalse(app.call("AssetStorage", "enqueueDownloads", "{}").getBoolean("success"));
    }

    @Test
    public void listsQueriesAndRemovesTheIncomingDownloads() throws Exception {
        App app = App.launch();
        File external = app.activity.getExternalFilesDir(null);
        DownloadManager manager = downloads(app);
        // This unrelated download outside bundles-incoming takes id 0, and the listing below must
        // leave it out.
        manager.enqueue(new DownloadManager.Request(Uri.parse("https://cdn.test/x"))
            .setDestinationUri(Uri.fromFile(new File(external, "x.zip"))));
        app.data("AssetStorage", "enqueueDownloads", "{\"items\":[" + String.format(ITEM, "a", "bundles-incoming/a.zip") + "]}");
        assertTrue(new File(external, "bundles-incoming/a.zip").createNewFile());

        // Only the download bound for bundles-incoming is listed, with its destination relative to
        // the external files dir and whether its file exists.
        JSONArray listed = app.data("AssetStorage", "listIncomingDownloads", "{}").getJSONArray("downloads");
        assertEquals(1, listed.length());
        JSONObject entry = listed.getJSONObject(0);
        assertEquals(1, entry.getLong("id"));
        assertEquals("bundles-incoming/a.zip", entry.getString("destination"));
        assertTrue(entry.getBoolean("exists"));

        DownloadManager.Request request = shadowOf(manager).getRequest(1);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setBytesSoFar(1234);
        // Id 77 matches no download and is simply left out of the result.
        JSONObject status = app.data("AssetStorage", "queryDownloads", "{\"ids\":[1,77]}");
        assertEquals("[{\"id\":1,\"status\":" + DownloadManager.STATUS_RUNNING + ",\"bytes\":1234}]",
            status.getJSONArray("downloads").toString());
        // Both ids count as removed, including the unrelated download with id 0.
        assertEquals(2, app.data("AssetStorage", "removeDownloads", "{\"ids\":[0,1]}").getInt("removed"));
        assertEquals(0, app.data("AssetStorage", "queryDownloads", "{\"ids\":[0,1]}").getJSONArray("downloads").length());

        // batchesOf splits ids into chunks of at most 200: 450 ids give 200, 200 and 50, and an
        // empty array gives no batches at all.
        long[][] batches = AssetStoragePlugin.batchesOf(new long[450]);
        assertEquals(3, batches.length);
        assertArrayEquals(new int[] {200, 200, 50}, new int[] {batches[0].length, batches[1].length, batches[2].length});
        assertEquals(0, AssetStoragePlugin.batchesOf(new long[0]).length);
    }

    @Test
    public void playStoreOpensOnlyTheListing() throws Exception {
        App app = App.launch();
        // Opening the exact listing URL starts ACTION_VIEW pinned to the store's package.
        assertTrue(app.data("PlayStore", "open", "{\"url\":\"" + PlayStorePlugin.LISTING_URL + "\"}").getBoolean("started"));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(PlayStorePlugin.LISTING_URL, started.getDataString());
        assertEquals("com.android.vending", started.getPackage());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void cutoutRectsAndCornersAreInDp() throws Exception {
        App app = App.launch();
        assertEquals("[]", app.data("DisplayCutout", "getBoundingRects", "{}").getJSONArray("rects").toString());
        assertEquals("[0,0,0,0]", app.data("DisplayCutout", "getRoundedCorners", "{}").getJSONArray("radii").toString());

        ViewRootImpl root = app.activity.getWindow().getDecorView().getViewRootImpl();
        // Copies the current insets state, adds a cutout and rounded corners, and feeds the result
        // back through the insets controller as the system would.
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 100, 0, 0), null, new Rect(200, 0, 400, 100), null, null));
        state.setRoundedCorners(new RoundedCorners(new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 60, 60, 60),
            new RoundedCorner(RoundedCorner.POSITION_TOP_RIGHT), new RoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT),
            new RoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT, 40, 40, 600)));
        root.getInsetsController().onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"top\":0,\"left\":100,\"width\":100,\"height\":50}]",
            app.data("DisplayCutout", "getBoundingRects", "{}").getJSONArray("rects").toString());
        // Radii come in the order top-left, top-right, bottom-right, bottom-left. The 60 and 40 px
        // radii halve to 30 and 20, and corners without a radius give 0.
        assertEquals("[30,0,0,20]", app.data("DisplayCutout", "getRoundedCorners", "{}").getJSONArray("radii").toString());
    }

    @Test
    public void wifiLockIsHeldUntilReleasedOrDestroyed() throws Exception {
        App app = App.launch();
        WifiManager wifi = (WifiManager) app.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // acquire takes one Wi-Fi lock and release drops it, and each reports the held state that
        // results.
        assertTrue(app.data("NetworkTuning", "acquireLowLatency", "{}").getBoolean("held"));
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertFalse(app.data("NetworkTuning", "releaseLowLatency", "{}").getBoolean("held"));
        assertEquals(0, shadowOf(wifi).getActiveLockCount());

        app.data("NetworkTuning", "acquireLowLatency", "{}");
        // Destroying the activity while the lock is still held releases it.
        app.controller.pause().stop().destroy();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void networkChangesReachTheListenerOncePerState() throws Exception {
        App app = App.launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(42);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
        JSONObject status = app.data("NetworkTuning", "getStatus", "{}");
        assertEquals("wifi", status.getString("transport"));
        assertTrue(status.getBoolean("validated"));
        // post does not wait for a reply. The callback id it returns is the one that later
        // networkChanged events carry.
        String listener = app.post("NetworkTuning", "addListener", "{\"eventName\":\"networkChanged\"}");
        // The bridge runs calls in order: once a later call answers, the listener is in place.
        app.data("NetworkTuning", "getStatus", "{}");
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();

        // A capability change reaches the listener with the connection fields and the network
        // handle as a string.
        callback.onCapabilitiesChanged(network, caps);
        JSONObject event = app.lastReply();
        assertEquals(listener, event.getString("callbackId"));
        assertEquals("{\"connected\":true,\"transport\":\"wifi\",\"metered\":false,\"validated\":true,\"networkId\":\""
            + network.getNetworkHandle() + "\"}", event.getJSONObject("data").toString());

        // Identical capabilities sent again produce no new message, so the last reply is
        // unchanged.
        callback.onCapabilitiesChanged(network, caps);
        assertEquals("the same state is sent once", event.toString(), app.lastReply().toString());

        // A lost network is reported as disconnected with transport none.
        callback.onLost(network);
        JSONObject lost = app.lastReply().getJSONObject("data");
        assertFalse(lost.getBoolean("connected"));
        assertEquals("none", lost.getString("transport"));
    }

    @Test
    public void notificationSettingsFallBackToAppDetails() throws Exception {
        App app = App.launch();
        // The app's notification settings screen is tried first, with the package name as an
        // extra.
        assertTrue(app.data("AppSettings", "openNotificationSettings", "{}").getBoolean("opened"));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("com.mellavio.game", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // With checkActivities on, starting an intent that no activity resolves fails. Only the
        // app details screen is registered, so the plugin falls back to it and still reports
        // opened.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.mellavio.game"));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Details";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(details, settings);
        assertTrue(app.data("AppSettings", "openNotificationSettings", "{}").getBoolean("opened"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    private static DownloadManager downloads(App app) {
        return (DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
