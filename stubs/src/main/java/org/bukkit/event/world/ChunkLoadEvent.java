package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's ChunkLoadEvent. */
public class ChunkLoadEvent extends Event {
    private final Chunk chunk;

    /**
     * Bukkit's constructor also takes whether the chunk is new.
     */
    public ChunkLoadEvent(Chunk chunk) { this.chunk = chunk; }

    public Chunk getChunk() { return chunk; }
}
