/*
 * Immutable record of a lost stack's unrecovered amount at its original slot, plus a flag saying
 * whether that slot is currently empty, which decides whether the inventory overlay draws it.
 */
package com.fenlalix.core;

public final class GhostStack {
    private final int slot;
    private final ItemKey key;
    private final int remainingCount;
    private final boolean visible;

    public GhostStack(int slot, ItemKey key, int remainingCount, boolean visible) {
        this.slot = slot;
        this.key = key;
        this.remainingCount = remainingCount;
        this.visible = visible;
    }

    public int slot() {
        return slot;
    }

    public ItemKey key() {
        return key;
    }

    public int remainingCount() {
        return remainingCount;
    }

    public boolean visible() {
        return visible;
    }
}
