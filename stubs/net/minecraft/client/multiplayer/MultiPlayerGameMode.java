// Stand-in for the game's MultiPlayerGameMode (Minecraft), not the real class: prints each
// container click and does the player menu's quick-move of armour.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    private static final String[] ARMOR_SUFFIXES = {"_boots", "_leggings", "_chestplate", "_helmet"};

    /**
     * In the player's menu (container 0) menu slots 36-44 are the hotbar (inventory 0-8) and 9-35
     * the main inventory. A quick-move sends an armour piece to its armour slot (36 feet to 39
     * head) when that slot is empty.
     */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, LocalPlayer player) {
        System.out.println("click container " + containerId + " slot " + slot + " button " + button + " " + input);
        if (containerId != player.inventoryMenu.containerId || input != ContainerInput.QUICK_MOVE || slot < 9 || slot > 44) {
            return;
        }
        Inventory inventory = player.getInventory();
        int index = slot >= 36 ? slot - 36 : slot;
        ItemStack stack = inventory.getItem(index);
        String id = stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        for (int i = 0; i < ARMOR_SUFFIXES.length; i++) {
            if (id.endsWith(ARMOR_SUFFIXES[i]) && inventory.getItem(36 + i).isEmpty()) {
                inventory.setItem(36 + i, stack);
                inventory.setItem(index, ItemStack.EMPTY);
                return;
            }
        }
    }
}
