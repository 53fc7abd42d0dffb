/*
 * Holds player state in fields and routes moves, commands, game-mode changes and teleports through
 * server events; several behaviours are narrower than Paper's, as noted.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.netty.channel.Channel;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.minecraft.network.Connection;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;
import org.geysermc.geyser.session.GeyserSession;

/**
 * Stand-in server part: a connected player. Its state is what the server would track; the
 * public fields are conditions a test or run sets, as the game would.
 */
public final class StubPlayer extends StubEntity implements Player {
    private final StubServer server;
    private final String name;
    private final Connection connection;
    private final Channel client;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Set<UUID> hidden = new HashSet<>();
    private final Set<String> permissions = new HashSet<>();
    private final StubEquipment inventory = new StubEquipment();
    private GeyserSession bedrockSession;
    private GameMode gameMode = GameMode.SURVIVAL;
    private EntityDamageEvent lastDamageCause;
    private boolean op;
    private boolean dead;
    private boolean invisible;
    private boolean silent;
    private boolean allowFlight;
    private boolean flying;
    private float flySpeed = 0.1F;
    private float walkSpeed = 0.2F;
    private float fallDistance;
    private int noDamageTicks;
    private int ticksLived;
    public boolean onGround = true;
    public boolean inVehicle;
    public boolean gliding;
    public boolean swimming;
    public boolean inWater;
    public boolean sleeping;
    public int freezeTicks;

