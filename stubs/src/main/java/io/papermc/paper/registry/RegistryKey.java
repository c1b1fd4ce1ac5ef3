// Stand-in for the Paper API: RegistryKey, which registry to read.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffectType;

public final class RegistryKey<T extends Keyed> {
    public static final RegistryKey<Sound> SOUND_EVENT = new RegistryKey<>(Sound.class);
    public static final RegistryKey<Particle> PARTICLE_TYPE = new RegistryKey<>(Particle.class);
    public static final RegistryKey<PotionEffectType> MOB_EFFECT = new RegistryKey<>(PotionEffectType.class);
    public static final RegistryKey<DamageType> DAMAGE_TYPE = new RegistryKey<>(DamageType.class);
    public static final RegistryKey<Attribute> ATTRIBUTE = new RegistryKey<>(Attribute.class);
    public static final RegistryKey<EntityType> ENTITY_TYPE = new RegistryKey<>(EntityType.class);

    /**
     * Only in this stub: the enum class whose constants RegistryAccess indexes by key to build
     * this key's registry.
     */
    final Class<T> tipo;

    private RegistryKey(Class<T> tipo) { this.tipo = tipo; }
}
