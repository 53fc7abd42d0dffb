package org.geysermc.geyser.api.skin;

/** Stand-in for Geyser's Skin: a texture's id and its raw bytes. */
public record Skin(String textureUrl, byte[] skinData) {}
