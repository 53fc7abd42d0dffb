package org.geysermc.geyser.entity.type.player;

import java.util.UUID;

import org.geysermc.geyser.entity.type.LivingEntity;
import org.geysermc.geyser.session.GeyserSession;

import stubs.server.StubEntity;

/** Stand-in for Geyser's AvatarEntity: a player-shaped entity (a player or a mannequin) that wears a skin. */
public class AvatarEntity extends LivingEntity {
    public AvatarEntity(GeyserSession session, StubEntity javaEntity, long geyserId) { super(session, javaEntity, geyserId); }

    public UUID getUuid() { return javaEntity.getUniqueId(); }
}
