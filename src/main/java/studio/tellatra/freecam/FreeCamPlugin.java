/*
 * Runs a timed free-camera mode: /fc saves the player's position, game mode, flight and speeds to
 * recovery.yml, leaves a mannequin body in their place, hides the player and switches them to
 * spectator. A repeating task started in onEnable checks each session every 10 ticks. It keeps the
 * player hidden, updates a boss-bar countdown, loads chunks around the camera, and ends the
 * session on expiry, when the body disappears or when the feature is disabled. endCamera teleports
 * back, restores the saved state, removes the body and writes a cooldown. If the player is dead or
 * a teleport or mode change is refused, it returns false and leaves the session in place for a
 * later retry. Event handlers cancel nearly every action by a camera player, pass hits and fire on
 * the body on to its owner, and let the plugin's own teleports and mode changes through via the
 * teleporting set. Saved homes left by a disconnect or restart are replayed on enable, join,
 * respawn and /fc.
 */
package studio.tellatra.freecam;

import com.destroystokyo.paper.event.player.PlayerStartSpectatingEntityEvent;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The hosting JavaPlugin supplies server, config, logger and scheduler access through the small
 * delegating helpers below. onEnable registers this object as the event listener and as the /fc
 * executor, and close tears down whatever sessions are still open.
 */
public final class FreeCamPlugin implements AutoCloseable, CommandExecutor, Listener {

    private final JavaPlugin plugin;
    /**
     * Keyed by player UUID; having an entry is what isInCamera and every cancelling handler test,
     * so an entry must be removed only after the player's state has been restored.
     */
    private final Map<UUID, CameraSession> sessions = new HashMap<>();
    /**
     * Maps a body mannequin's entity UUID to its owner's UUID, so damage, fire and death events on
     * the body can find the player, and removeOrphanBody can tell live bodies from leftovers.
     */
    private final Map<UUID, UUID> bodyOwners = new HashMap<>();
    /**
     * Holds players whose teleport, game-mode or spectator change is being made by this plugin.
     * Entries are added just before the change and removed in a finally block, so the teleport,
     * mode and spectate handlers do not cancel the plugin's own actions.
     */
    private final Set<UUID> teleporting = new HashSet<>();
    /**
     * Per player, maps a message category (the text with digit runs replaced by #) to the last
     * send time in epoch milliseconds; dropped on quit.
     */
    private final Map<UUID, Map<String, Long>> messageCooldowns = new HashMap<>();
    /**
     * Keys of the form worldUID:chunkX:chunkZ for async chunk loads still in flight;
     * loadCameraChunks never lets this set grow past 24.
     */
    private final Set<String> pendingChunks = new HashSet<>();
    /**
     * Players for whom a range-limit end is already scheduled, so a burst of move events in one
     * tick queues only one task.
     */
    private final Set<UUID> rangeLimitPending = new HashSet<>();
    /**
     * Loaded from recovery.yml. It stores, under players.<uuid>, the home location, mode, flight,
     * flying, fly and walk speed, the invisible and silent flags, and cooldown-until in epoch
     * milliseconds. A present home means the player has not yet been restored.
     */
    private YamlConfiguration recoveryConfig;
    private File recoveryFile;
    /**
     * Persistent-data key written on every spawned body; it identifies bodies even after a
     * restart, when bodyOwners starts empty.
     */
    private NamespacedKey bodyOwnerKey;
    private int durationSeconds;
    private int cooldownSeconds;
    private int maxDistance;
    private boolean enabled;
    private boolean allMembers;
    private boolean loadCameraChunks;
    private boolean toggleMessages;
    /**
     * Both stay null when Geyser-Spigot is missing or disabled, or when the adapter constructor
     * throws; every use is guarded by a null check.
     */
    private GeyserSkinBridge geyserSkins;
    private GeyserCameraController geyserCamera;
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    /**
     * Per-player activation timing text in milliseconds, shown only by /fc debug.
     */
    private final Map<UUID, String> timings = new HashMap<>();
    /**
     * Label of where the current body skin came from, shown by /fc debug; startCamera resets it to
     * Paper-profile.
     */
    private final Map<UUID, String> skinSource = new HashMap<>();
    private SkinApplyListener floodgateHook;
    private SkinsRestorerBridge skinsRestorerHook;
    /**
     * Textures received from the Floodgate hook. They take priority over a SkinsRestorer lookup
     * and are kept without a session so a later startCamera can use them; dropped on quit.
     */
    private final Map<UUID, SkinTextures> skinTextures = new HashMap<>();

    public FreeCamPlugin(JavaPlugin plugin) { this.plugin = plugin; }
    private Server server() { return plugin.getServer(); }
    private FileConfiguration config() { return plugin.getConfig(); }
    private Logger logger() { return plugin.getLogger(); }
    private File dataFolder() { return plugin.getDataFolder(); }
    private PluginDescriptionFile description() { return plugin.getDescription(); }
    private PluginCommand command(String name) { return plugin.getCommand(name); }
    private boolean pluginEnabled() { return plugin.isEnabled(); }
    private void reloadPluginConfig() { plugin.reloadConfig(); }
    private void saveDefaultConfig() { plugin.saveDefaultConfig(); }

    /**
     * Order matters here: settings and the body key come before anything that reads them, and
     * recovery.yml is loaded before restoreFromRecovery replays saved homes.
     */
    public void onEnable() {
        saveDefaultConfig();
        loadSettings();
        bodyOwnerKey = new NamespacedKey(plugin, "body-owner");
        recoveryFile = new File(dataFolder(), "recovery.yml");
        recoveryConfig = YamlConfiguration.loadConfiguration(recoveryFile);
        server().getPluginManager().registerEvents(this, plugin);
        // Fails immediately with a NullPointerException if the plugin description declares no fc
        // command.
        Objects.requireNonNull(command("fc")).setExecutor(this);
        // bodyOwners is still empty at this point, so every tagged mannequin already present in a
        // loaded world counts as an orphan and is removed.
        Bukkit.getWorlds().forEach(world -> world.getEntities().forEach(this::removeOrphanBody));
        hookSkinPlugins();
        // Players already online when the plugin enables, and who still have a saved home, are
        // returned to it.
        Bukkit.getOnlinePlayers().forEach(this::restoreFromRecovery);
        // First run after 1 tick, then every 10 ticks, which is half a second at 20 ticks per
        // second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickCameras, 1L, 10L);
        logger().warning("PREVIEW: mannequin proxy body; hostile mobs may ignore it. Test Java and Geyser before public use.");
    }

