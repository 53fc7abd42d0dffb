/*
 * Runs plug-ins, events, commands and ticks on the caller's thread, with players joined over
 * in-memory Netty channels; the static current() gives the last server built. Only two worlds
 * exist, and joins, commands and ticks do much less than Paper's, as noted.
 */
package stubs.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;

import net.minecraft.network.Connection;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.session.GeyserSession;

/**
 * Stand-in Paper/Spigot server: worlds, players with real local Netty connections, plug-ins,
 * events, commands and ticks, all driven from Java on the caller's thread.
 */
public final class StubServer implements Server, PluginManager {
    public static final int VIEW_DISTANCE = 10;
    public static final DamageSource GENERIC_DAMAGE = new DamageSource() { };
    private static volatile StubServer current;

    private final Mode mode;
    private final File folder;
    private final Map<String, StubWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StubPlayer> players = new LinkedHashMap<>();
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<StubBossBar> bossBars = new ArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final EventBus events = new EventBus(this);
    private final Scheduler scheduler = new Scheduler(this);
    private final Console console = new Console();
    private final Logger log = newLogger("Server");
    private final EventLoopGroup network = new DefaultEventLoopGroup(1);
    private final LocalAddress address = new LocalAddress(UUID.randomUUID().toString());
    private final BlockingQueue<Connection> accepted = new LinkedBlockingQueue<>();
    private GeyserImpl geyser;
    private FloodgateStub floodgate;
    private SkinsRestorerStub skinsRestorer;

    /** The server kinds a plug-in can meet: what each one's plug-in class loader cannot find. */
    public enum Mode {
        PAPER("1.21.10"),
        SPIGOT("1.21.10", "io.papermc.", "com.destroystokyo."),
        BEFORE_1_21_9("1.21.8", "io.papermc.", "com.destroystokyo.", "org.bukkit.entity.Mannequin");

        private final String version;
        private final List<String> refused;

        Mode(String version, String... refused) {
            this.version = version;
            this.refused = List.of(refused);
        }

        public String version() { return version; }

        boolean refuses(String className) { return refused.stream().anyMatch(className::startsWith); }
    }

    public StubServer(Mode mode, File folder) {
        this.mode = mode;
        this.folder = folder;
        current = this;
        // Only these two worlds exist; there is no end world, unlike a default server.
        for (String name : List.of("world", "world_nether")) worlds.put(name, new StubWorld(this, name));
        new ServerBootstrap().group(network).channel(LocalServerChannel.class)
                .childHandler(new ChannelInitializer<LocalChannel>() {
                    @Override
                    protected void initChannel(LocalChannel channel) {
                        Connection connection = new Connection(channel);
                        channel.pipeline().addLast("packet_handler", connection);
                        accepted.add(connection);
                    }
                }).bind(address).syncUninterruptibly();
    }

    public static StubServer current() { return current; }

    public Mode mode() { return mode; }

    File pluginsFolder() { return new File(folder, "plugins"); }

