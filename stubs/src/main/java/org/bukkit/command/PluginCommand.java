package org.bukkit.command;

/** Stand-in for Bukkit's PluginCommand: a plugin.yml command handed to its executor. */
public final class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;

    public PluginCommand(String usage) { this.usage = usage; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // No permission or plugin-enabled check here, unlike Bukkit's PluginCommand.
        boolean handled = executor != null && executor.onCommand(sender, this, label, args);
        if (!handled && usage != null && !usage.isEmpty()) sender.sendMessage(usage.replace("<command>", label));
        return handled;
    }
}
