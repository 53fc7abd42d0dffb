package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

import stubs.server.StubBossBar;
import stubs.server.StubProfile;
import stubs.server.StubServer;

/** Stand-in for Bukkit's static server facade: every call goes to the running stand-in server. */
public final class Bukkit {
    private Bukkit() {}

    public static List<World> getWorlds() { return List.copyOf(StubServer.current().worlds()); }

    public static Collection<? extends Player> getOnlinePlayers() { return StubServer.current().players(); }

    public static BukkitScheduler getScheduler() { return StubServer.current().scheduler(); }

    public static Player getPlayer(UUID uuid) { return StubServer.current().player(uuid); }

    /**
     * Colour and style are ignored in this stub, unlike Bukkit, whose bar keeps both.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return StubServer.current().addBossBar(new StubBossBar(title));
    }

    public static double getAverageTickTime() { return StubServer.current().averageTickMillis(); }

    public static String getMinecraftVersion() { return StubServer.current().mode().version(); }

    /**
     * A fixed value here, where Bukkit reports the server's configured view distance.
     */
    public static int getViewDistance() { return StubServer.VIEW_DISTANCE; }

    public static String getBukkitVersion() { return StubServer.current().mode().version() + "-R0.1-SNAPSHOT"; }

    public static PlayerProfile createPlayerProfile(UUID uuid, String name) { return new StubProfile(uuid, name); }
}
