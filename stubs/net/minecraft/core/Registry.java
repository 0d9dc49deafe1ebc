// Stand-in for the game's Registry (Minecraft), not the real class: ids to values and back.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

public class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new HashMap<>();

    /** Called by the host, as the game registers its content at start. */
    public T register(Identifier id, T value) {
        this.byId.put(id, value);
        this.byValue.put(value, id);
        return value;
    }

    /** Null for an id that was never registered. */
    public T getValue(Identifier id) {
        return this.byId.get(id);
    }

    public Identifier getKey(T value) {
        return this.byValue.get(value);
    }
}