    StubPlayer(StubServer server, String name, Location location, Connection connection, Channel client) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.server = server;
        this.name = name;
        this.connection = connection;
        this.client = client;
    }

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOnline() { return server.player(getUniqueId()) == this; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.log().info("[" + name + " <-] " + message);
    }

    /**
     * Keeps only a TextComponent's top-level content, and other components as their toString,
     * where Paper sends the full component.
     */
    @Override
    public void sendMessage(Component message) { sendMessage(message instanceof TextComponent text ? text.content() : message.toString()); }

    /** Every message the player received. */
    public List<String> messages() { return messages; }

    /** Types a chat line; a command fires PlayerCommandPreprocessEvent, then runs unless cancelled. */
    public void chat(String line) {
        // Plain chat lines are dropped with no chat event, unlike Paper, which fires one and
        // broadcasts them.
        if (!line.startsWith("/")) return;
        PlayerCommandPreprocessEvent event = server.fire(new PlayerCommandPreprocessEvent(this, line));
        if (!event.isCancelled()) server.dispatch(this, event.getMessage().substring(1));
    }

    /** Walks to a place; false when a handler cancels the move. */
    public boolean move(Location to) {
        if (server.fire(new PlayerMoveEvent(this, to)).isCancelled()) return false;
        location = to.clone();
        return true;
    }

    /** Sends a packet from the client and waits until the server side has handled it. */
    public void send(Object packet) {
        client.writeAndFlush(packet).syncUninterruptibly();
        flush();
    }

    /** Waits for what is queued on the player's network event loop. */
    public void flush() { connection.channel().eventLoop().submit(() -> { }).syncUninterruptibly(); }

    /** The server-side handle, whose fields lead to the player's Netty channel. */
    public Object getHandle() { return connection; }

    public Connection connection() { return connection; }

    void disconnect() {
        client.close();
        connection.channel().close();
    }

    public GeyserSession bedrockSession() { return bedrockSession; }

    void setBedrockSession(GeyserSession session) { bedrockSession = session; }

    @Override
    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    @Override
    public boolean isInvisible() { return invisible; }

    @Override
    public void setSilent(boolean silent) { this.silent = silent; }

    @Override
    public boolean isSilent() { return silent; }

    @Override
    public void hidePlayer(Plugin plugin, Player player) { hidden.add(player.getUniqueId()); }

    @Override
    public void showPlayer(Plugin plugin, Player player) { hidden.remove(player.getUniqueId()); }

    @Override
    public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }

    @Override
    public int getSendViewDistance() { return StubServer.VIEW_DISTANCE; }

    @Override
    public int getViewDistance() { return StubServer.VIEW_DISTANCE; }

    @Override
    public int getClientViewDistance() { return StubServer.VIEW_DISTANCE; }

    /**
     * Counts a chunk as sent when it is loaded and within the fixed view distance of the player's
     * chunk, not by what was actually sent.
     */
    @Override
    public boolean isChunkSent(long chunkKey) {
        int x = (int) chunkKey;
        int z = (int) (chunkKey >> 32);
        return location.getWorld().isChunkLoaded(x, z) && Math.abs(x - (location.getBlockX() >> 4)) <= getSendViewDistance()
                && Math.abs(z - (location.getBlockZ() >> 4)) <= getSendViewDistance();
    }

    @Override
    public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode != gameMode && !server.fire(new PlayerGameModeChangeEvent(this, mode)).isCancelled()) gameMode = mode;
    }

    @Override
    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    /**
     * Grants only op status or explicitly added nodes; Bukkit also grants permissions whose
     * declared default is true.
     */
    @Override
    public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

    public void addPermission(String permission) { permissions.add(permission); }

    @Override
    public boolean isDead() { return dead; }

    @Override
    public boolean isOnGround() { return onGround; }

    @Override
    public boolean isInsideVehicle() { return inVehicle; }

    @Override
    public boolean isGliding() { return gliding; }

    @Override
    public boolean isSwimming() { return swimming; }

    @Override
    public boolean isInWater() { return inWater; }

    @Override
    public boolean isInLava() { return location.getBlock().getType() == Material.LAVA; }

    @Override
    public boolean isSleeping() { return sleeping; }

    @Override
    public int getFreezeTicks() { return freezeTicks; }

    @Override
    public float getFallDistance() { return fallDistance; }

    @Override
    public void setFallDistance(float distance) { fallDistance = distance; }

    @Override
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }

    @Override
    public int getNoDamageTicks() { return noDamageTicks; }

    @Override
    public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override
    public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean flying) {
        if (flying && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        this.flying = flying;
    }

    @Override
    public float getFlySpeed() { return flySpeed; }

    /**
     * Stores any value; Bukkit rejects speeds outside -1 to 1.
     */
    @Override
    public void setFlySpeed(float speed) { flySpeed = speed; }

    @Override
    public float getWalkSpeed() { return walkSpeed; }

    @Override
    public void setWalkSpeed(float speed) { walkSpeed = speed; }

    @Override
    public PlayerProfile getPlayerProfile() { return new StubProfile(getUniqueId(), name); }

    @Override
    public StubEquipment getInventory() { return inventory; }

    @Override
    public void setSpectatorTarget(Entity entity) {
        // Only checks the game mode; the target is ignored, so the camera never changes.
        if (gameMode != GameMode.SPECTATOR) throw new IllegalArgumentException("Player must be in spectator mode");
    }

    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (server.fire(new PlayerTeleportEvent(this, to, cause)).isCancelled()) return false;
        location = to.clone();
        return true;
    }

    @Override
    public void updateInventory() {}

    @Override
    public void damage(double amount, DamageSource source) { server.damage(new EntityDamageEvent(this, amount, source)); }

    @Override
    void applyDamage(EntityDamageEvent event) {
        super.applyDamage(event);
        lastDamageCause = event;
        noDamageTicks = 20;
        // Marks the player dead without firing PlayerDeathEvent, which Paper fires on death.
        if (health <= 0) dead = true;
    }

    /** Dies without a damage event, as /kill does. */
    public void kill() {
        health = 0;
        dead = true;
    }

    /** Respawns a dead player where PlayerRespawnEvent's handlers say. */
    public void respawn() {
        PlayerRespawnEvent event = server.fire(new PlayerRespawnEvent(this, server.spawnLocation()));
        location = event.getRespawnLocation().clone();
        // Always restores 20 health rather than the player's maximum.
        health = 20;
        dead = false;
    }

    @Override
    public int getTicksLived() { return ticksLived; }

    void tick() {
        ticksLived++;
        if (noDamageTicks > 0) noDamageTicks--;
        if (getFireTicks() > 0) setFireTicks(getFireTicks() - 1);
    }
}
