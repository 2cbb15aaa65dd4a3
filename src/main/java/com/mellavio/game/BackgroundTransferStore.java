package com.mellavio.game;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/**
 * Reads, writes and updates the transfer state file under one lock.
 *
 * Writes go to a temporary file that is then renamed into place, so the file
 * is never seen half-written.
 */
final class BackgroundTransferStore {

	static final String FILE_NAME = "background-transfer.json";

	/**
	 * One lock for every read and write in this process. It does not guard against other
	 * processes.
	 */
	private static final Object LOCK = new Object();

	private BackgroundTransferStore() {}

	private static File file(Context context) {
		return new File(context.getFilesDir(), FILE_NAME);
	}

	static BackgroundTransferState read(Context context) {
		synchronized (LOCK) {
			return readLocked(context);
		}
	}

	private static BackgroundTransferState readLocked(Context context) {
		File file = file(context);
		if (!file.isFile()) {
			return null;
		}
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try (FileInputStream input = new FileInputStream(file)) {
				byte[] chunk = new byte[8192];
				int count;
				while ((count = input.read(chunk)) != -1) {
					buffer.write(chunk, 0, count);
				}
			}
			return BackgroundTransferState.parse(
				new String(buffer.toByteArray(), StandardCharsets.UTF_8)
			);
		} catch (IOException | JSONException | RuntimeException cause) {
			// A missing, unreadable, malformed or wrong-version file reads as no state, and the
			// next write replaces it.
			return null;
		}
	}

	/** Null removes the file. */
	static void write(Context context, BackgroundTransferState state) throws IOException {
		synchronized (LOCK) {
			writeLocked(context, state);
		}
	}

	/**
	 * Runs the change against the current state and persists the result only
	 * when something actually changed. Returns what the change was applied to,
	 * or null when there was no state to change.
	 */
	static BackgroundTransferState update(
		Context context,
		Change change,
		boolean removeWhenEmpty
	) throws IOException {
		synchronized (LOCK) {
			BackgroundTransferState state = readLocked(context);
			if (state == null) {
				return null;
			}
			if (change.apply(state)) {
				// With removeWhenEmpty set, an empty item list deletes the file instead of writing
				// it.
				writeLocked(context, removeWhenEmpty && state.items.isEmpty() ? null : state);
			}
			// The state is returned even when the change reported nothing to persist.
			return state;
		}
	}

	private static void writeLocked(Context context, BackgroundTransferState state)
		throws IOException {
		File file = file(context);
		if (state == null) {
			// A file that does not exist counts as already deleted.
			if (file.exists() && !file.delete()) {
				throw new IOException("Could not delete the transfer state");
			}
			return;
		}
		// The temporary file sits in the same directory, so the rename stays on one filesystem.
		File temporary = new File(file.getParentFile(), FILE_NAME + ".tmp");
		try (FileOutputStream output = new FileOutputStream(temporary)) {
			output.write(state.toJson().getBytes(StandardCharsets.UTF_8));
			// The data is synced to disk before the rename, so the file moved into place always
			// holds complete content.
			output.getFD().sync();
		} catch (JSONException cause) {
			throw new IOException("Could not encode the transfer state", cause);
		}
		if (!temporary.renameTo(file)) {
			throw new IOException("Could not move the transfer state into place");
		}
	}

	/** Returns whether the state changed and must be persisted. */
	interface Change {
		boolean apply(BackgroundTransferState state);
	}
}
