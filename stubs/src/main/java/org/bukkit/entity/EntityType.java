// Stand-in for the Paper API: EntityType, the vanilla entity types with their class, size and base attributes.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;

public enum EntityType implements Keyed {
    // monsters: health, movement speed, attack damage
    ZOMBIE(Zombie.class, 0.6, 1.95, 20, 0.23, 3), HUSK(Husk.class, 0.6, 1.95, 20, 0.23, 3),
    /**
     * Several types here have no entity class and cannot be spawned through one, unlike Bukkit,
     * where only UNKNOWN lacks a class.
     */
    DROWNED(Drowned.class, 0.6, 1.95, 20, 0.23, 3), ZOMBIE_VILLAGER(null, 0.6, 1.95, 20, 0.23, 3),
    SKELETON(Skeleton.class, 0.6, 1.99, 20, 0.25, 2), STRAY(Stray.class, 0.6, 1.99, 20, 0.25, 2),
    WITHER_SKELETON(null, 0.7, 2.4, 20, 0.25, 4), BOGGED(null, 0.6, 1.99, 16, 0.25, 2),
    SPIDER(Spider.class, 1.4, 0.9, 16, 0.3, 2), CAVE_SPIDER(CaveSpider.class, 0.7, 0.5, 12, 0.3, 2),
    CREEPER(Creeper.class, 0.6, 1.7, 20, 0.25, 2), WARDEN(Warden.class, 0.9, 2.9, 500, 0.3, 30),
    ENDERMAN(null, 0.6, 2.9, 40, 0.3, 7), SILVERFISH(null, 0.4, 0.3, 8, 0.25, 1), WITCH(null, 0.6, 1.95, 26, 0.25, 2),
    PIGLIN(null, 0.6, 1.95, 16, 0.35, 5), PIGLIN_BRUTE(null, 0.6, 1.95, 50, 0.35, 7),
    ZOMBIFIED_PIGLIN(null, 0.6, 1.95, 20, 0.23, 5),
    // other creatures
    BAT(Bat.class, 0.5, 0.9, 6, 0.7, 2), VILLAGER(Villager.class, 0.6, 1.95, 20, 0.5, 2),
    WANDERING_TRADER(null, 0.6, 1.95, 20, 0.5, 2), ALLAY(null, 0.35, 0.6, 20, 0.1, 2), IRON_GOLEM(null, 1.4, 2.7, 100, 0.25, 15),
    SNOW_GOLEM(null, 0.7, 1.9, 4, 0.2, 2), WOLF(null, 0.6, 0.85, 8, 0.3, 4), CAT(null, 0.6, 0.7, 10, 0.3, 3),
    /**
     * Horse and llama health, and horse speed, differ per animal in the game; here each type has
     * one fixed base value.
     */
    HORSE(null, 1.4, 1.6, 20, 0.2, 2), DONKEY(null, 1.4, 1.5, 20, 0.175, 2), MULE(null, 1.4, 1.6, 20, 0.175, 2),
    LLAMA(null, 0.9, 1.87, 20, 0.175, 2), PIG(null, 0.9, 0.9, 10, 0.25, 2), COW(null, 0.9, 1.4, 10, 0.2, 2),
    SHEEP(null, 0.9, 1.3, 8, 0.23, 2), CHICKEN(null, 0.4, 0.7, 4, 0.25, 2),
    PLAYER(Player.class, 0.6, 1.8, 20, 0.1, 1),
    // not living
    ITEM(Item.class, 0.25, 0.25), FALLING_BLOCK(FallingBlock.class, 0.98, 0.98), LIGHTNING_BOLT(LightningStrike.class, 0, 0),
    EXPERIENCE_BOTTLE(ThrownExpBottle.class, 0.25, 0.25), ARROW(AbstractArrow.class, 0.5, 0.5), UNKNOWN(null, 0.6, 1.8);

    private static final Map<Class<?>, EntityType> PER_CLASSE = new HashMap<>();
    static { for (EntityType t : values()) if (t.classe != null) PER_CLASSE.put(t.classe, t); }

    private final Class<? extends Entity> classe;
    private final double larghezza, altezza, salute, velocita, danno;

    /**
     * Non-living types get health 20, speed 0.7 and damage 2 here, though such entities have no
     * attributes in Bukkit.
     */
    EntityType(Class<? extends Entity> classe, double larghezza, double altezza) { this(classe, larghezza, altezza, 20, 0.7, 2); }

    EntityType(Class<? extends Entity> classe, double larghezza, double altezza, double salute, double velocita, double danno) {
        this.classe = classe;
        this.larghezza = larghezza;
        this.altezza = altezza;
        this.salute = salute;
        this.velocita = velocita;
        this.danno = danno;
    }

    /** The class of its entities, or null where the stand-in has none. */
    public Class<? extends Entity> getEntityClass() { return classe; }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /**
     * Only the exact class is matched, so an instance of a class without its own entry reports
     * UNKNOWN.
     */
    static EntityType of(Class<?> c) { return PER_CLASSE.getOrDefault(c, UNKNOWN); }
    double larghezza() { return larghezza; }
    double altezza() { return altezza; }

    double base(Attribute a) {
        return switch (a) {
            case MAX_HEALTH -> salute;
            case MOVEMENT_SPEED -> velocita;
            case ATTACK_DAMAGE -> danno;
            default -> a.getDefaultValue();
        };
    }
}
