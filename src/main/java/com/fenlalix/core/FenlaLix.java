/*
 * Compares a fixed death-time snapshot of stacks against a given current inventory to work out
 * what is still missing. Both ghostsFor and entriesFor first total the current counts per item
 * key. They then walk the snapshot in list order, and each lost stack draws what it needs from
 * that shared pool, so earlier snapshot entries are satisfied first. The snapshot is fixed at
 * construction, so calls with different inventories do not affect each other.
 */
package com.fenlalix.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FenlaLix {
    private final List<InventoryStack> deathSnapshot;

    public FenlaLix(List<InventoryStack> deathSnapshot) {
        if (deathSnapshot == null) {
            throw new IllegalArgumentException("deathSnapshot must not be null");
        }
        // Copying before wrapping means later edits to the caller's list cannot alter the
        // snapshot.
        this.deathSnapshot = Collections.unmodifiableList(new ArrayList<>(deathSnapshot));
    }

    public List<InventoryStack> deathSnapshot() {
        return deathSnapshot;
    }

    public List<GhostStack> ghostsFor(List<InventoryStack> currentInventory) {
        List<InventoryStack> current = currentInventory == null ? Collections.emptyList() : currentInventory;
        Map<ItemKey, Integer> recovered = countByKey(current);
        Set<Integer> occupiedSlots = occupiedSlots(current);
        List<GhostStack> ghosts = new ArrayList<>();

        // For example, the snapshot holds stacks of one key with 10 then 5, and the inventory
        // holds 12. The first uses 10 and leaves 2 in the pool, and the second uses those 2, so
        // one ghost with remaining 3 results.
        for (InventoryStack lost : deathSnapshot) {
            int found = valueOrZero(recovered, lost.key());
            int used = Math.min(found, lost.count());
            int remaining = lost.count() - used;
            if (used > 0) {
                recovered.put(lost.key(), found - used);
            }
            if (remaining > 0) {
                // The ghost is marked visible only when no current stack occupies its original
                // slot.
                ghosts.add(new GhostStack(lost.slot(), lost.key(), remaining, !occupiedSlots.contains(lost.slot())));
            }
        }

        return ghosts;
    }

    public boolean isComplete(List<InventoryStack> currentInventory) {
        return ghostsFor(currentInventory).isEmpty();
    }

    public List<ChecklistEntry> entriesFor(List<InventoryStack> currentInventory) {
        List<InventoryStack> current = currentInventory == null ? Collections.emptyList() : currentInventory;
        Map<ItemKey, Integer> recovered = countByKey(current);
        List<ChecklistEntry> entries = new ArrayList<>();

        for (InventoryStack lost : deathSnapshot) {
            int found = valueOrZero(recovered, lost.key());
            int used = Math.min(found, lost.count());
            int remaining = lost.count() - used;
            if (used > 0) {
                recovered.put(lost.key(), found - used);
            }
            entries.add(new ChecklistEntry(lost.slot(), lost.key(), lost.count(), used, remaining));
        }

        return entries;
    }

    private static Map<ItemKey, Integer> countByKey(List<InventoryStack> stacks) {
        Map<ItemKey, Integer> counts = new HashMap<>();
        for (InventoryStack stack : stacks) {
            counts.put(stack.key(), valueOrZero(counts, stack.key()) + stack.count());
        }
        return counts;
    }

    private static Set<Integer> occupiedSlots(List<InventoryStack> stacks) {
        Set<Integer> slots = new HashSet<>();
        for (InventoryStack stack : stacks) {
            slots.add(stack.slot());
        }
        return slots;
    }

    private static int valueOrZero(Map<ItemKey, Integer> values, ItemKey key) {
        Integer value = values.get(key);
        return value == null ? 0 : value;
    }
}
