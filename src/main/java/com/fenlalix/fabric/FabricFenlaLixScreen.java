/*
 * Draws a full-screen checklist of the items lost in a recorded death, laid over a
 * player-inventory slot grid. init adds three buttons that step the client's active record back or
 * forward, or close the screen. Each frame, extractRenderState reads the active record and its
 * entries, tints each entry's slot by recovery status, and keeps the entry under the mouse for a
 * tooltip. Entries numbered 1000 or higher have no inventory position, so they are packed into a
 * three-column grid to the right. The overridden render method never calls the superclass, so the
 * buttons are kept in their own list and drawn by hand last.
 */
package com.fenlalix.fabric;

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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class FabricFenlaLixScreen extends Screen {
  private final FenlaLixClient checklist;
  private final ClientInventoryAccess access;
  /**
   * Mirrors the widgets added in init so renderButtons can draw them; init clears it first so a
   * repeated init does not leave stale buttons that get drawn twice.
   */
  private final List<Button> buttons = new ArrayList<>();

  public FabricFenlaLixScreen(FenlaLixClient checklist, ClientInventoryAccess access) {
    super(Component.translatable("fenlalix.screen.title"));
    this.checklist = checklist;
    this.access = access;
  }

  @Override
  protected void init() {
    buttons.clear();
    // The row sits 28 pixels above the bottom edge, and the three 70-wide buttons start 154 and 78
    // pixels left of centre and 8 right of it.
    int y = this.height - 28;
    addButton(Button.builder(Component.translatable("fenlalix.previous"), b -> checklist.previousRecord())
        .bounds(this.width / 2 - 154, y, 70, 20)
        .build());
    addButton(Button.builder(Component.translatable("fenlalix.next"), b -> checklist.nextRecord())
        .bounds(this.width / 2 - 78, y, 70, 20)
        .build());
    addButton(Button.builder(Component.translatable("gui.done"), b -> onClose())
        .bounds(this.width / 2 + 8, y, 70, 20)
        .build());
  }

  private void addButton(Button button) {
    buttons.add(button);
    addRenderableWidget(button);
  }

  @Override
  public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    // The backdrop is drawn in extractRenderState instead.
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    graphics.fill(0, 0, this.width, this.height, 0xb0000000);

    // On a 400-wide screen, inventoryLeft is 200 - 88 = 112, so the panel starts 10 pixels to its
    // left at 102; it never starts left of 8 and is 246 wide or width - 16, whichever is smaller.
    int inventoryLeft = this.width / 2 - 88;
    int inventoryTop = 48;
    int panelX = Math.max(8, inventoryLeft - 10);
    int panelY = 18;
    int panelW = Math.min(this.width - 16, 246);
    graphics.fill(panelX, panelY, panelX + panelW, this.height - 36, 0xf0101010);
    // The outline height, height - 54, equals the fill's bottom edge (height - 36) minus panelY
    // (18), so the border matches the filled panel.
    graphics.outline(panelX, panelY, panelW, this.height - 54, 0xcc303030);
    graphics.centeredText(this.font, this.title, this.width / 2, panelY + 8, 0xffffff);

    DeathRecord record = checklist.activeRecord();
    // With no active record, only the empty message and the buttons are drawn.
    if (record == null) {
      graphics.centeredText(this.font, Component.translatable("fenlalix.empty"), this.width / 2, panelY + 42, 0xcccccc);
      renderButtons(graphics, mouseX, mouseY, partialTick);
      return;
    }

    // activeIndex is zero-based, so index 2 of five records shows as "3/5" before the compact
    // location.
    String header = (checklist.activeIndex() + 1) + "/" + checklist.history().size() + "  " + record.location().compact();
    graphics.centeredText(this.font, Component.literal(header), this.width / 2, panelY + 24, 0xb8d7ff);

    List<ChecklistEntry> entries = checklist.entries(access);
    drawSlotGrid(graphics, inventoryLeft, inventoryTop);

    ChecklistEntry hovered = null;
    int extraIndex = 0;
    for (ChecklistEntry entry : entries) {
      // The counter is read before it is incremented, so the first overflow entry gets index 0 and
      // the next gets 1.
      InventorySlotLayout.SlotPoint point = slotPoint(entry.slot(), inventoryLeft, inventoryTop, extraIndex);
      if (entry.slot() >= 1000) {
        extraIndex++;
      }
      // Entries whose slot is neither in the layout nor 1000 or above have no cell and are not
      // drawn.
      if (point == null) {
        continue;
      }
      int x = point.x();
      int y = point.y();
      graphics.fill(x - 1, y - 1, x + 17, y + 17, statusFill(entry.status()));
      graphics.outline(x - 1, y - 1, 18, 18, statusColor(entry.status()));
      // Raising the count to at least 1 keeps an entry with zero lost items from producing an
      // empty stack, which would draw no icon.
      ItemStack stack = FenlaLixFabricClient.stackFromKey(entry.key(), Math.max(1, entry.lostCount()));
      graphics.item(stack, x, y);
      graphics.itemDecorations(Minecraft.getInstance().font, stack, x, y,
          entry.lostCount() > 1 ? Integer.toString(entry.lostCount()) : null);
      // The hit box is the 18-pixel framed cell; if cells overlap, the last matching entry wins.
      if (mouseX >= x - 1 && mouseX < x + 17 && mouseY >= y - 1 && mouseY < y + 17) {
        hovered = entry;
      }
    }

    if (hovered != null) {
      ItemStack stack = FenlaLixFabricClient.stackFromKey(hovered.key(), Math.max(1, hovered.lostCount()));
      List<Component> lines = new ArrayList<>();
      lines.add(stack.getHoverName());
      lines.add(Component.translatable("fenlalix.row.counts",
          hovered.lostCount(),
          hovered.recoveredCount(),
          hovered.remainingCount()));
      graphics.setComponentTooltipForNextFrame(this.font, lines, mouseX, mouseY);
    }

    renderButtons(graphics, mouseX, mouseY, partialTick);
  }

  private void renderButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    for (Button button : buttons) {
      button.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
  }

  private static void drawSlotGrid(GuiGraphicsExtractor graphics, int left, int top) {
    // Walks slot numbers 0 to 40 and frames each one the layout places, so empty slots still show
    // under the coloured entries.
    for (int slot = 0; slot <= 40; slot++) {
      InventorySlotLayout.SlotPoint point = InventorySlotLayout.inventorySlot(slot, left, top);
      if (point == null) {
        continue;
      }
      graphics.fill(point.x() - 1, point.y() - 1, point.x() + 17, point.y() + 17, 0x80303030);
      graphics.outline(point.x() - 1, point.y() - 1, 18, 18, 0x805f5f5f);
    }
  }

  private static InventorySlotLayout.SlotPoint slotPoint(int slot, int left, int top, int extraIndex) {
    InventorySlotLayout.SlotPoint point = InventorySlotLayout.inventorySlot(slot, left, top);
    if (point != null) {
      return point;
    }
    // Overflow cells fill rows of three: extraIndex 4 gives column 1 and row 1, so the cell sits
    // at left + 204, top + 26.
    return slot >= 1000 ? new InventorySlotLayout.SlotPoint(left + 186 + (extraIndex % 3) * 18, top + 8 + (extraIndex / 3) * 18) : null;
  }

  /**
   * COMPLETE and PARTIAL each get their own opaque outline colour, and every other status falls to
   * the third.
   */
  private static int statusColor(ChecklistEntry.Status status) {
    return status == ChecklistEntry.Status.COMPLETE
        ? 0xff55dd77
        : status == ChecklistEntry.Status.PARTIAL
        ? 0xffffd05a
        : 0xffff6b6b;
  }

  /**
   * Uses the same three-way choice as statusColor, with alpha 0x66, so the slot behind the item
   * stays partly visible.
   */
  private static int statusFill(ChecklistEntry.Status status) {
    return status == ChecklistEntry.Status.COMPLETE
        ? 0x6655dd77
        : status == ChecklistEntry.Status.PARTIAL
        ? 0x66ffd05a
        : 0x66ff4f4f;
  }
}
