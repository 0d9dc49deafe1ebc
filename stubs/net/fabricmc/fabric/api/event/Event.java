// Stand-in for Fabric API's Event, not the real class: listeners, and an invoker that calls them
// all.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(this.listeners);
    }

    public void register(T listener) {
        this.listeners.add(listener);
    }

    /** Called by the host where the game fires the event. */
    public T invoker() {
        return this.invoker;
    }
}
