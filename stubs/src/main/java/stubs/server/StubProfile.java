/*
 * One mutable object serves as profile, textures and builder; builder calls change it and build()
 * copies it.
 */
package stubs.server;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.destroystokyo.paper.profile.ProfileProperty;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/** Stand-in server part: a game profile, as Spigot's PlayerProfile and as Paper's ResolvableProfile. */
public final class StubProfile implements PlayerProfile, PlayerTextures, ResolvableProfile, ResolvableProfile.Builder {
    private final List<ProfileProperty> properties = new ArrayList<>();
    private UUID uuid;
    private String name;
    private URL skinUrl;
    private SkinModel skinModel = SkinModel.CLASSIC;

    public StubProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public StubProfile copy() {
        StubProfile copy = new StubProfile(uuid, name);
        copy.properties.addAll(properties);
        copy.setSkin(skinUrl, skinModel);
        return copy;
    }

    public UUID uuid() { return uuid; }

    public String name() { return name; }

    public List<ProfileProperty> properties() { return properties; }

    public URL skinUrl() { return skinUrl; }

    public SkinModel skinModel() { return skinModel; }

    /**
     * Returns a copy, so skin edits on it miss this profile; Bukkit's textures write through.
     */
    @Override
    public PlayerTextures getTextures() { return copy(); }

    @Override
    public void setTextures(PlayerTextures textures) {
        StubProfile source = (StubProfile) textures;
        setSkin(source.skinUrl, source.skinModel);
    }

    @Override
    public void setSkin(URL skinUrl, SkinModel model) {
        this.skinUrl = skinUrl;
        this.skinModel = model;
    }

    @Override
    public Builder uuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public Builder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public Builder addProperty(ProfileProperty property) {
        properties.add(property);
        return this;
    }

    @Override
    public ResolvableProfile build() { return copy(); }
}
