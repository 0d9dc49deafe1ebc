// Stand-in for the game's ServerData (Minecraft), not the real class: the joined server's address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
