/*
 * Saves a two-record history through FenlaLixStore in a temporary directory, loads it back and
 * checks each field survives, then checks that clear empties it.
 */
package com.fenlalix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlalix.core.InventoryStack;
import com.fenlalix.core.ItemKey;
import com.fenlalix.runtime.ChecklistConfig.MatchMode;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FenlaLixStoreTest {
    @Test
    void historyRoundTripsWithEverythingARecordKeeps(@TempDir File directory) throws Exception {
        // The components hold a tab, a backslash and a newline, so the test checks that such
        // characters survive saving and loading.
        ItemKey book = new ItemKey("minecraft:written_book", "{title=a\tb\\c\nd}");
        DeathRecord newest = new DeathRecord(20L, new DeathLocation("minecraft:the_nether", -5, 70, 12),
                Arrays.asList(new InventoryStack(0, book, 1), new InventoryStack(9, new ItemKey("minecraft:stick", ""), 4)));
        // Three sticks credit the stick stack from slot 9, giving recovered counts [0, 3] for the
        // book and the sticks.
        newest.applyRecovered(Arrays.asList(new InventoryStack(0, new ItemKey("minecraft:stick", ""), 3)), MatchMode.AUTO);
        newest.dismiss();
        DeathRecord older = new DeathRecord(10L, null, Arrays.asList(new InventoryStack(1, book, 1)));

        FenlaLixStore store = new FenlaLixStore(directory);
        // Saved newest first and loaded back in the same order.
        store.saveHistory("player", "world", Arrays.asList(newest, older));
        List<DeathRecord> loaded = store.loadHistory("player", "world");

        assertEquals(2, loaded.size());
        DeathRecord first = loaded.get(0);
        assertEquals(20L, first.createdAtMillis());
        assertEquals("minecraft:the_nether -5 70 12", first.location().compact());
        assertTrue(first.dismissed());
        assertEquals(Arrays.asList(0, 3), first.recoveredCounts());
        assertEquals(book, first.checklist().deathSnapshot().get(0).key());
        // A null location stays null after loading.
        assertNull(loaded.get(1).location());
        assertEquals(10L, loaded.get(1).createdAtMillis());

        store.clear("player", "world");
        assertTrue(store.loadHistory("player", "world").isEmpty());
    }
}
