// Stand-in for Forge's TickEvent, not the real class.
package net.minecraftforge.event;

public final class TickEvent {
    private TickEvent() {
    }

    public static final class ClientTickEvent {
        private ClientTickEvent() {
        }

        /** Posted at the end of each client tick. */
        public static class Post {
        }
    }
}
