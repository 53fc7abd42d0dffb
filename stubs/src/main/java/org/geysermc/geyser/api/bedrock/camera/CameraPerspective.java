package org.geysermc.geyser.api.bedrock.camera;

/** Stand-in for Geyser's CameraPerspective. */
public enum CameraPerspective {
    FIRST_PERSON, THIRD_PERSON
}
