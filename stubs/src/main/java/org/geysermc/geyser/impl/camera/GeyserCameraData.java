/*
 * Only records the perspective and hidden elements; Geyser's GeyserCameraData also sends the
 * matching camera and HUD packets to the client.
 */
package org.geysermc.geyser.impl.camera;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.geysermc.geyser.api.bedrock.camera.CameraData;
import org.geysermc.geyser.api.bedrock.camera.CameraPerspective;
import org.geysermc.geyser.api.bedrock.camera.GuiElement;

/** Stand-in for Geyser's GeyserCameraData: the forced perspective and the hidden HUD elements. */
public final class GeyserCameraData implements CameraData {
    private final Set<GuiElement> hidden = EnumSet.noneOf(GuiElement.class);
    private CameraPerspective forcedPerspective;

    @Override
    public void forceCameraPerspective(CameraPerspective perspective) { forcedPerspective = perspective; }

    @Override
    public CameraPerspective forcedCameraPerspective() { return forcedPerspective; }

    @Override
    public void clearCameraInstructions() { forcedPerspective = null; }

    @Override
    public void hideElement(GuiElement... elements) { hidden.addAll(Arrays.asList(elements)); }

    @Override
    public void resetElement(GuiElement... elements) { Arrays.asList(elements).forEach(hidden::remove); }

    @Override
    public boolean isHudElementHidden(GuiElement element) { return hidden.contains(element); }
}
