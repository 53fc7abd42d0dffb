package org.geysermc.geyser.session.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.geysermc.geyser.entity.type.Entity;
import org.geysermc.geyser.entity.type.player.AvatarEntity;
import org.geysermc.geyser.session.GeyserSession;

import stubs.server.StubEntity;

/** Stand-in for Geyser's EntityCache: the Java entities a session tracks, those in its player's world. */
public final class EntityCache {
    private final GeyserSession session;
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    public EntityCache(GeyserSession session) { this.session = session; }

    /**
     * Looked up live in the player's world, limited to players and mannequins, unlike Geyser,
     * which reads its own entity cache.
     */
    public Entity getEntityByJavaId(int javaId) {
        if (javaId == session.javaPlayer().getEntityId()) return session.getPlayerEntity();
        var tracked = session.javaPlayer().getLocation().getWorld().getEntities().stream()
                .filter(entity -> entity.getEntityId() == javaId && (entity instanceof Mannequin || entity instanceof Player))
                .findFirst();
        if (tracked.isEmpty()) {
            entities.remove(javaId);
            return null;
        }
        return entities.computeIfAbsent(javaId, id -> new AvatarEntity(session, (StubEntity) tracked.get(), 2L + entities.size()));
    }
}
