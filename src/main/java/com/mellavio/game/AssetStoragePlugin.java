/*
 * A Capacitor plugin over the app's external files directory and the system DownloadManager.
 * getVolumeInfo reports space. enqueueDownloads checks each item's destination with
 * incomingDestination and its URL with isAllowedUrl before queuing it. listIncomingDownloads keeps
 * only manager entries whose canonical path lies under bundles-incoming. queryDownloads and
 * removeDownloads split their id lists into groups of ID_BATCH with batchesOf. incomingDestination
 * and isAllowedUrl are package-visible statics, and BackgroundTransferJobService applies the same
 * two checks before its own transfers.
 */
package com.mellavio.game;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the game's storage questions and stages archives in the
 * system download manager under the app's bundles-incoming directory.
 */
@CapacitorPlugin(name = "AssetStorage")
public class AssetStoragePlugin extends Plugin {

    /**
     * Largest number of ids sent to the manager in one query or remove; for example, 450 ids
     * become batches of 200, 200 and 50.
     */
    static final int ID_BATCH = 200;
    /**
     * Every enqueued destination and every listed download must resolve canonically to a path
     * strictly inside this directory, which sits under the external files root.
     */
    private static final String INCOMING_DIR = "bundles-incoming";

    /**
     * Free and total space of the app's own external files directory.
     * available is false when external storage is absent.
     */
    @PluginMethod
    public void getVolumeInfo(PluginCall call) {
        // Null when external storage is unavailable, which yields the same empty answer as a
        // StatFs failure.
        File external = getContext().getExternalFilesDir(null);
        JSObject result = new JSObject();
        if (external == null) {
            result.put("available", false);
            result.put("root", "");
            result.put("freeBytes", 0);
            result.put("totalBytes", 0);
            call.resolve(result);
            return;
        }
        try {
            // StatFs throws IllegalArgumentException for a path it cannot stat, and the catch
            // below reports that as unavailable.
            StatFs stat = new StatFs(external.getAbsolutePath());
            // Available bytes are what this app can use, which may be less than the raw free
            // space.
            long free = stat.getAvailableBytes();
            long total = stat.getTotalBytes();
            result.put("available", true);
            result.put("root", external.getAbsolutePath());
            result.put("freeBytes", free);
            result.put("totalBytes", total);
            call.resolve(result);
        } catch (IllegalArgumentException exception) {
            result.put("available", false);
            result.put("root", "");
            result.put("freeBytes", 0);
            result.put("totalBytes", 0);
            call.resolve(result);
        }
    }

    /**
     * Stages archives in the download manager. Each item carries the
     * bundle's URL and a root-relative destination, which must lie under
     * bundles-incoming. Downloads are restricted to unmetered Wi-Fi
     * without roaming. The answer is positionally matched ids (-1 for
     * items which could not be enqueued).
     */
    @PluginMethod
    public void enqueueDownloads(PluginCall call) {
        // A missing items array, download manager or storage directory rejects the whole call;
        // after this point an item can only fail on its own, as -1.
        JSArray items = call.getArray("items");
        DownloadManager manager = downloadManager();
        File external = getContext().getExternalFilesDir(null);
        if (items == null || manager == null || external == null) {
            call.reject("Downloads unavailable");
            return;
        }
        // Cleartext http is accepted only in debuggable builds.
        boolean debug = (getContext().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Holds one id per input item, in input order, so the caller can match answers by
        // position.
        JSONArray ids = new JSONArray();
        for (int index = 0; index < items.length(); index++) {
            long id = -1L;
            try {
                JSONObject item = items.getJSONObject(index);
                String url = item.getString("url");
                // The destination is relative to the external files root: for example,
                // "bundles-incoming/a.zip" is accepted and "other/a.zip" gives null.
                File destination = incomingDestination(
                    external,
                    item.getString("destination")
                );
                // An item with a refused destination or URL is never enqueued and keeps -1.
                if (destination != null && isAllowedUrl(url, debug)) {
                    File parent = destination.getParentFile();
                    // Missing folders are created first so the manager has a directory to write
                    // the file into.
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    // The download runs with no visible notification, on Wi-Fi only, and never
                    // over metered or roaming networks.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                        .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_HIDDEN
                        )
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
                        .setAllowedOverMetered(false)
                        .setAllowedOverRoaming(false)
                        .setDestinationUri(Uri.fromFile(destination));
                    // The id comes from the manager; if enqueue throws, the catch leaves this item
                    // at -1.
                    id = manager.enqueue(request);
                }
            } catch (JSONException | IOException | RuntimeException exception) {
                // This item stays -1.
            }
            // The id is added even on failure, which keeps the answer aligned with the items.
            ids.put(id);
        }

        JSObject result = new JSObject();
        result.put("ids", ids);
        call.resolve(result);
    }

    /**
     * The constrained destination contract: relative, dot-free, and
     * contained canonically under the app's bundles-incoming directory.
     * Anything else is refused.
     */
    static File incomingDestination(File external, String destination)
            throws IOException {
        // This is a textual pre-check: it refuses null, absolute paths and any "..", including
        // names such as "a..b". The canonical check follows.
        if (destination == null
                || destination.contains("..")
                || destination.startsWith("/")) {
            return null;
        }
        // Both paths are made canonical so symlinks and "." segments are resolved before the
        // prefix comparison.
        File incoming = new File(external, INCOMING_DIR).getCanonicalFile();
        File target = new File(external, destination).getCanonicalFile();
        // The added separator requires the target to lie strictly inside the directory:
        // "bundles-incoming" itself and a sibling like "bundles-incoming2/x" both fail.
        return target.getPath().startsWith(incoming.getPath() + File.separator)
            ? target
            : null;
    }

