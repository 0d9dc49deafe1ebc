// Stand-in for the game's DataComponentMap (Minecraft), not the real class: the components in a
// text form, empty for a plain item.
package net.minecraft.core.component;

public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap("");
    private final String text;

    public DataComponentMap(String text) {
        this.text = text;
    }

    public boolean isEmpty() {
        return this.text.isEmpty();
    }

    @Override
    public String toString() {
        return this.text;
    }
}
