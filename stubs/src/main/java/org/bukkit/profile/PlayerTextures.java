package org.bukkit.profile;

import java.net.URL;

/** Stand-in for Bukkit's PlayerTextures. */
public interface PlayerTextures {
    void setSkin(URL skinUrl, SkinModel model);

    /** Stand-in for Bukkit's PlayerTextures.SkinModel. */
    enum SkinModel {
        CLASSIC, SLIM
    }
}
