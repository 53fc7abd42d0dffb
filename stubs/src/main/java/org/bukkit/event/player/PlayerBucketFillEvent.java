package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerBucketFillEvent. */
public class PlayerBucketFillEvent extends PlayerEvent implements Cancellable {
    /**
     * Lacks Bukkit's block, bucket.
     */
    public PlayerBucketFillEvent(Player player) { super(player); }
}
