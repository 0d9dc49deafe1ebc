/*
 * Immutable value for one checklist row, with a status derived from the recovered and remaining
 * counts.
 */
package com.fenlalix.core;

/**
 * Result of matching one lost stack against the current inventory. As built by
 * FenlaLix.entriesFor, lostCount always equals recoveredCount plus remainingCount.
 */
public final class ChecklistEntry {
    private final int slot;
    private final ItemKey key;
    private final int lostCount;
    private final int recoveredCount;
    private final int remainingCount;

    public ChecklistEntry(int slot, ItemKey key, int lostCount, int recoveredCount, int remainingCount) {
        this.slot = slot;
        this.key = key;
        this.lostCount = lostCount;
        this.recoveredCount = recoveredCount;
        this.remainingCount = remainingCount;
    }

    public int slot() {
        return slot;
    }

    public ItemKey key() {
        return key;
    }

    public int lostCount() {
        return lostCount;
    }

    public int recoveredCount() {
        return recoveredCount;
    }

    public int remainingCount() {
        return remainingCount;
    }

    /**
     * Any remaining count of zero or less is COMPLETE regardless of recovery. Otherwise one or
     * more recovered items gives PARTIAL. For example, lost 5, recovered 2, remaining 3 gives
     * PARTIAL, while recovered 0 gives MISSING.
     */
    public Status status() {
        if (remainingCount <= 0) {
            return Status.COMPLETE;
        }
        return recoveredCount > 0 ? Status.PARTIAL : Status.MISSING;
    }

    public enum Status {
        MISSING,
        PARTIAL,
        COMPLETE
    }
}