    /**
     * https only, except that a debug build may also use cleartext http.
     */
    static boolean isAllowedUrl(String url, boolean debug) {
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme)
            || (debug && "http".equalsIgnoreCase(scheme));
    }

    /**
     * The system downloader's entries that target bundles-incoming, with
     * every destination resolved to its root-relative form.
     */
    @PluginMethod
    public void listIncomingDownloads(PluginCall call) {
        DownloadManager manager = downloadManager();
        File external = getContext().getExternalFilesDir(null);
        if (manager == null || external == null) {
            call.reject("Downloads unavailable");
            return;
        }
        JSONArray downloads = new JSONArray();
        // An unfiltered query returns every entry the manager reports, and try-with-resources
        // closes the cursor; a null cursor just ends the loop.
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            File incoming = new File(external, INCOMING_DIR)
                .getCanonicalFile();
            // This canonical root is cut off each target below to give the root-relative
            // destination.
            String prefix = external.getCanonicalPath();
            while (cursor != null && cursor.moveToNext()) {
                String localUri = cursor.getString(
                    cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_LOCAL_URI
                    )
                );
                // Entries whose local URI is not set, or has no path, are skipped.
                String path = localUri == null
                    ? null
                    : Uri.parse(localUri).getPath();
                if (path == null) continue;
                // The restriction applies to the resolved path, never the text.
                File target = new File(path).getCanonicalFile();
                // The same strict containment rule as incomingDestination, applied to the
                // canonical file.
                if (!target.getPath().startsWith(incoming.getPath()
                    + File.separator)) continue;
                JSONObject entry = new JSONObject();
                entry.put("id", cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
                ));
                entry.put("status", cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                ));
                // The root plus one separator is dropped: root "/d/files" and target
                // "/d/files/bundles-incoming/a.zip" give "bundles-incoming/a.zip".
                entry.put(
                    "destination",
                    target.getPath().substring(prefix.length() + 1)
                );
                // Tells whether the file is on disk right now, whatever the status column says.
                entry.put("exists", target.exists());
                downloads.put(entry);
            }
        } catch (JSONException | IOException | RuntimeException exception) {
            // Any failure rejects the whole call, so no partial list is returned.
            call.reject("Downloads unreadable", exception);
            return;
        }
        JSObject result = new JSObject();
        result.put("downloads", downloads);
        call.resolve(result);
    }

    /**
     * Bytes and status for the queried download ids. Ids which are
     * unknown to the downloader are skipped.
     */
    @PluginMethod
    public void queryDownloads(PluginCall call) {
        // A missing array gives no ids, and entries that are not numbers become -1.
        long[] ids = longsOf(call.getArray("ids"));
        DownloadManager manager = downloadManager();
        if (manager == null) {
            call.reject("Downloads unavailable");
            return;
        }
        JSONArray downloads = new JSONArray();
        // Each batch is its own query; an empty id list makes no batches and resolves with an
        // empty list.
        for (long[] batch : batchesOf(ids)) {
            // Only ids the manager knows produce rows, so the answer can be shorter than the
            // request and in a different order.
            try (Cursor cursor = manager.query(
                new DownloadManager.Query().setFilterById(batch)
            )) {
                while (cursor != null && cursor.moveToNext()) {
                    JSONObject entry = new JSONObject();
                    entry.put("id", cursor.getLong(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
                    ));
                    entry.put("status", cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    ));
                    entry.put("bytes", cursor.getLong(
                        cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                        )
                    ));
                    downloads.put(entry);
                }
            } catch (JSONException | RuntimeException exception) {
                // A failure in any batch rejects the call and drops the rows already gathered from
                // earlier batches.
                call.reject("Download status unreadable", exception);
                return;
            }
        }
        JSObject result = new JSObject();
        result.put("downloads", downloads);
        call.resolve(result);
    }

    /** Removes downloads by manager id and reports how many were removed. */
    @PluginMethod
    public void removeDownloads(PluginCall call) {
        long[] ids = longsOf(call.getArray("ids"));
        DownloadManager manager = downloadManager();
        if (manager == null) {
            call.reject("Downloads unavailable");
            return;
        }
        int removed = 0;
        try {
            // The count is the sum of the per-batch results; if a later batch throws, the earlier
            // batches have already been removed even though the call rejects.
            for (long[] batch : batchesOf(ids)) removed += manager.remove(batch);
        } catch (RuntimeException exception) {
            call.reject("Downloads not removed", exception);
            return;
        }
        JSObject result = new JSObject();
        result.put("removed", removed);
        call.resolve(result);
    }

    private DownloadManager downloadManager() {
        // This can be null, and every caller checks for that before use.
        return (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    static long[][] batchesOf(long[] ids) {
        // Ceiling division: 0 ids give 0 batches, 200 give 1, and 201 give 2 (200 and 1).
        int batches = (ids.length + ID_BATCH - 1) / ID_BATCH;
        long[][] result = new long[batches][];
        for (int batch = 0; batch < batches; batch++) {
            int start = batch * ID_BATCH;
            // The last batch is cut short at the array end instead of being padded.
            result[batch] = Arrays.copyOfRange(
                ids,
                start,
                Math.min(ids.length, start + ID_BATCH)
            );
        }
        return result;
    }

    private static long[] longsOf(JSArray array) {
        if (array == null) return new long[0];
        long[] result = new long[array.length()];
        for (int index = 0; index < result.length; index++) {
            // Entries that are not numbers become -1, which the manager will not match to any
            // download.
            result[index] = array.optLong(index, -1L);
        }
        return result;
    }
}
