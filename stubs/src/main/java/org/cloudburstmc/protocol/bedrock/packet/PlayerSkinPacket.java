package org.cloudburstmc.protocol.bedrock.packet;

import java.util.UUID;

/** Stand-in for Cloudburst's PlayerSkinPacket: which entity shows which skin. */
public record PlayerSkinPacket(UUID uuid, String skinId) implements BedrockPacket {}
