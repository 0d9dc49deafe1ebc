// Stand-in for the game's Item (Minecraft), not the real class.
package net.minecraft.world.item;

public class Item {
    private final int maxStackSize;

    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getDefaultMaxStackSize() {
        return this.maxStackSize;
    }
}
