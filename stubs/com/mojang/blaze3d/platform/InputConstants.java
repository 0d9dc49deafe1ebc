// Stand-in for the game's InputConstants (Minecraft), not the real class: only what this project calls.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
