package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in server part: loads one plug-in from its jar or classes folder, its own classes first,
 * everything else from the server; refuses the packages the server's mode lacks.
 */
public final class PluginClassLoader extends URLClassLoader {
    private final StubServer server;
    private final PluginDescriptionFile description;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final File dataFolder;
    private final Logger logger;
    private boolean enabled;

    PluginClassLoader(StubServer server, File source) throws IOException {
        super(new URL[] {source.toURI().toURL()}, PluginClassLoader.class.getClassLoader());
        this.server = server;
        Map<String, Object> yaml = readYaml("plugin.yml");
        // A missing plugin.yml or key gives the string "null" here, where Bukkit rejects a plug-in
        // lacking name, version or main.
        this.description = new PluginDescriptionFile(String.valueOf(yaml.get("name")),
                String.valueOf(yaml.get("version")), String.valueOf(yaml.get("main")));
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((name, options) -> commands.put(String.valueOf(name), new PluginCommand(
                    options instanceof Map<?, ?> map && map.get("usage") != null ? String.valueOf(map.get("usage")) : "")));
        }
        this.dataFolder = new File(server.pluginsFolder(), description.getName());
        this.logger = server.newLogger(description.getName());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Own classes load before the server's here, whereas Bukkit's loader asks its parent
        // first.
        if (server.mode().refuses(name)) throw new ClassNotFoundException(name);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null && findResource(name.replace('.', '/') + ".class") != null) type = findClass(name);
            if (type == null) return super.loadClass(name, resolve);
            if (resolve) resolveClass(type);
            return type;
        }
    }

    JavaPlugin instantiate() throws ReflectiveOperationException {
        return (JavaPlugin) loadClass(description.getMain()).getConstructor().newInstance();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readYaml(String resource) throws IOException {
        URL url = findResource(resource);
        if (url == null) return Map.of();
        try (InputStream in = url.openStream()) {
            Object loaded = new Yaml().load(in);
            return loaded instanceof Map ? (Map<String, Object>) loaded : Map.of();
        }
    }

    /** Reads config.yml from the data folder, with the jar's config.yml filling in missing keys. */
    public YamlConfiguration loadConfig() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try {
            // Missing keys are written into the loaded config as real values, so a later save
            // stores them; Bukkit keeps them as defaults instead.
            addDefaults(config, "", readYaml("config.yml"));
        } catch (IOException exception) {
            logger.severe("Cannot read the default config.yml: " + exception);
        }
        return config;
    }

    private static void addDefaults(YamlConfiguration config, String prefix, Map<?, ?> defaults) {
        defaults.forEach((key, value) -> {
            if (value instanceof Map<?, ?> section) addDefaults(config, prefix + key + ".", section);
            else if (!config.contains(prefix + key)) config.set(prefix + key, value);
        });
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        URL url = findResource("config.yml");
        // With no config.yml in the jar this returns quietly, where Bukkit's saveDefaultConfig
        // throws.
        if (file.exists() || url == null) return;
        try (InputStream in = url.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException exception) {
            logger.severe("Could not save config.yml: " + exception);
        }
    }

    public StubServer server() { return server; }

    public PluginDescriptionFile description() { return description; }

    public PluginCommand command(String name) { return commands.get(name); }

    public File dataFolder() { return dataFolder; }

    public Logger logger() { return logger; }

    public boolean isEnabled() { return enabled; }

    void setEnabled(boolean enabled) { this.enabled = enabled; }
}
