// Stand-in for the game's ItemStack (Minecraft), not the real class.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private final int count;
    private final DataComponentMap components;

    public ItemStack(Item item, int count) {
        this(item, count, DataComponentMap.EMPTY);
    }

    public ItemStack(Item item, int count, DataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this.item == null || this.count <= 0;
    }

    public int getCount() {
        return this.count;
    }

    public Item getItem() {
        return this.item;
    }

    public DataComponentMap getComponents() {
        return this.components;
    }

    /** The item's translated name, as the game shows it in a tooltip. */
    public Component getHoverName() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this.item);
        return this.isEmpty() ? Component.translatable("block.minecraft.air")
                : Component.translatable("item." + id.getNamespace() + "." + id.getPath());
    }

    /** How a draw call prints the stack: its id and count, and its components if any. */
    @Override
    public String toString() {
        if (this.isEmpty()) {
            return "empty";
        }
        String text = BuiltInRegistries.ITEM.getKey(this.item) + " x" + this.count;
        return this.components.isEmpty() ? text : text + " " + this.components;
    }
}
