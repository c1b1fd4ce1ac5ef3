// Stand-in for the Paper API: Registry, the entries of one kind by key.
package org.bukkit;

public interface Registry<T extends Keyed> {
    T get(NamespacedKey key);
}
