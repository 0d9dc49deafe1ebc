/*
 * Forge client glue that feeds the player's live inventory into FenlaLixClient and draws its
 * results. The constructor builds the client over a store in the game directory, and the mod bus
 * creates and registers the toggle key. Each client tick passes a fresh ForgeInventoryAccess to
 * client.tick. After a tick that polled the inventory, it tries one armor quick-move, then opens
 * the checklist once per queued key press. On the inventory screen it adds two buttons and paints
 * ghost stacks with a hover tooltip. All handlers share the static client field and return early
 * while it is null.
 */
package com.fenlalix.forge;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import org.lwjgl.glfw.GLFW;

@Mod(FenlaLixForgeClient.MOD_ID)
public final class FenlaLixForgeClient {
    public static final String MOD_ID = "fenlalix";
    /**
     * Registered once when the class loads, so the mapping built in setup uses this category.
     */
    private static final KeyMapping.Category KEY_CATEGORY =
            KeyMapping.Category.register(Identifier.parse(MOD_ID + ":main"));
    /**
     * Set only by the constructor; the static handlers reach the client solely through this field.
     */
    private static FenlaLixClient client;
    private static KeyMapping toggleKey;

    public FenlaLixForgeClient() {
        // The store's files live in a folder named after the mod id inside the game directory.
        File configDir = FMLPaths.GAMEDIR.get().resolve(MOD_ID).toFile();
        client = new FenlaLixClient(new FenlaLixStore(configDir), null);
    }

