// Stand-in for the game's InventoryMenu (Minecraft), not the real class: the player's own menu,
// container id 0.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(0);
    }
}
