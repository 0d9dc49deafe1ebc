// Stand-in for the game's ContainerInput (Minecraft), not the real enum.
package net.minecraft.world.inventory;

public enum ContainerInput {
    QUICK_MOVE
}
