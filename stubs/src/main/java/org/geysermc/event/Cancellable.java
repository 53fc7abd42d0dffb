package org.geysermc.event;

/** Stand-in for Geyser's event Cancellable. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
