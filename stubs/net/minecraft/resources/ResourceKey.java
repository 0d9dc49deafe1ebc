// Stand-in for the game's ResourceKey (Minecraft), not the real class.
package net.minecraft.resources;

public class ResourceKey {
    private final Identifier identifier;

    public ResourceKey(Identifier identifier) {
        this.identifier = identifier;
    }

    public Identifier identifier() {
        return this.identifier;
    }
}
