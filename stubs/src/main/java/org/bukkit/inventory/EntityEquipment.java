// Stand-in for the Paper API: EntityEquipment, what an entity wears and holds, with drop chances (a player's is his inventory).
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;

public class EntityEquipment {
    private final LivingEntity holder;
    private final Map<EquipmentSlot, ItemStack> oggetti = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> probabilita = new EnumMap<>(EquipmentSlot.class);

    public EntityEquipment(LivingEntity holder) { this.holder = holder; }


    /** Never null: an empty stack for an empty slot. */
    public ItemStack getItem(EquipmentSlot s) {
        if (holder instanceof HumanEntity h) return s == EquipmentSlot.BODY || s == EquipmentSlot.SADDLE ? ItemStack.empty() : h.getInventory().getItem(s);
        ItemStack it = oggetti.get(s);
        return it != null ? it : ItemStack.empty();
    }

    public void setItem(EquipmentSlot s, ItemStack it) {
        if (holder instanceof HumanEntity h) h.getInventory().setItem(s, it);
        else if (it == null || it.isEmpty()) oggetti.remove(s);
        else oggetti.put(s, it.clone());
    }

    public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    public void setHelmet(ItemStack it) { setItem(EquipmentSlot.HEAD, it); }
    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public void setItemInMainHand(ItemStack it) { setItem(EquipmentSlot.HAND, it); }
    public float getDropChance(EquipmentSlot s) { return holder instanceof HumanEntity ? 1f : probabilita.getOrDefault(s, 0.085f); }

    /**
     * Only players are refused here, and any other entity has a default chance of 0.085; Paper
     * refuses every entity that is not a Mob and reports a chance of 1 for it.
     */
    public void setDropChance(EquipmentSlot s, float chance) {
        if (holder instanceof HumanEntity) throw new IllegalArgumentException("Cannot set drop chance for a player");
        probabilita.put(s, chance);
    }
}
