// Stand-in for the Paper API: LivingEntity, with health, damage, death, attributes, potion effects and equipment.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributi = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effetti = new EnumMap<>(PotionEffectType.class);
    private final EntityEquipment equipaggiamento = new EntityEquipment(this);
    private double health, lastDamage;
    private int noDamageTicks;
    private static final int MAX_NO_DAMAGE_TICKS = 20;
    private boolean dead, ai = true, collidable = true, pickup = true, removeFar = true;

    public LivingEntity(Location at) { this(at, UUID.randomUUID()); }

    protected LivingEntity(Location at, UUID id) {
        super(at, id);
        EntityType t = getType();
        for (Attribute a : Attribute.values()) attributi.put(a, new AttributeInstance(a, t.base(a)));
        health = getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    public AttributeInstance getAttribute(Attribute a) { return attributi.get(a); }
    public double getHealth() { return Math.min(health, getAttribute(Attribute.MAX_HEALTH).getValue()); }

    public void setHealth(double h) {
        if (h < 0 || h > getAttribute(Attribute.MAX_HEALTH).getValue()) throw new IllegalArgumentException("Health value (" + h + ") must be between 0 and " + getAttribute(Attribute.MAX_HEALTH).getValue());
        if (dead) return;
        health = h;
        if (h <= 0) muori(DamageSource.builder(DamageType.GENERIC).build());
    }

    /**
     * Always 0 in this stub; absorption from effects or from setting it never exists here.
     */
    public double getAbsorptionAmount() { return 0; }
    public void setNoDamageTicks(int t) { noDamageTicks = t; }
    @Override public boolean isDead() { return dead || super.isDead(); }
    public double getEyeHeight() { return getHeight() * 0.85; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }
    public boolean isUnderWater() { return getEyeLocation().getBlock().getType() == Material.WATER; }
    @Override public double getHeight() { return super.getHeight() * getAttribute(Attribute.SCALE).getValue(); }
    @Override public double getWidth() { return super.getWidth() * getAttribute(Attribute.SCALE).getValue(); }
    public EntityEquipment getEquipment() { return equipaggiamento; }
    /**
     * Gives the same answer for every entity type, while Paper decides per type which slots an
     * entity can use.
     */
    public boolean canUseEquipmentSlot(EquipmentSlot s) { return s != EquipmentSlot.BODY && s != EquipmentSlot.SADDLE; }
    public boolean hasAI() { return ai; }
    public void setAI(boolean v) { ai = v; }
    public void setCollidable(boolean v) { collidable = v; }
    public void setCanPickupItems(boolean v) { pickup = v; }
    public void setRemoveWhenFarAway(boolean v) { removeFar = v; }
    /**
     * Entities here cannot be leashed; this and the two animation methods below do nothing.
     */
    public boolean isLeashed() { return false; }
    public void playHurtAnimation(float yaw) {}
    public void swingMainHand() {}

    // ----- potion effects -----

    public boolean addPotionEffect(PotionEffect e) {
        PotionEffect c = effetti.get(e.getType());
        // Returns true even when the existing effect is kept, whereas Bukkit returns false when
        // the effect was not applied.
        if (c != null && (c.getAmplifier() > e.getAmplifier() || c.getAmplifier() == e.getAmplifier()
                && (c.isInfinite() || !e.isInfinite() && c.getDuration() >= e.getDuration()))) return true;
        effetti.put(e.getType(), e);
        if (c == null) effetto("+ " + e);
        return true;
    }

    public void removePotionEffect(PotionEffectType t) { if (effetti.remove(t) != null) effetto("- " + t.getKey().getKey()); }
    public boolean hasPotionEffect(PotionEffectType t) { return effetti.containsKey(t); }
    public PotionEffect getPotionEffect(PotionEffectType t) { return effetti.get(t); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effetti.values()); }

    /** Players print the start and end of an effect; other entities do not. */
    void effetto(String riga) {}

    // ----- damage and death -----

    public void damage(double amount) { damage(amount, DamageSource.builder(DamageType.GENERIC).build()); }

    public void damage(double amount, Entity source) {
        DamageType t = source instanceof Player ? DamageType.PLAYER_ATTACK : DamageType.MOB_ATTACK;
        damage(amount, DamageSource.builder(t).withCausingEntity(source).withDirectEntity(source).build());
    }

    public void damage(double amount, DamageSource source) {
        if (!isValid()) return;
        DamageType t = source.getDamageType();
        boolean uccide = t == DamageType.GENERIC_KILL || t == DamageType.OUT_OF_WORLD;
        // The game also lets creative players hurt invulnerable entities; this stub only lets kill
        // and void damage through.
        if (isInvulnerable() && !uccide || !uccide && !vulnerabile()) return;
        // invulnerability after a hit: only a stronger hit counts, for the difference
        double prima = 0;
        if (noDamageTicks > MAX_NO_DAMAGE_TICKS / 2f) {
            if (amount <= lastDamage) return;
            prima = lastDamage;
        }
        Entity da = source.getCausingEntity() != null ? source.getCausingEntity() : source.getDirectEntity();
        EntityDamageEvent ev = da != null
                ? new EntityDamageByEntityEvent(da, this, causa(t, da), source, amount - prima)
                : new EntityDamageEvent(this, causa(t, null), source, amount - prima);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        // No armor, Resistance or absorption lowers the damage here; only the event's own
        // modifiers change it.
        double d = ev.getFinalDamage();
        lastDamage = prima + d;
        noDamageTicks = MAX_NO_DAMAGE_TICKS;
        health = Math.max(0, getHealth() - d);
        colpito(t, d);
        if (health <= 0) muori(source);
    }

    /** Whether this entity can take damage now (players in creative or spectator cannot). */
    boolean vulnerabile() { return true; }

    /** Players print the hit. */
    void colpito(DamageType t, double d) {}

    private static DamageCause causa(DamageType t, Entity da) {
        return switch (t) {
            case IN_WALL -> DamageCause.SUFFOCATION;
            case CRAMMING -> DamageCause.CRAMMING;
            case FALL -> DamageCause.FALL;
            case DROWN -> DamageCause.DROWNING;
            case LAVA -> DamageCause.LAVA;
            case IN_FIRE -> DamageCause.FIRE;
            case CAMPFIRE -> DamageCause.CAMPFIRE;
            case ON_FIRE -> DamageCause.FIRE_TICK;
            case HOT_FLOOR -> DamageCause.HOT_FLOOR;
            case MOB_ATTACK, MOB_ATTACK_NO_AGGRO, PLAYER_ATTACK, STING -> DamageCause.ENTITY_ATTACK;
            case MAGIC, INDIRECT_MAGIC -> DamageCause.MAGIC;
            case FALLING_BLOCK, FALLING_ANVIL, FALLING_STALACTITE -> DamageCause.FALLING_BLOCK;
            case EXPLOSION -> da != null ? DamageCause.ENTITY_EXPLOSION : DamageCause.BLOCK_EXPLOSION;
            case PLAYER_EXPLOSION -> DamageCause.ENTITY_EXPLOSION;
            case GENERIC_KILL -> DamageCause.KILL;
            case OUT_OF_WORLD -> DamageCause.VOID;
            case LIGHTNING_BOLT -> DamageCause.LIGHTNING;
            case WITHER, WITHER_SKULL -> DamageCause.WITHER;
            case STARVE -> DamageCause.STARVATION;
            case CACTUS, SWEET_BERRY_BUSH, STALAGMITE -> DamageCause.CONTACT;
            case ARROW, TRIDENT, MOB_PROJECTILE, THROWN -> DamageCause.PROJECTILE;
            default -> DamageCause.CUSTOM;
        };
    }

    /** Death: the death event, then the drops fall and the entity goes (a player stays, dead). */
    void muori(DamageSource source) {
        if (dead) return;
        dead = true;
        health = 0;
        List<ItemStack> drops = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack it = equipaggiamento.getItem(s);
            if (!it.isEmpty() && Math.random() < equipaggiamento.getDropChance(s)) drops.add(it.clone());
        }
        EntityDeathEvent ev;
        if (this instanceof Player p) {
            PlayerDeathEvent pe = new PlayerDeathEvent(p, source, p.lasciati(), 0, Component.text(p.getName() + " died"));
            Bukkit.getPluginManager().callEvent(pe);
            Component m = pe.deathMessage();
            Bukkit.getServer().print("[death " + p.getName() + "] " + (m == null ? "" : PlainTextComponentSerializer.plainText().serialize(m)));
            ev = pe;
        } else {
            // Mobs drop only their equipment here, with no loot-table items, and give 0
            // experience.
            ev = new EntityDeathEvent(this, source, drops, 0);
            Bukkit.getPluginManager().callEvent(ev);
        }
        for (ItemStack it : ev.getDrops()) if (it != null && !it.isEmpty()) getWorld().dropItemNaturally(getLocation(), it);
        if (!(this instanceof Player)) remove();
    }

    @Override
    public void tick() {
        super.tick();
        if (!isValid()) return;
        if (noDamageTicks > 0) noDamageTicks--;
        // Effects here only count down to removal; none heals, poisons or changes attributes as in
        // the game.
        for (PotionEffect e : new ArrayList<>(effetti.values())) {
            if (e.isInfinite()) continue;
            if (e.getDuration() <= 1) removePotionEffect(e.getType());
            else effetti.put(e.getType(), e.withDuration(e.getDuration() - 1));
        }
        int vissuti = getTicksLived();
        // Fire burns whenever the entity's age is a multiple of 20, where the game counts on the
        // remaining fire ticks; water never puts the fire out here.
        if (getFireTicks() > 0 && vissuti % 20 == 0) damage(1, DamageSource.builder(DamageType.ON_FIRE).build());
        if (vissuti % 10 == 0 && getEyeLocation().getBlock().getType().isOccluding())
            damage(1, DamageSource.builder(DamageType.IN_WALL).build());
    }
}
