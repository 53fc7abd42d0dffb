package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerBucketEmptyEvent. */
public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {
    /**
     * Lacks Bukkit's block, bucket.
     */
    public PlayerBucketEmptyEvent(Player player) { super(player); }
}