    Logger newLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + name + "] " + record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")");
                logs.add(line);
                System.out.println(line);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    public Logger log() { return log; }

    /** Every line the server and its plug-ins logged. */
    public List<String> logs() { return logs; }

    /** Loads a plug-in from its jar or classes folder; it is enabled by {@link #enablePlugin}. */
    public JavaPlugin load(File source) throws Exception {
        JavaPlugin plugin = new PluginClassLoader(this, source).instantiate();
        plugins.add(plugin);
        return plugin;
    }

    public JavaPlugin start(File source) throws Exception {
        JavaPlugin plugin = load(source);
        enablePlugin(plugin);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        PluginClassLoader loader = loaderOf(plugin);
        if (loader.isEnabled()) return;
        log.info("Enabling " + loader.description().getName() + " v" + loader.description().getVersion());
        loader.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable throwable) {
            log.log(Level.SEVERE, "Error occurred while enabling " + loader.description().getName(), throwable);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        log.info("Disabling " + plugin.getDescription().getName());
        if (plugin instanceof JavaPlugin java) {
            loaderOf(java).setEnabled(false);
            try {
                java.onDisable();
            } catch (Throwable throwable) {
                log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getName(), throwable);
            }
        } else {
            ((StubPlugin) plugin).setEnabled(false);
        }
        scheduler.cancelTasks(plugin);
        events.unregister(plugin);
    }

    private static PluginClassLoader loaderOf(JavaPlugin plugin) { return (PluginClassLoader) plugin.getClass().getClassLoader(); }

    /** Installs an enabled stand-in of Geyser-Spigot, floodgate or SkinsRestorer. */
    public void install(String name) {
        String version = switch (name) {
            case "Geyser-Spigot" -> {
                geyser = new GeyserImpl(this);
                yield "2.9.0-SNAPSHOT";
            }
            case "floodgate" -> {
                floodgate = new FloodgateStub();
                yield "2.2.4-SNAPSHOT";
            }
            case "SkinsRestorer" -> {
                skinsRestorer = new SkinsRestorerStub();
                yield SkinsRestorerStub.VERSION;
            }
            default -> throw new IllegalArgumentException("No stand-in for " + name);
        };
        plugins.add(new StubPlugin(name, version));
    }

    public GeyserImpl geyser() { return geyser; }

    public FloodgateStub floodgate() { return floodgate; }

    public SkinsRestorerStub skinsRestorer() { return skinsRestorer; }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) { events.register(listener, plugin); }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getDescription().getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public <T extends Event> T fire(T event) { return events.fire(event); }

    /** Fires a hit and, unless a handler cancels it, applies it to the entity. */
    public boolean damage(EntityDamageEvent event) {
        if (fire(event).isCancelled()) return false;
        ((StubEntity) event.getEntity()).applyDamage(event);
        return true;
    }

    public StubPlayer join(String name) { return join(name, null); }

    /** A Bedrock player coming through Geyser, whose client sends the given skin. */
    public StubPlayer joinBedrock(String name, byte[] skin) { return join(name, skin); }

    private StubPlayer join(String name, byte[] bedrockSkin) {
        Channel client = new Bootstrap().group(network).channel(LocalChannel.class)
                .handler(new ChannelInboundHandlerAdapter()).connect(address).syncUninterruptibly().channel();
        Connection connection;
        try {
            connection = accepted.poll(5, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        }
        // Every player starts at world spawn; Paper restores a returning player's saved position.
        StubPlayer player = new StubPlayer(this, name, spawnLocation(), connection, client);
        if (bedrockSkin != null && geyser != null) player.setBedrockSession(new GeyserSession(player, bedrockSkin));
        players.put(player.getUniqueId(), player);
        log.info(name + " joined the game");
        // Only PlayerJoinEvent fires; Paper also fires the pre-login and login events before it.
        fire(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StubPlayer player) {
        fire(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.disconnect();
        log.info(player.getName() + " left the game");
    }

    public Location spawnLocation() { return new Location(world("world"), 0.5, 64, 0.5); }

    /** Runs a command line, without its slash, as the sender; unknown commands get Bukkit's answer. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        // Only commands of enabled Java plug-ins are found; the server's built-in commands such as
        // /help are absent.
        for (Plugin plugin : plugins) {
            if (!(plugin instanceof JavaPlugin java) || !plugin.isEnabled()) continue;
            String prefix = plugin.getDescription().getName().toLowerCase(Locale.ROOT) + ":";
            PluginCommand command = loaderOf(java).command(label.startsWith(prefix) ? label.substring(prefix.length()) : label);
            if (command != null) return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public Console console() { return console; }

    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            // Each tick runs only scheduled tasks and player timers; worlds and other entities do
            // not tick.
            scheduler.tick();
            players.values().forEach(StubPlayer::tick);
        }
    }

    public Scheduler scheduler() { return scheduler; }

    /**
     * Reports the last tick's duration, not an average over recent ticks as Paper's does.
     */
    public double averageTickMillis() { return scheduler.lastTickMillis(); }

    public Collection<StubWorld> worlds() { return worlds.values(); }

    public StubWorld world(String name) { return worlds.get(name); }

    public Collection<StubPlayer> players() { return List.copyOf(players.values()); }

    public StubPlayer player(UUID uuid) { return players.get(uuid); }

    public StubBossBar addBossBar(StubBossBar bar) {
        bossBars.add(bar);
        return bar;
    }

    /** The boss bars the player is shown. */
    public List<StubBossBar> bossBars(Player player) {
        return bossBars.stream().filter(bar -> bar.players().contains(player) && bar.isVisible()).toList();
    }

    /** Disables every plug-in, newest first, then closes the connections. */
    public void stop() {
        for (int index = plugins.size() - 1; index >= 0; index--) disablePlugin(plugins.get(index));
        halt();
    }

    /** Ends the process as a crash would: connections closed, no plug-in disabled. */
    public void halt() {
        players.values().forEach(StubPlayer::disconnect);
        network.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        scheduler.shutdown();
    }

    /** The server console: a command sender with every permission, whose messages are kept. */
    public final class Console implements CommandSender {
        private final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            log.info("[Console <-] " + message);
        }

        @Override
        public boolean hasPermission(String permission) { return true; }

        public List<String> messages() { return messages; }
    }
}