    @Mod.EventBusSubscriber(modid = MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            toggleKey = new KeyMapping(
                    "key.fenlalix.toggle",
                    InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_J,
                    KEY_CATEGORY
            );
        }

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            // If client setup has not created the mapping yet, setup is called here with a null
            // event, which it never reads.
            if (toggleKey == null) {
                setup(null);
            }
            event.register(toggleKey);
        }
    }

    @Mod.EventBusSubscriber(modid = MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeBusEvents {
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent.Post event) {
            if (client == null) {
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            ForgeInventoryAccess access = new ForgeInventoryAccess(minecraft);
            client.tick(access);
            // Auto-equip runs only on ticks where the client actually re-read the inventory,
            // giving at most one quick-move per poll.
            if (client.inventoryPolledThisTick()) {
                autoEquipRecoveredArmor(minecraft);
            }
            // consumeClick yields true once per pending press, so several presses queued in one
            // tick each reopen the checklist.
            while (toggleKey != null && toggleKey.consumeClick()) {
                openChecklistScreen();
            }
        }

        @SubscribeEvent
        public static void addInventoryButton(ScreenEvent.Init.Post event) {
            if (!(event.getScreen() instanceof InventoryScreen) || client == null || !client.config().showButton()) {
                return;
            }
            InventoryScreen screen = (InventoryScreen) event.getScreen();
            // Both buttons sit near the panel's top-right corner. DC is 28 pixels in from the
            // right edge and 5 down, and X is 22 pixels further left; each is 20 by 18.
            int x = screen.getGuiLeft() + screen.getXSize() - 28;
            int y = screen.getGuiTop() + 5;
            event.addListener(Button.builder(Component.literal("DC"), button -> openChecklistScreen())
                    .bounds(x, y, 20, 18)
                    .tooltip(Tooltip.create(Component.translatable("fenlalix.button")))
                    .build());
            event.addListener(Button.builder(Component.literal("X"), button -> dismissFromButton())
                    .bounds(x - 22, y, 20, 18)
                    .tooltip(Tooltip.create(Component.translatable("fenlalix.hidden")))
                    .build());
        }

        @SubscribeEvent
        public static void renderInventoryGhosts(ScreenEvent.Render.Post event) {
            if (!(event.getScreen() instanceof InventoryScreen) || client == null) {
                return;
            }
            InventoryScreen screen = (InventoryScreen) event.getScreen();
            renderGhosts(event.getGuiGraphics(), screen.getGuiLeft(), screen.getGuiTop());
            renderGhostTooltip(event.getGuiGraphics(), screen.getGuiLeft(), screen.getGuiTop(), event.getMouseX(), event.getMouseY());
        }
    }

    public static void openChecklistScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (client != null && minecraft.player != null) {
            minecraft.gui.setScreen(new ForgeFenlaLixScreen(client, new ForgeInventoryAccess(minecraft)));
        }
    }

    public static void dismissFromButton() {
        Minecraft minecraft = Minecraft.getInstance();
        if (client != null) {
            client.dismissLatestGhosts(new ForgeInventoryAccess(minecraft));
        }
    }

    public static FenlaLixClient checklistClient() {
        return client;
    }

    /**
     * Draws each visible ghost at its slot position: the item, a count label only when more than
     * one remains, a 16 by 16 translucent fill and an outline.
     */
    private static void renderGhosts(GuiGraphicsExtractor graphics, int left, int top) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        // The client's cached ghost list is read every frame; the inventory is not polled here.
        for (GhostStack ghost : client.ghosts(new ForgeInventoryAccess(minecraft))) {
            // Ghosts whose slot is now occupied are skipped here, though the tooltip method does
            // not filter them.
            if (!ghost.visible()) {
                continue;
            }
            InventorySlotLayout.SlotPoint point = InventorySlotLayout.inventorySlot(ghost.slot(), left, top);
            if (point == null) {
                continue;
            }
            ItemStack stack = stackFromGhost(ghost);
            int x = point.x();
            int y = point.y();
            graphics.item(stack, x, y);
            graphics.itemDecorations(minecraft.font, stack, x, y, ghost.remainingCount() > 1 ? Integer.toString(ghost.remainingCount()) : null);
            // ghostAlpha is shifted into the top byte of the ARGB colour. For example, 128 gives
            // 0x80ff4f4f, a half-transparent tint over the drawn item.
            graphics.fill(x, y, x + 16, y + 16, (client.config().ghostAlpha() << 24) | 0x00ff4f4f);
            graphics.outline(x, y, 16, 16, 0xddff4f4f);
        }
    }

    /**
     * Shows a tooltip for the first ghost whose 16 by 16 box contains the mouse, giving the item
     * name and remaining count, then stops.
     */
    private static void renderGhostTooltip(GuiGraphicsExtractor graphics, int left, int top, int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        for (GhostStack ghost : client.ghosts(new ForgeInventoryAccess(minecraft))) {
            InventorySlotLayout.SlotPoint point = InventorySlotLayout.inventorySlot(ghost.slot(), left, top);
            // Right and bottom edges are exclusive, so mouseX equal to x + 16 falls outside,
            // matching the 16-pixel fill.
            if (point != null
                    && mouseX >= point.x()
                    && mouseX < point.x() + 16
                    && mouseY >= point.y()
                    && mouseY < point.y() + 16) {
                List<Component> lines = new ArrayList<>();
                lines.add(stackFromGhost(ghost).getHoverName());
                lines.add(Component.translatable("fenlalix.tooltip.lost", ghost.remainingCount()));
                graphics.setComponentTooltipForNextFrame(minecraft.font, lines, mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Rebuilds a displayable stack from the item id only, leaving out the key's component text. A
     * null lookup gives ItemStack.EMPTY. The count is capped at the item's default max stack size,
     * so 100 lost of a 64-stack item shows 64.
     */
    public static ItemStack stackFromKey(ItemKey key, int count) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(key.itemId()));
        if (item == null) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(item, Math.min(count, item.getDefaultMaxStackSize()));
    }

    private static ItemStack stackFromGhost(GhostStack ghost) {
        return stackFromKey(ghost.key(), ghost.remainingCount());
    }

    /**
     * Sends at most one quick-move per call. The target is an empty armor slot whose lost piece is
     * still unrecovered. Returning after one click lets the next poll see the changed inventory.
     * Nothing is sent while another container is open, since its menu numbers the slots differently.
     */
    private static void autoEquipRecoveredArmor(Minecraft minecraft) {
        // Also skips while dying, without a game mode to send the click through, or with no
        // recorded death.
        if (client == null || minecraft.player == null || minecraft.player.isDeadOrDying() || minecraft.player.getHealth() <= 0.0F
                || minecraft.gameMode == null || client.history().isEmpty() || minecraft.player.containerMenu != minecraft.player.inventoryMenu) {
            return;
        }
        DeathRecord latest = client.history().get(0);
        Inventory inventory = minecraft.player.getInventory();
        for (InventoryStack lost : latest.checklist().deathSnapshot()) {
            // Player inventory indices 36 to 39 are the armor slots; all other snapshot entries
            // are ignored.
            if (lost.slot() < 36 || lost.slot() > 39) {
                continue;
            }
            // The death record decides whether this armor piece still counts as unrecovered under
            // the configured match mode.
            if (!latest.hasRemainingArmorSlot(lost.slot(), lost.key(), client.config().matchMode())) {
                continue;
            }
            if (!inventory.getItem(lost.slot()).isEmpty()) {
                continue;
            }
            for (int i = 0; i < 36; i++) {
                ItemStack stack = inventory.getItem(i);
                if (stack.isEmpty()) {
                    continue;
                }
                if (matchesLostArmor(stack, lost.key())) {
                    // Hotbar slots sit after the main inventory in the container menu
                    int handlerSlot = i < 9 ? 36 + i : i;
                    // For example, hotbar index 3 becomes menu slot 39, while main-inventory index
                    // 20 stays 20. QUICK_MOVE is the shift-click action that moves the stack out
                    // of that slot.
                    minecraft.gameMode.handleContainerInput(minecraft.player.containerMenu.containerId, handlerSlot, 0, ContainerInput.QUICK_MOVE, minecraft.player);
                    return;
                }
            }
        }
    }

    /**
     * STRICT requires ItemKey equality; every other mode is decided by DeathRecord.matches with
     * the lost key passed first.
     */
    private static boolean matchesLostArmor(ItemStack stack, ItemKey key) {
        ItemKey stackKey = ForgeInventoryAccess.keyOf(stack);
        if (client.config().matchMode() == ChecklistConfig.MatchMode.STRICT) {
            return stackKey.equals(key);
        }
        return DeathRecord.matches(client.config().matchMode(), key, stackKey);
    }

    /**
     * Each method re-reads minecraft.player, so an instance stays usable even if the player object
     * changes between calls.
     */
    private static final class ForgeInventoryAccess implements ClientInventoryAccess {
        private final Minecraft minecraft;

        private ForgeInventoryAccess(Minecraft minecraft) {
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
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                if (i <= 40) {
                    add(stacks, i, inventory.getItem(i));
                }
            }
            addCurios(stacks, player, 1000);
            return stacks;
        }

        @Override
        public boolean playerIsDead() {
            LocalPlayer player = minecraft.player;
            return player != null && (player.isDeadOrDying() || player.getHealth() <= 0.0F);
        }

        @Override
        public String playerId() {
            LocalPlayer player = minecraft.player;
            return player == null ? null : player.getStringUUID();
        }

        @Override
        public String worldId() {
            if (minecraft.getCurrentServer() != null) {
                return WorldIdentity.server(minecraft.getCurrentServer().ip);
            }
            if (minecraft.getSingleplayerServer() != null) {
                return WorldIdentity.singleplayer(minecraft.getSingleplayerServer(), FMLPaths.GAMEDIR.get().toFile(), minecraft.getSingleplayerServer().getWorldData().getLevelName());
            }
            return "unknown";
        }

        @Override
        public void sendStatus(String translationKey) {
            LocalPlayer player = minecraft.player;
            if (player != null) {
                player.sendOverlayMessage(Component.translatable(translationKey));
            }
        }

        @Override
        public DeathLocation currentLocation() {
            LocalPlayer player = minecraft.player;
            if (player == null) {
                return new DeathLocation("unknown", 0, 0, 0);
            }
            BlockPos pos = player.blockPosition();
            String dimension = player.level().dimension().identifier().toString();
            return new DeathLocation(dimension, pos.getX(), pos.getY(), pos.getZ());
        }

        private static void add(List<InventoryStack> stacks, int slot, ItemStack stack) {
            if (stack == null || stack.isEmpty()) {
                return;
            }
            stacks.add(new InventoryStack(slot, keyOf(stack), stack.getCount()));
        }

        /**
         * Identity is the registry id plus the component map's text, or an empty string when there
         * are no components. Two stacks of one item whose component text differs therefore get
         * different keys.
         */
        private static ItemKey keyOf(ItemStack stack) {
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            String data = stack.getComponents().isEmpty() ? "" : stack.getComponents().toString();
            return new ItemKey(id, data);
        }

        /**
         * Because every Curios call goes through reflection, a missing Curios library or any
         * reflective or runtime failure is caught silently. Stacks added before the failure remain
         * in the list.
         */
        private static void addCurios(List<InventoryStack> stacks, LivingEntity player, int firstSlot) {
            try {
                Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
                java.lang.reflect.Method getCuriosInventory = api.getMethod("getCuriosInventory", LivingEntity.class);
                Object optional = getCuriosInventory.invoke(null, player);
                if (!(optional instanceof java.util.Optional) || !((java.util.Optional<?>) optional).isPresent()) {
                    return;
                }
                Object handler = ((java.util.Optional<?>) optional).get();
                Object curios = handler.getClass().getMethod("getCurios").invoke(handler);
                if (!(curios instanceof Map)) {
                    return;
                }
                // Curio slots get consecutive numbers from firstSlot across all handlers, in the
                // map's iteration order and counting empty slots. A slot's number therefore
                // depends on that order.
                int slot = firstSlot;
                for (Object curioHandler : ((Map<?, ?>) curios).values()) {
                    Object itemHandler = curioHandler.getClass().getMethod("getStacks").invoke(curioHandler);
                    java.lang.reflect.Method getSlots = itemHandler.getClass().getMethod("getSlots");
                    java.lang.reflect.Method getStackInSlot = itemHandler.getClass().getMethod("getStackInSlot", int.class);
                    int slots = (Integer) getSlots.invoke(itemHandler);
                    for (int i = 0; i < slots; i++) {
                        Object stack = getStackInSlot.invoke(itemHandler, i);
                        if (stack instanceof ItemStack) {
                            add(stacks, slot, (ItemStack) stack);
                        }
                        slot++;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

    }
}
