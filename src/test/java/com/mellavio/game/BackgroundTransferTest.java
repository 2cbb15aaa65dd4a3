/*
 * Runs the BackgroundTransfer plugin and its job service end to end against a local HTTP server on
 * a free port. Each test starts transfers through the bridge with start(), which sends items
 * together with notification texts. runJob builds the service and hands it parameters taken from
 * the job that the plugin scheduled. Results are then read from the store file and from the files
 * under the external files dir. Downloads run on worker threads, so checks poll with await for up
 * to 40 seconds. The hits map counts requests per path, which is how retries are counted.
 */
package com.mellavio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class BackgroundTransferTest {

    /**
     * Concurrent because the server's handler threads write to it while the test thread reads it.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Released once /slow has flushed its first byte, so a test knows the download is under way.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);
    private HttpServer server;
    private App app;
    private File external;

    @Before
    public void start() throws Exception {
        // Serves /bytes/N (N bytes), /error (500) and /slow (a byte every 50 ms for longer than await waits).
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before answering, so every retry of a path adds one.
            hits.merge(path, 1, Integer::sum);
            try (OutputStream body = exchange.getResponseBody()) {
                if (path.startsWith("/bytes/")) {
                    // substring(7) skips "/bytes/", so /bytes/70000 sends 70000 zero bytes with a
                    // matching Content-Length.
                    int size = Integer.parseInt(path.substring(7));
                    exchange.sendResponseHeaders(200, size);
                    body.write(new byte[size]);
                } else if (path.equals("/slow")) {
                    // A length of 0 makes the server send the body chunked with no declared size,
                    // so the client only sees the end when the stream stops.
                    exchange.sendResponseHeaders(200, 0);
                    // 1000 bytes at 50 ms each last about 50 seconds, beyond await's 40-second
                    // limit. Once the client disconnects, a write throws and ends the loop.
                    for (int i = 0; i < 1000; i++, Thread.sleep(50)) {
                        body.write(0);
                        body.flush();
                        stalled.countDown();
                    }
                } else {
                    // A length of -1 sends the 500 status with no body.
                    exchange.sendResponseHeaders(500, -1);
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
        // A cached pool lets /slow hold one thread while other requests are still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        app = App.launch();
        // Every item URL here is plain http to 127.0.0.1. In PluginsTest, clearing this same flag
        // makes an http item be refused.
        app.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        external = app.activity.getExternalFilesDir(null);
    }

    @After
    public void stop() {
        server.stop(0);
        // playing is static on the service, so it is reset here to keep one test's setting from
        // reaching the next.
        BackgroundTransferJobService.setPlaying(false);
    }

    @Test
    public void startWritesTheStateAndSchedulesOneUserInitiatedJob() throws Exception {
        // Of these seven items only A and B are accepted. The others are skipped: an empty bundle
        // id, zero bytes, a destination that climbs out with .., an ftp URL, and an item with only
        // a bundle id. That makes 2 items and 5 + 7 = 12 bytes.
        JSONObject started = start(item("A", "/bytes/5", 5), item("B", "/bytes/7", 7), item("", "/bytes/1", 1),
            item("C", "/bytes/1", 0), item("D", "/bytes/1", 1).put("destination", "../d.zip"),
            item("E", "/bytes/1", 1).put("url", "ftp://cdn.test/e"), new JSONObject().put("bundleId", "F"));
        assertEquals("{\"started\":true,\"count\":2,\"bytes\":12}", started.toString());
        assertEquals(2, BackgroundTransferStore.read(app.activity).items.size());
        JobInfo job = scheduler().getPendingJob(BackgroundTransferJobService.JOB_ID);
        assertTrue(job.isUserInitiated());
        assertTrue(job.getRequiredNetwork().hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        // One job covers the whole batch, not one job per item.
        assertEquals(1, scheduler().getAllPendingJobs().size());

        // A start in which every item is refused resolves with a reason rather than rejecting.
        assertEquals("{\"started\":false,\"reason\":\"no-items\"}", start(item("C", "/bytes/1", 0)).toString());
    }

    @Test
    public void jobDownloadsEachItemAndANewBatchKeepsTheCompletedOnes() throws Exception {
        start(item("A", "/bytes/5", 5), item("B", "/bytes/70000", 70000));
        BackgroundTransferJobService service = runJob();
        awaitFinished(service);
        assertEquals(5, new File(external, "bundles-incoming/A.zip").length());
        assertEquals(70000, new File(external, "bundles-incoming/B.zip").length());
        // B is written to B.zip.part during the download, and no part file remains once it
        // completes.
        assertFalse(new File(external, "bundles-incoming/B.zip.part").exists());
        assertEquals("[\"complete\",\"complete\"]", statuses());
        NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel takes its name from channelName, and the finished notice uses doneTitle.
        assertEquals("Downloads", notifications.getNotificationChannel("background_transfer").getName());
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ready", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_mellavio, done.getSmallIcon().getResId());
        // A run that completes does not ask the system to reschedule.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // The run's worker executor must shut down too. It is read by reflection because the
        // service does not expose it.
        assertTrue(executor(service).awaitTermination(10, TimeUnit.SECONDS));

        // A new batch arrives while A is already complete. The expectations below show that A
        // keeps its complete status and C is added.
        start(item("C", "/bytes/3", 3), item("A", "/bytes/5", 5));
        // Plants a stray part file so that cancel can be seen deleting it.
        assertTrue(new File(external, "bundles-incoming/C.zip.part").createNewFile());
        // Cancel removes the pending job, returns the stored items and deletes C's leftover part
        // file.
        JSONArray left = app.data("BackgroundTransfer", "cancelBackgroundTransfer", "{}").getJSONArray("items");
        assertNull(scheduler().getPendingJob(BackgroundTransferJobService.JOB_ID));
        assertEquals(2, left.length());
        assertEquals("complete", left.getJSONObject(1).getString("status"));
        assertFalse(new File(external, "bundles-incoming/C.zip.part").exists());
    }

    @Test
    public void wrongSizesAndServerErrorsFailAfterTheirRetries() throws Exception {
        // A declares 6 bytes but the server sends 5, and /error always answers 500. Each path is
        // requested 4 times, one first try plus the 3 retries that retryBackoffMs allows, before
        // the item is marked failed. The waits of 2, 4 and 8 seconds add up to 14, within await's
        // 40-second limit.
        start(item("A", "/bytes/5", 6), item("B", "/error", 5));
        awaitFinished(runJob());
        assertEquals("[\"failed\",\"failed\"]", statuses());
        assertEquals(4, (int) hits.get("/bytes/5"));
        assertEquals(4, (int) hits.get("/error"));
        // A download of the wrong size leaves no part file behind.
        assertFalse(new File(external, "bundles-incoming/A.zip.part").exists());
    }

    @Test
    public void noItemStartsWhileTheGameIsPlaying() throws Exception {
        app.data("BackgroundTransfer", "setBackgroundTransferPlaying", "{\"playing\":true}");
        start(item("A", "/bytes/5", 5));
        BackgroundTransferJobService service = runJob();
        // While playing is set, 1.5 seconds pass without a single request reaching the server.
        // Clearing the flag then lets the same run finish.
        Thread.sleep(1500);
        assertTrue(hits.isEmpty());
        app.data("BackgroundTransfer", "setBackgroundTransferPlaying", "{\"playing\":false}");
        awaitFinished(service);
        assertEquals("[\"complete\"]", statuses());
    }

    @Test
    public void stoppedJobLeavesTheItemPendingAndAsksForAReschedule() throws Exception {
        start(item("A", "/slow", 10));
        BackgroundTransferJobService service = runJob();
        File part = new File(external, "bundles-incoming/A.zip.part");
        // Waits for the first byte and then for the part file, so the stop lands in the middle of
        // a download.
        assertTrue(stalled.await(10, TimeUnit.SECONDS));
        await(part::exists);
        // Returning true from onStopJob asks the system to reschedule. After that the part file is
        // removed, the job is never marked finished and A stays pending.
        assertTrue(service.onStopJob(params()));
        await(() -> !part.exists());
        // Gives the worker time to wind down, so that a late jobFinished call would show up below.
        Thread.sleep(200);
        assertFalse(shadowOf(service).getIsJobFinished());
        assertEquals("[\"pending\"]", statuses());
    }

    @Test
    public void stateReportsAndAcknowledgeForgetsBundles() throws Exception {
        start(item("A", "/bytes/5", 5), item("B", "/bytes/7", 7));
        JSONObject state = app.data("BackgroundTransfer", "backgroundTransferState", "{}");
        assertTrue(state.getBoolean("supported"));
        // scheduled is true because start left the job pending.
        assertTrue(state.getBoolean("scheduled"));
        JSONObject second = state.getJSONArray("items").getJSONObject(1);
        assertEquals("B bundles-incoming/B.zip 7 pending", second.getString("bundleId") + " " + second.getString("destination")
            + " " + second.getLong("bytes") + " " + second.getString("status"));

        // Acknowledging a bundle drops it from the stored items, leaving only B.
        app.data("BackgroundTransfer", "acknowledgeBackgroundTransfer", "{\"bundleIds\":[\"A\"]}");
        assertEquals("[\"pending\"]", statuses());
        // The job is cancelled first. Acknowledging B then leaves no state file at all.
        scheduler().cancelAll();
        app.data("BackgroundTransfer", "acknowledgeBackgroundTransfer", "{\"bundleIds\":[\"B\"]}");
        assertFalse(new File(app.activity.getFilesDir(), BackgroundTransferStore.FILE_NAME).exists());
    }

    private JSONObject item(String bundleId, String path, long bytes) throws Exception {
        // Each destination sits under bundles-incoming and is named after the bundle id with .zip.
        return new JSONObject().put("bundleId", bundleId).put("url", "http://127.0.0.1:" + server.getAddress().getPort() + path)
            .put("destination", "bundles-incoming/" + bundleId + ".zip").put("bytes", bytes);
    }

    private JSONObject start(JSONObject... items) throws Exception {
        return app.data("BackgroundTransfer", "startBackgroundTransfer", new JSONObject().put("items", new JSONArray(items))
            .put("notification", new JSONObject().put("title", "Fetching").put("doneTitle", "Ready").put("channelName", "Downloads"))
            .toString());
    }

    private String statuses() {
        JSONArray statuses = new JSONArray();
        for (BackgroundTransferState.Item item : BackgroundTransferStore.read(app.activity).items) statuses.put(item.status);
        return statuses.toString();
    }

    private JobScheduler scheduler() {
        return (JobScheduler) app.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** The parameters the system hands the job that the plugin scheduled. */
    private JobParameters params() {
        JobInfo job = scheduler().getPendingJob(BackgroundTransferJobService.JOB_ID);
        // Builds by hand the parameters the system would pass to the pending job, carrying its id,
        // extras and user-initiated flag, on a fake network with id 100.
        return new JobParameters(null, null, job.getId(), job.getExtras(), new Bundle(), null, 0, false, false,
            job.isUserInitiated(), null, null, ShadowNetwork.newInstance(100));
    }

    private BackgroundTransferJobService runJob() {
        // Only create() runs here. The job is started by calling onStartJob directly instead of
        // through the scheduler.
        BackgroundTransferJobService service = Robolectric.buildService(BackgroundTransferJobService.class).create().get();
        assertTrue(service.onStartJob(params()));
        return service;
    }

    /** The worker executor of the service's current run. */
    private static ExecutorService executor(BackgroundTransferJobService service) throws Exception {
        // Reads the private run field and then that object's executor field, so renaming either
        // one in the service breaks this helper.
        Field run = BackgroundTransferJobService.class.getDeclaredField("run");
        run.setAccessible(true);
        Object current = run.get(service);
        Field executor = current.getClass().getDeclaredField("executor");
        executor.setAccessible(true);
        return (ExecutorService) executor.get(current);
    }

    private static void awaitFinished(BackgroundTransferJobService service) throws InterruptedException {
        await(() -> shadowOf(service).getIsJobFinished());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms and fails once 40 seconds have passed.
        for (long end = System.currentTimeMillis() + 40_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
