package stubs.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** Stand-in server part: a boss bar and the players shown it. */
public final class StubBossBar implements BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;
    private boolean visible = true;

    public StubBossBar(String title) { this.title = title; }

    /**
     * Accepts null, unlike Bukkit, which rejects it.
     */
    @Override
    public void addPlayer(Player player) { if (!players.contains(player)) players.add(player); }

    @Override
    public void removeAll() { players.clear(); }

    public List<Player> players() { return players; }

    @Override
    public String getTitle() { return title; }

    @Override
    public void setTitle(String title) { this.title = title; }

    @Override
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0");
        this.progress = progress;
    }

    public double progress() { return progress; }

    @Override
    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isVisible() { return visible; }
}
