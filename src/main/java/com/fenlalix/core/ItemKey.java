package com.fenlalix.core;

import java.util.Objects;

/**
 * Identifies an item by its id and its component data. Two keys are equal when both parts are
 * equal, so stacks of the same item with different data never share a key.
 */
public final class ItemKey {
    private final String itemId;
    private final String data;

    public ItemKey(String itemId, String data) {
        this.itemId = itemId;
        this.data = data;
    }

    public String itemId() {
        return itemId;
    }

    public String data() {
        return data;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemKey)) {
            return false;
        }
        ItemKey key = (ItemKey) other;
        return Objects.equals(itemId, key.itemId) && Objects.equals(data, key.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, data);
    }
}
