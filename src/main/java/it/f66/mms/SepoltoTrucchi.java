package it.f66.mms;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * I trucchi del Sepolto contro il giocatore inseguito: uno per colpo, pescato coi pesi
 * dell'incontro (Regole.pescaPesato). Quando un trucco non si può fare si ripiega sul buio.
 */
final class SepoltoTrucchi {

    private final Mms plugin;
    private final Sepolto sepolto;

    /**
     * The plugin supplies the zones, the collapses, the block register and the configuration; the
     * Sepolto supplies companions, placement and the action bar.
     */
    SepoltoTrucchi(Mms plugin, Sepolto sepolto) {
        this.plugin = plugin;
        this.sepolto = sepolto;
    }

    // ------------------------------------------------------------------
    // I trucchi
    // ------------------------------------------------------------------

    /** Solo il buio, senza pescare un trucco. */
    void buioSolo(Player player) {
        buio(player);
    }

    /** Pesca un trucco per l'incontro e lo esegue. Ritorna l'indice pescato. */
    int trucco(Player player, Sepolto.Incontro incontro, Mob mob, int ultimo) {
        // The drawn index picks the trick: 0 darkness, 1 collapse, 2 jump, 3 lava, 4 wall, 5
        // target swap. Any other index falls back to darkness.
        int esito = Regole.pescaPesato(incontro.pesiTrucchi, ultimo, Mms.caso());
        // Only collapse, lava and wall change blocks, so they need the player out of limbo and
        // outside every safe zone.
        boolean sulSuolo = !incontro.limbo && plugin.zone.sicura(player.getLocation()) == null;
        switch (esito) {
            case Impostazioni.TRC_BUIO -> buio(player);
            case Impostazioni.TRC_CROLLO -> {
                if (sulSuolo) {
                    crollo(player);
                } else {
                    buio(player); // nel limbo o in zona sicura niente blocchi toccati
                }
            }
            case Impostazioni.TRC_SALTO -> salto(player, incontro);
            case Impostazioni.TRC_LAVA -> {
                if (sulSuolo) {
                    lava(player, incontro, mob);
                } else {
                    buio(player);
                }
            }
            case Impostazioni.TRC_MURO -> {
                if (sulSuolo) {
                    muro(player);
                } else {
                    buio(player);
                }
            }
            case Impostazioni.TRC_CAMBIO -> cambio(player, incontro);
            default -> buio(player);
        }
        return esito;
    }

    /** Effetto di buio (se configurato), urlo dello shrieker e avviso in barra. */
    private void buio(Player player) {
        Impostazioni cfg = plugin.cfg;
        if (cfg.f2Buio != null) {
            // Lasts three times f2BuioTick at level I, for example 40 gives 120 ticks. The effect
            // is ambient, with no particles but with its icon.
            player.addPotionEffect(new PotionEffect(cfg.f2Buio,
                    cfg.f2BuioTick * 3, 0, true, false, true));
        }
        player.playSound(player.getLocation(), Sound.BLOCK_SCULK_SHRIEKER_SHRIEK,
                SoundCategory.HOSTILE, 1.0f, 0.6f);
        barra(player, "preavvisi.sepolto-trucco-buio");
    }

    /** Sposta il bersaglio su un compagno a caso non a terra, per qualche secondo. Se non c'è
     * nessuno da scegliere ripiega sul buio. */
    private void cambio(Player player, Sepolto.Incontro incontro) {
        Impostazioni cfg = plugin.cfg;
        List<Player> altri = sepolto.compagni(incontro);
        altri.removeIf(Mms::aTerra);
        if (altri.isEmpty()) {
            buio(player);
            return;
        }
        // Players already down were removed above, so the new target can always be chased.
        Player suo = altri.get(ThreadLocalRandom.current().nextInt(altri.size()));
        incontro.bersaglio = suo.getUniqueId();
        // The deadline is on the encounter's own seconds clock, not on server ticks.
        incontro.bersaglioFino = incontro.secondi
                + Regole.fraInt(cfg.cambioSecondi[0], cfg.cambioSecondi[1], Mms.caso());
        suo.playSound(suo.getLocation(), Sound.ENTITY_WARDEN_ROAR,
                SoundCategory.HOSTILE, 0.8f, 0.6f);
        barra(suo, "preavvisi.sepolto-cambio");
    }

    /** Forza un crollo tre blocchi dietro il giocatore, fuori dalle zone sicure. */
    private void crollo(Player player) {
        Vector direzione = player.getLocation().getDirection().setY(0);
        // Looking straight up or down leaves no horizontal direction to normalise. Then nothing
        // happens, not even the darkness.
        if (direzione.lengthSquared() < 1e-6) {
            return;
        }
        // Unit length, then reversed and scaled. Facing +X puts the target at x - 3.
        direzione.normalize().multiply(-3.0);
        Block target = player.getLocation().clone().add(direzione).getBlock();
        if (plugin.zone.sicura(target.getLocation()) != null) {
            buio(player);
            return;
        }
        // A non-null answer from forza turns into the darkness instead.
        if (plugin.crolli.forza(player, target, null) != null) {
            buio(player);
        }
    }

