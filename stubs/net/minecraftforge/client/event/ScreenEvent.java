// Stand-in for Forge's ScreenEvent, not the real class.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;

public abstract class ScreenEvent {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return this.screen;
    }

    public static final class Init {
        private Init() {
        }

        /** Posted after a screen's init; a listener added here goes onto the screen. */
        public static class Post extends ScreenEvent {
            public Post(Screen screen) {
                super(screen);
            }

            public void addListener(Renderable widget) {
                // Only adds it to the drawn widgets; in Forge it also joins the screen's input
                // listeners, so it can be clicked.
                this.getScreen().addRenderableWidget(widget);
            }
        }
    }

    public static final class Render {
        private Render() {
        }

        /** Posted after a screen has drawn itself. */
        public static class Post extends ScreenEvent {
            private final GuiGraphicsExtractor graphics;
            private final int mouseX;
            private final int mouseY;

            public Post(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
                super(screen);
                this.graphics = graphics;
                this.mouseX = mouseX;
                this.mouseY = mouseY;
            }

            public GuiGraphicsExtractor getGuiGraphics() {
                return this.graphics;
            }

            public int getMouseX() {
                return this.mouseX;
            }

            public int getMouseY() {
                return this.mouseY;
            }
        }
    }
}
