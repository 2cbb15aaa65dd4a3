/*
 * Models one download batch: a start time, notification texts and an ordered list of items, each
 * pending, complete or failed. The constructor copies every item, so a state never shares Item
 * objects with the list it was built from. parse and toJson convert to and from version-1 JSON,
 * and parse rejects any other version. The remaining methods pick the next pending item, change
 * statuses, remove or drop items, and derive byte totals, per-mille progress and retry delays from
 * the statuses.
 */
package com.mellavio.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A batch of background transfers with its notification texts, persisted as
 * JSON by {@link BackgroundTransferStore}.
 */
final class BackgroundTransferState {

	/**
	 * parse throws for any other version, so the store's read treats such a file as having no
	 * state.
	 */
	static final int VERSION = 1;
	static final String PENDING = "pending";
	static final String COMPLETE = "complete";
	static final String FAILED = "failed";

	/** Highest retry number for which {@link #retryBackoffMs} gives a delay. */
	static final int MAX_RETRIES = 3;

	/**
	 * Milliseconds from System.currentTimeMillis when built by the plugin; 0 when a parsed file
	 * lacks it.
	 */
	final long startedAt;
	final Notification notification;
	final List<Item> items;

	BackgroundTransferState(long startedAt, Notification notification, List<Item> items) {
		this.startedAt = startedAt;
		this.notification = notification;
		// Copying keeps later status changes from reaching the caller's items.
		this.items = new ArrayList<>();
		for (Item item : items) {
			this.items.add(item.copy());
		}
	}

	/**
	 * A new batch replaces the previous one but keeps the items it already
	 * completed; later duplicates of a bundle id are dropped.
	 */
	static BackgroundTransferState replacing(
		BackgroundTransferState previous,
		long startedAt,
		Notification notification,
		List<Item> incoming
	) {
		// Completed previous items come first, then incoming ones, each bundle id kept once:
		// previous [A complete, B pending] and incoming [B, C, C] give [A, B, C], with B now the
		// incoming item.
		List<Item> merged = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		if (previous != null) {
			for (Item item : previous.items) {
				if (COMPLETE.equals(item.status) && seen.add(item.bundleId)) {
					merged.add(item);
				}
			}
		}
		for (Item item : incoming) {
			if (seen.add(item.bundleId)) {
				merged.add(item);
			}
		}
		return new BackgroundTransferState(startedAt, notification, merged);
	}

	static BackgroundTransferState parse(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		// A missing version reads as -1 and is rejected like any other mismatch.
		if (root.optInt("version", -1) != VERSION) {
			throw new JSONException("Unsupported background transfer state version");
		}
		JSONObject notification = root.optJSONObject("notification");
		if (notification == null) {
			notification = new JSONObject();
		}
		Notification presentation = new Notification(
			notification.optString("title", ""),
			notification.optString("text", ""),
			notification.optString("doneTitle", ""),
			notification.optString("channelName", "")
		);
		JSONArray encoded = root.optJSONArray("items");
		List<Item> items = new ArrayList<>();
		for (int i = 0; encoded != null && i < encoded.length(); i++) {
			// A missing field in any entry throws and fails the whole parse, not just that item.
			JSONObject entry = encoded.getJSONObject(i);
			Item item = new Item(
				entry.getString("bundleId"),
				entry.getString("url"),
				entry.getString("destination"),
				entry.getLong("bytes")
			);
			// An unknown status falls back to pending.
			String status = entry.optString("status", PENDING);
			// A stored status is kept only when it is complete or failed; anything else, including
			// a missing status, becomes pending.
			item.status = COMPLETE.equals(status) || FAILED.equals(status) ? status : PENDING;
			items.add(item);
		}
		return new BackgroundTransferState(root.optLong("startedAt", 0), presentation, items);
	}

	String toJson() throws JSONException {
		JSONObject presentation = new JSONObject();
		presentation.put("title", notification.title);
		presentation.put("text", notification.text);
		presentation.put("doneTitle", notification.doneTitle);
		presentation.put("channelName", notification.channelName);
		JSONArray encoded = new JSONArray();
		for (Item item : items) {
			JSONObject entry = new JSONObject();
			entry.put("bundleId", item.bundleId);
			entry.put("url", item.url);
			entry.put("destination", item.destination);
			entry.put("bytes", item.bytes);
			entry.put("status", item.status);
			encoded.put(entry);
		}
		JSONObject root = new JSONObject();
		root.put("version", VERSION);
		root.put("startedAt", startedAt);
		root.put("notification", presentation);
		root.put("items", encoded);
		return root.toString();
	}

