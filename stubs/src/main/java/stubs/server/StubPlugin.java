package stubs.server;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in server part: an installed stand-in plug-in (Geyser-Spigot, floodgate, SkinsRestorer), known by name and version. */
public final class StubPlugin implements Plugin {
    private final PluginDescriptionFile description;
    /**
     * Starts true, whereas a Bukkit plug-in stays disabled until the plugin manager enables it.
     */
    private boolean enabled = true;

    StubPlugin(String name, String version) { description = new PluginDescriptionFile(name, version, StubPlugin.class.getName()); }

    @Override
    public boolean isEnabled() { return enabled; }

    void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override
    public PluginMeta getPluginMeta() { return description; }

    @Override
    public PluginDescriptionFile getDescription() { return description; }
}
