package io.papermc.paper.plugin.configuration;

/** Stand-in for Paper's PluginMeta. */
public interface PluginMeta {
    String getVersion();
}
