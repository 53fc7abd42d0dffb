package org.cloudburstmc.protocol.bedrock.packet;

import java.util.Set;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

/** Stand-in for Cloudburst's SetEntityDataPacket: an entity's flags as the client will show them. */
public record SetEntityDataPacket(long runtimeEntityId, Set<EntityFlag> flags) implements BedrockPacket {}
