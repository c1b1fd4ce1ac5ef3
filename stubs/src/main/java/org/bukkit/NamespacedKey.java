// Stand-in for the Paper API: NamespacedKey, "namespace:key" in lower case.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) {
        // Only the characters are checked; Bukkit also rejects a key whose full text is 256
        // characters or longer.
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    /** "ns:key" or "key" (minecraft); null when malformed. */
    public static NamespacedKey fromString(String s) {
        // Null or empty input gives null here; Bukkit's fromString throws IllegalArgumentException
        // for both.
        if (s == null || s.isEmpty()) return null;
        String[] p = s.split(":", -1);
        if (p.length > 2) return null;
        String ns = p.length == 2 ? (p[0].isEmpty() ? "minecraft" : p[0]) : "minecraft";
        String k = p[p.length - 1];
        try { return new NamespacedKey(ns, k); } catch (IllegalArgumentException e) { return null; }
    }

    public String getKey() { return key; }
    @Override public String toString() { return namespace + ":" + key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey n && n.namespace.equals(namespace) && n.key.equals(key); }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
}
