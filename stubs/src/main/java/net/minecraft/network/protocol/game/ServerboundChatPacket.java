package net.minecraft.network.protocol.game;

/** Stand-in for the packet a client sends with a chat line. */
public record ServerboundChatPacket(String message) {}
