// Stand-in for the Paper API: RegistryAccess, the registries of the stand-in server, each built from the values
// of its enum (Sound, Particle, PotionEffectType, DamageType, Attribute, EntityType) by key.
package io.papermc.paper.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class RegistryAccess {
    private static final RegistryAccess ACCESSO = new RegistryAccess();
    private final Map<RegistryKey<?>, Registry<?>> registri = new ConcurrentHashMap<>();

    private RegistryAccess() {}

    public static RegistryAccess registryAccess() { return ACCESSO; }

    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
        return (Registry<T>) registri.computeIfAbsent(key, k -> {
            Map<NamespacedKey, T> voci = new HashMap<>();
            for (T t : key.tipo.getEnumConstants()) voci.put(t.getKey(), t);
            return (Registry<T>) voci::get;
        });
    }
}
