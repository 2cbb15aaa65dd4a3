/*
 * Checks the plain rules of the background transfer state and its file store. Robolectric is used
 * only so the store has an application files directory to write in. Items are built with a URL and
 * destination derived from the bundle id. ids() renders a list as each bundle id followed by the
 * first letter of its status, so that order and status compare as one short string.
 */
package com.mellavio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTransferRulesTest {

    private static final BackgroundTransferState.Notification TEXTS = new BackgroundTransferState.Notification("t", "", "d", "c");

    private static BackgroundTransferState.Item item(String bundleId, long bytes, String status) {
        BackgroundTransferState.Item item = new BackgroundTransferState.Item(bundleId, "https://cdn.test/" + bundleId, "bundles-incoming/" + bundleId, bytes);
        item.status = status;
        return item;
    }

    private static BackgroundTransferState state(BackgroundTransferState.Item... items) {
        return new BackgroundTransferState(1L, TEXTS, Arrays.asList(items));
    }

    private static String ids(List<BackgroundTransferState.Item> items) {
        StringBuilder ids = new StringBuilder();
        // For example, A complete then B pending renders as AcBp. An empty status would make
        // charAt(0) throw.
        for (BackgroundTransferState.Item item : items) ids.append(item.bundleId).append(item.status.charAt(0));
        return ids.toString();
    }

    @Test
    public void replacingKeepsCompletedItemsAndDropUnfinishedKeepsOrder() {
        BackgroundTransferState previous = state(item("A", 1, "complete"), item("B", 1, "pending"), item("C", 1, "failed"));
        // The assertions below expect the following. A stays complete, carried from the previous
        // state. B enters once as pending with the first B's 2 bytes, and the later duplicate B is
        // ignored. The previously failed C is not carried over.
        BackgroundTransferState next = BackgroundTransferState.replacing(previous, 2L, TEXTS,
            Arrays.asList(item("B", 2, "pending"), item("A", 2, "pending"), item("B", 3, "pending")));
        assertEquals("AcBp", ids(next.items));
        assertEquals(2, next.items.get(1).bytes);

        // dropUnfinished returns the pending and failed items in their original order and leaves
        // only the completed ones in items, so it changes previous in place.
        assertEquals("BpCf", ids(previous.dropUnfinished()));
        assertEquals("Ac", ids(previous.items));
    }

    @Test
    public void progressCountsTheCurrentItemWithinTheTotalWithoutFailedItems() {
        BackgroundTransferState state = state(item("A", 100, "complete"), item("B", 200, "pending"), item("C", 500, "failed"));
        // Failed C is left out, so the total is 100 + 200 = 300 bytes. Passing 50 gives (100 + 50)
        // / 300 = 500 per mille. A negative count counts as 0, giving 100 / 300 = 333. Passing 900
        // is more than B's 200, yet the result stays at 1000. An empty state gives 0 instead of
        // dividing by zero.
        assertEquals(500, state.progressPerMille(50));
        assertEquals(333, state.progressPerMille(-5));
        assertEquals(1000, state.progressPerMille(900));
        assertEquals(0, state().progressPerMille(10));
    }

    @Test
    public void retriesBackOffTwiceAsLongUpToThree() {
        // Attempt 0 and any attempt past 3 give -1, meaning no retry. Attempts 1 to 3 double from
        // 2000 ms, so attempt 3 waits 8000 ms.
        assertEquals(-1, BackgroundTransferState.retryBackoffMs(0));
        assertEquals(2000, BackgroundTransferState.retryBackoffMs(1));
        assertEquals(8000, BackgroundTransferState.retryBackoffMs(3));
        assertEquals(-1, BackgroundTransferState.retryBackoffMs(4));
    }

    @Test
    public void anotherVersionOrAMalformedFileReadsAsNoState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), BackgroundTransferStore.FILE_NAME);
        String json = state(item("A", 1, "complete")).toJson();
        // Only the version field of a valid serialized state is changed. A version of 2 reads as
        // null, and so does an item that has nothing but its bundle id.
        Files.write(file.toPath(), json.replace("\"version\":1", "\"version\":2").getBytes());
        assertNull(BackgroundTransferStore.read(context));
        Files.write(file.toPath(), "{\"version\":1,\"items\":[{\"bundleId\":\"A\"}]}".getBytes());
        assertNull(BackgroundTransferStore.read(context));
    }

    @Test
    public void updateWritesOnlyOnChangeAndCanRemoveTheEmptyFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), BackgroundTransferStore.FILE_NAME);
        // With no file present, update returns null even though the mutator reports a change.
        assertNull(BackgroundTransferStore.update(context, s -> true, true));
        BackgroundTransferStore.write(context, state(item("A", 1, "pending"), item("B", 1, "pending")));

        // The mutator marks A complete but returns false, so nothing is written and A still reads
        // as pending.
        BackgroundTransferStore.update(context, s -> s.markComplete("A") && false, true);
        assertEquals("ApBp", ids(BackgroundTransferStore.read(context).items));
        // Removing every item with the last argument false keeps the empty file on disk. With
        // true, as below, the emptied file is deleted.
        BackgroundTransferStore.update(context, s -> s.remove(Arrays.asList("A", "B")), false);
        assertTrue(file.exists());
        BackgroundTransferStore.write(context, state(item("A", 1, "pending")));
        BackgroundTransferStore.update(context, s -> s.remove(Arrays.asList("A")), true);
        assertFalse(file.exists());
    }
}
