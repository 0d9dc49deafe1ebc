/*
 * Draws a full-screen view of one saved death record from FenlaLixClient, with the record's lost
 * items placed on an inventory-shaped slot grid. Each item is tinted by its checklist status, and
 * hovering one shows its lost, recovered and remaining counts. Three buttons at the bottom step
 * backwards or forwards through the history or close the screen. The screen keeps no checklist
 * state of its own: every frame it reads the client's active record, index, history size and
 * cached entries.
 */
package com.fenlalix.forge;

import com.fenlalix.core.ChecklistEntry;
import com.fenlalix.runtime.ClientInventoryAccess;
import com.fenlalix.runtime.FenlaLixClient;
import com.fenlalix.runtime.DeathRecord;
import com.fenlalix.runtime.InventorySlotLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class ForgeFenlaLixScreen extends Screen {
    private final FenlaLixClient checklist;
    private final ClientInventoryAccess access;

    public ForgeFenlaLixScreen(FenlaLixClient checklist, ClientInventoryAccess access) {
        super(Component.translatable("fenlalix.screen.title"));
        this.checklist = checklist;
        this.access = access;
    }

    @Override
    protected void init() {
        // The 20-pixel-high buttons span height-28 to height-8, which is below the panel, since
        // the panel fill ends at height-36.
        int y = this.height - 28;
        // The buttons are 70 wide, starting at centre-154, centre-78 and centre+8. On a 320-wide
        // screen that puts them at x=6, 82 and 168.
        this.addRenderableWidget(Button.builder(Component.translatable("fenlalix.previous"), button -> this.checklist.previousRecord())
                .bounds(this.width / 2 - 154, y, 70, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("fenlalix.next"), button -> this.checklist.nextRecord())
                .bounds(this.width / 2 - 78, y, 70, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(this.width / 2 + 8, y, 70, 20)
                .build());
    }

    /**
     * Left empty on purpose; the translucent fill at the start of extractRenderState is the only
     * backdrop.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xB0000000);

        // 88 is half of the 176-pixel inventory width, so the grid is centred; on a 320-wide
        // screen inventoryLeft is 72.
        int inventoryLeft = this.width / 2 - 88;
        int inventoryTop = 48;
        // The panel starts 10 pixels left of the grid but never closer than 8 to the screen edge,
        // and is at most 246 wide and at most width-16. At width 320 it runs from 62 to 308.
        int panelX = Math.max(8, inventoryLeft - 10);
        int panelY = 18;
        int panelW = Math.min(this.width - 16, 246);

        graphics.fill(panelX, panelY, panelX + panelW, this.height - 36, 0xF0101010);
        // Outline height height-54 equals the fill's height, from panelY 18 down to height-36.
        graphics.outline(panelX, panelY, panelW, this.height - 54, 0xCC303030);
        graphics.centeredText(this.font, this.title, this.width / 2, panelY + 8, 0xFFFFFF);

        DeathRecord record = this.checklist.activeRecord();
        // With no active record, only the empty message and the buttons are drawn.
        if (record == null) {
            graphics.centeredText(this.font, Component.translatable("fenlalix.empty"), this.width / 2, panelY + 42, 0xCCCCCC);
            this.renderButtons(graphics, mouseX, mouseY, partialTick);
            return;
        }

        // The index is shown 1-based, so activeIndex 0 out of 3 records reads "1/3" followed by
        // the compact location.
        String header = (this.checklist.activeIndex() + 1) + "/" + this.checklist.history().size() + "  "
                + record.location().compact();
        graphics.centeredText(this.font, Component.literal(header), this.width / 2, panelY + 24, 0xB8D7FF);

        List<ChecklistEntry> entries = this.checklist.entries(this.access);
        Minecraft minecraft = Minecraft.getInstance();
        drawSlotGrid(graphics, inventoryLeft, inventoryTop);
        ChecklistEntry hovered = null;
        // Counts entries with slot 1000 or above seen so far. Each such entry receives the value
        // before the increment, so the first one lands in extra cell 0.
        int extraIndex = 0;

        for (int i = 0; i < entries.size(); i++) {
            ChecklistEntry entry = entries.get(i);
            InventorySlotLayout.SlotPoint point = slotPoint(entry.slot(), inventoryLeft, inventoryTop, extraIndex);
            if (entry.slot() >= 1000) {
                extraIndex++;
            }
            // An entry whose slot is under 1000 and is unknown to InventorySlotLayout has no
            // position and is not drawn.
            if (point == null) {
                continue;
            }

            int x = point.x();
            int y = point.y();
            // An 18x18 box framing the 16x16 item icon, tinted and outlined by status.
            graphics.fill(x - 1, y - 1, x + 17, y + 17, statusFill(entry.status()));
            graphics.outline(x - 1, y - 1, 18, 18, statusColor(entry.status()));

            // The count is raised to at least 1, so an entry with zero lost still gets a stack to
            // draw.
            ItemStack stack = FenlaLixForgeClient.stackFromKey(entry.key(), Math.max(1, entry.lostCount()));
            graphics.item(stack, x, y);
            // A number is drawn over the icon only when more than one item was lost.
            graphics.itemDecorations(minecraft.font, stack, x, y, entry.lostCount() > 1 ? Integer.toString(entry.lostCount()) : null);

            // The hit box matches the 18x18 status box. When boxes overlap, a later entry replaces
            // an earlier one.
            if (mouseX >= x - 1 && mouseX < x + 17 && mouseY >= y - 1 && mouseY < y + 17) {
                hovered = entry;
            }
        }

        if (hovered != null) {
            ItemStack hoveredStack = FenlaLixForgeClient.stackFromKey(hovered.key(), Math.max(1, hovered.lostCount()));
            List<Component> lines = new ArrayList<Component>();
            lines.add(hoveredStack.getHoverName());
            // The second tooltip line takes the lost, recovered and remaining counts in that order
            // as arguments.
            lines.add(Component.translatable("fenlalix.row.counts", hovered.lostCount(), hovered.recoveredCount(), hovered.remainingCount()));
            graphics.setComponentTooltipForNextFrame(minecraft.font, lines, mouseX, mouseY);
        }

        this.renderButtons(graphics, mouseX, mouseY, partialTick);
    }

    private void renderButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // extractRenderState above never calls super, so the widgets added in init are drawn only
        // through this loop. Both exits of extractRenderState must call it or the buttons vanish.
        for (Renderable renderable : this.renderables) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    private static void drawSlotGrid(GuiGraphicsExtractor graphics, int left, int top) {
        // Walks slot indices 0 to 40 and draws an empty frame wherever the layout gives a
        // position.
        for (int slot = 0; slot <= 40; slot++) {
            InventorySlotLayout.SlotPoint point = InventorySlotLayout.inventorySlot(slot, left, top);
            if (point == null) {
                continue;
            }
            graphics.fill(point.x() - 1, point.y() - 1, point.x() + 17, point.y() + 17, 0x80303030);
            graphics.outline(point.x() - 1, point.y() - 1, 18, 18, 0x805F5F5F);
        }
    }

    private static InventorySlotLayout.SlotPoint slotPoint(int slot, int left, int top, int extraIndex) {
        // Regular inventory positions take precedence, even for slots of 1000 or above if the
        // layout knows them.
        InventorySlotLayout.SlotPoint point = InventorySlotLayout.inventorySlot(slot, left, top);
        if (point != null) {
            return point;
        }
        // Slots outside the regular inventory go into a three-column grid to the right.
        if (slot >= 1000) {
            // For example, extraIndex 4 is column 1, row 1, which gives left+204 and top+26.
            return new InventorySlotLayout.SlotPoint(left + 186 + (extraIndex % 3) * 18, top + 8 + (extraIndex / 3) * 18);
        }
        return null;
    }

    /**
     * Opaque outline colour per status. Any status other than COMPLETE or PARTIAL, null included,
     * gets the last colour.
     */
    private static int statusColor(ChecklistEntry.Status status) {
        if (status == ChecklistEntry.Status.COMPLETE) {
            return 0xFF55DD77;
        }
        if (status == ChecklistEntry.Status.PARTIAL) {
            return 0xFFFFD05A;
        }
        return 0xFFFF6B6B;
    }

    /**
     * Translucent fill matching statusColor, with 0x66 alpha, and the same fallback for other
     * statuses.
     */
    private static int statusFill(ChecklistEntry.Status status) {
        if (status == ChecklistEntry.Status.COMPLETE) {
            return 0x6655DD77;
        }
        if (status == ChecklistEntry.Status.PARTIAL) {
            return 0x66FFD05A;
        }
        return 0x66FF4F4F;
    }

}
