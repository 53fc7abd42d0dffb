package org.geysermc.geyser.entity.type;

import java.util.EnumSet;
import java.util.Set;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;
import org.geysermc.geyser.session.GeyserSession;

import stubs.server.StubEntity;

/** Stand-in for Geyser's Entity: a Java entity as one Bedrock session sees it, with its flags. */
public class Entity {
    protected final GeyserSession session;
    protected final StubEntity javaEntity;
    private final long geyserId;
    private final Set<EntityFlag> flags = EnumSet.noneOf(EntityFlag.class);

    public Entity(GeyserSession session, StubEntity javaEntity, long geyserId) {
        this.session = session;
        this.javaEntity = javaEntity;
        this.geyserId = geyserId;
    }

    public boolean getFlag(EntityFlag flag) { return flags.contains(flag); }

    public void setFlag(EntityFlag flag, boolean value) {
        if (value) flags.add(flag);
        else flags.remove(flag);
    }

    /**
     * Sends on every call with all flags, while Geyser sends only metadata changed since the last
     * update.
     */
    public void updateBedrockMetadata() { session.sendUpstreamPacket(new SetEntityDataPacket(geyserId, Set.copyOf(flags))); }

    public long geyserId() { return geyserId; }
}