    /** Mette celle di lava davanti al giocatore, nella direzione che lo allontana dal mob, da 2 a
     * 5 blocchi: solo su aria con suolo solido sotto, libera da corpi e fuori dalle zone sicure. */
    private void lava(Player player, Sepolto.Incontro incontro, Mob mob) {
        Impostazioni cfg = plugin.cfg;
        if (cfg.lava.fluido == null) {
            buio(player);
            return;
        }
        // From the mob to the player, so the lava opens on the side the player is heading away to.
        Vector direzione = player.getLocation().toVector()
                .subtract(mob.getLocation().toVector()).setY(0);
        if (direzione.lengthSquared() < 1e-6) { // mob sopra il giocatore: si usa dove guarda
            direzione = player.getLocation().getDirection().setY(0);
        }
        if (direzione.lengthSquared() < 1e-6) {
            return;
        }
        direzione.normalize();
        int fatte = 0;
        // Bodies are gathered once. The 8-block radius covers every cell up to 5 blocks away.
        List<LivingEntity> vivi = vivi(player.getLocation(), 8.0);
        // At most f2LavaCelle cells. With a limit of zero or less nothing is placed and the
        // darkness follows.
        for (int passi = 2; passi <= 5 && fatte < cfg.f2LavaCelle; passi++) {
            Block cella = player.getLocation().clone().add(direzione.clone().multiply(passi)).getBlock();
            if (cella.getType().isAir() && plugin.zone.sicura(cella.getLocation()) == null
                    && cella.getRelative(0, -1, 0).getType().isSolid()
                    && !occupata(cella, vivi)) {
                // The cell is registered before it changes. Setting it without physics keeps
                // neighbours from updating right away.
                plugin.registro.aggiungi(cella, Registro.LAVA);
                cella.setType(cfg.lava.fluido, false);
                // Kept so ritiraLava can undo exactly these cells.
                incontro.lave.add(cella);
                fatte++;
            }
        }
        if (fatte == 0) {
            buio(player);
            return;
        }
        Avvisi.suono(player.getLocation(), Sound.BLOCK_LAVA_POP, 1.0f, 0.7f);
        barra(player, "preavvisi.sepolto-lava");
    }

    /** Toglie la lava messa nell'incontro. Se il chunk è scaricato il ripristino viene sospeso
     * al Sepolto; altrimenti il blocco torna aria e lascia il registro. */
    void ritiraLava(Sepolto.Incontro incontro) {
        for (Block b : incontro.lave) {
            try {
                // Chunk coordinates come from an arithmetic shift, so x = -17 gives chunk -2.
                // Checking first avoids reading a block in an unloaded chunk.
                if (!b.getWorld().isChunkLoaded(b.getX() >> 4, b.getZ() >> 4)) {
                    sepolto.sospendi(b,
                            new Sepolto.Messo(Material.AIR.createBlockData(), plugin.cfg.lava.fluido),
                            true);
                    continue;
                }
                // Only a cell that is still lava becomes air, so anything placed there since is
                // left alone. The register entry goes either way.
                if (b.getType() == plugin.cfg.lava.fluido) {
                    b.setType(Material.AIR, true);
                }
                plugin.registro.togli(b);
            } catch (RuntimeException ignored) {
                // blocco non più raggiungibile: si passa al prossimo
            }
        }
        // Cleared even for suspended cells, which now belong to the Sepolto.
        incontro.lave.clear();
    }

    /** Alza un muro dietro il giocatore, provando da 2 a 4 blocchi finché non ne mette almeno
     * uno. Il materiale viene da {@link Sepolto#materialeMuro}. */
    private void muro(Player player) {
        Vector direzione = player.getLocation().getDirection().setY(0);
        if (direzione.lengthSquared() < 1e-6) {
            return;
        }
        direzione.normalize().multiply(-1);
        // Facing mostly along Z, the offsets go on X, so the wall always lies across the line of
        // sight.
        boolean suZ = Math.abs(direzione.getX()) < Math.abs(direzione.getZ());
        int messi = 0;
        // Stops at the first distance that places at least one block.
        for (int passi = 2; passi <= 4 && messi == 0; passi++) {
            Block centro = player.getLocation().clone().add(direzione.clone().multiply(passi)).getBlock();
            messi = tappa(centro, suZ);
        }
        if (messi == 0) {
            buio(player);
            return;
        }
        Avvisi.suono(player.getLocation(), Sound.BLOCK_STONE_PLACE, 1.0f, 0.6f);
        barra(player, "preavvisi.sepolto-muro");
    }

