/*
 * Keeps mannequin settings in fields; some setters store nothing, unlike Paper.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Location;
import org.bukkit.entity.Mannequin;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.profile.PlayerProfile;

/** Stand-in server part: the 1.21.9 Mannequin, a player-shaped entity showing a profile. */
public final class StubMannequin extends StubEntity implements Mannequin {
    private final StubEquipment equipment = new StubEquipment();
    private StubProfile profile;
    private String customName;
    private boolean customNameVisible;
    private boolean immovable;
    private boolean ai = true;
    private boolean gravity = true;
    private boolean silent;

    StubMannequin(Location location) { super(UUID.randomUUID(), location); }

    @Override
    public void setProfile(ResolvableProfile profile) { this.profile = (StubProfile) profile; }

    @Override
    public void setPlayerProfile(PlayerProfile profile) { this.profile = ((StubProfile) profile).copy(); }

    public StubProfile profile() { return profile; }

    /**
     * Keeps only a TextComponent's own content, dropping children and style; any other component
     * clears the name, unlike Paper, which stores the whole component.
     */
    @Override
    public void customName(Component name) { customName = name instanceof TextComponent text ? text.content() : null; }

    @Override
    public void setCustomName(String name) { customName = name; }

    /**
     * Gives null while the name is hidden, whereas Bukkit returns it regardless.
     */
    public String customName() { return customNameVisible ? customName : null; }

    @Override
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    @Override
    public void setDescription(Component description) {}

    @Override
    public void setHideDescription(boolean hide) {}

    @Override
    public void setImmovable(boolean immovable) { this.immovable = immovable; }

    public boolean isImmovable() { return immovable; }

    @Override
    public void setAI(boolean ai) { this.ai = ai; }

    public boolean hasAI() { return ai; }

    @Override
    public void setGravity(boolean gravity) { this.gravity = gravity; }

    public boolean hasGravity() { return gravity; }

    @Override
    public void setCanPickupItems(boolean pickup) {}

    @Override
    public void setRemoveWhenFarAway(boolean remove) {}

    @Override
    public void setPersistent(boolean persistent) {}

    @Override
    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isSilent() { return silent; }

    @Override
    public void setCollidable(boolean collidable) {}

    @Override
    public StubEquipment getEquipment() { return equipment; }

    /** A death: fires EntityDeathEvent with the equipment as drops, then removes the body. */
    public EntityDeathEvent die() {
        var drops = new ArrayList<ItemStack>(Arrays.asList(equipment.getArmorContents()));
        drops.add(equipment.getItemInMainHand());
        drops.add(equipment.getItemInOffHand());
        drops.removeIf(Objects::isNull);
        EntityDeathEvent event = StubServer.current().fire(new EntityDeathEvent(this, drops, 5));
        remove();
        return event;
    }

    @Override
    void applyDamage(EntityDamageEvent event) {
        super.applyDamage(event);
        if (health <= 0) die();
    }
}
