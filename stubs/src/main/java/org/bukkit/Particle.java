// Stand-in for the Paper API: Particle, the vanilla particles with the data type each takes.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/**
 * Only some vanilla particles are listed; Paper also has others, such as VIBRATION and
 * DUST_COLOR_TRANSITION.
 */
public enum Particle implements Keyed {
    ANGRY_VILLAGER, ASH, BLOCK(BlockData.class), BLOCK_MARKER(BlockData.class), BUBBLE, BUBBLE_POP, CAMPFIRE_COSY_SMOKE,
    CLOUD, CRIMSON_SPORE, CRIT, DAMAGE_INDICATOR, DRIPPING_DRIPSTONE_LAVA, DRIPPING_DRIPSTONE_WATER, DRIPPING_LAVA,
    DRIPPING_OBSIDIAN_TEAR, DRIPPING_WATER, DUST(Particle.DustOptions.class), DUST_PLUME, EFFECT, ELECTRIC_SPARK, ENCHANT,
    END_ROD, ENTITY_EFFECT(Color.class), EXPLOSION, EXPLOSION_EMITTER, FALLING_DUST(BlockData.class), FALLING_LAVA,
    FALLING_SPORE_BLOSSOM, FALLING_WATER, FIREWORK, FLAME, GLOW, HAPPY_VILLAGER, HEART, INSTANT_EFFECT,
    ITEM(ItemStack.class), LARGE_SMOKE, LAVA, MYCELIUM, NAUTILUS, NOTE, POOF, PORTAL, REVERSE_PORTAL, SCRAPE,
    SCULK_CHARGE_POP, SCULK_SOUL, SHRIEK(Integer.class), SMALL_FLAME, SMOKE, SNEEZE, SNOWFLAKE, SONIC_BOOM, SOUL,
    SOUL_FIRE_FLAME, SPLASH, SPORE_BLOSSOM_AIR, SQUID_INK, UNDERWATER, WARPED_SPORE, WAX_OFF, WAX_ON, WHITE_ASH,
    WHITE_SMOKE, WITCH;

    private final Class<?> dataType;

    Particle() { this(Void.class); }
    Particle(Class<?> dataType) { this.dataType = dataType; }

    public Class<?> getDataType() { return dataType; }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** The colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * A null color is accepted here; Bukkit's DustOptions rejects it with
         * IllegalArgumentException.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
