/*
 * Runs a timed free camera. /fc saves the player's state to recovery.yml, spawns a tagged
 * Mannequin at their spot as their visible body, switches them to spectator and hides them. A
 * repeating task and many event handlers then hold that state until /fc, the timer, a hit on the
 * body, a range limit or a disconnect sends them back. Every handler shares the sessions,
 * bodyOwners and transitioning fields, and transitioning must be set around this class's own
 * teleports and mode changes. Recovery data is written before the player is changed, so
 * restoreAfterRestart can return them after a crash or restart.
 */
package studio.tellatra.freecam;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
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
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Acts as its own command executor and listener but is not a JavaPlugin, so the owning plugin must
 * call onEnable once and close on shutdown. The async skin lookup reaches the maps only through a
 * task handed back with runTask.
 */
public final class FreecamPlugin implements AutoCloseable, CommandExecutor, Listener {
    private final JavaPlugin plugin;
    /**
     * Active sessions keyed by player UUID. A player counts as in camera exactly when a key is
     * present here, which is what isInCamera and most handlers test.
     */
    private final Map<UUID, CameraSession> sessions = new HashMap<>();
    /**
     * Maps each body mannequin's entity UUID back to its player's UUID, so entity events on the
     * body can find the session. Entries are added with the session and removed in endCamera.
     */
    private final Map<UUID, UUID> bodyOwners = new HashMap<>();
    /**
     * Holds players whose teleport or game mode change this class is making itself; the teleport,
     * mode and move handlers let those through. It is only filled inside try/finally, so an
     * exception cannot leave a player marked.
     */
    private final Set<UUID> transitioning = new HashSet<>();
    /**
     * Per player, the epoch ms at which each message key was last sent, read by
     * sendRateLimitedMessage; cleared on quit.
     */
    private final Map<UUID, Map<String, Long>> messageCooldowns = new HashMap<>();
    private final Set<String> pendingChunks = new HashSet<>();
    /**
     * Players that already have a range-return task queued, so a burst of blocked moves in one
     * tick schedules only one endCamera.
     */
    private final Set<UUID> rangeReturnPending = new HashSet<>();
    /**
     * Per-player state under players.<uuid>: saved home, mode, flight, speeds, visibility flags
     * and cooldown-until. A present .home key means a return is still owed.
     */
    private YamlConfiguration recovery;
    private File recoveryFile;
    private NamespacedKey bodyKey;
    private int durationSeconds;
    private int cooldownSeconds;
    /**
     * A value of 0 turns the distance limit off, leaving only the same-world check in move.
     */
    private int maxDistanceBlocks;
    private boolean enabled;
    private boolean allMembers;
    private boolean loadCameraChunks;
    private boolean toggleMessages;
    private GeyserSkinBridge geyserSkins;
    private GeyserCameraController geyserCamera;
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    /**
     * Debug text of how many ms each stage of the player's last startCamera took.
     */
    private final Map<UUID, String> activationTimings = new HashMap<>();
    /**
     * Label of where the body's skin came from, shown by /fc debug; reset to Paper-profile at each
     * start.
     */
    private final Map<UUID, String> skinSources = new HashMap<>();
    private SkinApplyListener floodgateHook;
    private SkinsRestorerBridge skinsRestorerHook;
    /**
     * Textures from the Floodgate hook, cached per player so later bodies can use them; they take
     * priority over SkinsRestorer in applyBodySkin.
     */
    private final Map<UUID, SkinTextures> floodgateTextures = new HashMap<>();
    /**
     * Counting starts before the body spawns and stops in endCamera or when a start fails; /fc
     * debug shows its input count.
     */
    private final PacketInputMonitor networkGuard = new PacketInputMonitor();

    public FreecamPlugin(JavaPlugin plugin) { this.plugin = plugin; }

    /**
     * Order matters here. Settings and bodyKey exist before listeners are registered, so the chunk
     * and death handlers never see a null key. Recovery is loaded before players are restored. The
     * stray sweep runs while bodyOwners is still empty, so every tagged mannequin it finds is
     * removed.
     */
    public void onEnable() {
        plugin.saveDefaultConfig(); loadSettings();
        bodyKey = new NamespacedKey(plugin, "body-owner");
        recoveryFile = new File(plugin.getDataFolder(), "recovery.yml");
        recovery = YamlConfiguration.loadConfiguration(recoveryFile);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        Objects.requireNonNull(plugin.getCommand("fc")).setExecutor(this);
        // Remove tagged body mannequins that no active session owns.
        for (World world : Bukkit.getWorlds()) for (Entity entity : world.getEntities()) removeStrayBody(entity);
        initSkinHooks();
        // Players already online when the plugin enables get no join event, so anyone among them
        // with a saved home is sent back here.
        Bukkit.getOnlinePlayers().forEach(this::restoreAfterRestart);
        // updateSessions first runs after 1 tick and then every 10 ticks, half a second at the
        // normal 20 ticks per second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::updateSessions, 1L, 10L);
        plugin.getLogger().warning("PREVIEW: mannequin proxy body; hostile mobs may ignore it. Test Java and Geyser before public use.");
    }

