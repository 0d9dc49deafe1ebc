// Stand-in for the game's LocalPlayer (Minecraft), not the real class: a 41-slot inventory,
// health, a UUID, a block position and a dimension.
package net.minecraft.client.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public class LocalPlayer extends LivingEntity {
    private final String uuid;
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = this.inventoryMenu;
    public BlockPos position = new BlockPos(0, 64, 0);
    private final Level level = new Level(Identifier.parse("minecraft:overworld"));

    public LocalPlayer(String uuid) {
        this.uuid = uuid;
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public String getStringUUID() {
        return this.uuid;
    }

    public BlockPos blockPosition() {
        return this.position;
    }

    public Level level() {
        return this.level;
    }

    /** Prints the message's text, where the game shows it above the hotbar. */
    public void sendOverlayMessage(Component message) {
        System.out.println("[overlay] " + message.getString());
    }
}
