package io.papermc.paper.datacomponent.item;

import java.util.UUID;

import com.destroystokyo.paper.profile.ProfileProperty;

import org.bukkit.profile.PlayerProfile;

import stubs.server.StubProfile;

/** Stand-in for Paper's ResolvableProfile: a profile a Mannequin shows. */
public interface ResolvableProfile {
    static Builder resolvableProfile() { return new StubProfile(null, null); }

    /**
     * Copies the stub profile; any other PlayerProfile type throws ClassCastException.
     */
    static ResolvableProfile resolvableProfile(PlayerProfile profile) { return ((StubProfile) profile).copy(); }

    /** Stand-in for Paper's ResolvableProfile.Builder. */
    interface Builder {
        Builder uuid(UUID uuid);

        Builder name(String name);

        Builder addProperty(ProfileProperty property);

        ResolvableProfile build();
    }
}
