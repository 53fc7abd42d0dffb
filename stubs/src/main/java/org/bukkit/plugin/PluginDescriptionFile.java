package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** Stand-in for Bukkit's PluginDescriptionFile: a plug-in's name, version and main class from plugin.yml. */
public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public String getName() { return name; }

    @Override
    public String getVersion() { return version; }

    public String getMain() { return main; }
}
