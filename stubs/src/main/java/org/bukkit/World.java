package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;

/** Stand-in for Bukkit's World. */
public interface World {
    List<Entity> getEntities();

    boolean isChunkLoaded(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);

    Chunk getChunkAt(int x, int z);

    UUID getUID();

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
}
