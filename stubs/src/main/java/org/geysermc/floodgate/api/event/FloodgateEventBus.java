package org.geysermc.floodgate.api.event;

import java.util.function.Consumer;

import org.geysermc.event.PostOrder;

/** Stand-in for Floodgate's FloodgateEventBus. */
public interface FloodgateEventBus {
    <T> FloodgateSubscriber<T> subscribe(Class<T> eventClass, Consumer<T> consumer, PostOrder postOrder);

    void unsubscribe(FloodgateSubscriber<?> subscriber);
}
