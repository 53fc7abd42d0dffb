package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** Stand-in for Paper's PrePlayerAttackEntityEvent. */
public class PrePlayerAttackEntityEvent extends PlayerEvent implements Cancellable {
    /**
     * No attacked entity, unlike Paper's.
     */
    public PrePlayerAttackEntityEvent(Player player) { super(player); }
}
