/*
 * Immutable slot, item key and count for one stack. The constructor rejects negative slots, null
 * keys and counts of zero or less, so every instance holds at least one item.
 */
package com.fenlalix.core;

public final class InventoryStack {
    private final int slot;
    private final ItemKey key;
    private final int count;

    public InventoryStack(int slot, ItemKey key, int count) {
        if (slot < 0) {
            throw new IllegalArgumentException("slot must be >= 0");
        }
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        if (count <= 0) {
            throw new IllegalArgumentException("count must be > 0");
        }
        this.slot = slot;
        this.key = key;
        this.count = count;
    }

    public int slot() {
        return slot;
    }

    public ItemKey key() {
        return key;
    }

    public int count() {
        return count;
    }
}
