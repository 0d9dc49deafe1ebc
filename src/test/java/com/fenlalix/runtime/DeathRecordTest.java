/*
 * Tests DeathRecord's matching, recovery counting, dismissal and ghost visibility using plain
 * ItemKey and InventoryStack values, with a null location. swords() builds a record that lost a
 * plain sword in slot 0 and an enchanted one in slot 1, and gain wraps one picked-up stack for
 * applyRecovered.
 */
package com.fenlalix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlalix.core.GhostStack;
import com.fenlalix.core.InventoryStack;
import com.fenlalix.core.ItemKey;
import com.fenlalix.runtime.ChecklistConfig.MatchMode;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeathRecordTest {
    private static final ItemKey SWORD = new ItemKey("minecraft:iron_sword", "");
    /**
     * Same item id as SWORD but with different components, so the match modes give different
     * answers.
     */
    private static final ItemKey SHARP_SWORD = new ItemKey("minecraft:iron_sword", "{enchantments=sharpness}");
    private static final ItemKey PLANKS = new ItemKey("minecraft:oak_planks", "");

    @Test
    void runtimeSmokeTestPasses() throws Exception {
        // If the runtime smoke check's main throws, this test fails.
        RuntimeSmokeTest.main(new String[0]);
    }

    @Test
    void matchModesDecideWhichLostStackAGainServes() {
        assertFalse(DeathRecord.matches(MatchMode.STRICT, SWORD, SHARP_SWORD));
        assertTrue(DeathRecord.matches(MatchMode.ITEM_ONLY, SWORD, SHARP_SWORD));
        assertTrue(DeathRecord.matches(MatchMode.AUTO, SWORD, SHARP_SWORD));
        assertFalse(DeathRecord.matches(MatchMode.AUTO, SWORD, PLANKS));

        // AUTO serves the stack whose whole key matches before an earlier one with the same id.
        DeathRecord auto = swords();
        assertTrue(auto.applyRecovered(gain(SHARP_SWORD, 1), MatchMode.AUTO));
        assertEquals(Arrays.asList(0, 1), auto.recoveredCounts());
        assertTrue(auto.applyRecovered(gain(SHARP_SWORD, 1), MatchMode.AUTO));
        assertEquals(Arrays.asList(1, 1), auto.recoveredCounts());

        DeathRecord strict = swords();
        // A sword with other components matches neither key under STRICT, so nothing is credited
        // and false is returned.
        assertFalse(strict.applyRecovered(gain(new ItemKey("minecraft:iron_sword", "{damage=3}"), 1), MatchMode.STRICT));
        assertEquals(Arrays.asList(0, 0), strict.recoveredCounts());

        // ITEM_ONLY gains arrive reduced to the item id and serve stacks in snapshot order.
        DeathRecord itemOnly = swords();
        // The gain is credited to slot 0, the first sword in the snapshot, giving [1, 0].
        itemOnly.applyRecovered(gain(SWORD, 1), MatchMode.ITEM_ONLY);
        assertEquals(Arrays.asList(1, 0), itemOnly.recoveredCounts());
    }

    @Test
    void recoveryStopsAtTheLostCount() {
        DeathRecord record = new DeathRecord(1L, null, Arrays.asList(new InventoryStack(3, PLANKS, 3)));
        // A gain of 5 against 3 lost stops at 3, which completes the record; a further gain
        // changes nothing and returns false.
        assertTrue(record.applyRecovered(gain(PLANKS, 5), MatchMode.AUTO));
        assertEquals(Arrays.asList(3), record.recoveredCounts());
        assertTrue(record.isComplete());
        assertFalse(record.applyRecovered(gain(PLANKS, 1), MatchMode.AUTO));
        assertEquals(0, record.entries(MatchMode.AUTO).get(0).remainingCount());
    }

    @Test
    void onlyTheFirstDismissChangesTheRecord() {
        DeathRecord record = swords();
        assertTrue(record.dismiss());
        assertFalse(record.dismiss());
        assertTrue(record.dismissed());
    }

    @Test
    void ghostHidesOnlyBehindAMatchingStackInItsOldSlot() {
        DeathRecord record = new DeathRecord(1L, null, Arrays.asList(new InventoryStack(4, PLANKS, 8)));
        // With 8 lost and 2 regained, the ghost keeps 6 remaining. It hides behind planks in slot
        // 4 but shows when a sword sits there.
        record.applyRecovered(gain(PLANKS, 2), MatchMode.AUTO);
        GhostStack behindPlanks = record.ghosts(Arrays.asList(new InventoryStack(4, PLANKS, 2)), MatchMode.AUTO).get(0);
        assertFalse(behindPlanks.visible());
        assertEquals(6, behindPlanks.remainingCount());
        assertTrue(record.ghosts(Arrays.asList(new InventoryStack(4, SWORD, 1)), MatchMode.AUTO).get(0).visible());
    }

    private static DeathRecord swords() {
        return new DeathRecord(1L, null, Arrays.asList(new InventoryStack(0, SWORD, 1), new InventoryStack(1, SHARP_SWORD, 1)));
    }

    private static List<InventoryStack> gain(ItemKey key, int count) {
        return Arrays.asList(new InventoryStack(0, key, count));
    }
}
