package org.geysermc.floodgate.api.player;

import java.util.UUID;

/** Stand-in for Floodgate's FloodgatePlayer. */
public interface FloodgatePlayer {
    UUID getCorrectUniqueId();
}