	/**
	 * Returns the first pending item in list order, or null when none is left.
	 */
	Item nextPending() {
		for (Item item : items) {
			if (PENDING.equals(item.status)) {
				return item;
			}
		}
		return null;
	}

	boolean markComplete(String bundleId) {
		return mark(bundleId, COMPLETE);
	}

	boolean markFailed(String bundleId) {
		return mark(bundleId, FAILED);
	}

	/**
	 * Changes only the first item with the id and reports false when no item matches.
	 */
	private boolean mark(String bundleId, String status) {
		for (Item item : items) {
			if (item.bundleId.equals(bundleId)) {
				item.status = status;
				return true;
			}
		}
		return false;
	}

	/** Drops the given bundles from the list. Returns whether anything was removed. */
	boolean remove(Collection<String> bundleIds) {
		Set<String> ids = new HashSet<>(bundleIds);
		boolean removed = false;
		// Walks backwards so that removing an index does not shift items still to be checked.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (ids.contains(items.get(i).bundleId)) {
				items.remove(i);
				removed = true;
			}
		}
		return removed;
	}

	/** Drops every unfinished item and returns the dropped ones in their order. */
	List<Item> dropUnfinished() {
		List<Item> dropped = new ArrayList<>();
		for (int i = items.size() - 1; i >= 0; i--) {
			if (!COMPLETE.equals(items.get(i).status)) {
				// Inserting at the front while walking backwards keeps the dropped items in their
				// original order.
				dropped.add(0, items.remove(i));
			}
		}
		return dropped;
	}

	long totalBytes() {
		long total = 0;
		for (Item item : items) {
			// Failed items are left out of the total, so progress is measured against what can
			// still finish.
			if (!FAILED.equals(item.status)) {
				total += item.bytes;
			}
		}
		return total;
	}

	long completeBytes() {
		long total = 0;
		for (Item item : items) {
			if (COMPLETE.equals(item.status)) {
				total += item.bytes;
			}
		}
		return total;
	}

	int pendingCount() {
		return count(PENDING);
	}

	int completeCount() {
		return count(COMPLETE);
	}

	private int count(String status) {
		int total = 0;
		for (Item item : items) {
			if (status.equals(item.status)) {
				total++;
			}
		}
		return total;
	}

	/** Progress in [0, 1000], counting the bytes already fetched of the current item. */
	int progressPerMille(long currentItemBytes) {
		// Example: 100 bytes complete, 300 pending, 50 failed and 150 fetched of the current item
		// give total 400, done 250 and 625.
		long total = totalBytes();
		if (total <= 0) {
			return 0;
		}
		// The cap keeps the result at most 1000 when the current count overshoots, and a negative
		// count is treated as 0.
		long done = Math.min(total, completeBytes() + Math.max(0, currentItemBytes));
		return (int) (done * 1000 / total);
	}

	static long retryBackoffMs(int retryNumber) {
		if (retryNumber < 1 || retryNumber > MAX_RETRIES) {
			return -1;
		}
		// Doubles with each retry: 1 gives 2000 ms, 2 gives 4000 ms and 3 gives 8000 ms; any other
		// number gives -1.
		return 1000L << retryNumber;
	}

	static final class Notification {

		final String title;
		final String text;
		final String doneTitle;
		final String channelName;

		Notification(String title, String text, String doneTitle, String channelName) {
			this.title = title;
			this.text = text;
			this.doneTitle = doneTitle;
			this.channelName = channelName;
		}
	}

	static final class Item {

		final String bundleId;
		final String url;
		final String destination;
		final long bytes;
		/**
		 * The only mutable field; it starts as pending and is changed through mark or by parse.
		 */
		String status = PENDING;

		Item(String bundleId, String url, String destination, long bytes) {
			this.bundleId = bundleId;
			this.url = url;
			this.destination = destination;
			this.bytes = bytes;
		}

		Item copy() {
			Item copy = new Item(bundleId, url, destination, bytes);
			copy.status = status;
			return copy;
		}
	}
}
