/*
 * Drives the shared jobs through the Forge client. start constructs the mod class and hands its
 * mod-bus handlers fresh events, while endTick, openInventory and render call the Forge-bus
 * handlers directly with the events the game would post. Accessories go into the first Curios slot
 * type's stacks.
 */
package com.fenlalix;

import com.fenlalix.forge.FenlaLixForgeClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import top.theillusivec4.curios.api.CuriosApi;

/** The jobs under Forge: the @Mod class, its mod-bus and Forge-bus subscribers. */
class ForgeJobsTest extends LoaderJobsTest {
    /**
     * Static so construction and setup happen once per JVM, not once per test instance.
     */
    private static boolean started;

    @Override
    protected void start() {
        if (!started) {
            new FenlaLixForgeClient();
            FenlaLixForgeClient.ModBusEvents.registerKeys(new RegisterKeyMappingsEvent());
            FenlaLixForgeClient.ModBusEvents.setup(new FMLClientSetupEvent());
            started = true;
        }
    }

    @Override
    protected void endTick() {
        FenlaLixForgeClient.ForgeBusEvents.tick(new TickEvent.ClientTickEvent.Post());
    }

    @Override
    protected Screen openInventory() {
        Screen screen = new InventoryScreen(this.player);
        this.minecraft.gui.setScreen(screen);
        // Posted after setScreen, so the screen's own init has run before the handler adds its
        // button.
        FenlaLixForgeClient.ForgeBusEvents.addInventoryButton(new ScreenEvent.Init.Post(screen));
        return screen;
    }

    @Override
    protected void render(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        screen.extractRenderState(graphics, mouseX, mouseY, 0.0f);
        // The ghost handler runs after the screen has rendered, so its draw calls print after the
        // screen's.
        FenlaLixForgeClient.ForgeBusEvents.renderInventoryGhosts(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY));
    }

    @Override
    protected void putAccessory(int index, ItemStack stack) {
        CuriosApi.getCuriosInventory(this.player).get().getCurios().values().iterator().next().getStacks().setStackInSlot(index, stack);
    }
}
