package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import stubs.server.PluginClassLoader;

/** Stand-in for Bukkit's JavaPlugin: a plug-in main class, set up by the class loader that loaded it. */
public abstract class JavaPlugin implements Plugin {
    private final PluginClassLoader loader = (PluginClassLoader) getClass().getClassLoader();
    private FileConfiguration config;

    public Server getServer() { return loader.server(); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * The jar's defaults are copied into the values themselves here, where Bukkit keeps them as a
     * separate defaults section.
     */
    public void reloadConfig() { config = loader.loadConfig(); }

    public void saveDefaultConfig() { loader.saveDefaultConfig(); }

    public Logger getLogger() { return loader.logger(); }

    public File getDataFolder() { return loader.dataFolder(); }

    @Override
    public PluginDescriptionFile getDescription() { return loader.description(); }

    @Override
    public PluginMeta getPluginMeta() { return loader.description(); }

    public PluginCommand getCommand(String name) { return loader.command(name); }

    @Override
    public boolean isEnabled() { return loader.isEnabled(); }

    protected final ClassLoader getClassLoader() { return loader; }

    public void onEnable() {}

    public void onDisable() {}
}
