package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's Chunk: a 16x16 column of a world. */
public interface Chunk {
    static long getChunkKey(int x, int z) {
        return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32;
    }

    Entity[] getEntities();

    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);
}
