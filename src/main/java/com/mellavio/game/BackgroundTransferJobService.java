/*
 * A JobService that works through pending transfers from BackgroundTransferStore one item at a
 * time on a single worker thread, holding a progress notification through setNotification. The
 * worker rereads the state, waits while the static playing flag is set, checks the destination,
 * and runs downloadWithRetries. That calls download, which streams into a .part file and checks
 * the size before renaming it into place. The result is recorded in the store. onStopJob shares
 * the Run object with the worker: it sets the stopped flag, disconnects the open connection and
 * interrupts the thread, then asks to be rescheduled.
 */
package com.mellavio.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Completes pending archive transfers in the background as a job,
 * pausing while the game reports that the player is playing. Downloads
 * save to bundles-incoming under the app's external files. Status
 * lives in BackgroundTransferStore.
 */
public class BackgroundTransferJobService extends JobService {

    static final int JOB_ID = 1108000001;
    private static final String TAG = "MellaVioTransfer";
    private static final String CHANNEL_ID = "background_transfer";
    private static final int NOTIFICATION_ID = 4108;
    private static final int DONE_NOTIFICATION_ID = 4109;
    private static final String PART_SUFFIX = ".part";
    /**
     * How often the worker rechecks the playing flag while it waits.
     */
    private static final long PLAY_POLL_MS = 1000L;
    /**
     * Progress updates during a download are throttled to at most one per second.
     */
    private static final long NOTIFICATION_INTERVAL_MS = 1000L;
    /**
     * Applies to the connect timeout and the read timeout separately.
     */
    private static final int TIMEOUT_MS = 20_000;

    /**
     * Static and volatile, so a value set from any thread or service instance is seen by the
     * worker on its next poll.
     */
    private static volatile boolean playing = false;

    static void setPlaying(boolean value) {
        playing = value;
    }

    /**
     * The Run of the latest start, which onStopJob uses to reach the worker's flag, connection and
     * executor.
     */
    private Run run;

    @Override
    public boolean onStartJob(JobParameters params) {
        BackgroundTransferState state = BackgroundTransferStore.read(this);
        // Returning false tells the system no work is underway, so the job ends at once.
        if (state == null || state.nextPending() == null) return false;
        // The progress notification goes up before any transfer starts, showing zero partial
        // bytes.
        postProgress(params, state, 0L);
        Run current = new Run();
        // A single-thread executor means items are transferred strictly one after another.
        current.executor = Executors.newSingleThreadExecutor();
        run = current;
        current.executor.execute(() -> work(params, current));
        // The worker thread ends once this run's work returns, however it ends.
        current.executor.shutdown();
        // True means the work continues on the worker thread, which calls jobFinished itself.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Severs the open stream so the worker thread stops.
        Run current = run;
        if (current != null) {
            current.stopped = true;
            HttpURLConnection connection = current.connection;
            // Disconnecting makes a blocked read fail, so download throws instead of waiting out
            // the timeout.
            if (connection != null) connection.disconnect();
            // Interrupting the worker wakes a sleep in the play wait or in the retry backoff as an
            // InterruptedException.
            current.executor.shutdownNow();
        }
        Log.i(TAG, "job stopped by the system (reason "
            + params.getStopReason() + "), rescheduled");
        // True asks the system to reschedule the job.
        return true;
    }

    private void work(JobParameters params, Run current) {
        // With no external directory the loop never runs, and the job finishes without retry.
        File external = getExternalFilesDir(null);
        boolean anyCompleted = false;
        while (!current.stopped && external != null) {
            try {
                // The state is reread on every pass, so each item is chosen from the latest stored
                // state.
                BackgroundTransferState state = BackgroundTransferStore.read(this);
                BackgroundTransferState.Item item =
                    state == null ? null : state.nextPending();
                if (item == null) break;
                while (playing && !current.stopped) Thread.sleep(PLAY_POLL_MS);
                if (current.stopped) break;
                File destination = AssetStoragePlugin.incomingDestination(
                    external,
                    item.destination
                );
                // A refused destination counts as a failure without any network request.
                boolean ok = destination != null
                    && downloadWithRetries(params, current, state, item, destination);
                // When the run was stopped, the item is neither marked complete nor failed.
                if (current.stopped) break;
                String bundleId = item.bundleId;
                if (ok) {
                    anyCompleted = true;
                    BackgroundTransferStore.update(
                        this,
                        fresh -> fresh.markComplete(bundleId),
                        false
                    );
                } else {
                    BackgroundTransferStore.update(
                        this,
                        fresh -> fresh.markFailed(bundleId),
                        false
                    );
                }
                // The notification is refreshed from the stored state after each item's result is
                // recorded.
                BackgroundTransferState fresh = BackgroundTransferStore.read(this);
                if (fresh != null) postProgress(params, fresh, 0L);
            } catch (InterruptedException interrupted) {
                // An interrupt comes from shutdownNow in onStopJob, so the run is treated as
                // stopped.
                current.stopped = true;
                break;
            } catch (IOException | RuntimeException exception) {
                // A store or I/O error ends the loop, and the job then finishes without asking for
                // a retry.
                Log.w(TAG, "transfer loop ended: " + exception.getMessage());
                break;
            }
        }
        // A stopped run skips jobFinished, because the system has already ended the job through
        // onStopJob.
        if (current.stopped) return;
        // The done notice appears only if at least one item completed during this run.
        if (anyCompleted) postDone();
        jobFinished(params, false);
    }

