// Stand-in for the game's GuiGraphicsExtractor (Minecraft), not the real class: each draw call is
// printed as one line, which is how a run's screen is read.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {
    public void item(ItemStack stack, int x, int y) {
        print("item " + x + " " + y + " " + stack);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        print("decorations " + x + " " + y + " " + stack + (text == null ? "" : " \"" + text + "\""));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        print("fill " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + hex(color));
    }

    public void outline(int x, int y, int width, int height, int color) {
        print("outline " + x + " " + y + " " + width + " " + height + " " + hex(color));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        print("text " + x + " " + y + " " + hex(color) + " \"" + text.getString() + "\"");
    }

    /**
     * Printed at once, in call order; the game instead holds the tooltip and draws it after the
     * rest of the frame.
     */
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        List<String> texts = new ArrayList<>();
        for (Component line : lines) {
            texts.add("\"" + line.getString() + "\"");
        }
        print("tooltip " + x + " " + y + " " + String.join(" | ", texts));
    }

    private static String hex(int color) {
        return String.format("#%08x", color);
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