    /**
     * Each adapter is built inside its own try, so a failure leaves only that field null. The rest
     * of the class treats a null field as adapter not present.
     */
    private void initSkinHooks() {
        Plugin geyser = plugin.getServer().getPluginManager().getPlugin("Geyser-Spigot");
        if (geyser != null && geyser.isEnabled()) {
            try { geyserSkins = new GeyserSkinBridge(geyser); plugin.getLogger().info("Local Geyser mannequin Bedrock skin adapter ready."); }
            catch (ReflectiveOperationException | LinkageError | RuntimeException exception) { plugin.getLogger().warning("Local Geyser mannequin skin adapter unavailable; /fc debug shows fallback."); }
            try { geyserCamera = new GeyserCameraController(geyser); plugin.getLogger().info("Local Geyser first-person/empty-equipment camera adapter ready."); }
            catch (ReflectiveOperationException | LinkageError | RuntimeException exception) { plugin.getLogger().warning("Local Geyser camera adapter unavailable: " + exception.getClass().getSimpleName()); }
        }
        if (plugin.getServer().getPluginManager().isPluginEnabled("floodgate")) {
            // The callback does nothing once the plugin is disabled and moves its work onto the
            // server thread with runTask. It caches the textures for later sessions. If a session
            // with a valid body is running now, it dresses that body at once.
            try { floodgateHook = new SkinApplyListener((uuid, skin) -> { if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, () -> { floodgateTextures.put(uuid, skin); skinSources.put(uuid, "Floodgate-textures"); CameraSession session = sessions.get(uuid); Player player = Bukkit.getPlayer(uuid); if (session != null && player != null && session.body().isValid()) applySkinTextures(player, session.body(), skin); });
            }); plugin.getLogger().info("Optional Floodgate skin hook enabled. Rejoin after plugin update to capture skins."); }
            catch (LinkageError | RuntimeException exception) { plugin.getLogger().warning("Floodgate skin API unavailable; using Paper profile skins."); }
        }
        if (plugin.getServer().getPluginManager().isPluginEnabled("SkinsRestorer")) {
            try { skinsRestorerHook = new SkinsRestorerBridge(); plugin.getLogger().info("Optional SkinsRestorer 15 skin hook enabled."); }
            catch (LinkageError | RuntimeException exception) { plugin.getLogger().warning("SkinsRestorer skin API unavailable; using Paper profile skins."); }
        }
    }

    /**
     * Decodes the Base64 texture value to JSON, takes the first "url" string from it and builds a
     * fresh profile for the player with that skin. The model is SLIM when the JSON contains "slim"
     * anywhere and CLASSIC otherwise. A null value, JSON with no url, or any exception while
     * decoding or building the URL leaves the body's profile unchanged.
     */
    private void applySkinTextures(Player player, Mannequin mannequin, SkinTextures skin) {
        if (!mannequin.isValid()) return;
        if (skin.value() != null) {
            try {
                String json = new String(Base64.getDecoder().decode(skin.value()), StandardCharsets.UTF_8);
                // For decoded text such as {"textures":{"SKIN":{"url":"X"}}} the group captures X,
                // stopping at the next double quote.
                Matcher matcher = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                if (!matcher.find()) return;
                PlayerProfile profile = Bukkit.createPlayerProfile(player.getUniqueId(), player.getName());
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(URI.create(matcher.group(1)).toURL(), json.contains("slim") ? PlayerTextures.SkinModel.SLIM : PlayerTextures.SkinModel.CLASSIC);
                profile.setTextures(textures); mannequin.setPlayerProfile(profile);
            } catch (Exception exception) { plugin.getLogger().warning("Spigot mannequin texture fallback unavailable"); }
        }
    }

    /**
     * Picks the body skin source. Cached Floodgate textures are applied at once. Otherwise, when
     * SkinsRestorer is present, the lookup runs off the server thread and its result is applied
     * back on it. With neither, the body keeps the profile copied in startCamera.
     */
    private void applyBodySkin(Player player, CameraSession session) {
        UUID uuid = player.getUniqueId();
        SkinTextures floodgateSkin = floodgateTextures.get(uuid);
        if (floodgateSkin != null) { skinSources.put(uuid, "Floodgate-textures"); applySkinTextures(player, session.body(), floodgateSkin); return; }
        SkinsRestorerBridge bridge = skinsRestorerHook;
        if (bridge == null) return;
        // The name is read before leaving the server thread, so the async task only calls
        // fetchSkin.
        String name = player.getName();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Optional<SkinTextures> fetched = bridge.fetchSkin(uuid, name);
                if (fetched.isPresent() && plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, () -> {
                    // Applies only if the same session object is still current, the player is
                    // online and no Floodgate skin arrived meanwhile. A late lookup therefore
                    // never dresses a newer body or overrides the Floodgate skin.
                    if (sessions.get(uuid) == session && player.isOnline() && !floodgateTextures.containsKey(uuid)) {
                        skinSources.put(uuid, "SkinsRestorer-textures"); applySkinTextures(player, session.body(), fetched.get());
                    }
                });
            } catch (Exception | LinkageError exception) { plugin.getLogger().warning("Optional skin lookup failed; retaining Paper profile skin."); }
        });
    }

    /**
     * Reads config with defaults and passes each number through MathUtils.clamp with bounds of 1
     * to 3600 s for duration, 0 to 86400 s for cooldown and 0 to 30,000,000 blocks for distance.
     * Called at enable and by /fc reload; running sessions keep their expiresAt.
     */
    private void loadSettings() {
        enabled = plugin.getConfig().getBoolean("enabled", true);
        allMembers = plugin.getConfig().getBoolean("all-members", true);
        durationSeconds = MathUtils.clamp(plugin.getConfig().getInt("duration-seconds", 45), 1, 3600);
        cooldownSeconds = MathUtils.clamp(plugin.getConfig().getInt("cooldown-seconds", 30), 0, 86400);
        maxDistanceBlocks = MathUtils.clamp(plugin.getConfig().getInt("max-distance-blocks", 0), 0, 30_000_000);
        loadCameraChunks = plugin.getConfig().getBoolean("load-camera-chunks", true);
        toggleMessages = plugin.getConfig().getBoolean("toggle-messages", true);
    }

    /**
     * Returns false instead of throwing, so startCamera can refuse to start a camera whose return
     * state is not on disk.
     */
    private boolean saveRecovery() {
        try { recovery.save(recoveryFile); return true; }
        catch (IOException exception) { plugin.getLogger().log(Level.SEVERE, "Cannot save recovery state; freecam stopped for safety", exception); return false; }
    }

    /**
     * For a UUID u this gives players.u; callers append keys such as .home, giving the YAML path
     * players.u.home.
     */
    private static String playerRecoveryPath(UUID uuid) { return "players." + uuid; }

    private void sendFreeCamMessage(Player player, String message) { player.sendMessage("[FreeCam] " + message); }

    private void sendToggleMessage(Player player, boolean active) {
        if (toggleMessages) player.sendMessage("FreeCam " + (active ? "enabled" : "disabled"));
    }

    /**
     * Hides the player from every other online player and makes them invisible and silent.
     * hidePlayer only covers players online at the call, which is why updateSessions repeats it
     * and join hides camera players from newcomers.
     */
    private void concealPlayer(Player player) {
        player.setInvisible(true);
        player.setSilent(true);
        for (Player online : Bukkit.getOnlinePlayers()) if (!online.equals(player)) online.hidePlayer(plugin, player);
    }

    /**
     * Restores the invisible and silent flags saved in recovery rather than forcing them off, so a
     * player who was invisible before the camera stays so. Both default to false when nothing was
     * saved.
     */
    private void revealPlayer(Player player) {
        player.setInvisible(recovery.getBoolean(playerRecoveryPath(player.getUniqueId()) + ".invisible", false));
        player.setSilent(recovery.getBoolean(playerRecoveryPath(player.getUniqueId()) + ".silent", false));
        for (Player online : Bukkit.getOnlinePlayers()) if (!online.equals(player)) online.showPlayer(plugin, player);
    }

    /**
     * Messages that differ only in numbers share one key, because every digit run becomes #. For
     * example, "Wait 12s ..." and "Wait 5s ..." both map to "Wait #s ...", so the second is
     * dropped if sent within 30,000 ms of the first. A key never sent reads as 0 and passes.
     */
    private void sendRateLimitedMessage(Player player, String message) {
        String key = message.replaceAll("[0-9]+", "#"); long now = System.currentTimeMillis();
        Map<String, Long> last = messageCooldowns.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>());
        if (now - last.getOrDefault(key, 0L) < 30_000L) return;
        last.put(key, now); player.sendMessage("[FreeCam] " + message);
    }

    /**
     * Loads at most one missing chunk per call, searching square rings around the camera's chunk
     * from the centre outward, so repeated runs fill the area gradually. Block to chunk uses >> 4,
     * e.g. block X 37 is chunk 2 and block X -1 is chunk -1. The radius is MathUtils.clamp of the
     * server view distance with bounds 2 and 6.
     */
    private void keepCameraChunksLoaded(Player player) {
        if (!loadCameraChunks) return;
        Location location = player.getLocation();
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;
        int radius = MathUtils.clamp(Bukkit.getViewDistance(), 2, 6);
        // Ring r visits only cells whose larger offset equals r: ring 0 is the centre chunk, ring
        // 1 the 8 around it, ring 2 the next 16.
        for (int ring = 0; ring <= radius; ring++)
            for (int x = -ring; x <= ring; x++)
                for (int z = -ring; z <= ring; z++)
                    if (Math.max(Math.abs(x), Math.abs(z)) == ring && !location.getWorld().isChunkLoaded(centerX + x, centerZ + z)) {
                        // getChunkAt loads the chunk on the spot; returning right after keeps the
                        // cost to one chunk per call.
                        location.getWorld().getChunkAt(centerX + x, centerZ + z);
                        return;
                    }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("debug")) {
            if (!(sender instanceof Player player)) { sender.sendMessage("Use /fc debug in-game."); return true; }
            UUID id = player.getUniqueId();
            CameraSession session = sessions.get(id);
            Location center = player.getLocation();
            int centerX = center.getBlockX() >> 4, centerZ = center.getBlockZ() >> 4, chunks = 0;
            // Counts loaded chunks in the 5 by 5 square around the camera, hence the /25 in the
            // message.
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) if (center.getWorld().isChunkLoaded(centerX + x, centerZ + z)) chunks++;
            sendFreeCamMessage(player, "Debug v" + plugin.getDescription().getVersion() + " active=" + (session != null) + " mode=" + player.getGameMode());
            sendFreeCamMessage(player, "Camera=" + center.getBlockX() + "," + center.getBlockY() + "," + center.getBlockZ() + " nearby-loaded=" + chunks + "/25 sent-status=unavailable-on-Spigot; input-rejected=" + networkGuard.getInputCount(id));
            sendFreeCamMessage(player, "Skin=" + skinSources.getOrDefault(id, "Paper-profile") + " local-Geyser=" + (geyserSkins == null ? "unavailable" : geyserSkins.getStatus(id)));
            sendFreeCamMessage(player, "Activation=" + activationTimings.getOrDefault(id, "not-measured") + " ms; platform=Spigot");
            sendFreeCamMessage(player, "Camera-visibility=" + (geyserCamera == null ? "no-local-Geyser" : geyserCamera.getStatus(id)));
            sendFreeCamMessage(player, "View/send/client=" + Bukkit.getViewDistance() + "/" + Bukkit.getViewDistance() + "/" + player.getClientViewDistance() + " pending=" + pendingChunks.size());
            Plugin geyser = plugin.getServer().getPluginManager().getPlugin("Geyser-Spigot");
            sendFreeCamMessage(player, "Geyser=" + (geyser == null ? "not-local" : geyser.getDescription().getVersion()) + " server=" + Bukkit.getBukkitVersion());
            if (session != null) sendFreeCamMessage(player, "Time-left=" + MathUtils.ceilSecondsFromMillis(session.expiresAt(), System.currentTimeMillis()) + "s body=" + session.bodyLocation().getBlockX() + "," + session.bodyLocation().getBlockY() + "," + session.bodyLocation().getBlockZ());
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // Only reload checks a permission; debug shows only the caller's own state.
            if (!sender.hasPermission("tcfreecam.admin")) { sender.sendMessage("No permission."); return true; }
            plugin.reloadConfig(); loadSettings(); sender.sendMessage("FreeCam config reloaded."); return true;
        }
        if (args.length != 0) return false;
        if (!(sender instanceof Player player)) { sender.sendMessage("Use /fc in-game."); return true; }
        // A saved .home with no session means an earlier return was blocked or interrupted, so /fc
        // retries that restore instead of starting a second camera.
        if (sessions.containsKey(player.getUniqueId())) endCamera(player, "Camera closed.");
        else if (recovery.contains(playerRecoveryPath(player.getUniqueId()) + ".home")) restoreAfterRestart(player);
        else startCamera(player);
        return true;
    }

    /**
     * Refuses to start unless the plugin is enabled, the player is allowed, off cooldown, not in
     * spectator, standing on dry ground and not recently hurt; each refusal goes through the
     * rate-limited messenger. It saves the player's full state to disk before changing anything.
     * It then spawns the body and registers the session, and only after that switches to
     * spectator.
     */
    private void startCamera(Player player) {
        long start = System.nanoTime();
        UUID id = player.getUniqueId(); String key = playerRecoveryPath(id);
        if (!enabled) { sendRateLimitedMessage(player, "FreeCam is disabled in the server config."); return; }
        if (!allMembers && !player.isOp() && !player.hasPermission("tcfreecam.admin"))
        { sendRateLimitedMessage(player, "You do not have permission to use FreeCam."); return; }
        // getLong yields 0 when no cooldown was ever stored, a time long past, so first use is not
        // blocked.
        long cooldownLeft = MathUtils.ceilSecondsFromMillis(recovery.getLong(key + ".cooldown-until"), System.currentTimeMillis());
        if (cooldownLeft > 0) { sendRateLimitedMessage(player, "Wait " + cooldownLeft + "s before using /fc again."); return; }
        if (player.getGameMode() == GameMode.SPECTATOR)
        { sendRateLimitedMessage(player, "Return to survival, adventure or creative mode before using /fc."); return; }
        if (player.isDead() || !player.isOnGround() || player.isInsideVehicle() || player.isGliding() || player.isSwimming()
            || player.isInWater() || player.getLocation().getBlock().getType() == Material.LAVA || player.isSleeping()
            || player.getFireTicks() > 0 || player.getFreezeTicks() > 0 || player.getFallDistance() > 0) {
            sendRateLimitedMessage(player, "Stand safely on dry ground before using /fc."); return; }
        // A recorded last damage cause while noDamageTicks is still above 0 means the player was
        // hit within the invulnerability window.
        if (player.getLastDamageCause() != null && player.getNoDamageTicks() > 0)
        { sendRateLimitedMessage(player, "Wait until you are no longer taking damage."); return; }

        // origin is both the saved home and the body spawn point, so the player is later returned
        // to exactly where the body stands.
        Location origin = player.getLocation().clone();
        recovery.set(key + ".home", origin); recovery.set(key + ".mode", player.getGameMode().name());
        recovery.set(key + ".flight", player.getAllowFlight()); recovery.set(key + ".flying", player.isFlying());
        recovery.set(key + ".fly-speed", player.getFlySpeed()); recovery.set(key + ".walk-speed", player.getWalkSpeed());
        recovery.set(key + ".invisible", player.isInvisible());
        recovery.set(key + ".silent", player.isSilent());
        // Nothing about the player has changed yet, so a failed save can abort without undoing
        // anything.
        if (!saveRecovery()) { sendRateLimitedMessage(player, "Recovery data could not be saved. Camera not started."); return; }
        try { networkGuard.startCounting(player); }
        catch (Exception exception) { sendRateLimitedMessage(player, "Spigot network guard unavailable. Camera not started."); recovery.set(key + ".home", null); saveRecovery(); return; }
        long savedAt = System.nanoTime(); long bodyAt = savedAt, modeAt = savedAt; Mannequin body = null;
        try {
            // The consumer runs before the mannequin enters the world, so it appears already
            // tagged with the owner UUID, frozen, with no AI or gravity and non-persistent. It
            // also wears clones of the player's armour and held items, so later changes to the
            // player's inventory do not reach the body.
            body = origin.getWorld().spawn(origin, Mannequin.class, entity -> {
                // bodyDeath and removeStrayBody test this tag, so a body left behind after a crash
                // is still recognised.
                entity.getPersistentDataContainer().set(bodyKey, PersistentDataType.STRING, id.toString());
                entity.setPlayerProfile(player.getPlayerProfile());
                entity.setCustomName(player.getName()); entity.setCustomNameVisible(true);
                entity.setDescription(null); entity.setHideDescription(true);
                entity.setImmovable(true); entity.setAI(false); entity.setGravity(false);
                entity.setCanPickupItems(false); entity.setRemoveWhenFarAway(false); entity.setPersistent(false);
                entity.setSilent(true); entity.setCollidable(true);
                EntityEquipment equipment = entity.getEquipment();
                equipment.setArmorContents(Arrays.stream(player.getInventory().getArmorContents())
                    .map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new));
                equipment.setItemInMainHand(player.getInventory().getItemInMainHand().clone());
                equipment.setItemInOffHand(player.getInventory().getItemInOffHand().clone());
            });
            // The chunk ticket keeps the body's chunk loaded while the camera roams away.
            // releaseChunkTicket removes it once no other session's body shares that chunk.
            bodyAt = System.nanoTime(); origin.getChunk().addPluginChunkTicket(plugin);
            // expiresAt is in epoch ms; a 45 s duration started at time t gives t + 45,000.
            CameraSession session = new CameraSession(origin, player.getGameMode(), player.getAllowFlight(),
                player.isFlying(), player.getFlySpeed(), player.getWalkSpeed(), body, System.currentTimeMillis() + durationSeconds * 1000L);
            sessions.put(id, session); bodyOwners.put(body.getUniqueId(), id); skinSources.put(id, "Paper-profile");
            BossBar bar = Bukkit.createBossBar("FreeCam: " + durationSeconds + "s", BarColor.BLUE, BarStyle.SOLID); bar.addPlayer(player); bossBars.put(id, bar);
            concealPlayer(player);
            // Marks this mode change as the class's own so the mode handler does not cancel it.
            // The finally block clears the mark even if setGameMode throws.
            transitioning.add(id);
            try { player.setGameMode(GameMode.SPECTATOR); } finally { transitioning.remove(id); }
            // Another plugin can cancel the mode event, so success is checked by reading the mode
            // back; endCamera then undoes the partial start.
            if (player.getGameMode() != GameMode.SPECTATOR)
            { endCamera(player, "Another plugin blocked the camera."); return; }
            modeAt = System.nanoTime(); if (geyserCamera != null) geyserCamera.lockFirstPerson(id);
            applyBodySkin(player, session);
            if (geyserSkins != null) {
                geyserSkins.applySkin(id, session.body().getEntityId(), session.body().getUniqueId());
                // Re-sends the Geyser skin after 1, 2, 4, 8 and 16 ticks, each only while the same
                // session and a valid body remain.
                for (long delay : new long[]{1L, 2L, 4L, 8L, 16L}) Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (sessions.get(id) == session && session.body().isValid()) geyserSkins.applySkin(id, session.body().getEntityId(), session.body().getUniqueId());
                }, delay);
            }
            long finished = System.nanoTime();
            // Intervals are truncated to whole ms. For example, saved at 3.4 ms, body at 5.9 ms,
            // mode at 6.2 ms and finished at 8.7 ms gives total=8,save=3,body=2,mode=0.
            activationTimings.put(id, "total=" + (finished - start) / 1_000_000L + ",save=" + (savedAt - start) / 1_000_000L + ",body=" + (bodyAt - savedAt) / 1_000_000L + ",mode=" + (modeAt - bodyAt) / 1_000_000L);
            // Appends how long after finished the next tick ran.
            Bukkit.getScheduler().runTask(plugin, () -> { String old = activationTimings.get(id); if (old != null) activationTimings.put(id, old + ",next-tick=" + (System.nanoTime() - finished) / 1_000_000L); });
            sendToggleMessage(player, true);
        } catch (RuntimeException exception) {
            networkGuard.stopCounting(id);
            if (body != null) body.remove();
            plugin.getLogger().log(Level.SEVERE, "Could not start free camera", exception);
            if (sessions.containsKey(id)) endCamera(player, "Camera could not start.");
            else { recovery.set(key + ".home", null); saveRecovery(); sendRateLimitedMessage(player, "Camera could not start."); }
        }
    }

    /**
     * Returns true when nothing is left to undo, because there was no session or the return
     * succeeded. Returns false when the player is dead or another plugin blocked the teleport or
     * mode change, and the session then stays so a later call can retry. The teleport comes first,
     * while still in spectator. Session, body, chunk ticket and .home are only dropped after both
     * steps succeed.
     */
    private boolean endCamera(Player player, String message) {
        CameraSession session = sessions.get(player.getUniqueId());
        if (session == null) return true;
        if (player.isDead()) return false;
        UUID id = player.getUniqueId();
        transitioning.add(id);
        try {
            // Detaches the camera from any entity it is spectating before moving it back.
            if (player.getGameMode() == GameMode.SPECTATOR) player.setSpectatorTarget(null);
            if (!player.teleport(session.bodyLocation(), PlayerTeleportEvent.TeleportCause.PLUGIN)) {
                sendRateLimitedMessage(player, "Return teleport blocked by another plugin. Camera recovery will retry.");
                return false;
            }
            // Read back because another plugin can still cancel the mode event, even though
            // transitioning stops this class's own handler.
            player.setGameMode(session.originalMode());
            if (player.getGameMode() != session.originalMode()) {
                sendRateLimitedMessage(player, "Game mode recovery was blocked. Recovery will retry.");
                return false;
            }
            // Flying is set only when flight is allowed, since Bukkit's setFlying(true) throws
            // without allowFlight.
            player.setAllowFlight(session.allowFlight()); player.setFlying(session.allowFlight() && session.flying());
            player.setFlySpeed(session.flySpeed()); player.setWalkSpeed(session.walkSpeed()); player.setFallDistance(0);
            networkGuard.stopCounting(id);
            revealPlayer(player);
            if (geyserCamera != null) geyserCamera.restoreCamera(id, player.isInvisible());
            player.updateInventory();
            BossBar bar = bossBars.remove(id); if (bar != null) bar.removeAll();
            if (geyserSkins != null) geyserSkins.clearPending(session.body().getUniqueId());
            // The session is removed before releaseChunkTicket, so the ticket check sees only the
            // other sessions.
            sessions.remove(id); rangeReturnPending.remove(id); bodyOwners.remove(session.body().getUniqueId()); session.body().remove();
            releaseChunkTicket(session.bodyLocation());
            recovery.set(playerRecoveryPath(id) + ".home", null);
            // The cooldown is stored as an epoch ms deadline; a 30 s cooldown ending at time t
            // gives t + 30,000.
            recovery.set(playerRecoveryPath(id) + ".cooldown-until", System.currentTimeMillis() + cooldownSeconds * 1000L);
            saveRecovery();
            // The two normal endings print the toggle message; every other reason goes through the
            // rate-limited messenger.
            if (message.equals("Camera closed.") || message.equals("Time is up. Returned to your body.")) sendToggleMessage(player, false);
            else sendRateLimitedMessage(player, message);
            return true;
        } finally {
            transitioning.remove(id);
        }
    }

    /**
     * Removes this plugin's ticket only if no remaining session's body is in the same world and
     * chunk. Bodies at block X 16 and 31 share chunk 1, so closing one keeps the ticket for the
     * other.
     */
    private void releaseChunkTicket(Location location) {
        boolean needed = sessions.values().stream().anyMatch(session ->
            session.bodyLocation().getWorld().equals(location.getWorld())
                && session.bodyLocation().getBlockX() >> 4 == location.getBlockX() >> 4
                && session.bodyLocation().getBlockZ() >> 4 == location.getBlockZ() >> 4);
        if (!needed) location.getChunk().removePluginChunkTicket(plugin);
    }

    /**
     * Runs the same return steps as endCamera, but driven only by recovery.yml, for a player with
     * a saved .home and no in-memory session, e.g. after a restart or an earlier blocked return.
     * It stops at the first blocked step and leaves .home in place, so join or /fc can try again.
     */
    private void restoreAfterRestart(Player player) {
        String key = playerRecoveryPath(player.getUniqueId());
        Location home = recovery.getLocation(key + ".home");
        if (home == null || player.isDead()) return;
        transitioning.add(player.getUniqueId());
        try {
            if (player.getGameMode() == GameMode.SPECTATOR) player.setSpectatorTarget(null);
            if (!player.teleport(home, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
                sendRateLimitedMessage(player, "Recovery teleport blocked. Ask an admin, then use /fc to retry.");
                return;
            }
            // A missing mode defaults to SURVIVAL; a missing fly speed to 0.1 and walk speed to
            // 0.2.
            GameMode mode = GameMode.valueOf(recovery.getString(key + ".mode", "SURVIVAL"));
            player.setGameMode(mode);
            if (player.getGameMode() != mode) {
                sendRateLimitedMessage(player, "Recovery game mode blocked. Ask an admin, then use /fc to retry.");
                return;
            }
            boolean allowed = recovery.getBoolean(key + ".flight"); player.setAllowFlight(allowed);
            player.setFlying(allowed && recovery.getBoolean(key + ".flying")); player.setFlySpeed((float) recovery.getDouble(key + ".fly-speed", 0.1));
            player.setWalkSpeed((float) recovery.getDouble(key + ".walk-speed", 0.2));
            player.setFallDistance(0); revealPlayer(player);
            if (geyserCamera != null) geyserCamera.restoreCamera(player.getUniqueId(), player.isInvisible());
            player.updateInventory();
            recovery.set(key + ".home", null);
            // Like a normal ending, a completed recovery starts the cooldown.
            recovery.set(key + ".cooldown-until", System.currentTimeMillis() + cooldownSeconds * 1000L); saveRecovery();
            sendRateLimitedMessage(player, "Returned to your saved body location after reconnect/restart.");
        } finally {
            transitioning.remove(player.getUniqueId());
        }
    }

    /**
     * Each run ends a session when the config disabled the plugin, the body entity is gone or time
     * is up. Otherwise it re-applies hiding, invisibility, silence and the Geyser first-person
     * lock, loads one more camera chunk and refreshes the boss bar. It iterates over a copy of the
     * keys because endCamera removes entries from sessions.
     */
    private void updateSessions() {
        long now = System.currentTimeMillis();
        for (UUID id : List.copyOf(sessions.keySet())) {
            // Offline players are skipped; quit or join handles their session.
            Player player = Bukkit.getPlayer(id); CameraSession session = sessions.get(id); if (player == null || session == null) continue;
            if (!enabled) { endCamera(player, "FreeCam was disabled in the config."); continue; }
            if (!session.body().isValid()) { endCamera(player, "Body no longer exists. Returned for safety."); continue; }
            if (now >= session.expiresAt()) { endCamera(player, "Time is up. Returned to your body."); continue; }
            // Re-applies the hide for any online viewer that can currently see the player.
            for (Player online : Bukkit.getOnlinePlayers()) if (!online.equals(player) && online.canSee(player)) online.hidePlayer(plugin, player);
            if (!player.isInvisible()) player.setInvisible(true);
            if (!player.isSilent()) player.setSilent(true);
            if (geyserCamera != null) geyserCamera.lockFirstPerson(id);
            keepCameraChunksLoaded(player);
            // Progress is the remaining share of the configured duration; 9,000 ms left of 45 s
            // gives 0.2, kept within 0 to 1. The title is only reset when its text changed.
            BossBar bar = bossBars.get(id); if (bar != null) { String title = "FreeCam: " + MathUtils.ceilSecondsFromMillis(session.expiresAt(), now) + "s | /fc to return"; if (!title.equals(bar.getTitle())) bar.setTitle(title); bar.setProgress(Math.max(0, Math.min(1, (session.expiresAt() - now) / (double) (durationSeconds * 1000L)))); bar.setVisible(true); }
            // Since this runs every 10 ticks, ticksLived % 20 falls under 10 on roughly every
            // other run, so the Geyser skin is re-sent about once a second.
            if (geyserSkins != null && player.getTicksLived() % 20 < 10) geyserSkins.applySkin(id, session.body().getEntityId(), session.body().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void damage(EntityDamageEvent event) {
        if (event instanceof EntityDamageByEntityEvent byEntity && byEntity.getDamager() instanceof Player attacker && isInCamera(attacker))
        { event.setCancelled(true); return; }
        if (event instanceof EntityDamageByEntityEvent byEntity && byEntity.getDamager() instanceof Projectile projectile
            && projectile.getShooter() instanceof Player attacker && isInCamera(attacker))
        { event.setCancelled(true); return; }
        UUID owner = bodyOwners.get(event.getEntity().getUniqueId());
        if (owner != null) {
            event.setCancelled(true);
            Player player = Bukkit.getPlayer(owner);
            if (player != null && endCamera(player, "Body was hit. Camera closed.")) {
                // The body is gone now, so the hit is passed on to the returned player.
                player.damage(event.getDamage(), event.getDamageSource());
                // Keeps whichever fire time is longer, the player's own or the body's.
                if (event.getEntity().getFireTicks() > 0)
                    player.setFireTicks(Math.max(player.getFireTicks(), event.getEntity().getFireTicks()));
            }
        } else if (event.getEntity() instanceof Player player && sessions.containsKey(player.getUniqueId())
            && !endCamera(player, "Damage detected. Camera closed."))
            event.setCancelled(true);
    }

    /**
     * Tests the persistent tag rather than bodyOwners, so even an unowned body drops no items or
     * experience. Only an owned body whose player is online closes a camera.
     */
    @EventHandler public void bodyDeath(EntityDeathEvent event) {
        if (!event.getEntity().getPersistentDataContainer().has(bodyKey, PersistentDataType.STRING)) return;
        event.getDrops().clear(); event.setDroppedExp(0);
        UUID owner = bodyOwners.get(event.getEntity().getUniqueId());
        Player player = owner == null ? null : Bukkit.getPlayer(owner);
        if (player != null) endCamera(player, "Body removed. Camera closed for safety.");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void combust(EntityCombustEvent event) {
        UUID owner = bodyOwners.get(event.getEntity().getUniqueId()); if (owner == null) return;
        event.setCancelled(true);
        Player player = Bukkit.getPlayer(owner);
        if (player != null && endCamera(player, "Body caught fire. Camera closed."))
            player.setFireTicks((int) Math.ceil(event.getDuration() * 20));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        CameraSession session = sessions.get(event.getPlayer().getUniqueId());
        // Moves caused by this class's own teleports pass through.
        if (session == null || transitioning.contains(event.getPlayer().getUniqueId()) || event.getTo() == null) return;
        Location target = event.getTo();
        boolean blocked = !target.getWorld().equals(session.bodyLocation().getWorld()) || (maxDistanceBlocks > 0
            && target.distanceSquared(session.bodyLocation()) > (double) maxDistanceBlocks * maxDistanceBlocks);
        if (blocked) {
            event.setCancelled(true);
            UUID id = event.getPlayer().getUniqueId();
            // endCamera teleports, so the return is put off to the next tick rather than run
            // inside the move event. The same-session check skips it if the camera has closed or
            // restarted meanwhile.
            if (rangeReturnPending.add(id)) Bukkit.getScheduler().runTask(plugin, () -> {
                rangeReturnPending.remove(id);
                if (sessions.get(id) == session) endCamera(event.getPlayer(), "Configured range/dimension limit reached. Returned to your body.");
            });
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void teleport(PlayerTeleportEvent event) {
        if (sessions.containsKey(event.getPlayer().getUniqueId()) && !transitioning.contains(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void mode(PlayerGameModeChangeEvent event) {
        if (sessions.containsKey(event.getPlayer().getUniqueId()) && !transitioning.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true); sendRateLimitedMessage(event.getPlayer(), "Use /fc to return before changing game mode.");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void interact(PlayerInteractEntityEvent event) {
        if (sessions.containsKey(event.getPlayer().getUniqueId()) || bodyOwners.containsKey(event.getRightClicked().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void mount(EntityMountEvent event) {
        if (event.getEntity() instanceof Player player && isInCamera(player)) event.setCancelled(true);
    }

    private boolean isInCamera(HumanEntity entity) {
        return sessions.containsKey(entity.getUniqueId());
    }

    /**
     * Re-locks the Bedrock first-person view one tick later, and only if the player is still in
     * camera then.
     */
    private void refreshCameraVisibility(Player player) {
        if (geyserCamera == null) return;
        Bukkit.getScheduler().runTask(plugin, () -> { if (isInCamera(player)) geyserCamera.lockFirstPerson(player.getUniqueId()); });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(PlayerInteractEvent event) {
        if (!isInCamera(event.getPlayer())) return;
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        refreshCameraVisibility(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void preciseClick(PlayerInteractAtEntityEvent event) {
        if (isInCamera(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void attack(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter && isInCamera(shooter))
            event.setCancelled(true);
        if (damager instanceof Player attacker && isInCamera(attacker)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void breakBlock(BlockBreakEvent event) {
        if (isInCamera(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void placeBlock(BlockPlaceEvent event) {
        if (isInCamera(event.getPlayer())) { event.setCancelled(true); event.setBuild(false); }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void damageBlock(BlockDamageEvent event) {
        if (isInCamera(event.getPlayer())) event.setCancelled(true);
    }

    /**
     * True for a body mannequin or for a player now in camera; used to stop pressure plates and
     * other entity-driven block changes.
     */
    private boolean isCameraRelated(Entity entity) {
        return bodyOwners.containsKey(entity.getUniqueId()) || entity instanceof Player player && isInCamera(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void physicalBlock(EntityInteractEvent event) {
        if (isCameraRelated(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void changeBlock(EntityChangeBlockEvent event) {
        if (isCameraRelated(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void consume(PlayerItemConsumeEvent event) {
        if (isInCamera(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drop(PlayerDropItemEvent event) {
        if (!isInCamera(event.getPlayer())) return;
        event.setCancelled(true);
        refreshCameraVisibility(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void pickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player && isInCamera(player)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void swap(PlayerSwapHandItemsEvent event) {
        if (!isInCamera(event.getPlayer())) return;
        event.setCancelled(true);
        refreshCameraVisibility(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void held(PlayerItemHeldEvent event) {
        if (!isInCamera(event.getPlayer())) return;
        event.setCancelled(true);
        refreshCameraVisibility(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void inventoryClick(InventoryClickEvent event) {
        if (!isInCamera(event.getWhoClicked())) return;
        event.setCancelled(true);
        if (event.getWhoClicked() instanceof Player player) refreshCameraVisibility(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void inventoryDrag(InventoryDragEvent event) {
        if (isInCamera(event.getWhoClicked())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void inventoryOpen(InventoryOpenEvent event) {
        if (isInCamera(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void animate(PlayerAnimationEvent event) {
        if (isInCamera(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void bow(EntityShootBowEvent event) {
        if (event.getEntity() instanceof Player player && isInCamera(player)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void launch(ProjectileLaunchEvent event) {
        if (event.getEntity().getShooter() instanceof Player player && isInCamera(player)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void bucketEmpty(PlayerBucketEmptyEvent event) {
        if (isInCamera(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void bucketFill(PlayerBucketFillEvent event) {
        if (isInCamera(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void fish(PlayerFishEvent event) {
        if (isInCamera(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void armorstand(PlayerArmorStandManipulateEvent event) {
        if (isInCamera(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void command(PlayerCommandPreprocessEvent event) {
        if (!sessions.containsKey(event.getPlayer().getUniqueId())) return;
        // Only the first word counts, lower-cased; "/FC debug" gives /fc and passes, while /spawn
        // is cancelled.
        String label = event.getMessage().trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
        if (!label.equals("/fc") && !label.equals("/tcfreecam:fc")) {
            event.setCancelled(true); sendRateLimitedMessage(event.getPlayer(), "Return with /fc before using other commands.");
        }
    }

    @EventHandler public void join(PlayerJoinEvent event) {
        // A session can outlive a quit when the return failed there, e.g. because the player was
        // dead; otherwise any saved .home is restored. Every camera player is then hidden from the
        // newcomer, since earlier hides were made before they joined.
        if (sessions.containsKey(event.getPlayer().getUniqueId())) endCamera(event.getPlayer(), "Returned to your saved body location after reconnect/restart.");
        else restoreAfterRestart(event.getPlayer());
        for (UUID id : sessions.keySet()) { Player other = Bukkit.getPlayer(id); if (other != null && !other.equals(event.getPlayer())) event.getPlayer().hidePlayer(plugin, other); }
    }

    @EventHandler public void quit(PlayerQuitEvent event) {
        // If endCamera fails here, the session and .home stay, and a later join or the next enable
        // finishes the return.
        endCamera(event.getPlayer(), "Camera ended on disconnect.");
        floodgateTextures.remove(event.getPlayer().getUniqueId());
        messageCooldowns.remove(event.getPlayer().getUniqueId());
        networkGuard.forget(event.getPlayer().getUniqueId());
    }

    @EventHandler public void respawn(PlayerRespawnEvent event) {
        // With a saved .home the player respawns at the body's spot. The return itself runs a tick
        // later, once the player is alive and endCamera no longer refuses a dead player.
        Location home = recovery.getLocation(playerRecoveryPath(event.getPlayer().getUniqueId()) + ".home");
        if (home != null) { event.setRespawnLocation(home); Bukkit.getScheduler().runTask(plugin, () -> { if (sessions.get(event.getPlayer().getUniqueId()) != null) endCamera(event.getPlayer(), "Returned after death."); else restoreAfterRestart(event.getPlayer()); }); }
    }

    private void removeStrayBody(Entity entity) {
        // A tagged mannequin counts as stray when no live session owns it.
        if (entity instanceof Mannequin && entity.getPersistentDataContainer().has(bodyKey, PersistentDataType.STRING) && !bodyOwners.containsKey(entity.getUniqueId())) entity.remove();
    }

    @EventHandler public void chunk(ChunkLoadEvent event) {
        for (Entity entity : event.getChunk().getEntities()) removeStrayBody(entity);
    }

    @Override
    public void close() {
        if (floodgateHook != null) floodgateHook.close();
        floodgateTextures.clear();
        bossBars.values().forEach(BossBar::removeAll); bossBars.clear();
        for (UUID id : List.copyOf(sessions.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) endCamera(player, "Camera ended because plugin stopped.");
        }
        for (CameraSession session : sessions.values()) session.body().remove();
        if (geyserCamera != null) geyserCamera.restoreAll();
        networkGuard.close();
        if (recovery != null) saveRecovery();
    }

    /**
     * Snapshot taken at start: the body spot, which is also the return point, plus the original
     * mode, flight state and speeds, the body entity and the deadline in epoch ms.
     */
    private record CameraSession(Location bodyLocation, GameMode originalMode, boolean allowFlight, boolean flying,
                                 float flySpeed, float walkSpeed, Mannequin body, long expiresAt) {}
}
