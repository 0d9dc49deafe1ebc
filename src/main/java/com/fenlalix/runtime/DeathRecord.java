package com.fenlalix.runtime;

import com.fenlalix.core.ChecklistEntry;
import com.fenlalix.core.FenlaLix;
import com.fenlalix.core.GhostStack;
import com.fenlalix.core.InventoryStack;
import com.fenlalix.core.ItemKey;
import com.fenlalix.runtime.ChecklistConfig.MatchMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One death: the inventory as it was, where it happened, and how much of each lost stack has been
 * picked up again since.
 */
public final class DeathRecord {
    private final long createdAtMillis;
    private final DeathLocation location;
    private final FenlaLix checklist;
    private final int[] recovered;
    private boolean dismissed;

    public DeathRecord(long createdAtMillis, DeathLocation location, List<InventoryStack> snapshot) {
        this(createdAtMillis, location, snapshot, null, false);
    }

    /**
     * Used by FenlaLixStore to restore a saved record. Missing recovered counts are zero.
     */
    DeathRecord(long createdAtMillis, DeathLocation location, List<InventoryStack> snapshot, List<Integer> recoveredCounts,
            boolean dismissed) {
        this.createdAtMillis = createdAtMillis;
        this.location = location;
        this.checklist = new FenlaLix(snapshot);
        this.recovered = new int[snapshot.size()];
        for (int i = 0; recoveredCounts != null && i < this.recovered.length && i < recoveredCounts.size(); i++) {
            this.recovered[i] = recoveredCounts.get(i);
        }
        this.dismissed = dismissed;
    }

    public long createdAtMillis() {
        return this.createdAtMillis;
    }

    public DeathLocation location() {
        return this.location;
    }

    public FenlaLix checklist() {
        return this.checklist;
    }

    /**
     * One count per snapshot stack, in snapshot order.
     */
    public List<Integer> recoveredCounts() {
        List<Integer> counts = new ArrayList<Integer>();
        for (int count : this.recovered) {
            counts.add(count);
        }
        return Collections.unmodifiableList(counts);
    }

    public boolean dismissed() {
        return this.dismissed;
    }

    /**
     * Returns true only when this call changed the record, so a second dismiss reports false.
     */
    public boolean dismiss() {
        if (this.dismissed) {
            return false;
        }
        this.dismissed = true;
        return true;
    }

    public boolean isComplete() {
        for (int i = 0; i < this.recovered.length; i++) {
            if (this.remaining(i) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hands each gained count to the lost stacks in snapshot order, never past a stack's lost count.
     * Stacks whose whole key matches are served first, then, outside STRICT, those with the same
     * item id. Returns true when any recovered count grew.
     */
    public boolean applyRecovered(List<InventoryStack> gained, MatchMode mode) {
        List<InventoryStack> lost = this.checklist.deathSnapshot();
        boolean changed = false;
        for (InventoryStack gain : gained) {
            int left = gain.count();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int i = 0; i < lost.size() && left > 0; i++) {
                    ItemKey key = lost.get(i).key();
                    boolean eligible = pass == 0 ? key.equals(gain.key()) : matches(mode, key, gain.key());
                    int taken = eligible ? Math.min(left, this.remaining(i)) : 0;
                    if (taken > 0) {
                        this.recovered[i] += taken;
                        left -= taken;
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * One ghost per lost stack with something remaining. A ghost is hidden only while its old slot
     * holds a matching stack; another item in that slot leaves it visible.
     */
    public List<GhostStack> ghosts(List<InventoryStack> current, MatchMode mode) {
        List<InventoryStack> lost = this.checklist.deathSnapshot();
        List<GhostStack> ghosts = new ArrayList<GhostStack>();
        for (int i = 0; i < lost.size(); i++) {
            InventoryStack stack = lost.get(i);
            if (this.remaining(i) <= 0) {
                continue;
            }
            boolean covered = false;
            for (InventoryStack held : current) {
                covered |= held.slot() == stack.slot() && matches(mode, stack.key(), held.key());
            }
            ghosts.add(new GhostStack(stack.slot(), stack.key(), this.remaining(i), !covered));
        }
        return ghosts;
    }

    public List<ChecklistEntry> entries(MatchMode mode) {
        List<InventoryStack> lost = this.checklist.deathSnapshot();
        List<ChecklistEntry> entries = new ArrayList<ChecklistEntry>();
        for (int i = 0; i < lost.size(); i++) {
            InventoryStack stack = lost.get(i);
            entries.add(new ChecklistEntry(stack.slot(), stack.key(), stack.count(), this.recovered[i], this.remaining(i)));
        }
        return entries;
    }

    /**
     * True while the armour piece lost from this slot is still to be put back there: the snapshot
     * holds a matching stack at the slot and the record is not dismissed. Picking the piece up
     * already counts it as recovered, so the recovered count is not consulted here.
     */
    public boolean hasRemainingArmorSlot(int slot, ItemKey key, MatchMode mode) {
        if (this.dismissed) {
            return false;
        }
        for (InventoryStack stack : this.checklist.deathSnapshot()) {
            if (stack.slot() == slot && matches(mode, stack.key(), key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * STRICT compares the whole key; ITEM_ONLY and AUTO compare the item id.
     */
    public static boolean matches(MatchMode mode, ItemKey lost, ItemKey found) {
        if (mode == MatchMode.STRICT) {
            return lost.equals(found);
        }
        return lost.itemId().equals(found.itemId());
    }

    private int remaining(int index) {
        return this.checklist.deathSnapshot().get(index).count() - this.recovered[index];
    }
}
