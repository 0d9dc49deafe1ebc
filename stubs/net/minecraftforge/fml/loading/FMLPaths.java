// Stand-in for Forge's FMLPaths, not the real enum: the game directory is run/ under the working
// directory.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR;

    public Path get() {
        return Paths.get("run").toAbsolutePath();
    }
}
