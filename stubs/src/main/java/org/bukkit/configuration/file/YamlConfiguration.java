// Stand-in for the Paper API: a configuration in YAML, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** Block style, 2-space indent, keys in order, unicode as is; "" when empty. */
    @Override
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setIndent(2);
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setAllowUnicode(true);
        String s = new Yaml(o).dump(toMap());
        return s.equals("{}\n") ? "" : s;
    }

    /** Replaces the content; nested maps become sections. */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object top;
        try {
            LoaderOptions lo = new LoaderOptions();
            lo.setCodePointLimit(Integer.MAX_VALUE);
            top = new Yaml(new SafeConstructor(lo)).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (top != null && !(top instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (String k : getKeys(false)) set(k, null);
        if (top != null) for (Map.Entry<?, ?> e : ((Map<?, ?>) top).entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }

    /** The file's configuration; a missing file gives an empty one, a bad one is logged and empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(file);
        } catch (FileNotFoundException | NoSuchFileException e) {
            // empty
        } catch (IOException | InvalidConfigurationException e) {
            String riga = "[log server] SEVERE Cannot load " + file + ": " + e;
            if (Bukkit.getServer() != null) Bukkit.getServer().print(riga);
            else System.err.println(riga);
        }
        return c;
    }
}
