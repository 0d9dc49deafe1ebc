// Stand-in for the game's Font (Minecraft), not the real class: text is printed, not drawn.
package net.minecraft.client.gui;

public class Font {
}
