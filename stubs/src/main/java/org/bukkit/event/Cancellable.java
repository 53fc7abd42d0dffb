package org.bukkit.event;

import stubs.server.EventBus;

/** Stand-in for Bukkit's Cancellable; the stand-in server keeps which fired events are cancelled. */
public interface Cancellable {
    default boolean isCancelled() { return EventBus.isCancelled(this); }

    default void setCancelled(boolean cancel) { EventBus.setCancelled(this, cancel); }
}
