package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.damage.DamageSource;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.projectiles.ProjectileSource;

/** Stand-in for Bukkit's Player, with the Paper and Spigot members both implementations call. */
public interface Player extends HumanEntity, CommandSender, ProjectileSource {
    String getName();

    boolean isOnline();

    /**
     * Spigot's Player has no such method, while this stub gives it to both modes.
     */
    void sendMessage(Component message);

    void setInvisible(boolean invisible);

    boolean isInvisible();

    void setSilent(boolean silent);

    boolean isSilent();

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    boolean canSee(Player player);

    Location getLocation();

    int getSendViewDistance();

    int getViewDistance();

    int getClientViewDistance();

    boolean isChunkSent(long chunkKey);

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean isOp();

    boolean isDead();

    boolean isOnGround();

    boolean isInsideVehicle();

    boolean isGliding();

    boolean isSwimming();

    boolean isInWater();

    boolean isInLava();

    boolean isSleeping();

    void setFireTicks(int ticks);

    int getFreezeTicks();

    float getFallDistance();

    void setFallDistance(float distance);

    EntityDamageEvent getLastDamageCause();

    int getNoDamageTicks();

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean flying);

    float getFlySpeed();

    void setFlySpeed(float speed);

    float getWalkSpeed();

    void setWalkSpeed(float speed);

    PlayerProfile getPlayerProfile();

    PlayerInventory getInventory();

    void setSpectatorTarget(Entity entity);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    void updateInventory();

    void damage(double amount, DamageSource source);

    int getTicksLived();
}
