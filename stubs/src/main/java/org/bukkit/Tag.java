// Stand-in for the Paper API: Tag, a named set of materials.
package org.bukkit;

import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    /** Blocks on which fire burns forever. */
    Tag<Material> INFINIBURN_OVERWORLD = of("infiniburn_overworld", Set.of(Material.NETHERRACK, Material.MAGMA_BLOCK));

    boolean isTagged(T item);

    private static <T extends Keyed> Tag<T> of(String key, Set<T> values) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new Tag<T>() {
            @Override public boolean isTagged(T item) { return values.contains(item); }
            @Override public NamespacedKey getKey() { return k; }
        };
    }
}
