package org.geysermc.geyser.api.bedrock.camera;

/** Stand-in for Geyser's GuiElement: parts of the Bedrock HUD. */
public enum GuiElement {
    HOTBAR
}
