// Stand-in for the game's screen handling (Minecraft), not the real class.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

/** Holds the open screen; a 480 by 270 scaled window. */
public class Gui {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 270;
    public Screen screen;

    /** Sizes the new screen and runs its init; null closes the open one. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(WIDTH, HEIGHT);
        }
    }
}
