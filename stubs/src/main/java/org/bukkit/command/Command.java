package org.bukkit.command;

/** Stand-in for Bukkit's Command: a command the server runs for a sender. */
public abstract class Command {
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
