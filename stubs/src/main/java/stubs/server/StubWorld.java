/*
 * Keeps entities, loaded chunk keys, plug-in tickets and placed blocks in memory; nothing is
 * generated, so unset blocks read as air.
 */
package stubs.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.Plugin;

/** Stand-in server part: a world with entities, chunks that load and hold plug-in tickets, and blocks. */
public final class StubWorld implements World {
    private final StubServer server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();
    private final Map<List<Integer>, Material> blocks = new HashMap<>();

    StubWorld(StubServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public String name() { return name; }

    @Override
    public List<Entity> getEntities() { return List.copyOf(entities); }

    @Override
    public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(Chunk.getChunkKey(x, z)); }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        // Already complete when returned; Paper may finish it later on the main thread.
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        StubChunk chunk = new StubChunk(this, x, z);
        if (loadedChunks.add(Chunk.getChunkKey(x, z))) server.fire(new ChunkLoadEvent(chunk));
        return chunk;
    }

    /** Unloads a chunk, as the server does when no player or ticket keeps it; false when a ticket holds it. */
    public boolean unloadChunk(int x, int z) {
        return tickets(x, z).isEmpty() && loadedChunks.remove(Chunk.getChunkKey(x, z));
    }

    /** The plug-ins holding a ticket on the chunk. */
    public Set<Plugin> tickets(int x, int z) { return tickets.computeIfAbsent(Chunk.getChunkKey(x, z), key -> new HashSet<>()); }

    @Override
    public UUID getUID() { return uid; }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        if (type != Mannequin.class) throw new IllegalArgumentException("The stand-in world spawns only mannequins");
        location.getChunk();
        T entity = type.cast(new StubMannequin(location));
        function.accept(entity);
        entities.add(entity);
        return entity;
    }

    void removeEntity(Entity entity) { entities.remove(entity); }

    public Block getBlockAt(int x, int y, int z) {
        return () -> blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) { blocks.put(List.of(x, y, z), type); }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
