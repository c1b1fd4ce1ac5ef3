// Stand-in for the Paper API: DamageType, the vanilla damage types as an enum.
package org.bukkit.damage;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Bukkit's DamageType is a registry-backed interface rather than an enum; this stub lacks its
 * exhaustion, death message and damage effect getters.
 */
public enum DamageType implements Keyed {
    ARROW, BAD_RESPAWN_POINT(DamageScaling.ALWAYS), CACTUS, CAMPFIRE, CRAMMING, DRAGON_BREATH, DROWN, DRY_OUT,
    EXPLOSION(DamageScaling.ALWAYS), FALL, FALLING_ANVIL, FALLING_BLOCK, FALLING_STALACTITE, FIREBALL, FIREWORKS,
    FLY_INTO_WALL, FREEZE, GENERIC, GENERIC_KILL, HOT_FLOOR, IN_FIRE, IN_WALL, INDIRECT_MAGIC, LAVA,
    LIGHTNING_BOLT, MAGIC, MOB_ATTACK, MOB_ATTACK_NO_AGGRO, MOB_PROJECTILE, ON_FIRE, OUT_OF_WORLD,
    OUTSIDE_BORDER, PLAYER_ATTACK, PLAYER_EXPLOSION(DamageScaling.ALWAYS), SONIC_BOOM, STALAGMITE, STARVE,
    STING, SWEET_BERRY_BUSH, THORNS, THROWN, TRIDENT, WITHER, WITHER_SKULL;

    private final DamageScaling scaling;

    DamageType() { this(DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER); }
    DamageType(DamageScaling scaling) { this.scaling = scaling; }

    public DamageScaling getDamageScaling() { return scaling; }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
