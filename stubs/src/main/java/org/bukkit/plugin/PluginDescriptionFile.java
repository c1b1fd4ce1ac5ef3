// Stand-in for the Paper API: a plug-in's plugin.yml (what getPluginMeta() answers).
package org.bukkit.plugin;

import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final YamlConfiguration yaml;

    public PluginDescriptionFile(String name, String version, YamlConfiguration yaml) {
        this.name = name;
        this.version = version;
        this.yaml = yaml == null ? new YamlConfiguration() : yaml;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    /** The whole plugin.yml (commands, permissions, soft dependencies). */
    public YamlConfiguration getYaml() { return yaml; }
}
