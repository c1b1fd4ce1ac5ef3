package it.f66.mms;

import org.bukkit.entity.Enemy;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/** Equipaggia i mostri nati naturalmente secondo la fascia in cui nascono. */
final class MobForti implements Listener {

    private final Mms plugin;
    MobForti(Mms plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onNasce(CreatureSpawnEvent e) {
        var cfg = plugin.cfg;
        // Only naturally spawned mobs are equipped, and only when both mobs and detection are
        // enabled.
        if (!cfg.mob || !cfg.rilevamento || e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) return;
        var m = e.getEntity();
        if (!(m instanceof Enemy)) return;
        var w = m.getWorld();
        if (!plugin.ril.mondoValido(w)) return;

        // fascia letta nel blocco sopra quello dove nasce il mob
        EntityEquipment eq = m.getEquipment();
        int f = Regole.fasciaDaEquipaggiare(
                eq != null && cfg.equipaggiabili.contains(m.getType()),
                cfg.mobFascia, cfg.mobProbabilita,
                plugin.ril.fasciaInDueTempi(m.getLocation().getBlock().getRelative(0, 1, 0)),
                Mms::caso);
        // A negative band means this mob gets no equipment.
        if (f < 0) return;
        // niente equipaggiamento nelle zone sicure
        if (plugin.zone.sicura(m.getLocation()) != null) return;

        for (var pz : cfg.equipaggiamento.get(f)) {
            // Each piece is rolled on its own. It is skipped when the roll is at least its
            // probability, so 0 means never.
            if (Mms.caso() >= pz.probabilita()) continue;
            var slot = pz.materiale().getEquipmentSlot();
            var attuale = eq.getItem(slot);
            if (attuale != null && !attuale.getType().isAir()) continue; // non sostituisce ciò che ha già
            eq.setItem(slot, new ItemStack(pz.materiale()));
            eq.setDropChance(slot, 0f); // l'oggetto non cade alla morte
        }
    }
}
