// Stand-in for Forge's RegisterKeyMappingsEvent, not the real class. The mapping already answers
// its key from its construction, as in the game, so there is nothing more to record.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;

public class RegisterKeyMappingsEvent {
    public void register(KeyMapping mapping) {
    }
}
