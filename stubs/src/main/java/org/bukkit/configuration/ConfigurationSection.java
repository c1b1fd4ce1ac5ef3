// Stand-in for the Paper API: a section of a configuration, values by dotted path, keys in order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Holds its values itself, in nested linked maps whose child sections know their parent and full
 * dotted path, whereas in Bukkit ConfigurationSection is an interface and MemorySection holds the
 * values.
 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String path;

    /** A root section (a configuration). */
    protected ConfigurationSection() {
        this(null, "");
    }

    private ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.path = parent == null || parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) out.add(e.getKey() + "." + k);
            }
        }
        return out;
    }

    /** The value, else the defaults' value at this path (see FileConfiguration.setDefaults). */
    public Object get(String path) { return get(path, getDefault(path)); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection s = this;
        String[] parti = path.split("\\.", -1);
        for (int i = 0; i < parti.length - 1; i++) {
            if (!(s.map.get(parti[i]) instanceof ConfigurationSection sub)) return def;
            s = sub;
        }
        Object v = s.map.get(parti[parti.length - 1]);
        return v == null ? def : v;
    }

    /** Sets a value; null removes it; a Map becomes a section. */
    public void set(String path, Object value) {
        if (value instanceof Map<?, ?> m) {
            createSection(path, m);
            return;
        }
        // An empty path stores the value under the empty key here, while Bukkit refuses an empty
        // path with an IllegalArgumentException.
        String[] parti = path.split("\\.", -1);
        ConfigurationSection s = this;
        for (int i = 0; i < parti.length - 1; i++) {
            Object sub = s.map.get(parti[i]);
            if (!(sub instanceof ConfigurationSection)) {
                if (value == null) return;
                sub = s.createSection(parti[i]);
            }
            s = (ConfigurationSection) sub;
        }
        if (value == null) s.map.remove(parti[parti.length - 1]);
        else s.map.put(parti[parti.length - 1], value);
    }

    public ConfigurationSection createSection(String path) {
        // An empty path creates a child section under the empty key here, whereas Bukkit throws an
        // IllegalArgumentException for an empty section path.
        String[] parti = path.split("\\.", -1);
        ConfigurationSection s = this;
        for (int i = 0; i < parti.length - 1; i++) {
            Object sub = s.map.get(parti[i]);
            s = sub instanceof ConfigurationSection c ? c : s.createSection(parti[i]);
        }
        ConfigurationSection nuova = new ConfigurationSection(s, parti[parti.length - 1]);
        s.map.put(parti[parti.length - 1], nuova);
        return nuova;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection s = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
        return s;
    }

    /** Present here or in the defaults. */
    public boolean contains(String path) { return get(path) != null; }

    /** Present here, defaults aside. */
    public boolean isSet(String path) { return get(path, null) != null; }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        // only in the defaults: an empty section here
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public String getString(String path) {
        Object d = getDefault(path);
        return getString(path, d == null ? null : d.toString());
    }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? def : v.toString();
    }

    public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public boolean isList(String path) { return get(path) instanceof List; }

    /** The list here, else the defaults' one, else null. */
    public List<?> getList(String path) {
        return get(path, null) instanceof List<?> l ? l : getDefault(path) instanceof List<?> d ? d : null;
    }

    /** Strings, numbers, booleans and characters of the list, as text. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) {
            for (Object o : l) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /** The values as plain maps and lists (sections become maps), for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    private Object getDefault(String path) {
        ConfigurationSection r = this;
        while (r.parent != null) r = r.parent;
        ConfigurationSection d = r instanceof FileConfiguration f ? f.getDefaults() : null;
        return d == null ? null : d.get(this.path.isEmpty() ? path : this.path + "." + path);
    }
}
