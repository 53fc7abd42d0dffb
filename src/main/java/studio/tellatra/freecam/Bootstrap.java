/*
 * Picks and starts one of two FreeCam implementations at enable time, based on which server
 * classes can be loaded. onEnable logs the build seal hash at fine level, then probes for a Paper
 * profile component class and for the Mannequin entity class. If Mannequin is absent, the plugin
 * disables itself. Otherwise the chosen implementation is loaded reflectively, constructed with
 * this plugin, and enabled through its own onEnable. It is kept in activePlugin so that onDisable
 * can close it.
 */
package studio.tellatra.freecam;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Single published artifact that selects the FreeCam implementation
 * by runtime capabilities.
 */
public final class Bootstrap extends JavaPlugin {
    /**
     * Null until an implementation has been constructed; onDisable treats null as nothing to
     * close.
     */
    private AutoCloseable activePlugin;

    @Override
    public void onEnable() {
        getLogger().fine("Build seal " + BuildSeal.computeSealHash());

        boolean hasResolvableProfile;
        try {
            // Passing false for initialize only checks that the class can be found, without
            // running its static initializers.
            Class.forName("io.papermc.paper.datacomponent.item.ResolvableProfile", false, getClassLoader());
            hasResolvableProfile = true;
        } catch (ClassNotFoundException ignored) {
            hasResolvableProfile = false;
        }

        boolean mannequinReachable;
        try {
            Class.forName("org.bukkit.entity.Mannequin", false, getClassLoader());
            mannequinReachable = true;
        } catch (ClassNotFoundException ignored) {
            mannequinReachable = false;
        }
        if (!mannequinReachable) {
            getLogger().severe("TCFreeCam needs Minecraft 1.21.9+ with mannequin support.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // The two class names differ only in letter case: a loadable ResolvableProfile selects
        // FreeCamPlugin, otherwise FreecamPlugin.
        String implementationClass = hasResolvableProfile
                ? "studio.tellatra.freecam.FreeCamPlugin"
                : "studio.tellatra.freecam.FreecamPlugin";
        try {
            Class<?> pluginClass = Class.forName(implementationClass, true, getClassLoader());
            // The implementation needs a public constructor taking JavaPlugin and must implement
            // AutoCloseable, or the cast throws a ClassCastException caught below; activePlugin is
            // assigned before onEnable is invoked, so a failure there still leaves something for
            // onDisable to close.
            activePlugin = (AutoCloseable) pluginClass.getConstructor(JavaPlugin.class).newInstance(this);
            pluginClass.getMethod("onEnable").invoke(activePlugin);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            getLogger().log(Level.SEVERE, "TCFreeCam could not start safely", exception);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (activePlugin == null) {
            return;
        }
        try {
            activePlugin.close();
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "FreeCam recovery needs checking", exception);
        } finally {
            // Clearing in finally makes a repeated onDisable a no-op even when close threw.
            activePlugin = null;
        }
    }
}
