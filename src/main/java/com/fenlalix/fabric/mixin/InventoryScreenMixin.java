/*
 * Adds two small buttons to the player inventory screen and draws extra overlay content on it.
 * Once the screen has laid itself out, and only when the client allows it, a "DC" button to toggle
 * and an "X" button to dismiss are placed at the top-right of the panel. Each frame, ghost items
 * and then their tooltip are drawn relative to the same panel origin.
 */
package com.fenlalix.fabric.mixin;

import com.fenlalix.fabric.FenlaLixFabricClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryScreen.class)
public abstract class InventoryScreenMixin extends AbstractContainerScreen<InventoryMenu> {
    /**
     * Exists only so the class compiles against the superclass constructor.
     */
    protected InventoryScreenMixin(InventoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /**
     * Injected at the tail so leftPos and topPos are already computed for this screen size.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void fenlalix$init(CallbackInfo ci) {
        if (!FenlaLixFabricClient.shouldShowButton()) {
            return;
        }
        // For an image width of 176, this button spans leftPos+148 to +168, and the X button spans
        // +126 to +146, leaving a 2-pixel gap.
        addRenderableWidget(Button.builder(Component.literal("DC"), button -> {
            FenlaLixFabricClient.toggleFromButton();
        }).bounds(this.leftPos + this.imageWidth - 28, this.topPos + 5, 20, 18)
                .tooltip(Tooltip.create(Component.translatable("fenlalix.button")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("X"), button -> {
            FenlaLixFabricClient.dismissFromButton();
        }).bounds(this.leftPos + this.imageWidth - 50, this.topPos + 5, 20, 18)
                .tooltip(Tooltip.create(Component.translatable("fenlalix.hidden")))
                .build());
    }

    /**
     * Runs after vanilla rendering, so the ghosts sit above the slots, and the tooltip is drawn
     * last so it covers the ghosts.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void fenlalix$extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        FenlaLixFabricClient.renderGhosts(graphics, this.leftPos, this.topPos);
        FenlaLixFabricClient.renderGhostTooltip(graphics, this.leftPos, this.topPos, mouseX, mouseY);
    }
}
