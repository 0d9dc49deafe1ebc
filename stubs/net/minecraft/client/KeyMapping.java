// Stand-in for the game's KeyMapping (Minecraft), not the real class: only what this project calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

/**
 * As in the game, each new mapping takes over its key, and a press of that key raises its click
 * count.
 */
public class KeyMapping {
    private static final Map<Integer, KeyMapping> BY_KEY = new HashMap<>();
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        BY_KEY.put(key, this);
    }

    /** Called by the host for a key press. */
    public static void click(int key) {
        KeyMapping mapping = BY_KEY.get(key);
        if (mapping != null) {
            mapping.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    public static final class Category {
        public static Category register(Identifier id) {
            return new Category();
        }
    }
}
