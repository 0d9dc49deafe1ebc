package com.fenlalix.runtime;

/**
 * Pixel positions of the player's inventory slots in the game's 176 by 166 inventory panel.
 */
public final class InventorySlotLayout {
    private InventorySlotLayout() {
    }

    /**
     * Top-left corner of the slot for an inventory index, for a panel whose corner is at (left,
     * top): hotbar 0-8, main 9-35, armour 36-39 (feet to head) and offhand 40. Any other index has
     * no place and gives null.
     */
    public static SlotPoint inventorySlot(int slot, int left, int top) {
        if (slot >= 0 && slot <= 8) {
            return new SlotPoint(left + 8 + 18 * slot, top + 142);
        }
        if (slot >= 9 && slot <= 35) {
            return new SlotPoint(left + 8 + 18 * (slot % 9), top + 84 + 18 * (slot / 9 - 1));
        }
        if (slot >= 36 && slot <= 39) {
            return new SlotPoint(left + 8, top + 8 + 18 * (39 - slot));
        }
        if (slot == 40) {
            return new SlotPoint(left + 77, top + 62);
        }
        return null;
    }

    public static final class SlotPoint {
        private final int x;
        private final int y;

        public SlotPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int x() {
            return this.x;
        }

        public int y() {
            return this.y;
        }
    }
}
