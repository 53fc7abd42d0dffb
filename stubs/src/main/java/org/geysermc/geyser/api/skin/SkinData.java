package org.geysermc.geyser.api.skin;

/** Stand-in for Geyser's SkinData. */
public record SkinData(Skin skin) {}
