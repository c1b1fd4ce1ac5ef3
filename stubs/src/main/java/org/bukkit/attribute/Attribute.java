// Stand-in for the Paper API: Attribute, the vanilla attributes with their default values.
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    ARMOR(0), ARMOR_TOUGHNESS(0), ATTACK_DAMAGE(2), ATTACK_KNOCKBACK(0), ATTACK_SPEED(4), BLOCK_BREAK_SPEED(1),
    BLOCK_INTERACTION_RANGE(4.5), BURNING_TIME(1), ENTITY_INTERACTION_RANGE(3), EXPLOSION_KNOCKBACK_RESISTANCE(0),
    FALL_DAMAGE_MULTIPLIER(1), FLYING_SPEED(0.4), FOLLOW_RANGE(32), GRAVITY(0.08), JUMP_STRENGTH(0.42),
    KNOCKBACK_RESISTANCE(0), LUCK(0), MAX_ABSORPTION(0), MAX_HEALTH(20), MINING_EFFICIENCY(0),
    MOVEMENT_EFFICIENCY(0), MOVEMENT_SPEED(0.7), OXYGEN_BONUS(0), SAFE_FALL_DISTANCE(3), SCALE(1),
    SNEAKING_SPEED(0.3), SPAWN_REINFORCEMENTS(0), STEP_HEIGHT(0.6), SUBMERGED_MINING_SPEED(0.2),
    SWEEPING_DAMAGE_RATIO(0), TEMPT_RANGE(10), WATER_MOVEMENT_EFFICIENCY(0);

    private final double predefinito;

    Attribute(double predefinito) { this.predefinito = predefinito; }

    /** The value an entity starts with when its type sets none (stand-in helper). */
    public double getDefaultValue() { return predefinito; }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
