/*
 * Drives the shared jobs through the Fabric client entrypoint. start builds FenlaLixFabricClient
 * and calls onInitializeClient, endTick fires the END_CLIENT_TICK invoker so the listeners the mod
 * registered run, and openInventory opens a screen subclass that calls the mixin's injection
 * methods itself, after the real init and render. Accessories go into the first Trinkets inventory
 * the component lists.
 */
package com.fenlalix;

import com.fenlalix.fabric.FenlaLixFabricClient;
import com.fenlalix.fabric.mixin.InventoryScreenMixin;

import dev.emi.trinkets.api.TrinketsApi;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** The jobs under Fabric: the client entrypoint, its end-of-tick listener and the inventory screen mixin. */
class FabricJobsTest extends LoaderJobsTest {
    /**
     * Static because JUnit makes a new instance for each test, so onInitializeClient runs once per
     * JVM rather than once per test.
     */
    private static boolean started;

    @Override
    protected void start() {
        if (!started) {
            new FenlaLixFabricClient().onInitializeClient();
            started = true;
        }
    }

    @Override
    protected void endTick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this.minecraft);
    }

    @Override
    protected Screen openInventory() {
        Screen screen = new WovenInventoryScreen(this.player);
        this.minecraft.gui.setScreen(screen);
        return screen;
    }

    @Override
    protected void render(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        screen.extractRenderState(graphics, mouseX, mouseY, 0.0f);
    }

    @Override
    protected void putAccessory(int index, ItemStack stack) {
        // Takes the first slot group and, inside it, the first slot type's inventory, in map
        // iteration order; index is a slot within that one inventory.
        TrinketsApi.getTrinketComponent(this.player).get().getInventory().values().iterator().next().values().iterator().next()
                .setStack(index, stack);
    }

    /** The inventory screen with the mixin's injections called at their TAIL, as Mixin weaves them. */
    private static final class WovenInventoryScreen extends InventoryScreenMixin {
        private WovenInventoryScreen(LocalPlayer player) {
            super(player.inventoryMenu, player.getInventory(), Component.literal("Inventory"));
        }

        @Override
        protected void init() {
            super.init();
            // Runs after super.init, so the injection sees a screen that is already initialized,
            // as a TAIL injection would.
            this.inject("fenlalix$init");
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            this.inject("fenlalix$extractRenderState", graphics, mouseX, mouseY, partialTick);
        }

        /**
         * Calls every declared mixin method with this name, passing args plus one trailing null
         * for the extra parameter the injection method takes. Arrays.copyOf pads with null, so
         * init's call passes [null]. Reflection failures surface as IllegalStateException, and a
         * name that matches nothing is skipped without error.
         */
        private void inject(String name, Object... args) {
            for (Method method : InventoryScreenMixin.class.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    Object[] withCallback = Arrays.copyOf(args, args.length + 1);
                    try {
                        method.setAccessible(true);
                        method.invoke(this, withCallback);
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException(exception);
                    }
                }
            }
        }
    }
}
