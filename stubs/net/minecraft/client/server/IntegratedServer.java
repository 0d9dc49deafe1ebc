// Stand-in for the game's IntegratedServer (Minecraft), not the real class: the singleplayer
// world that is open.
package net.minecraft.client.server;

import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
    private final WorldData worldData;

    public IntegratedServer(WorldData worldData) {
        this.worldData = worldData;
    }

    public WorldData getWorldData() {
        return this.worldData;
    }
}
