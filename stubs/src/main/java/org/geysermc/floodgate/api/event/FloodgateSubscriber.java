package org.geysermc.floodgate.api.event;

/** Stand-in for Floodgate's FloodgateSubscriber: one subscription to an event type. */
public interface FloodgateSubscriber<T> {
}
