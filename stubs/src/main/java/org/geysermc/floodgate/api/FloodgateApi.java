package org.geysermc.floodgate.api;

import org.geysermc.floodgate.api.event.FloodgateEventBus;

import stubs.server.StubServer;

/** Stand-in for Floodgate's FloodgateApi. */
public interface FloodgateApi {
    static FloodgateApi getInstance() { return StubServer.current().floodgate(); }

    FloodgateEventBus getEventBus();
}
