package org.cloudburstmc.protocol.bedrock.packet;

/** Stand-in for Cloudburst's BedrockPacket. */
public interface BedrockPacket {
}
