package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerGameModeChangeEvent. */
public class PlayerGameModeChangeEvent extends PlayerEvent implements Cancellable {
    /**
     * The new game mode is dropped here, unlike Bukkit.
     */
    public PlayerGameModeChangeEvent(Player player, GameMode newGameMode) {
        super(player);
    }
}
