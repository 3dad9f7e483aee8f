// Stand-in for MineColonies 1.21.1 (com.minecolonies), not part of the mod: only what Colony Horizons calls.
package com.minecolonies.api.eventbus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** MineColonies' own event bus: listeners by event class. */
public class ModEventBus {
    private record Listener<T>(Class<T> type, Consumer<T> consumer) {}
    private final List<Listener<?>> listeners = new ArrayList<>();

    public <T> void subscribe(Class<T> type, Consumer<T> consumer) { listeners.add(new Listener<>(type, consumer)); }

    @SuppressWarnings("unchecked")
    public void post(Object event) {
        for (Listener<?> l : List.copyOf(listeners)) if (l.type.isInstance(event)) ((Consumer<Object>) l.consumer).accept(event);
    }
}
