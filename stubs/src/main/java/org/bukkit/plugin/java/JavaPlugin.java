// Stand-in for the Paper API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile meta;
    private File dataFolder;
    private File configFile;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    public JavaPlugin() {}

    /**
     * For the host: binds the plug-in to the server before onLoad; reads the commands of plugin.yml
     * (usage, aliases, permission, permission-message) into the server's command map.
     */
    public final void init(Server server, String name, String version, File dataFolder, ClassLoader loader,
            YamlConfiguration pluginYml) {
        this.server = server;
        this.meta = new PluginDescriptionFile(name, version, pluginYml);
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.loader = loader;
        // Unlike Bukkit's PluginLogger, records skip the parent handlers and go to server.print,
        // with only the first stack frame of a throwable.
        this.logger = new Logger(name, null) {};
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter f = new SimpleFormatter();

            @Override
            public void publish(LogRecord r) {
                Throwable e = r.getThrown();
                String t = e == null ? "" : ": " + e + (e.getStackTrace().length == 0 ? "" : " (at " + e.getStackTrace()[0] + ")");
                server.print("[log " + name + "] " + r.getLevel().getName() + " " + f.formatMessage(r) + t);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        ConfigurationSection cmds = meta.getYaml().getConfigurationSection("commands");
        if (cmds == null) return;
        for (String c : cmds.getKeys(false)) {
            ConfigurationSection s = cmds.getConfigurationSection(c);
            PluginCommand pc = new PluginCommand(c, this);
            if (s != null) {
                // A missing usage becomes an empty string, whereas Bukkit leaves the command's
                // default usage.
                pc.setUsage(s.getString("usage", ""));
                pc.setPermission(s.getString("permission"));
                pc.setPermissionMessage(s.getString("permission-message"));
                Object a = s.get("aliases");
                if (a instanceof List<?> l) pc.setAliases(l.stream().map(String::valueOf).toList());
                else if (a != null) pc.setAliases(List.of(String.valueOf(a)));
            }
            commands.put(c.toLowerCase(Locale.ROOT), pc);
            // Registered here before onLoad, whereas Bukkit registers a plug-in's commands when it
            // is enabled.
            server.getCommandMap().register(name, pc);
        }
    }

    /** For the plug-in manager: sets the state, then calls onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public void onLoad() {}

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    @Override
    public final String getName() { return meta.getName(); }

    @Override
    public final Server getServer() { return server; }

    @Override
    public final Logger getLogger() { return logger; }

    @Override
    public final File getDataFolder() { return dataFolder; }

    @Override
    public final boolean isEnabled() { return enabled; }

    @Override
    public final PluginDescriptionFile getPluginMeta() { return meta; }

    /** A command of this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        // Only names declared in plugin.yml match, not their aliases; Bukkit looks the name up in
        // the server's command map, where aliases are registered too.
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** config.yml of the data folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream in = getResource("config.yml")) {
            if (in == null) return;
            YamlConfiguration def = new YamlConfiguration();
            def.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            config.setDefaults(def);
        } catch (IOException | InvalidConfigurationException e) {
            logger.log(Level.SEVERE, "Cannot load the default config.yml", e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /** A resource of the plug-in's jar (its class loader), or null. */
    public InputStream getResource(String filename) {
        try {
            URL url = loader.getResource(filename);
            if (url == null) return null;
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName()
                        + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }
}