    /** Riempie d'aria in colonne ai due lati del centro, trasversali alla direzione; si ferma sul
     * primo blocco non d'aria. Salta le celle occupate da corpi o in zona sicura. Ritorna i
     * blocchi messi. */
    private int tappa(Block centro, boolean suZ) {
        Impostazioni cfg = plugin.cfg;
        Material materiale = sepolto.materialeMuro();
        int messi = 0;
        // Width plus height plus 2 reaches every cell this wall can touch.
        List<LivingEntity> vivi = vivi(centro.getLocation(), cfg.f2MuroLarghezza + cfg.f2MuroAltezza + 2.0);
        for (int lato = -1; lato <= 1; lato += 2) {
            // The left side starts at 0 and the right side at 1, so the centre column is done
            // once. A width of 5 gives offsets -2 to 2.
            for (int colonna = (lato < 0 ? 0 : 1); colonna <= cfg.f2MuroLarghezza / 2 && messi < cfg.f2MuroBlocchi; colonna++) {
                int d = colonna * lato;
                Block base = centro.getRelative(suZ ? d : 0, 0, suZ ? 0 : d);
                // A solid base ends that whole side. Farther columns are not tried.
                if (!base.getType().isAir()) {
                    break;
                }
                for (int alto = 0; alto < cfg.f2MuroAltezza && messi < cfg.f2MuroBlocchi; alto++) {
                    Block b = base.getRelative(0, alto, 0);
                    if (!b.getType().isAir()) {
                        break;
                    }
                    // A body or a safe zone only skips this cell. The column keeps climbing, so
                    // the wall can have gaps.
                    if (occupata(b, vivi) || plugin.zone.sicura(b.getLocation()) != null) {
                        continue;
                    }
                    b.setType(materiale, false);
                    messi++;
                }
            }
        }
        return messi;
    }

    /** Entità vive entro [raggio] dal punto, esclusi spettatori e nemici. */
    private List<LivingEntity> vivi(Location dove, double raggio) {
        List<LivingEntity> lista = new ArrayList<>(
                dove.getWorld().getNearbyLivingEntities(dove, raggio, raggio, raggio));
        // && binds tighter than ||: spectator players and every Enemy are dropped.
        lista.removeIf(e -> e instanceof Player p
                && p.getGameMode() == GameMode.SPECTATOR
                || e instanceof Enemy);
        return lista;
    }

    /** Vero se un'entità della lista tocca la cella del blocco. */
    private static boolean occupata(Block blocco, List<? extends Entity> entro) {
        if (entro.isEmpty()) {
            return false;
        }
        // The full one-block cube of the cell.
        BoundingBox cella = BoundingBox.of(blocco);
        for (Entity e : entro) {
            if (e.getBoundingBox().overlaps(cella)) {
                return true;
            }
        }
        return false;
    }

    /** Il Sepolto rientra sotto terra e riemerge poco dopo a una distanza pescata dalla config;
     * se non trova posto riprova sull'intervallo di distanza normale, poi ritenta più tardi. */
    void salto(Player player, Sepolto.Incontro incontro) {
        Impostazioni cfg = plugin.cfg;
        sepolto.rientra(incontro, true);
        sepolto.ia.scorda(incontro.giocatore);
        incontro.rientroFra = Integer.MAX_VALUE / 2; // nessun rientro ordinario finché il salto non atterra
        int distanza = Regole.fraInt(cfg.f2SaltoDistanza[0], cfg.f2SaltoDistanza[1],
                Mms.caso());
        // At least 10 ticks. For example emersioneTick 40 waits 50.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (incontro.chiuso) {
                return;
            }
            if (!player.isOnline()) {
                // Retry in 5 instead of keeping the huge value set above.
                incontro.rientroFra = 5;
                return;
            }
            if (incontro.aTerra > 0) {
                return;
            }
            // A teleport return is under way: ordinary returns are re-enabled and nothing appears
            // here.
            if (incontro.rientroTp > 0) {
                incontro.rientroFra = 0;
                return;
            }
            incontro.rientroFra = 0;
            boolean sotto = incontro.deroga > 0 || incontro.limbo;
            // First a narrow band near the drawn distance: 10 gives 8 to 10, 3 gives 2 to 3.
            Location arrivo = sepolto.posto(player, Math.max(2, distanza - 2), distanza, true,
                    sotto);
            if (arrivo == null) {
                arrivo = sepolto.posto(player, cfg.distanzaMinima, cfg.distanzaMassima, true, sotto);
            }
            if (arrivo != null) {
                sepolto.compare(player, incontro, arrivo);
            } else {
                // No place at either range, so the ordinary return retries in 5.
                incontro.rientroFra = 5;
            }
        }, Math.max(10L, cfg.emersioneTick + 10L));
    }

    /** Uccide il giocatore, segnando il Sepolto come causa del danno. */
    void finisci(Player player, Sepolto.Incontro incontro) {
        Minatore minatore = plugin.minatore(player);
        if (minatore != null) {
            // The cause is recorded before health drops to zero, so it is already in place when
            // the death happens.
            minatore.dannoTipo = "sepolto";
            minatore.dannoTick = Bukkit.getCurrentTick();
        }
        Location dove = player.getLocation();
        if (plugin.cfg.emersioneRientro != null) {
            player.playSound(dove, plugin.cfg.emersioneRientro, SoundCategory.HOSTILE, 1.0f, 0.5f);
        }
        // One block above the feet.
        Avvisi.particella(dove.getWorld(), plugin.cfg.dissolvenza,
                dove.clone().add(0, 1, 0), 30, 0.5, null);
        player.setHealth(0);
    }

    private void barra(Player player, String chiave) {
        sepolto.barra(player, chiave);
    }

}
