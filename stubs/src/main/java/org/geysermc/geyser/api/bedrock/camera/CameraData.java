package org.geysermc.geyser.api.bedrock.camera;

/** Stand-in for Geyser's CameraData: the camera a Bedrock client is told to use. */
public interface CameraData {
    void forceCameraPerspective(CameraPerspective perspective);

    CameraPerspective forcedCameraPerspective();

    void clearCameraInstructions();

    void hideElement(GuiElement... elements);

    void resetElement(GuiElement... elements);

    boolean isHudElementHidden(GuiElement element);
}
