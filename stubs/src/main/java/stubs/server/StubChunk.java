package stubs.server;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Stand-in server part: one chunk of a stand-in world. */
public record StubChunk(StubWorld world, int x, int z) implements Chunk {
    @Override
    public Entity[] getEntities() {
        return world.getEntities().stream().filter(entity -> {
            var location = ((StubEntity) entity).getLocation();
            return location.getBlockX() >> 4 == x && location.getBlockZ() >> 4 == z;
        }).toArray(Entity[]::new);
    }

    /**
     * Only records the plug-in in the stub world's ticket set for this chunk, whereas Bukkit also
     * loads the chunk.
     */
    @Override
    public boolean addPluginChunkTicket(Plugin plugin) { return world.tickets(x, z).add(plugin); }

    @Override
    public boolean removePluginChunkTicket(Plugin plugin) { return world.tickets(x, z).remove(plugin); }
}
