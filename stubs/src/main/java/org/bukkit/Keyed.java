// Stand-in for the Paper API: Keyed, a thing with a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
