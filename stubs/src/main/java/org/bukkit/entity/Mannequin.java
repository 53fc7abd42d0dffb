package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.profile.PlayerProfile;

/**
 * Stand-in for the 1.21.9 Mannequin: one type for Paper and Spigot, so setProfile is Paper's
 * and setPlayerProfile, setCustomName and setHideDescription are Spigot's.
 */
public interface Mannequin extends Entity {
    void setProfile(ResolvableProfile profile);

    void setPlayerProfile(PlayerProfile profile);

    void customName(Component name);

    void setCustomName(String name);

    void setCustomNameVisible(boolean visible);

    void setDescription(Component description);

    void setHideDescription(boolean hide);

    void setImmovable(boolean immovable);

    void setAI(boolean ai);

    void setGravity(boolean gravity);

    void setCanPickupItems(boolean pickup);

    void setRemoveWhenFarAway(boolean remove);

    void setPersistent(boolean persistent);

    void setSilent(boolean silent);

    void setCollidable(boolean collidable);

    EntityEquipment getEquipment();
}
