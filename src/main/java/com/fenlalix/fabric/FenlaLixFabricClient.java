/*
 * Fabric client entry point that connects the shared checklist client to the game. On start it
 * creates one FenlaLixClient, backed by a store in the game directory's "fenlalix" folder, and
 * registers a key mapping. After each client tick it gives the client a fresh inventory adapter,
 * tries to re-equip lost armour on ticks the client reports an inventory poll, and opens the
 * checklist screen for each key press. Static helpers let other code open the screen, dismiss
 * ghosts, and draw ghost overlays and tooltips at inventory slot positions; the ones that use the
 * client do nothing while it is null. FabricInventoryAccess reads the local player's inventory,
 * optional trinket slots, location and world identity.
 */
package com.fenlalix.fabric;

import com.fenlalix.core.GhostStack;
import com.fenlalix.core.InventoryStack;
import com.fenlalix.core.ItemKey;
import com.fenlalix.runtime.ChecklistConfig;
import com.fenlalix.runtime.ClientInventoryAccess;
import com.fenlalix.runtime.FenlaLixClient;
import com.fenlalix.runtime.FenlaLixStore;
import com.fenlalix.runtime.DeathLocation;
import com.fenlalix.runtime.DeathRecord;
import com.fenlalix.runtime.InventorySlotLayout;
import com.fenlalix.runtime.WorldIdentity;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class FenlaLixFabricClient implements ClientModInitializer {
  private static final KeyMapping.Category KEY_CATEGORY =
      KeyMapping.Category.register(Identifier.parse("fenlalix:main"));
  /**
   * Set once in onInitializeClient; before that, every helper that checks it backs out.
   */
  private static FenlaLixClient client;
  private static KeyMapping toggleKey;

  @Override
  public void onInitializeClient() {
    File configDir = FabricLoader.getInstance().getGameDir().resolve("fenlalix").toFile();
    client = new FenlaLixClient(new FenlaLixStore(configDir), null);
    // Defaults to the J key, under the mod's own category registered above.
    toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.fenlalix.toggle",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_J,
        KEY_CATEGORY));
    ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
      // The adapter holds only the Minecraft reference and reads player state when asked, so a new
      // one each tick is cheap and never stale.
      FabricInventoryAccess access = new FabricInventoryAccess(minecraft);
      client.tick(access);
      // Armour is re-equipped only on ticks the client reports an inventory poll, not on every
      // tick.
      if (client.inventoryPolledThisTick()) {
        autoEquipRecoveredArmor(minecraft);
      }
      // Drains every queued press; each one opens a new screen instance.
      while (toggleKey.consumeClick()) {
        openChecklistScreen();
      }
    });
  }

  public static void toggleFromButton() {
    openChecklistScreen();
  }

  public static void dismissFromButton() {
    Minecraft minecraft = Minecraft.getInstance();
    if (client != null) {
      client.dismissLatestGhosts(new FabricInventoryAccess(minecraft));
    }
  }

  public static void openChecklistScreen() {
    Minecraft minecraft = Minecraft.getInstance();
    // Without a player there is no inventory to compare, so no screen is opened.
    if (client != null && minecraft.player != null) {
      minecraft.gui.setScreen(new FabricFenlaLixScreen(client, new FabricInventoryAccess(minecraft)));
    }
  }

  public static boolean shouldShowButton() {
    return client != null && client.config().showButton();
  }

  public static void renderGhosts(GuiGraphicsExtractor graphics, int left, int top) {
    Minecraft minecraft = Minecraft.getInstance();
    if (client == null || minecraft.player == null) {
      return;
    }
    for (GhostStack ghost : client.ghosts(new FabricInventoryAccess(minecraft))) {
      // Hidden ghosts are not drawn here.
      if (!ghost.visible()) {
        continue;
      }
      InventorySlotLayout.SlotPoint point = InventorySlotLayout.inventorySlot(ghost.slot(), left, top);
      if (point == null) {
        continue;
      }
      // The remaining count drives both the stack size and the number label, which appears only
      // above 1.
      ItemStack stack = stackFromKey(ghost.key(), ghost.remainingCount());
      int x = point.x();
      int y = point.y();
      graphics.item(stack, x, y);
      graphics.itemDecorations(minecraft.font, stack, x, y,
          ghost.remainingCount() > 1 ? Integer.toString(ghost.remainingCount()) : null);
      // The configured alpha is shifted into the top byte of the tint, so an alpha of 0x80 fills
      // with 0x80ff4f4f over the item icon.
      graphics.fill(x, y, x + 16, y + 16, (client.config().ghostAlpha() << 24) | 0xff4f4f);
      graphics.outline(x, y, 16, 16, 0xddff4f4f);
    }
  }

  public static void renderGhostTooltip(GuiGraphicsExtractor graphics, int left, int top, int mouseX, int mouseY) {
    Minecraft minecraft = Minecraft.getInstance();
    if (client == null || minecraft.player == null) {
      return;
    }
    for (GhostStack ghost : client.ghosts(new FabricInventoryAccess(minecraft))) {
      InventorySlotLayout.SlotPoint point = InventorySlotLayout.inventorySlot(ghost.slot(), left, top);
      // The hit box is the bare 16-pixel item area, and the first ghost that contains the mouse
      // supplies the tooltip before the method returns.
      if (point == null || mouseX < point.x() || mouseX >= point.x() + 16 || mouseY < point.y() || mouseY >= point.y() + 16) {
        continue;
      }
      List<Component> lines = new ArrayList<>();
      lines.add(stackFromKey(ghost.key(), ghost.remainingCount()).getHoverName());
      lines.add(Component.translatable("fenlalix.tooltip.lost", ghost.remainingCount()));
      graphics.setComponentTooltipForNextFrame(minecraft.font, lines, mouseX, mouseY);
      return;
    }
  }

  public static ItemStack stackFromKey(ItemKey key, int count) {
    Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(key.itemId()));
    // The count is capped at the item's default maximum, so 100 lost of a 64-stack item gives a 64
    // stack; a null lookup gives an empty stack.
    return item == null ? ItemStack.EMPTY : new ItemStack(item, Math.min(count, item.getDefaultMaxStackSize()));
  }

  private static void autoEquipRecoveredArmor(Minecraft minecraft) {
    // Nothing is equipped while dying, without a game mode, with no recorded death, or while another
    // container is open, since its menu numbers the slots differently; a later poll equips instead.
    if (client == null || minecraft.player == null || minecraft.player.isDeadOrDying() || minecraft.player.getHealth() <= 0.0f || minecraft.gameMode == null || client.history().isEmpty()
        || minecraft.player.containerMenu != minecraft.player.inventoryMenu) {
      return;
    }
    // Treats the first history entry as the most recent death.
    DeathRecord latest = client.history().get(0);
    Inventory inventory = minecraft.player.getInventory();
    for (InventoryStack lost : latest.checklist().deathSnapshot()) {
      // Only inventory slots 36 to 39, the armour slots, are handled.
      if (lost.slot() < 36 || lost.slot() > 39) {
        continue;
      }
      // Armour the record already counts as recovered, or a slot that is already filled, is left
      // alone.
      if (!latest.hasRemainingArmorSlot(lost.slot(), lost.key(), client.config().matchMode())) {
        continue;
      }
      if (!inventory.getItem(lost.slot()).isEmpty()) {
        continue;
      }
      // Searches the hotbar and main inventory, 0 to 35, for the first stack that matches the lost
      // armour piece and shift-clicks it into an equipment slot.
      for (int i = 0; i < 36; i++) {
        ItemStack stack = inventory.getItem(i);
        if (stack.isEmpty() || !matchesLostArmor(stack, lost.key())) {
          continue;
        }
        // Hotbar slots come after the main inventory in the player menu.
        int handlerSlot = i < 9 ? 36 + i : i;
        minecraft.gameMode.handleContainerInput(
            minecraft.player.containerMenu.containerId,
            handlerSlot,
            0,
            ContainerInput.QUICK_MOVE,
            minecraft.player);
        // At most one item moves per call, so other missing pieces are equipped on later polls,
        // after the game has applied this click.
        return;
      }
    }
  }

  /**
   * STRICT mode needs the full key, including component data, to be equal; other modes are left to
   * DeathRecord.matches.
   */
  private static boolean matchesLostArmor(ItemStack stack, ItemKey key) {
    ItemKey stackKey = FabricInventoryAccess.keyOf(stack);
    if (client.config().matchMode() == ChecklistConfig.MatchMode.STRICT) {
      return stackKey.equals(key);
    }
    return DeathRecord.matches(client.config().matchMode(), key, stackKey);
  }

  /**
   * Adapts the live client to the runtime's inventory interface.
   */
  private static final class FabricInventoryAccess implements ClientInventoryAccess {
    private final Minecraft minecraft;

    private FabricInventoryAccess(Minecraft minecraft) {
      this.minecraft = minecraft;
    }

    @Override
    public List<InventoryStack> currentInventory() {
      List<InventoryStack> stacks = new ArrayList<>();
      LocalPlayer player = minecraft.player;
      if (player == null) {
        return stacks;
      }
      Inventory inventory = player.getInventory();
      // Only indices 0 to 40 are recorded, which keeps the numbers the layout knows; trinkets are
      // numbered from 1000 so they never collide.
      for (int i = 0; i < inventory.getContainerSize(); i++) {
        if (i <= 40) {
          add(stacks, i, inventory.getItem(i));
        }
      }
      addTrinkets(stacks, player, 1000);
      return stacks;
    }

    @Override
    public boolean playerIsDead() {
      // Counts the player as dead while dying or when health is zero or below.
      return minecraft.player != null && (minecraft.player.isDeadOrDying() || minecraft.player.getHealth() <= 0.0f);
    }

    @Override
    public String playerId() {
      return minecraft.player == null ? null : minecraft.player.getStringUUID();
    }

    @Override
    public String worldId() {
      // A remote server's address takes precedence over the integrated server; with neither, the
      // id is "unknown".
      if (minecraft.getCurrentServer() != null) {
        return WorldIdentity.server(minecraft.getCurrentServer().ip);
      }
      if (minecraft.getSingleplayerServer() != null) {
        return WorldIdentity.singleplayer(
            minecraft.getSingleplayerServer(),
            FabricLoader.getInstance().getGameDir().toFile(),
            minecraft.getSingleplayerServer().getWorldData().getLevelName());
      }
      return "unknown";
    }

    @Override
    public void sendStatus(String translationKey) {
      if (minecraft.player != null) {
        minecraft.player.sendOverlayMessage(Component.translatable(translationKey));
      }
    }

    @Override
    public DeathLocation currentLocation() {
      LocalPlayer player = minecraft.player;
      if (player == null) {
        // Without a player, a placeholder location at the origin is returned.
        return new DeathLocation("unknown", 0, 0, 0);
      }
      BlockPos pos = player.blockPosition();
      String dimension = player.level().dimension().identifier().toString();
      return new DeathLocation(dimension, pos.getX(), pos.getY(), pos.getZ());
    }

    private static void add(List<InventoryStack> stacks, int slot, ItemStack stack) {
      if (stack != null && !stack.isEmpty()) {
        stacks.add(new InventoryStack(slot, keyOf(stack), stack.getCount()));
      }
    }

    private static ItemKey keyOf(ItemStack stack) {
      String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
      // The data part is the components' string, or empty when there are none, so two stacks of
      // one item with different components get different keys.
      String data = stack.getComponents().isEmpty() ? "" : stack.getComponents().toString();
      return new ItemKey(id, data);
    }

    /**
     * Trinket slots are read through reflection, so the game still runs when that API is not
     * loaded. A missing class, method or mismatched type ends the scan silently and keeps whatever
     * entries were already added. Every slot advances the number, empty ones included, so with
     * groups of 2 and 3 slots they become 1000-1001 and 1002-1004, in map iteration order.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addTrinkets(List<InventoryStack> stacks, LivingEntity player, int firstSlot) {
      try {
        Class<?> api = Class.forName("dev.emi.trinkets.api.TrinketsApi");
        Method getter = api.getMethod("getTrinketComponent", LivingEntity.class);
        Object optional = getter.invoke(null, player);
        // A player with no trinket component adds nothing.
        if (!(optional instanceof Optional) || !((Optional) optional).isPresent()) {
          return;
        }
        Object component = ((Optional) optional).get();
        Object groups = component.getClass().getMethod("getInventory").invoke(component);
        if (!(groups instanceof Map)) {
          return;
        }
        int slot = firstSlot;
        for (Object group : ((Map) groups).values()) {
          if (!(group instanceof Map)) {
            continue;
          }
          for (Object inventory : ((Map) group).values()) {
            Method size = inventory.getClass().getMethod("size");
            Method getStack = inventory.getClass().getMethod("getStack", int.class);
            int slots = (Integer) size.invoke(inventory);
            for (int i = 0; i < slots; i++) {
              Object stack = getStack.invoke(inventory, i);
              if (stack instanceof ItemStack) {
                add(stacks, slot, (ItemStack) stack);
              }
              slot++;
            }
          }
        }
      } catch (ReflectiveOperationException | RuntimeException ignored) {
      }
    }
  }
}
