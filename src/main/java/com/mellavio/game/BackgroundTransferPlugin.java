/*
 * Queues a batch of asset downloads as one user-initiated JobScheduler job and lets the web layer
 * query, acknowledge and cancel it. startBackgroundTransfer checks each requested item against the
 * app's external files directory and merges the accepted items with the stored batch through
 * BackgroundTransferState.replacing. It persists the result with BackgroundTransferStore, then
 * schedules the job under BackgroundTransferJobService.JOB_ID; if scheduling is refused, the
 * unfinished items are rolled back out. The other methods read or update the same stored state,
 * and cancelling removes the ".part" files of the items it drops.
 */
package com.mellavio.game;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "BackgroundTransfer")
public class BackgroundTransferPlugin extends Plugin {

	private static final String TAG = "MellaVioTransfer";

	/**
	 * Gates the job features on API level 34, the level that JobInfo.Builder.setUserInitiated
	 * needs.
	 */
	private static boolean supported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
	}

	private JobScheduler scheduler() {
		return (JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	/**
	 * getPendingJob returns null when no job with this id is pending.
	 */
	private boolean isScheduled() {
		JobScheduler scheduler = scheduler();
		return scheduler != null && scheduler.getPendingJob(BackgroundTransferJobService.JOB_ID) != null;
	}

	/**
	 * Every refusal from startBackgroundTransfer resolves with this shape rather than rejecting
	 * the call.
	 */
	private static JSObject refused(String reason) {
		JSObject result = new JSObject();
		result.put("started", false);
		result.put("reason", reason);
		return result;
	}

	@PluginMethod
	public void startBackgroundTransfer(PluginCall call) {
		if (!supported()) {
			call.resolve(refused("unsupported"));
			return;
		}

		JSArray requested = call.getArray("items");
		// Can be null when external storage is unavailable; every destination is resolved relative
		// to this directory.
		File filesDir = getContext().getExternalFilesDir(null);
		if (requested == null || filesDir == null) {
			call.resolve(refused("unavailable"));
			return;
		}

		// Passed through unchanged to AssetStoragePlugin.isAllowedUrl for each URL.
		boolean debuggable = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		List<BackgroundTransferState.Item> items = new ArrayList<>();
		long totalBytes = 0;
		// An invalid item is skipped; the rest of the batch is still taken.
		try {
			// An IOException here or from incomingDestination refuses the whole batch, not just
			// one item.
			String root = filesDir.getCanonicalPath();
			for (int i = 0; i < requested.length(); i++) {
				try {
					JSONObject entry = requested.getJSONObject(i);
					String bundleId = entry.getString("bundleId");
					String url = entry.getString("url");
					// A missing or non-numeric field throws JSONException, so the entry is skipped
					// by the inner catch.
					long bytes = entry.getLong("bytes");
					File destination = AssetStoragePlugin.incomingDestination(
						filesDir,
						entry.getString("destination")
					);
					// An item is dropped when its id is empty, its size is zero or negative, its
					// destination resolves to null or its URL is not allowed.
					if (
						bundleId.isEmpty() ||
						bytes <= 0 ||
						destination == null ||
						!AssetStoragePlugin.isAllowedUrl(url, debuggable)
					) {
						continue;
					}
					items.add(
						new BackgroundTransferState.Item(
							bundleId,
							url,
							destination.getPath().substring(root.length() + 1),
							bytes
						)
					);
					// The count and bytes reported back cover the accepted request items, before
					// replacing drops duplicates or ids that were already complete.
					totalBytes += bytes;
				} catch (JSONException ignored) {
					// A malformed entry is skipped.
				}
			}
		} catch (IOException error) {
			call.resolve(refused("unavailable"));
			return;
		}

		if (items.isEmpty()) {
			call.resolve(refused("no-items"));
			return;
		}

		// Missing notification fields fall back to the fixed defaults below.
		JSObject configuration = call.getObject("notification", new JSObject());
		BackgroundTransferState.Notification presentation = new BackgroundTransferState.Notification(
			configuration.optString("title", "MellaVio"),
			configuration.optString("text", ""),
			configuration.optString("doneTitle", "MellaVio"),
			configuration.optString("channelName", "MellaVio")
		);

		JobScheduler scheduler = scheduler();
		if (scheduler == null) {
			call.resolve(refused("unavailable"));
			return;
		}

		// Any job of the previous batch is cancelled before the state is replaced.
		BackgroundTransferState previous = BackgroundTransferStore.read(getContext());
		scheduler.cancel(BackgroundTransferJobService.JOB_ID);
		// Completed items of the previous batch are kept, and incoming items with the same bundle
		// id are dropped in their favour.
		BackgroundTransferState state = BackgroundTransferState.replacing(
			previous,
			System.currentTimeMillis(),
			presentation,
			items
		);
		try {
			if (previous != null) {
				// The previous pending and failed items are not carried over, so their partial
				// files are removed before the new state is written.
				deletePartialFiles(filesDir, unfinishedOf(previous));
			}
			BackgroundTransferStore.write(getContext(), state);
		} catch (IOException error) {
			call.resolve(refused("unavailable"));
			return;
		}

		// Sums only pending items, so completed items carried over add nothing: a carried-over
		// complete A of 40 bytes plus a new pending B of 60 bytes gives 60.
		long estimatedBytes = 0;
		for (BackgroundTransferState.Item item : state.items) {
			if (BackgroundTransferState.PENDING.equals(item.status)) {
				estimatedBytes += item.bytes;
			}
		}
		// No job is scheduled when nothing is pending.
		String refusal = state.pendingCount() > 0 ? schedule(scheduler, estimatedBytes) : null;
		// When every item was already complete, no job is scheduled and the call still reports
		// success below.
		if (refusal != null) {
			try {
				// A refused schedule drops the unfinished items again.
				state.dropUnfinished();
				// A null state deletes the file, which happens when no completed item is left.
				BackgroundTransferStore.write(getContext(), state.items.isEmpty() ? null : state);
			} catch (IOException error) {
				Log.w(TAG, "could not clean the state after a refused schedule: " + error.getMessage());
			}
			call.resolve(refused(refusal));
			return;
		}

		JSObject result = new JSObject();
		result.put("started", true);
		result.put("count", items.size());
		result.put("bytes", totalBytes);
		call.resolve(result);
	}

	/** Returns the refusal reason string, or null when the job was scheduled. */
	private String schedule(JobScheduler scheduler, long estimatedBytes) {
		// Repeats the level check inside this method, so the API 34 builder calls below are
		// guarded here as well.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return "unsupported";
		}
		try {
			// The job waits for an internet connection that is also unmetered.
			NetworkRequest network = new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
				.build();
			// The estimate covers downloads only; the upload estimate is 0.
			JobInfo job = new JobInfo.Builder(
				BackgroundTransferJobService.JOB_ID,
				new ComponentName(getContext(), BackgroundTransferJobService.class)
			)
				.setUserInitiated(true)
				.setRequiredNetwork(network)
				.setEstimatedNetworkBytes(estimatedBytes, 0)
				.build();
			// Any result other than RESULT_SUCCESS is reported as "refused".
			int outcome = scheduler.schedule(job);
			return outcome == JobScheduler.RESULT_SUCCESS ? null : "refused";
		} catch (SecurityException refused) {
			Log.w(TAG, "user-initiated job refused: " + refused.getMessage());
			return "permission";
		} catch (RuntimeException cause) {
			Log.w(TAG, "job not scheduled: " + cause.getMessage());
			return "refused";
		}
	}

	/** Reports support, scheduling and the stored items. */
	@PluginMethod
	public void backgroundTransferState(PluginCall call) {
		JSObject result = new JSObject();
		result.put("supported", supported());
		// Without support, both the scheduler and the state file are left untouched, so "items"
		// stays empty even if a file exists.
		result.put("scheduled", supported() && isScheduled());
		JSONArray items = new JSONArray();
		BackgroundTransferState state = supported() ? BackgroundTransferStore.read(getContext()) : null;
		if (state != null) {
			for (BackgroundTransferState.Item item : state.items) {
				items.put(describe(item));
			}
		}
		result.put("items", items);
		call.resolve(result);
	}

	/**
	 * Leaves out the URL; only the id, destination, size and status reach the web layer.
	 */
	private static JSONObject describe(BackgroundTransferState.Item item) {
		JSONObject object = new JSONObject();
		try {
			object.put("bundleId", item.bundleId);
			object.put("destination", item.destination);
			object.put("bytes", item.bytes);
			object.put("status", item.status);
		} catch (JSONException ignored) {
			// put on valid keys cannot throw.
		}
		return object;
	}

	/**
	 * Forgets the given bundles. The state file is removed once empty, unless a
	 * job is still scheduled.
	 */
	@PluginMethod
	public void acknowledgeBackgroundTransfer(PluginCall call) {
		JSArray requested = call.getArray("bundleIds");
		List<String> bundleIds = new ArrayList<>();
		// A missing "bundleIds" array gives an empty list, so nothing is removed.
		for (int i = 0; requested != null && i < requested.length(); i++) {
			String bundleId = requested.optString(i, null);
			if (bundleId != null) {
				bundleIds.add(bundleId);
			}
		}
		try {
			// While a job is still pending, the emptied file is kept rather than deleted.
			boolean scheduled = supported() && isScheduled();
			// The file is rewritten only when remove reports that at least one bundle was dropped.
			BackgroundTransferStore.update(
				getContext(),
				state -> state.remove(bundleIds),
				!scheduled
			);
		} catch (IOException cause) {
			call.reject("Transfer state not written", cause);
			return;
		}
		call.resolve();
	}

	/**
	 * Cancels the job, drops every unfinished item together with its partial
	 * file and returns the items that remain.
	 */
	@PluginMethod
	public void cancelBackgroundTransfer(PluginCall call) {
		File filesDir = getContext().getExternalFilesDir(null);
		// Below API 34 no job is cancelled, but the stored unfinished items are still dropped.
		JobScheduler scheduler = supported() ? scheduler() : null;
		if (scheduler != null) {
			scheduler.cancel(BackgroundTransferJobService.JOB_ID);
		}

		JSObject result = new JSObject();
		JSONArray remaining = new JSONArray();
		// The unfinished items are dropped under the store's lock.
		try {
			List<BackgroundTransferState.Item> dropped = new ArrayList<>();
			// addAll returns true only when something was dropped, so an unchanged state is not
			// rewritten; an emptied state deletes the file.
			BackgroundTransferState state = BackgroundTransferStore.update(
				getContext(),
				current -> dropped.addAll(current.dropUnfinished()),
				true
			);
			if (filesDir != null) {
				// Partial files are deleted after the store's lock is released, using the items
				// captured by the change.
				deletePartialFiles(filesDir, dropped);
			}
			// A null state means no file could be read, so the result lists no items.
			if (state != null) {
				for (BackgroundTransferState.Item item : state.items) {
					remaining.put(describe(item));
				}
			}
		} catch (IOException cause) {
			call.reject("Transfer state not written", cause);
			return;
		}
		result.put("items", remaining);
		call.resolve(result);
	}

	/** Passes the in-game flag to the job service. */
	@PluginMethod
	public void setBackgroundTransferPlaying(PluginCall call) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// Boolean.TRUE.equals turns a missing or null flag into false.
			BackgroundTransferJobService.setPlaying(
				Boolean.TRUE.equals(call.getBoolean("playing", false))
			);
		}
		call.resolve();
	}

	/**
	 * Pending and failed items both count as unfinished.
	 */
	private static List<BackgroundTransferState.Item> unfinishedOf(BackgroundTransferState state) {
		List<BackgroundTransferState.Item> unfinished = new ArrayList<>();
		for (BackgroundTransferState.Item item : state.items) {
			if (!BackgroundTransferState.COMPLETE.equals(item.status)) {
				unfinished.add(item);
			}
		}
		return unfinished;
	}

	/** Deletes the ".part" files of the given items, best effort. */
	private static void deletePartialFiles(File filesDir, List<BackgroundTransferState.Item> items) {
		for (BackgroundTransferState.Item item : items) {
			try {
				File destination = AssetStoragePlugin.incomingDestination(filesDir, item.destination);
				if (destination == null) {
					continue;
				}
				// A partial download sits beside its destination under the same name plus ".part".
				File partial = new File(destination.getPath() + ".part");
				if (partial.exists()) {
					// The result of delete is ignored; a file that remains is left in place.
					partial.delete();
				}
			} catch (IOException | RuntimeException ignored) {
				// Best effort by design.
			}
		}
	}
}
