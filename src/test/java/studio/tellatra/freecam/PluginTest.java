/*
 * Shared setup for the plugin tests. Writes config.yml into a temporary server folder, starts a
 * StubServer in the given mode with any named plug-ins installed, loads the plugin from
 * target/classes, and stops the server after each test. Helpers find the body, the last chat line
 * and recovery.yml keys.
 */
package studio.tellatra.freecam;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StubMannequin;
import stubs.server.StubPlayer;
import stubs.server.StubServer;
import stubs.server.StubWorld;

/** Test base: the stand-in server enabling TCFreeCam from target/classes through Bootstrap, with a quick config. */
abstract class PluginTest {
    /**
     * One-second camera sessions and no cooldown. Tests append further keys after this text.
     */
    static final String QUICK = "duration-seconds: 1\ncooldown-seconds: 0\n";
    @TempDir
    Path folder;
    StubServer server;
    JavaPlugin plugin;
    StubPlayer alex;

    /** Starts the server in the mode, with the stand-in plug-ins named, after writing the config. */
    JavaPlugin start(StubServer.Mode mode, String config, String... installs) throws Exception {
        Path data = folder.resolve("plugins/TCFreeCam");
        Files.createDirectories(data);
        // A null config writes no config.yml at all.
        if (config != null) Files.writeString(data.resolve("config.yml"), config);
        server = new StubServer(mode, folder.toFile());
        // Plug-ins are installed before the plugin starts, so they are present when it enables.
        for (String name : installs) server.install(name);
        plugin = server.start(new File("target/classes"));
        return plugin;
    }

    /** Starts as {@link #start} and has Alex join. */
    StubPlayer startWithAlex(StubServer.Mode mode, String config, String... installs) throws Exception {
        start(mode, config, installs);
        alex = server.join("Alex");
        return alex;
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    StubWorld world() { return server.world("world"); }

    StubMannequin body() {
        // Returns the first mannequin in "world", or null if there is none. With two bodies open,
        // the order decides which one is found.
        return world().getEntities().stream().filter(StubMannequin.class::isInstance).map(StubMannequin.class::cast)
                .findFirst().orElse(null);
    }

    static String last(StubPlayer player) {
        List<String> messages = player.messages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * Reloads recovery.yml on each call, so it reflects the latest save.
     */
    YamlConfiguration recovery() { return YamlConfiguration.loadConfiguration(folder.resolve("plugins/TCFreeCam/recovery.yml").toFile()); }

    /**
     * Builds paths such as "players.<uuid>.home".
     */
    static String key(StubPlayer player, String field) { return "players." + player.getUniqueId() + "." + field; }
}
