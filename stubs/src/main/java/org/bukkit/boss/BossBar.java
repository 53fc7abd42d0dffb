package org.bukkit.boss;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's BossBar. */
public interface BossBar {
    void addPlayer(Player player);

    void removeAll();

    String getTitle();

    void setTitle(String title);

    void setProgress(double progress);

    void setVisible(boolean visible);
}