    /**
     * Downloads one item, retrying after the state's backoff until the
     * backoff turns negative or the job stops. False means the item
     * failed or the job was stopped.
     */
    private boolean downloadWithRetries(
        JobParameters params,
        Run current,
        BackgroundTransferState state,
        BackgroundTransferState.Item item,
        File destination
    ) throws InterruptedException {
        // Counts failed attempts; the backoff is requested for 1, 2 and so on, and a negative wait
        // ends the retries.
        int attempts = 0;
        while (!current.stopped) {
            try {
                download(params, current, state, item, destination);
                return true;
            } catch (IOException | RuntimeException exception) {
                // The partial file is removed after each failed attempt, so the next one starts
                // from zero bytes.
                File partFile = partFile(destination);
                if (partFile.exists()) partFile.delete();
                if (current.stopped) return false;
                attempts += 1;
                long wait = BackgroundTransferState.retryBackoffMs(attempts);
                Log.w(TAG, "item " + item.bundleId + " attempt failed ("
                    + exception.getClass().getSimpleName()
                    + "), retry " + attempts);
                if (wait < 0) return false;
                // If this sleep is interrupted by onStopJob, the InterruptedException goes up to
                // work.
                Thread.sleep(wait);
            }
        }
        // Reached only when the run is stopped.
        return false;
    }

    /** The partial file a download is written to before it is moved into place. */
    private static File partFile(File destination) {
        // For example, ".../a.zip" is written as ".../a.zip.part".
        return new File(destination.getPath() + PART_SUFFIX);
    }

    /**
     * Streams one item into bundles-incoming through a .part file, re-checking
     * the URL first and the size at the end before moving it into place.
     */
    private void download(
        JobParameters params,
        Run current,
        BackgroundTransferState state,
        BackgroundTransferState.Item item,
        File destination
    ) throws IOException {
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create the staging directory");
        }
        File partFile = partFile(destination);
        // Each attempt starts a fresh partial file, because a leftover one is deleted or the
        // attempt fails.
        if (partFile.exists() && !partFile.delete()) {
            throw new IOException("Could not delete an old partial file");
        }
        // The stored URL is checked again against the same https rule, with http allowed only in
        // debuggable builds, that enqueueDownloads uses.
        boolean debuggable = (getApplicationInfo().flags
            & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!AssetStoragePlugin.isAllowedUrl(item.url, debuggable)) {
            throw new IOException("URL not allowed");
        }
        HttpURLConnection connection =
            (HttpURLConnection) new URL(item.url).openConnection();
        // The connection is published so onStopJob, running on another thread, can disconnect it.
        current.connection = connection;
        long notifiedAt = System.currentTimeMillis();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request; any status other than 200 fails the attempt.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The flag is checked after each read, and the thrown IOException makes
                    // downloadWithRetries return false.
                    if (current.stopped) throw new IOException("stopped");
                    output.write(buffer, 0, read);
                    total += read;
                    long now = System.currentTimeMillis();
                    if (now - notifiedAt >= NOTIFICATION_INTERVAL_MS) {
                        notifiedAt = now;
                        // Progress combines the state as it was when this item started with the
                        // bytes written so far.
                        postProgress(params, state, total);
                    }
                }
            }
            if (current.stopped) {
                partFile.delete();
                throw new IOException("stopped");
            }
            // The byte count must match exactly; a shorter or longer body fails the attempt and is
            // retried.
            if (total != item.bytes) {
                throw new IOException("size " + total + " != " + item.bytes);
            }
            // Any existing archive at the destination is deleted first, then the part file is
            // renamed onto it.
            if (destination.exists() && !destination.delete()) {
                throw new IOException("Could not replace the destination");
            }
            if (!partFile.renameTo(destination)) {
                throw new IOException("Could not move the archive into place");
            }
        } finally {
            // The finally block always disconnects and clears the field, so onStopJob never
            // disconnects a connection that has already finished.
            connection.disconnect();
            current.connection = null;
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void ensureChannel(String label) {
        NotificationManager manager = notificationManager();
        if (manager == null) return;
        // Creating the channel again with the same id updates its name; an empty label falls back
        // to "MellaVio", and a null label throws, which the callers' catch blocks log.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            label.isEmpty() ? "MellaVio" : label,
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }

    private PendingIntent openGameIntent() {
        // Tapping the notification brings the game activity forward, reusing it if it is already
        // on top.
        return PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    private void postProgress(
        JobParameters params,
        BackgroundTransferState state,
        long partialBytes
    ) {
        try {
            ensureChannel(state.notification.channelName);
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mellavio)
                .setContentTitle(state.notification.title)
                .setContentText(state.notification.text)
                .setContentIntent(openGameIntent())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(1000, state.progressPerMille(partialBytes), false)
                .build();
            // The notification is tied to the job and is removed when the job ends.
            setNotification(params, NOTIFICATION_ID, notification, JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
        } catch (RuntimeException exception) {
            // Notification failures are only logged and never stop a transfer.
            Log.w(TAG, "progress notification failed: " + exception.getMessage());
        }
    }

    private void postDone() {
        try {
            BackgroundTransferState state = BackgroundTransferStore.read(this);
            NotificationManager manager = notificationManager();
            if (state == null || manager == null) return;
            ensureChannel(state.notification.channelName);
            // It uses its own id, so it stays after the job's progress notification is removed; a
            // tap dismisses it.
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mellavio)
                .setContentTitle(state.notification.doneTitle)
                .setContentIntent(openGameIntent())
                .setAutoCancel(true)
                .build();
            manager.notify(DONE_NOTIFICATION_ID, notification);
        } catch (RuntimeException exception) {
            Log.w(TAG, "done notification failed: " + exception.getMessage());
        }
    }

    /**
     * Per-start state that the worker shares with onStopJob; stopped and connection are volatile
     * because they are written and read on different threads.
     */
    private static final class Run {
        volatile boolean stopped = false;
        volatile HttpURLConnection connection;
        ExecutorService executor;
    }
}