    /**
     * Each optional integration is built inside its own try, so a missing or incompatible API only
     * leaves that hook null and is logged, without stopping the others. Floodgate and
     * SkinsRestorer are only attempted when those plugins are enabled.
     */
    private void hookSkinPlugins() {
        Plugin geyser = server().getPluginManager().getPlugin("Geyser-Spigot");
        if (geyser != null && geyser.isEnabled()) {
            try {
                this.geyserSkins = new GeyserSkinBridge(geyser);
                logger().info("Local Geyser mannequin Bedrock skin adapter ready.");
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                logger().warning("Local Geyser mannequin skin adapter unavailable; /fc debug shows fallback.");
            }
            try {
                this.geyserCamera = new GeyserCameraController(geyser);
                logger().info("Local Geyser first-person/empty-equipment camera adapter ready.");
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                logger().warning("Local Geyser camera adapter unavailable: " + exception.getClass().getSimpleName());
            }
        }
        if (server().getPluginManager().isPluginEnabled("floodgate")) {
            try {
                // The callback moves its work onto the main thread with runTask before touching
                // the maps. It stores textures even when the player has no session, and reapplies
                // them at once only when a session with a valid body exists. The pluginEnabled
                // check avoids scheduling against a disabled plugin.
                this.floodgateHook = new SkinApplyListener((uuid, textures) -> {
                    if (!pluginEnabled()) return;
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        this.skinTextures.put(uuid, textures);
                        this.skinSource.put(uuid, "Floodgate-textures");
                        CameraSession session = this.sessions.get(uuid);
                        Player player = Bukkit.getPlayer(uuid);
                        if (session != null && player != null && session.body().isValid()) {
                            applySkinTextures(player, session.body(), textures);
                        }
                    });
                });
                logger().info("Optional Floodgate skin hook enabled. Rejoin after plugin update to capture skins.");
            } catch (LinkageError | RuntimeException exception) {
                logger().warning("Floodgate skin API unavailable; using Paper profile skins.");
            }
        }
        if (server().getPluginManager().isPluginEnabled("SkinsRestorer")) {
            try {
                this.skinsRestorerHook = new SkinsRestorerBridge();
                logger().info("Optional SkinsRestorer 15 skin hook enabled.");
            } catch (LinkageError | RuntimeException exception) {
                logger().warning("SkinsRestorer skin API unavailable; using Paper profile skins.");
            }
        }
    }
    /**
     * Does nothing when the body is invalid or the texture value is null or blank. The signature
     * is attached only when present, and the profile carries the player's UUID and name so the
     * body shows that player.
     */
    private void applySkinTextures(Player player, Mannequin body, SkinTextures textures) {
        if (!body.isValid() || textures.value() == null || textures.value().isBlank()) return;
        ProfileProperty property = textures.signature() == null || textures.signature().isBlank()
                ? new ProfileProperty("textures", textures.value())
                : new ProfileProperty("textures", textures.value(), textures.signature());
        body.setProfile(ResolvableProfile.resolvableProfile()
                .uuid(player.getUniqueId())
                .name(player.getName())
                .addProperty(property)
                .build());
    }

    /**
     * Floodgate textures already held are used synchronously and win outright. Otherwise, if
     * SkinsRestorer is hooked, the lookup runs off the main thread and its result is applied back
     * on the main thread. With neither, the Paper profile set at spawn stays.
     */
    private void applySkin(Player player, CameraSession session) {
        UUID uuid = player.getUniqueId();
        SkinTextures textures = this.skinTextures.get(uuid);
        if (textures != null) {
            this.skinSource.put(uuid, "Floodgate-textures");
            applySkinTextures(player, session.body(), textures);
            return;
        }
        SkinsRestorerBridge bridge = this.skinsRestorerHook;
        if (bridge == null) return;
        // Name and UUID are captured here so the async task does not read from the Player object.
        String name = player.getName();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                var optional = bridge.fetchSkin(uuid, name);
                if (optional.isPresent() && pluginEnabled()) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // The identity check skips results for a session that has ended or been
                        // replaced, and the containsKey check lets Floodgate textures that arrived
                        // during the lookup keep priority.
                        if (this.sessions.get(uuid) == session && player.isOnline() && !this.skinTextures.containsKey(uuid)) {
                            this.skinSource.put(uuid, "SkinsRestorer-textures");
                            applySkinTextures(player, session.body(), optional.get());
                        }
                    });
                }
            } catch (Exception | LinkageError exception) {
                logger().warning("Optional skin lookup failed; retaining Paper profile skin.");
            }
        });
    }

    /**
     * Defaults and bounds: duration 45 s within 1–3600, cooldown 30 s within 0–86400, max distance
     * 0 within 0–30,000,000, where 0 turns off only the distance part of the range check.
     */
    private void loadSettings() {
        enabled = config().getBoolean("enabled", true);
        allMembers = config().getBoolean("all-members", true);
        durationSeconds = MathUtils.clamp(config().getInt("duration-seconds", 45), 1, 3_600);
        cooldownSeconds = MathUtils.clamp(config().getInt("cooldown-seconds", 30), 0, 86_400);
        maxDistance = MathUtils.clamp(config().getInt("max-distance-blocks", 0), 0, 30_000_000);
        loadCameraChunks = config().getBoolean("load-camera-chunks", true);
        toggleMessages = config().getBoolean("toggle-messages", true);
    }
    /**
     * Returns false on an IOException after logging it. startCamera refuses to start a session in
     * that case, because the saved home is what makes recovery possible.
     */
    private boolean saveRecovery() { try { recoveryConfig.save(recoveryFile); return true; }
        catch (IOException exception) { logger().log(Level.SEVERE, "Cannot save recovery state; freecam stopped for safety", exception); return false; } }

    /**
     * For example, a UUID u gives players.u, so the home lives at players.u.home.
     */
    private static String playerKey(UUID uuid) { return "players." + uuid; }

    private void sendMessage(Player player, String message) { player.sendMessage(Component.text("[FreeCam] " + message)); }
    private void sendToggleMessage(Player player, boolean enabled) {
        if (toggleMessages) player.sendMessage(Component.text("FreeCam " + (enabled ? "enabled" : "disabled")));
    }

    /**
     * Hides the player from every other online player; players who join later are hidden by the
     * join handler, and tickCameras re-hides anyone who can see them again.
     */
    private void applyCameraState(Player player) {
        player.setInvisible(true);
        player.setSilent(true);
        for (Player other : Bukkit.getOnlinePlayers()) if (!other.equals(player)) other.hidePlayer(plugin, player);
    }

    /**
     * Restores the invisible and silent flags saved before the camera started, defaulting to
     * false, and shows the player to everyone again.
     */
    private void restoreVisibility(Player player) {
        player.setInvisible(recoveryConfig.getBoolean(playerKey(player.getUniqueId()) + ".invisible", false));
        player.setSilent(recoveryConfig.getBoolean(playerKey(player.getUniqueId()) + ".silent", false));
        for (Player other : Bukkit.getOnlinePlayers()) if (!other.equals(player)) other.showPlayer(plugin, player);
    }

    /**
     * Digit runs become #, so "Wait 12s…" and "Wait 11s…" share one category. Each category is
     * sent at most once per 30,000 ms per player, and the timestamp is stored only when the
     * message is actually sent.
     */
    private void sendThrottled(Player player, String message) {
        String category = message.replaceAll("[0-9]+", "#");
        long now = System.currentTimeMillis();
        Map<String, Long> cooldowns = messageCooldowns.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>());
        if (now - cooldowns.getOrDefault(category, 0L) < 30_000L) return;
        cooldowns.put(category, now);
        player.sendMessage(Component.text("[FreeCam] " + message));
    }

    /**
     * Queues async loads of unloaded chunks around the camera, nearest rings first, with at most
     * 24 loads in flight across all players. The radius is the player's send view distance held
     * between 2 and 6.
     */
    private void loadCameraChunks(Player player) {
        if (!loadCameraChunks || pendingChunks.size() >= 24) return;
        Location location = player.getLocation();
        World world = location.getWorld();
        // The arithmetic shift gives the chunk index with floor rounding: block 37 is chunk 2, and
        // block -1 is chunk -1.
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;
        int radius = MathUtils.clamp(player.getSendViewDistance(), 2, 6);
        for (int step = 0; step <= radius; step++) {
            for (int x = -step; x <= step; x++) {
                for (int z = -step; z <= step; z++) {
                    // Keeps only cells exactly step chunks away in Chebyshev distance, so each
                    // pass covers one square ring. Radius 2 walks 1 + 8 + 16 = 25 chunks from the
                    // center out.
                    if (Math.max(Math.abs(x), Math.abs(z)) != step) continue;
                    int chunkX = centerX + x;
                    int chunkZ = centerZ + z;
                    if (world.isChunkLoaded(chunkX, chunkZ) || pendingChunks.size() >= 24) continue;
                    String key = world.getUID() + ":" + chunkX + ":" + chunkZ;
                    // add returns false when the same chunk is already in flight, so it is not
                    // requested twice.
                    if (!pendingChunks.add(key)) continue;
                    world.getChunkAtAsync(chunkX, chunkZ, true).whenComplete((chunk, failure) -> {
                        // The key is removed on the main thread whether the load succeeded or
                        // failed, freeing a slot under the cap of 24.
                        if (pluginEnabled()) Bukkit.getScheduler().runTask(plugin, () -> pendingChunks.remove(key));
                    });
                }
            }
        }
    }

    /**
     * Handles /fc debug for players, /fc reload for holders of tcfreecam.admin, and bare /fc as a
     * toggle. Any other argument count returns false so the server prints the command's usage.
     */
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("debug")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("Use /fc debug in-game.");
                return true;
            }
            UUID uuid = player.getUniqueId();
            CameraSession session = sessions.get(uuid);
            Location location = player.getLocation();
            int loaded = 0;
            int sent = 0;
            int centerX = location.getBlockX() >> 4;
            int centerZ = location.getBlockZ() >> 4;
            // Checks the 5×5 block of chunks centered on the camera, so both counts are out of 25.
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                if (location.getWorld().isChunkLoaded(centerX + x, centerZ + z)) loaded++;
                if (player.isChunkSent(Chunk.getChunkKey(centerX + x, centerZ + z))) sent++;
            }
            sendMessage(player, "Debug v" + description().getVersion() + " active=" + (session != null) + " mode=" + player.getGameMode());
            sendMessage(player, "Camera=" + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ()
                    + " nearby-loaded=" + loaded + "/25 sent-to-Geyser/Java=" + sent + "/25");
            sendMessage(player, "Skin=" + skinSource.getOrDefault(uuid, "Paper-profile") + " local-Geyser="
                    + (geyserSkins == null ? "unavailable" : geyserSkins.getStatus(uuid)));
            sendMessage(player, "Activation=" + timings.getOrDefault(uuid, "not-measured") + " ms; server tick="
                    + Math.round(Bukkit.getAverageTickTime()) + "ms");
            sendMessage(player, "Camera-visibility=" + (geyserCamera == null ? "no-local-Geyser" : geyserCamera.getStatus(uuid)));
            sendMessage(player, "View/send/client=" + player.getViewDistance() + "/" + player.getSendViewDistance()
                    + "/" + player.getClientViewDistance() + " pending=" + pendingChunks.size());
            Plugin geyser = server().getPluginManager().getPlugin("Geyser-Spigot");
            sendMessage(player, "Geyser=" + (geyser == null ? "not-local" : geyser.getPluginMeta().getVersion())
                    + " server=" + Bukkit.getMinecraftVersion());
            if (session != null) {
                sendMessage(player, "Time-left=" + MathUtils.ceilSecondsFromMillis(session.expiresAt(), System.currentTimeMillis())
                        + "s body=" + session.location().getBlockX() + "," + session.location().getBlockY() + "," + session.location().getBlockZ());
            }
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("tcfreecam.admin")) {
                sender.sendMessage("No permission.");
                return true;
            }
            // Re-reads config.yml and then the cached fields; hooks, the tick task and sessions
            // already running are left as they are.
            reloadPluginConfig();
            loadSettings();
            sender.sendMessage("FreeCam config reloaded.");
            return true;
        }
        if (args.length != 0) return false;
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Use /fc in-game.");
            return true;
        }
        // With an open session /fc closes it. With a saved home but no session, which happens
        // after a disconnect or restart, /fc retries recovery instead of starting a new camera.
        if (sessions.containsKey(player.getUniqueId())) { endCamera(player, "Camera closed."); return true; }
        if (recoveryConfig.contains(playerKey(player.getUniqueId()) + ".home")) { restoreFromRecovery(player); return true; }
        startCamera(player);
        return true;
    }

    /**
     * Refuses to start unless the feature is on, the player is allowed, the cooldown has passed,
     * and the player is standing safely and not recently hurt. It then saves recovery data, spawns
     * the body, registers the session and switches to spectator. Timestamps taken along the way
     * feed /fc debug.
     */
    private void startCamera(Player player) {
        long start = System.nanoTime();
        UUID uuid = player.getUniqueId();
        String key = playerKey(uuid);
        if (!enabled) { sendThrottled(player, "FreeCam is disabled in the server config."); return; }
        if (!allMembers && !player.isOp() && !player.hasPermission("tcfreecam.admin")) {
            sendThrottled(player, "You do not have permission to use FreeCam."); return;
        }
        // cooldown-until is 0 when never set, which gives no wait. Otherwise this is the remaining
        // time rounded up to seconds by MathUtils.
        long cooldown = MathUtils.ceilSecondsFromMillis(recoveryConfig.getLong(key + ".cooldown-until"), System.currentTimeMillis());
        if (cooldown > 0) { sendThrottled(player, "Wait " + cooldown + "s before using /fc again."); return; }
        if (player.getGameMode() == GameMode.SPECTATOR) { sendThrottled(player, "Return to survival, adventure or creative mode before using /fc."); return; }
        if (player.isDead() || !player.isOnGround() || player.isInsideVehicle() || player.isGliding()
                || player.isSwimming() || player.isInWater() || player.isInLava() || player.isSleeping()
                || player.getFireTicks() > 0 || player.getFreezeTicks() > 0 || player.getFallDistance() > 0) {
            sendThrottled(player, "Stand safely on dry ground before using /fc."); return;
        }
        // Catches the invulnerability window that follows a hit.
        if (player.getLastDamageCause() != null && player.getNoDamageTicks() > 0) { sendThrottled(player, "Wait until you are no longer taking damage."); return; }

        // The home and prior state are written and saved before anything changes, so a crash after
        // this point still leaves enough on disk to restore the player.
        Location origin = player.getLocation().clone();
        recoveryConfig.set(key + ".home", origin);
        recoveryConfig.set(key + ".mode", player.getGameMode().name());
        recoveryConfig.set(key + ".flight", player.getAllowFlight());
        recoveryConfig.set(key + ".flying", player.isFlying());
        recoveryConfig.set(key + ".fly-speed", player.getFlySpeed());
        recoveryConfig.set(key + ".walk-speed", player.getWalkSpeed());
        recoveryConfig.set(key + ".invisible", player.isInvisible());
        recoveryConfig.set(key + ".silent", player.isSilent());
        if (!saveRecovery()) { sendThrottled(player, "Recovery data could not be saved. Camera not started."); return; }
        long saved = System.nanoTime();

        Mannequin body = null;
        try {
            // The consumer runs before the entity is added to the world, so the body already
            // carries the owner tag and its settings when others first see it.
            // setPersistent(false) keeps it out of chunk saves, and armor and hand items are
            // cloned before being handed to the equipment.
            body = origin.getWorld().spawn(origin, Mannequin.class, entity -> {
                entity.getPersistentDataContainer().set(bodyOwnerKey, PersistentDataType.STRING, uuid.toString());
                entity.setProfile(ResolvableProfile.resolvableProfile(player.getPlayerProfile()));
                entity.customName(Component.text(player.getName()));
                entity.setCustomNameVisible(true);
                entity.setDescription(null);
                entity.setImmovable(true);
                entity.setAI(false);
                entity.setGravity(false);
                entity.setCanPickupItems(false);
                entity.setRemoveWhenFarAway(false);
                entity.setPersistent(false);
                entity.setSilent(true);
                entity.setCollidable(true);
                EntityEquipment equipment = entity.getEquipment();
                equipment.setArmorContents(Arrays.stream(player.getInventory().getArmorContents())
                        .map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new));
                equipment.setItemInMainHand(player.getInventory().getItemInMainHand().clone());
                equipment.setItemInOffHand(player.getInventory().getItemInOffHand().clone());
            });
            long bodySpawned = System.nanoTime();
            // Keeps the body's chunk loaded while the player is elsewhere; releaseChunkTicket
            // removes it later.
            origin.getChunk().addPluginChunkTicket(plugin);
            // expiresAt is in epoch milliseconds: with a 45 s duration it is now + 45,000.
            CameraSession session = new CameraSession(origin, player.getGameMode(), player.getAllowFlight(),
                    player.isFlying(), player.getFlySpeed(), player.getWalkSpeed(), body,
                    System.currentTimeMillis() + durationSeconds * 1_000L);
            sessions.put(uuid, session);
            bodyOwners.put(body.getUniqueId(), uuid);
            skinSource.put(uuid, "Paper-profile");
            BossBar bar = Bukkit.createBossBar("FreeCam: " + durationSeconds + "s", BarColor.BLUE, BarStyle.SOLID);
            bar.addPlayer(player);
            bossBars.put(uuid, bar);
            applyCameraState(player);
            // The mode handler lets the change through only while the UUID is in teleporting; the
            // finally block removes it even if setGameMode throws.
            teleporting.add(uuid);
            try { player.setGameMode(GameMode.SPECTATOR); } finally { teleporting.remove(uuid); }
            // setGameMode can be cancelled by another listener, so the resulting mode is checked
            // and the session fully undone if it did not change.
            if (player.getGameMode() != GameMode.SPECTATOR) {
                endCamera(player, "Another plugin blocked the camera."); return;
            }
            long spectating = System.nanoTime();
            if (geyserCamera != null) geyserCamera.lockFirstPerson(uuid);
            applySkin(player, session);
            if (geyserSkins != null) {
                geyserSkins.applySkin(uuid, session.body().getEntityId(), session.body().getUniqueId());
                // Skin pushes are repeated 1, 2, 4, 8 and 16 ticks later. Each one runs only if
                // this same session is still current and its body is valid.
                for (long delay : new long[]{1L, 2L, 4L, 8L, 16L}) {
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (this.sessions.get(uuid) == session && session.body().isValid()) {
                            this.geyserSkins.applySkin(uuid, session.body().getEntityId(), session.body().getUniqueId());
                        }
                    }, delay);
                }
            }
            long done = System.nanoTime();
            // Nanosecond differences divided by 1,000,000 give milliseconds. For example, save=3
            // means about 3 ms went to checks and writing recovery.yml.
            timings.put(uuid, "total=" + (done - start) / 1_000_000L + ",save=" + (saved - start) / 1_000_000L
                    + ",body=" + (bodySpawned - saved) / 1_000_000L + ",mode=" + (spectating - bodySpawned) / 1_000_000L);
            // Adds the delay until the next tick, measured from the moment done was taken.
            Bukkit.getScheduler().runTask(plugin, () -> {
                String existing = timings.get(uuid);
                if (existing != null) timings.put(uuid, existing + ",next-tick=" + (System.nanoTime() - done) / 1_000_000L);
            });
            sendToggleMessage(player, true);
        } catch (RuntimeException exception) {
            if (body != null) body.remove();
            logger().log(Level.SEVERE, "Could not start free camera", exception);
            if (sessions.containsKey(uuid)) endCamera(player, "Camera could not start.");
            else {
                recoveryConfig.set(key + ".home", null);
                saveRecovery();
                sendThrottled(player, "Camera could not start.");
            }
        }
    }

    /**
     * Returns true when there was no session or when restore finished, and false when the player
     * is dead or a teleport or mode change was refused. On false the session stays intact so a
     * later call can retry; an expired session is retried on each tickCameras run.
     */
    private boolean endCamera(Player player, String message) {
        CameraSession session = sessions.get(player.getUniqueId());
        if (session == null) return true;
        // While dead the player cannot be teleported; the respawn handler sends them to the saved
        // home and calls this again a tick later.
        if (player.isDead()) return false;
        UUID uuid = player.getUniqueId();
        teleporting.add(uuid);
        try {
            // Clears any spectator target before the return teleport, inside the teleporting
            // window.
            if (player.getGameMode() == GameMode.SPECTATOR) player.setSpectatorTarget(null);
            if (!player.teleport(session.location(), PlayerTeleportEvent.TeleportCause.PLUGIN)) {
                sendThrottled(player, "Return teleport blocked by another plugin. Camera recovery will retry."); return false;
            }
            player.setGameMode(session.gameMode());
            if (player.getGameMode() != session.gameMode()) { sendThrottled(player, "Game mode recovery was blocked. Recovery will retry."); return false; }
            player.setAllowFlight(session.allowFlight());
            // Flying is restored only if flight is allowed, since flying without allowFlight
            // cannot be set.
            player.setFlying(session.allowFlight() && session.flying());
            player.setFlySpeed(session.flySpeed());
            player.setWalkSpeed(session.walkSpeed());
            player.setFallDistance(0);
            restoreVisibility(player);
            if (geyserCamera != null) geyserCamera.restoreCamera(uuid, player.isInvisible());
            player.updateInventory();
            BossBar bar = bossBars.remove(uuid);
            if (bar != null) bar.removeAll();
            if (geyserSkins != null) geyserSkins.clearPending(session.body().getUniqueId());
            // The session is removed before releaseChunkTicket runs, so the ending session no
            // longer counts as needing its own chunk.
            sessions.remove(uuid);
            rangeLimitPending.remove(uuid);
            bodyOwners.remove(session.body().getUniqueId());
            session.body().remove();
            releaseChunkTicket(session.location());
            recoveryConfig.set(playerKey(uuid) + ".home", null);
            // Writes the cooldown as an absolute time, for example now + 30,000 ms with the
            // default 30 s.
            recoveryConfig.set(playerKey(uuid) + ".cooldown-until", System.currentTimeMillis() + cooldownSeconds * 1_000L);
            saveRecovery();
            // The two normal endings use the optional toggle message; every other reason is shown
            // as a throttled notice.
            if (!message.equals("Camera closed.") && !message.equals("Time is up. Returned to your body.")) sendThrottled(player, message);
            else sendToggleMessage(player, false);
            return true;
        } finally { teleporting.remove(uuid); }
    }

    /**
     * Removes the plugin's ticket on the body's chunk only when no remaining session's body is in
     * the same world and chunk coordinates, since one ticket serves all bodies in that chunk.
     */
    private void releaseChunkTicket(Location location) {
        boolean stillNeeded = sessions.values().stream().anyMatch(session ->
                session.location().getWorld().equals(location.getWorld())
                        && session.location().getBlockX() >> 4 == location.getBlockX() >> 4
                        && session.location().getBlockZ() >> 4 == location.getBlockZ() >> 4);
        if (!stillNeeded) location.getChunk().removePluginChunkTicket(plugin);
    }

    /**
     * Replays a saved home when no session is held in memory, after a disconnect or restart. It
     * mirrors endCamera but reads everything from recovery.yml and stops quietly when there is no
     * home or the player is dead. On a refused teleport or mode change the home is kept, so /fc or
     * the next join can retry.
     */
    private void restoreFromRecovery(Player player) {
        String key = playerKey(player.getUniqueId());
        Location home = recoveryConfig.getLocation(key + ".home");
        if (home == null || player.isDead()) return;
        teleporting.add(player.getUniqueId());
        try {
            if (player.getGameMode() == GameMode.SPECTATOR) player.setSpectatorTarget(null);
            if (!player.teleport(home, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
                sendThrottled(player, "Recovery teleport blocked. Ask an admin, then use /fc to retry."); return;
            }
            // Falls back to SURVIVAL when no mode was saved; the speeds fall back to 0.1 for
            // flying and 0.2 for walking.
            GameMode mode = GameMode.valueOf(recoveryConfig.getString(key + ".mode", "SURVIVAL"));
            player.setGameMode(mode);
            if (player.getGameMode() != mode) { sendThrottled(player, "Recovery game mode blocked. Ask an admin, then use /fc to retry."); return; }
            boolean flight = recoveryConfig.getBoolean(key + ".flight");
            player.setAllowFlight(flight);
            player.setFlying(flight && recoveryConfig.getBoolean(key + ".flying"));
            player.setFlySpeed((float) recoveryConfig.getDouble(key + ".fly-speed", 0.1D));
            player.setWalkSpeed((float) recoveryConfig.getDouble(key + ".walk-speed", 0.2D));
            player.setFallDistance(0);
            restoreVisibility(player);
            if (geyserCamera != null) geyserCamera.restoreCamera(player.getUniqueId(), player.isInvisible());
            player.updateInventory();
            // The home is cleared only after every step succeeded; that clearing marks the player
            // as recovered.
            recoveryConfig.set(key + ".home", null);
            recoveryConfig.set(key + ".cooldown-until", System.currentTimeMillis() + cooldownSeconds * 1_000L);
            saveRecovery();
            sendThrottled(player, "Returned to your saved body location after reconnect/restart.");
        } finally { teleporting.remove(player.getUniqueId()); }
    }

    /**
     * Each run ends sessions that should stop and keeps state up for the rest: hiding,
     * invisibility, silence, the first-person lock, chunk loading, the boss bar and Geyser skin
     * pushes.
     */
    private void tickCameras() {
        long now = System.currentTimeMillis();
        // Iterates over a copy because endCamera removes entries from sessions during the loop.
        for (UUID uuid : List.copyOf(sessions.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            CameraSession session = sessions.get(uuid);
            // Offline owners are skipped; their session is handled on quit, join or close.
            if (player == null || session == null) continue;
            if (!enabled) { endCamera(player, "FreeCam was disabled in the config."); continue; }
            if (!session.body().isValid()) { endCamera(player, "Body no longer exists. Returned for safety."); continue; }
            if (now >= session.expiresAt()) { endCamera(player, "Time is up. Returned to your body."); continue; }
            // Re-hide the camera player from anyone who can still see them.
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!other.equals(player) && other.canSee(player)) other.hidePlayer(plugin, player);
            }
            if (!player.isInvisible()) player.setInvisible(true);
            if (!player.isSilent()) player.setSilent(true);
            if (geyserCamera != null) geyserCamera.lockFirstPerson(uuid);
            loadCameraChunks(player);
            BossBar bar = bossBars.get(uuid);
            if (bar != null) {
                long remaining = MathUtils.ceilSecondsFromMillis(session.expiresAt(), now);
                String title = "FreeCam: " + remaining + "s | /fc to return";
                if (!title.equals(bar.getTitle())) bar.setTitle(title);
                // The fraction of time left, held between 0 and 1. With a 45 s duration and 30,000
                // ms left, the bar shows 30,000 / 45,000 ≈ 0.67.
                bar.setProgress(Math.max(0.0D, Math.min(1.0D, (session.expiresAt() - now) / (durationSeconds * 1_000D))));
                bar.setVisible(true);
            }
            // With this task running every 10 ticks, the remainder of ticks lived modulo 20 swaps
            // between two values 10 apart, so this fires on about every other run.
            if (geyserSkins != null && player.getTicksLived() % 20 < 10) {
                geyserSkins.applySkin(uuid, session.body().getEntityId(), session.body().getUniqueId());
            }
        }
    }

    /**
     * Cancels damage dealt by a camera player, directly or through a projectile they shot. A hit
     * on a body ends its owner's camera and then hits the owner instead. Damage to a camera player
     * ends the camera first and is allowed only if ending succeeded.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void damage(EntityDamageEvent event) {
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            if (byEntity.getDamager() instanceof Player attacker && isInCamera(attacker)) {
                event.setCancelled(true); return;
            }
            if (byEntity.getDamager() instanceof Projectile projectile
                    && projectile.getShooter() instanceof Player attacker && isInCamera(attacker)) {
                event.setCancelled(true); return;
            }
        }
        UUID ownerId = bodyOwners.get(event.getEntity().getUniqueId());
        if (ownerId != null) {
            event.setCancelled(true);
            Player player = Bukkit.getPlayer(ownerId);
            if (player != null && endCamera(player, "Body was hit. Camera closed.")) {
                // endCamera runs first, so the damage and any copied fire ticks reach the player
                // after they are back at the body's spot and out of spectator.
                player.damage(event.getDamage(), event.getDamageSource());
                if (event.getEntity().getFireTicks() > 0) {
                    player.setFireTicks(Math.max(player.getFireTicks(), event.getEntity().getFireTicks()));
                }
            }
            return;
        }
        if (event.getEntity() instanceof Player player && sessions.containsKey(player.getUniqueId())
                && !endCamera(player, "Damage detected. Camera closed.")) event.setCancelled(true);
    }

    /**
     * Bodies are recognized by their persistent tag, not by bodyOwners, so an untracked body still
     * drops no items or experience.
     */
    @EventHandler public void bodyDeath(EntityDeathEvent event) {
        if (!event.getEntity().getPersistentDataContainer().has(bodyOwnerKey, PersistentDataType.STRING)) return;
        event.getDrops().clear();
        event.setDroppedExp(0);
        UUID owner = bodyOwners.get(event.getEntity().getUniqueId());
        Player player = owner == null ? null : Bukkit.getPlayer(owner);
        if (player != null) endCamera(player, "Body removed. Camera closed for safety.");
    }

    /**
     * Fire on a body is cancelled and passed on as fire to the owner once they are back.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void combust(EntityCombustEvent event) {
        UUID ownerId = bodyOwners.get(event.getEntity().getUniqueId());
        if (ownerId == null) return;
        event.setCancelled(true);
        Player player = Bukkit.getPlayer(ownerId);
        if (player != null && endCamera(player, "Body caught fire. Camera closed.")) {
            // The combust duration is in seconds; multiplying by 20 gives ticks, so 8 s becomes
            // 160 ticks.
            player.setFireTicks((int) Math.ceil(event.getDuration() * 20.0F));
        }
    }

    /**
     * Only moves by the camera player are checked, and moves during the plugin's own teleports are
     * ignored.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        CameraSession session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null || teleporting.contains(event.getPlayer().getUniqueId()) || event.getTo() == null) return;
        // Leaving the body's world or the configured range ends the camera.
        boolean tooFar = true;
        if (event.getTo().getWorld().equals(session.location().getWorld())) {
            // The limit is squared in double arithmetic, since 30,000,000² would overflow an int;
            // a maxDistance of 0 disables the distance part, while leaving the body's world still
            // counts as too far.
            tooFar = maxDistance > 0 && event.getTo().distanceSquared(session.location()) > (double) maxDistance * maxDistance;
        }
        if (tooFar) {
            event.setCancelled(true);
            UUID uuid = event.getPlayer().getUniqueId();
            // The move is cancelled now, and ending is put off to the next tick. The identity
            // check there skips the end if the session was already closed or replaced.
            if (rangeLimitPending.add(uuid)) Bukkit.getScheduler().runTask(plugin, () -> {
                rangeLimitPending.remove(uuid);
                if (sessions.get(uuid) == session) endCamera(event.getPlayer(), "Configured range/dimension limit reached. Returned to your body.");
            });
        }
    }

    /**
     * Any teleport that this plugin did not start is cancelled while the camera is open, which
     * also blocks teleports made from the spectator menu.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void teleport(PlayerTeleportEvent event) {
        if (sessions.containsKey(event.getPlayer().getUniqueId()) && !teleporting.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void mode(PlayerGameModeChangeEvent event) {
        if (sessions.containsKey(event.getPlayer().getUniqueId()) && !teleporting.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true); sendThrottled(event.getPlayer(), "Use /fc to return before changing game mode.");
        }
    }

    /**
     * Cancels right-clicks made by camera players and right-clicks on any body by anyone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void interact(PlayerInteractEntityEvent event) {
        if (sessions.containsKey(event.getPlayer().getUniqueId()) || bodyOwners.containsKey(event.getRightClicked().getUniqueId())) {
            event.setCancelled(true);
        }
    }
    /**
     * No ignoreCancelled here or on the following handlers, so they cancel the event even when an
     * earlier listener had already allowed or cancelled it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void spectate(PlayerStartSpectatingEntityEvent event) {
        if (isInCamera(event.getPlayer()) && !teleporting.contains(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST)
    public void preAttack(PrePlayerAttackEntityEvent event) { if (isInCamera(event.getPlayer())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST)
    public void mount(EntityMountEvent event) {
        if (event.getEntity() instanceof Player player && isInCamera(player)) event.setCancelled(true);
    }
    private boolean isInCamera(HumanEntity entity) { return sessions.containsKey(entity.getUniqueId()); }

    /**
     * Re-applies the first-person lock a tick after an input the client may have acted on locally;
     * skipped if the camera has closed by then.
     */
    private void refreshCameraView(Player player) {
        if (geyserCamera != null) Bukkit.getScheduler().runTask(plugin, () -> {
            if (isInCamera(player)) geyserCamera.lockFirstPerson(player.getUniqueId());
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(PlayerInteractEvent event) {
        if (!isInCamera(event.getPlayer())) return;
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        refreshCameraView(event.getPlayer());
    }
    @EventHandler(priority = EventPriority.HIGHEST) public void preciseClick(PlayerInteractAtEntityEvent event) { if (isInCamera(event.getPlayer())) event.setCancelled(true); }
    /**
     * Repeats the damager checks from damage for this event type without ignoreCancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void attack(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter && isInCamera(shooter)) event.setCancelled(true);
        if (damager instanceof Player player && isInCamera(player)) event.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST) public void breakBlock(BlockBreakEvent event) { if (isInCamera(event.getPlayer())) event.setCancelled(true); }
    /**
     * Setting build to false as well marks the placement as not allowed, in addition to cancelling
     * it.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void placeBlock(BlockPlaceEvent event) { if (isInCamera(event.getPlayer())) { event.setCancelled(true); event.setBuild(false); } }
    @EventHandler(priority = EventPriority.HIGHEST) public void damageBlock(BlockDamageEvent event) { if (isInCamera(event.getPlayer())) event.setCancelled(true); }
    /**
     * True for a tracked body or for a player with an open session.
     */
    private boolean isCameraEntity(Entity entity) {
        return bodyOwners.containsKey(entity.getUniqueId()) || entity instanceof Player player && isInCamera(player);
    }
    /**
     * Blocks physical interaction, such as pressure plates, by a body or a camera player.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void physicalBlock(EntityInteractEvent event) {
        if (isCameraEntity(event.getEntity())) event.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST) public void changeBlock(EntityChangeBlockEvent event) {
        if (isCameraEntity(event.getEntity())) event.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST) public void consume(PlayerItemConsumeEvent event) { if (isInCamera(event.getPlayer())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST) public void drop(PlayerDropItemEvent event) {
        if (!isInCamera(event.getPlayer())) return;
        event.setCancelled(true);
        refreshCameraView(event.getPlayer());
    }
    @EventHandler(priority = EventPriority.HIGHEST) public void pickup(EntityPickupItemEvent event) { if (event.getEntity() instanceof Player player && isInCamera(player)) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST) public void swap(PlayerSwapHandItemsEvent event) {
        if (!isInCamera(event.getPlayer())) return;
        event.setCancelled(true);
        refreshCameraView(event.getPlayer());
    }
    @EventHandler(priority = EventPriority.HIGHEST) public void held(PlayerItemHeldEvent event) {
        if (!isInCamera(event.getPlayer())) return;
        event.setCancelled(true);
        refreshCameraView(event.getPlayer());
    }
    @EventHandler(priority = EventPriority.HIGHEST) public void inventoryClick(InventoryClickEvent event) {
        if (!isInCamera(event.getWhoClicked())) return;
        event.setCancelled(true);
        if (event.getWhoClicked() instanceof Player player) refreshCameraView(player);
    }
    @EventHandler(priority = EventPriority.HIGHEST) public void inventoryDrag(InventoryDragEvent event) { if (isInCamera(event.getWhoClicked())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST) public void inventoryOpen(InventoryOpenEvent event) { if (isInCamera(event.getPlayer())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST) public void animate(PlayerAnimationEvent event) { if (isInCamera(event.getPlayer())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST) public void bow(EntityShootBowEvent event) { if (event.getEntity() instanceof Player player && isInCamera(player)) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST) public void launch(ProjectileLaunchEvent event) {
        if (event.getEntity().getShooter() instanceof Player player && isInCamera(player)) event.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST) public void bucketEmpty(PlayerBucketEmptyEvent event) { if (isInCamera(event.getPlayer())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST) public void bucketFill(PlayerBucketFillEvent event) { if (isInCamera(event.getPlayer())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST) public void fish(PlayerFishEvent event) { if (isInCamera(event.getPlayer())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST) public void armorstand(PlayerArmorStandManipulateEvent event) { if (isInCamera(event.getPlayer())) event.setCancelled(true); }
    /**
     * Only the first word is compared, in lowercase: "  /FC debug" gives /fc and is allowed, while
     * "/home x" is blocked. Both the plain and the namespaced label count as /fc.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void command(PlayerCommandPreprocessEvent event) {
        if (!sessions.containsKey(event.getPlayer().getUniqueId())) return;
        String label = event.getMessage().trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
        if (!label.equals("/fc") && !label.equals("/tcfreecam:fc")) {
            event.setCancelled(true); sendThrottled(event.getPlayer(), "Return with /fc before using other commands.");
        }
    }

    /**
     * A session still in memory at join means endCamera failed at quit, for example because the
     * player was dead, so it is retried now; otherwise any saved home is replayed. The joining
     * player is then hidden from every current camera player.
     */
    @EventHandler public void join(PlayerJoinEvent event) {
        if (sessions.containsKey(event.getPlayer().getUniqueId())) endCamera(event.getPlayer(), "Returned to your saved body location after reconnect/restart.");
        else restoreFromRecovery(event.getPlayer());
        for (UUID uuid : sessions.keySet()) {
            Player owner = Bukkit.getPlayer(uuid);
            if (owner != null && !owner.equals(event.getPlayer())) event.getPlayer().hidePlayer(plugin, owner);
        }
    }
    /**
     * If ending fails here, the session stays and is retried on the next join; skin textures and
     * message cooldowns are dropped either way.
     */
    @EventHandler public void quit(PlayerQuitEvent event) {
        endCamera(event.getPlayer(), "Camera ended on disconnect.");
        skinTextures.remove(event.getPlayer().getUniqueId());
        messageCooldowns.remove(event.getPlayer().getUniqueId());
    }
    /**
     * A saved home replaces the respawn point. Ending or recovery runs a tick later, once the
     * player is alive and can be teleported.
     */
    @EventHandler public void respawn(PlayerRespawnEvent event) {
        String key = playerKey(event.getPlayer().getUniqueId());
        Location home = recoveryConfig.getLocation(key + ".home");
        if (home == null) return;
        event.setRespawnLocation(home);
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (sessions.get(event.getPlayer().getUniqueId()) != null) endCamera(event.getPlayer(), "Returned after death."); else restoreFromRecovery(event.getPlayer());
        });
    }
    /**
     * A tagged mannequin with no entry in bodyOwners belongs to no live session and is removed.
     */
    private void removeOrphanBody(Entity entity) {
        if (entity instanceof Mannequin && entity.getPersistentDataContainer().has(bodyOwnerKey, PersistentDataType.STRING)
                && !bodyOwners.containsKey(entity.getUniqueId())) entity.remove();
    }
    /**
     * Bodies in chunks that were unloaded at startup are cleaned up when those chunks load.
     */
    @EventHandler public void chunk(ChunkLoadEvent event) { for (Entity entity : event.getChunk().getEntities()) removeOrphanBody(entity); }
    /**
     * Ends every session whose owner is online, then removes bodies still held in sessions, which
     * covers owners who are offline or whose end was refused. Those players keep their home in
     * recovery.yml, which is saved last, so they can be restored on the next enable or join.
     */
    @Override public void close() {
        if (floodgateHook != null) floodgateHook.close();
        skinTextures.clear();
        bossBars.values().forEach(BossBar::removeAll);
        bossBars.clear();
        for (UUID uuid : List.copyOf(sessions.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) endCamera(player, "Camera ended because plugin stopped.");
        }
        for (CameraSession session : sessions.values()) session.body().remove();
        if (geyserCamera != null) geyserCamera.restoreAll();
        if (recoveryConfig != null) saveRecovery();
    }

    /**
     * Snapshot of the player's state at start, plus the body and the expiry time in epoch
     * milliseconds; endCamera restores from this, while restoreFromRecovery uses the copy on disk.
     */
    private record CameraSession(Location location, GameMode gameMode, boolean allowFlight, boolean flying,
                                 float flySpeed, float walkSpeed, Mannequin body, long expiresAt) { }
}
