package net.minecraft.network.protocol.game;

/** Stand-in for the packet a client sends when it interacts with an entity. */
public record ServerboundInteractPacket(int entityId) {}
