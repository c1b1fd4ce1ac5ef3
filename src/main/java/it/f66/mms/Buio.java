/*
 * Checks a player's light now and then and punishes darkness with potion effects. ciclo works only
 * when the feature is on and the miner's fascia is deep enough. It reads light from the feet and
 * head blocks through luce, and counts a held allowed light source or night vision as light. It
 * keeps its timers and the dark flag on the Minatore, so it needs the same Minatore for a player
 * on every call.
 */
package it.f66.mms;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/** Luce, panico da buio e cecità saltuaria. */
final class Buio {
    private final Mms plugin;

    Buio(Mms plugin) { this.plugin = plugin; }

    /** La luce più alta tra il blocco dei piedi e quello sopra. */
    int luce(Player player) {
        Block piedi = player.getLocation().getBlock();
        // Counting the block above covers light that reaches the head but not the feet.
        return Math.max(piedi.getLightLevel(), piedi.getRelative(0, 1, 0).getLightLevel());
    }

    private boolean luceInMano(Player player) {
        PlayerInventory inv = player.getInventory();
        return plugin.cfg.luciAmmesse.contains(inv.getItemInMainHand().getType())
                || plugin.cfg.luciAmmesse.contains(inv.getItemInOffHand().getType());
    }

    /** Controlla la luce ogni buioOgniTick circa: al buio applica l'oscurità, all'entrata
     *  mostra titolo e suono (non più spesso di buioTitoloTick), e a volte la cecità. */
    void ciclo(Player player, Minatore minatore) {
        Impostazioni cfg = plugin.cfg;
        // Clearing alBuio here makes the next dark check count as a fresh entry.
        if (!cfg.buio || minatore.fascia < cfg.buioFascia) { minatore.alBuio = false; return; }
        int tick = Bukkit.getCurrentTick();
        // Five ticks of slack: with buioOgniTick 40, the check runs again after 35 ticks.
        if (tick - minatore.buioTick < cfg.buioOgniTick - 5) return;
        minatore.buioTick = tick;
        minatore.luce = luce(player);
        boolean nuovo = minatore.luce <= cfg.luceMassima
                && !player.hasPotionEffect(cfg.visioneNotturna) && !luceInMano(player);
        if (nuovo) {
            player.addPotionEffect(new PotionEffect(cfg.darkness, cfg.buioDurata, 0, true, false, true));
            // The title and sound come only on the change from light to dark, not on every check.
            if (!minatore.alBuio) {
                boolean titolo = tick - minatore.titoloBuioTick >= cfg.buioTitoloTick;
                if (!plugin.avvisi.primaVolta(player, "buio") && titolo) {
                    plugin.avvisi.titolo(player, Lang.t(player, "prima-volta.buio.titolo"),
                            Lang.t(player, "prima-volta.buio.sottotitolo"));
                }
                if (titolo && cfg.buioSuono != null) {
                    player.playSound(player.getLocation(), cfg.buioSuono, 0.6f, 0.8f);
                }
                // The time is reset on every entry, even when the title was held back, so frequent
                // entries keep pushing the next title further away.
                minatore.titoloBuioTick = tick;
            }
            // Blindness is rolled again on every check spent in the dark, not only on entry.
            if (cfg.cecita && minatore.fascia >= cfg.cecitaFascia
                    && Mms.caso() < cfg.cecitaProbabilita) {
                player.addPotionEffect(new PotionEffect(cfg.cecitaEffetto, cfg.cecitaTick, 0, true, false, true));
            }
        }
        minatore.alBuio = nuovo;
    }
}
