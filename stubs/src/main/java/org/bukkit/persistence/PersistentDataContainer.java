// Stand-in for the Paper API: PersistentDataContainer, typed values by NamespacedKey, kept in memory.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> valori = new HashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) throw new IllegalArgumentException("value is null");
        // The value is kept as given and the type ignored; Paper stores its primitive form, so a
        // BOOLEAN value also reads back as a BYTE there, not here.
        valori.put(key, value);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(valori.get(key));
    }


    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = valori.get(key);
        if (v != null && !type.getComplexType().isInstance(v)) {
            throw new IllegalArgumentException("The found tag " + key + " is a " + v.getClass().getSimpleName()
                    + ", not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(v);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C v = get(key, type);
        return v != null ? v : def;
    }

    public void remove(NamespacedKey key) { valori.remove(key); }
    public Set<NamespacedKey> getKeys() { return new HashSet<>(valori.keySet()); }

    public void copyTo(PersistentDataContainer other, boolean replace) {
        for (Map.Entry<NamespacedKey, Object> e : valori.entrySet()) {
            if (replace || !other.valori.containsKey(e.getKey())) other.valori.put(e.getKey(), e.getValue());
        }
    }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.valori.equals(valori); }
    @Override public int hashCode() { return valori.hashCode(); }
}
