package it.f66.mms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.potion.PotionEffect;

/**
 * Gas velenoso, e anche il fuoco.
 */
final class Gas implements Listener {

    /** Una sacca di gas, con le sue celle e la sua frontiera da espandere. */
    static final class Sacca {
        World w;
        /** La cella del punto iniziale. */
        long origine;
        /**
         * Insertion order is kept, so dissolving and saving go through the cells in the order they
         * were placed.
         */
        final LinkedHashSet<Long> celle = new LinkedHashSet<>();
        /** Le prossime celle da espandere, dalla piu' vicina all'origine. */
        PriorityQueue<Long> frontiera;
        /**
         * The server tick of birth, from which the growth target is measured.
         */
        int inizio;
        boolean ferma;
        int restanti;
        /**
         * Suspended sacche are skipped by tick, the effects and the block lookups.
         */
        boolean inSospeso;
        /**
         * Box centre and half-size from riquadro, valid while the sacca is in sospese.
         */
        int bx;
        int bz;
        int braggio;
        boolean innescata;
        /**
         * Null when no player caused it.
         */
        UUID causa;
    }

    private final Mms plugin;
    private final List<Sacca> sacche = new ArrayList<>();
    /**
     * Holds only suspended sacche, by world name and x/z box.
     */
    private final Indice<Sacca> sospese = new Indice<>(
            s -> s.w.getName(), s -> s.bx, s -> s.bz, s -> s.braggio);
    /** Gas su cui si sta suonando il preavviso e non ancora comparso. */
    private int inPreavviso;
    /**
     * Counts tick() runs and paces particles and effects.
     */
    private int giro;

    /** Se un'esplosione e' in corso, e quale giocatore l'ha accesa. */
    private boolean esplodendo;
    private UUID acceso;
    private final List<org.bukkit.block.Block> traviRotte = new ArrayList<>();

    private static final int[][] DIREZIONI = {
        {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}
    };

    Gas(Mms plugin) {
        this.plugin = plugin;
    }

    /**
     * Se la roccia libera del gas, dipende dalla CASUALITA'.
     * @return true se il gas parte.
     */
    boolean prova(Mms.Rottura r) {
        Impostazioni o = plugin.cfg;
        if (!o.gas || r.fascia < o.gasFascia) return false;
        // Prima il tasso piu' ampio possibile, poi quello vero: il
        // moltiplicatore vale solo in galleria stretta.
        double caso = Mms.caso();
        double tasso = o.gasProbabilita
                * Math.max(1.0, o.multGasStretta);
        if (caso >= tasso) return false;
        tasso = o.gasProbabilita
                * (o.gallerie && r.sezione() == Regole.STRETTA ? o.multGasStretta : 1.0);
        if (caso >= tasso
                || plugin.cooldown(r.p, "gas") > 0) return false;
        // avvia returns a reason when it refuses and null when the warning has started.
        if (avvia(r.p, r.b, null) != null) return false;
        // The cooldown starts when the warning starts. A gas that then fails in nasce still leaves
        // the cooldown running.
        plugin.avviaCooldown(r.p, "gas", o.gasCooldown);
        return true;
    }

    /**
     * Fa apparire il gas a comando, se il modulo e' attivo e la zona lo consente.
     * @param cb chiamato quando il gas compare o no: null = e' nato,
     *        altrimenti il motivo leggibile per cui non e' nato.
     * @return il motivo leggibile se non parte, altrimenti null.
     */
    String forza(Player p, org.bukkit.block.Block b, java.util.function.Consumer<String> cb) {
        if (!plugin.cfg.gas) {
            return Lang.t(null, "motivi.modulo");
        }
        String no = plugin.motivoZona(b.getLocation(), false);
        if (no != null) {
            return no;
        }
        return avvia(p, b, cb);
    }

    /**
     * Avvia il preavviso. Restituisce il motivo se non parte.
     * @param cb chiamato al termine del preavviso: null = e' nato
     *        (da scalare), stringa = non e' nato (da rimborsare).
     */
    private String avvia(Player p, org.bukkit.block.Block b,
            java.util.function.Consumer<String> cb) {
        Impostazioni o = plugin.cfg;
        // Le sacche in preavviso contano gia' per il tetto.
        if (vive() + inPreavviso >= o.saccheMassime) {
            return Lang.t(null, "motivi.tetto");
        }
        if (plugin.allagamenti.vicino(b.getLocation(), o.distanzaAllagamento)) {
            return Lang.t(null, "motivi.allagamento-vicino", "distanza", o.distanzaAllagamento);
        }
        // Decremented only in the warning's callback.
        inPreavviso++;
        final java.util.UUID chi = p.getUniqueId();
        final org.bukkit.Location dove = b.getLocation().add(0.5, 0.5, 0.5);
        Avvisi.Preavviso pv = plugin.avvisi.preavviso(dove, o.raggioPreavviso, o.gasPreavvisoTick,
                "preavvisi.gas", o.gasSuonoPreavviso,
                o.gasParticellaPreavviso, () -> {
            inPreavviso--;
            // Riconta lo stato nell'attimo in cui il gas compare.
            nasce(b, chi, cb);
        });
        // Una nube sul punto d'origine, per tutto il preavviso.
        pv.punti.add(dove);
        pv.particellePerPunto = 4;
        pv.sparsita = 0.3;
        return null;
    }

    /**
     * Il gas compare (per caduta o per comando), con i controlli ripetuti.
     * Se non parte, passa il motivo a cb e NON lascia nulla in giro.
     */
    private void nasce(org.bukkit.block.Block b, java.util.UUID causa,
            java.util.function.Consumer<String> cb) {
        Impostazioni o = plugin.cfg;
        String no = null;
        if (!o.gas || o.gasMateriale == null) {
            no = Lang.t(null, "motivi.modulo");
        } else if (!Rilevamento.caricato(b.getWorld(), b.getX(), b.getZ())) {
            no = Lang.t(null, "motivi.cambiato");
        } else if (!b.getType().isAir()) {
            no = Lang.t(null, "motivi.gas-aria");
        } else if ((no = plugin.motivoZona(b.getLocation(), false)) != null) {
            // Il motivo della zona e' gia' assegnato.
        } else if (accantoFuoco(b)) {
            no = Lang.t(null, "motivi.fuoco");
        } else {
            if (plugin.allagamenti.vicino(b.getLocation(),
                    o.distanzaAllagamento)) {
                no = Lang.t(null, "motivi.allagamento-vicino", "distanza", o.distanzaAllagamento);
            }
        }

        Sacca s = new Sacca();
        s.w = b.getWorld();
        s.origine = Regole.cella(b.getX(), b.getY(), b.getZ());
        s.inizio = Bukkit.getCurrentTick();
        s.causa = causa;
        s.frontiera = frontiera(s.origine);
        // The sacca is built before the reason is checked, but it is only added to sacche without
        // a reason. A failed birth leaves no block, no registry entry and no list entry.
        if (no != null) {
            if (cb != null) cb.accept(no);
            return;
        }

        piazza(s, b);
        sacche.add(s);
        for (Player v : Avvisi.vicini(b.getLocation(), o.raggioMessaggi)) {
            if (!plugin.avvisi.primaVolta(v, "gas")) {
                v.sendMessage(Lang.c(v, "eventi.gas-appare"));
            }
        }
        // cb hears of the birth before provaFiamma, so a gas ignited at once still counts as born.
        if (cb != null) cb.accept(null);
        // Una fiamma accanto lo innesca subito.
        provaFiamma(s, b);
    }

    private static java.util.PriorityQueue<Long> frontiera(long origine) {
        int cx = Regole.x(origine);
        int cy = Regole.y(origine);
        int cz = Regole.z(origine);
        return new java.util.PriorityQueue<>(java.util.Comparator
                .comparingInt((Long c) -> {
                    int dx = Regole.x(c) - cx;
                    int dy = Regole.y(c) - cy;
                    int dz = Regole.z(c) - cz;
                    return dx * dx + dy * dy + dz * dz;
                })
                .thenComparingLong(c -> c * 0x9E3779B97F4A7C15L));
    }

    private void piazza(Sacca s, org.bukkit.block.Block b) {
        plugin.registro.aggiungi(b, Registro.GAS);
        b.setType(plugin.cfg.gasMateriale, false);
        long c = Regole.cella(b.getX(), b.getY(), b.getZ());
        s.celle.add(c);
        int raggio2 = plugin.cfg.gasRaggio * plugin.cfg.gasRaggio;
        int ox = Regole.x(s.origine);
        int oy = Regole.y(s.origine);
        int oz = Regole.z(s.origine);
        for (long vicina : Regole.vicine(c)) {
            int dx = Regole.x(vicina) - ox;
            int dy = Regole.y(vicina) - oy;
            int dz = Regole.z(vicina) - oz;
            // Only neighbours within gasRaggio of the origin enter the frontier. Example: with
            // radius 3 the limit is 9, so offset (2,2,1) with 9 qualifies and (2,2,2) with 12 does
            // not.
            if (dx * dx + dy * dy + dz * dz <= raggio2
                    && !s.celle.contains(vicina)) {
                s.frontiera.add(vicina);
            }
        }
    }

    private boolean accantoFuoco(org.bukkit.block.Block b) {
        org.bukkit.World w = b.getWorld();
        for (int[] d : DIREZIONI) {
            int x = b.getX() + d[0];
            int z = b.getZ() + d[2];
            // A neighbour in an unloaded chunk counts as no fire.
            if (Rilevamento.caricato(w, x, z)
                    && plugin.cfg.blocchiFuoco.contains(
                    w.getType(x, b.getY() + d[1], z))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Una fiamma, sul serio: una torcia spenta non accende il gas.
     */
    private boolean fiamma(org.bukkit.block.Block b) {
        if (!plugin.cfg.blocchiFiamma.contains(b.getType())) return false;
        // A block without a lit state counts as burning, and a Lightable one only when lit.
        return !(b.getBlockData() instanceof org.bukkit.block.data.Lightable l)
                || l.isLit();
    }

    private boolean fiammaAccanto(org.bukkit.block.Block b) {
        // Without the torches trigger, flames next to new cells never ignite them.
        if (!plugin.cfg.esplosione || !plugin.cfg.inneschi.contains("torches")) {
            return false;
        }
        org.bukkit.World w = b.getWorld();
        for (int[] d : DIREZIONI) {
            int x = b.getX() + d[0];
            int z = b.getZ() + d[2];
            if (Rilevamento.caricato(w, x, z)
                    && fiamma(w.getBlockAt(x, b.getY() + d[1], z))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Una cella nuova che tocca una fiamma non resta ferma: si accende.
     * @return true se e' stata innescata.
     */
    private boolean provaFiamma(Sacca s, org.bukkit.block.Block b) {
        if (!fiammaAccanto(b)) return false;
        innesca(s, b.getLocation().add(0.5, 0.5, 0.5),
                s.causa == null ? null : plugin.getServer().getPlayer(s.causa));
        return true;
    }

    // ===== Il tick =======================================================

    /** Accoda il calcolo se ci sono sacche. */
    void mettiInCoda() {
        // Suspended sacche also keep this queued, though tick skips them.
        if (sacche.isEmpty()) return;
        plugin.budget.accoda("gas", plugin.tempi.misura("gas-tick", this::tick));
    }

    private void tick() {
        Impostazioni o = plugin.cfg;
        if (o.gasMateriale == null) return;
        int adesso = Bukkit.getCurrentTick();
        giro++;
        // Iterates a copy, because dissolvi and scarta remove from sacche during the loop.
        for (Sacca s : new ArrayList<>(sacche)) {
            // Suspended sacche neither grow nor count down.
            if (s.inSospeso) continue;
            if (!s.ferma) {
                cresci(s, adesso);
            } else if (--s.restanti <= 0) {
                dissolvi(s, true);
            }
        }
        // particelleOgniTick and geloTick divide giro, so both must be at least 1.
        if (giro % o.particelleOgniTick == 0) particelle();
        if (giro % o.geloTick == 0) effetti(adesso);

        // Senza sacche, nessuno e' nel gas.
        if (sacche.isEmpty()) {
            for (Minatore m : plugin.minatori.values()) m.nelGas = false;
        }
    }

    private void cresci(Sacca s, int adesso) {
        Impostazioni o = plugin.cfg;
        // Quante celle dovrebbe avere la sacca a quest'ora.
        int target = Regole.bersaglioGas(adesso - s.inizio,
                o.espansioneTick, o.gasTetto);
        int fatti = 0;
        // At most gasPerTick new cells per run, even when the target is further ahead.
        while (s.celle.size() < target && fatti < o.gasPerTick) {
            Long scelta = s.frontiera.poll();
            if (scelta == null) {
                // Frontiera vuota: non c'e' piu' spazio per crescere.
                ferma(s);
                return;
            }
            // The frontier can hold the same cell twice, since piazza adds neighbours without
            // looking in the queue. Duplicates are dropped here.
            if (s.celle.contains(scelta)) continue;

            int x = Regole.x(scelta);
            int y = Regole.y(scelta);
            int z = Regole.z(scelta);
            // Cells rejected from here on are already polled and are not retried while the sacca
            // grows.
            if (y < s.w.getMinHeight() || y >= s.w.getMaxHeight()
                    || !s.w.isChunkLoaded(x >> 4, z >> 4)) continue;

            org.bukkit.block.Block b = s.w.getBlockAt(x, y, z);
            if (!b.getType().isAir() || accantoFuoco(b)
                    || plugin.zone.inZonaMms(b.getLocation())) continue;
            // Niente gas sotto il cielo aperto, tranne nel Nether.
            if (!Rilevamento.nether(s.w) && b.getLightFromSky() == 15) {
                continue;
            }

            piazza(s, b);
            // An ignited sacca stops growing at once, and the explosion follows on the next tick.
            if (provaFiamma(s, b)) return;
            fatti++;
        }
        // Growth ends when the expansion time is up or the cap is reached, even if the target was
        // not met.
        if (adesso - s.inizio >= o.espansioneTick
                || s.celle.size() >= o.gasTetto) {
            ferma(s);
        }
    }

    private void ferma(Sacca s) {
        s.ferma = true;
        // restanti drops by one per tick() run, and only while the sacca is not suspended.
        s.restanti = plugin.cfg.dissoluzioneTick;
        s.frontiera.clear(); // la frontiera serve solo a crescere
    }

    /**
     * Il gas finisce: le celle nei chunk caricati tornano aria.
     * Con {@code avvisa} mostra particelle, suono e messaggi a chi e' vicino.
     */
    private void dissolvi(Sacca s, boolean avvisa) {
        Impostazioni o = plugin.cfg;
        Location centro = centro(s);
        int particelle = 0;
        for (Iterator<Long> it = s.celle.iterator(); it.hasNext(); ) {
            long c = it.next();
            int x = Regole.x(c);
            int y = Regole.y(c);
            int z = Regole.z(c);
            // Cells in unloaded chunks stay in the set with their registry entry.
            if (!s.w.isChunkLoaded(x >> 4, z >> 4)) continue;
            org.bukkit.block.Block b = s.w.getBlockAt(x, y, z);
            if (b.getType() == o.gasMateriale) {
                b.setType(org.bukkit.Material.AIR, false);
                if (avvisa && particelle++ < 20) { // al massimo 20 nubi
                    Avvisi.particella(s.w, o.gasParticellaDissoluzione,
                            b.getLocation().add(0.5, 0.5, 0.5), 3, 0.3,
                            null);
                }
            }
            // The registry entry goes even when the block is no longer gas.
            plugin.registro.togli(b);
            it.remove();
        }
        if (avvisa) {
            Avvisi.suono(centro, o.gasSuonoDissoluzione, 1f, 0.8f);
            for (Player v : Avvisi.vicini(centro, o.raggioMessaggi)) {
                String m = Lang.t(v, "eventi.gas-dissolto");
                v.sendMessage(Avvisi.testo(m));
                plugin.avvisi.barra(v, m);
            }
        }
        if (s.celle.isEmpty()) {
            scarta(s);
        } else {
            // Restano celle in chunk non caricati: la sacca si sospende.
            sospendi(s);
        }
    }

    /** Mette a riposo una sacca parziale. */
    private void sospendi(Sacca s) {
        s.inSospeso = true;
        int[] e = riquadro(s.celle);
        if (e == null) {
            sospese.togli(s);
        } else {
            s.bx = e[0];
            s.bz = e[1];
            s.braggio = e[2];
            sospese.aggiungi(s);
        }
    }

    /**
     * Il riquadro delle celle in x/z: centro e raggio, per l'indice.
     * @return null se non ci sono celle.
     */
    static int[] riquadro(java.util.Collection<Long> celle) {
        int cx0 = Integer.MAX_VALUE;
        int cx1 = Integer.MIN_VALUE;
        int cz0 = Integer.MAX_VALUE;
        int cz1 = Integer.MIN_VALUE;
        for (long c : celle) {
            int x = Regole.x(c);
            int z = Regole.z(c);
            cx0 = Math.min(cx0, x);
            cx1 = Math.max(cx1, x);
            cz0 = Math.min(cz0, z);
            cz1 = Math.max(cz1, z);
        }
        // The minimum is above the maximum only if there were no cells.
        if (cx0 > cx1) return null;
        // Adding half the span to the minimum avoids overflowing a sum of the two ends. Example: x
        // 10..15 and z 4..6 give centre (12,5) and radius max(2,3,1,1) = 3.
        int cx = cx0 + (cx1 - cx0) / 2;
        int cz = cz0 + (cz1 - cz0) / 2;
        int raggio = Math.max(Math.max(cx - cx0, cx1 - cx),
                Math.max(cz - cz0, cz1 - cz));
        return new int[] {cx, cz, raggio};
    }

    private void scarta(Sacca s) {
        sacche.remove(s);
        sospese.togli(s);
    }

    private static Location centro(Sacca s) {
        return new Location(s.w,
                Regole.x(s.origine) + 0.5,
                Regole.y(s.origine) + 0.5,
                Regole.z(s.origine) + 0.5);
    }

    // ===== Le particelle, solo sul bordo ================================

    /**
     * Particelle sulle facce scoperte delle sacche, solo per chi le guarda.
     */
    private void particelle() {
        Impostazioni o = plugin.cfg;
        if (o.gasParticellaBordo == null) return;
        for (Sacca s : sacche) {
            if (s.inSospeso || s.celle.isEmpty()) continue;
            // Se nessuno e' vicino, non si calcola neanche il bordo.
            java.util.List<Player> vicini =
                    Avvisi.vicini(centro(s), o.particelleRaggio);
            if (vicini.isEmpty()) continue;

            // Il bordo, calcolato una volta sola: le facce scoperte della
            // sacca, con la loro normale uscente.
            java.util.List<double[]> bordo = new java.util.ArrayList<>();
            for (long c : s.celle) {
                int x = Regole.x(c);
                int y = Regole.y(c);
                int z = Regole.z(c);
                if (!s.w.isChunkLoaded(x >> 4, z >> 4)) continue;
                for (int[] d : DIREZIONI) {
                    long vicina = Regole.cella(x + d[0], y + d[1], z + d[2]);
                    // A face is exposed only when the neighbour is outside the sacca, loaded and
                    // air.
                    if (!s.celle.contains(vicina)
                            && Rilevamento.caricato(s.w, x + d[0], z + d[2])
                            && s.w.getType(x + d[0], y + d[1], z + d[2])
                                    .isAir()) {
                        // Appena fuori dalla faccia.
                        bordo.add(new double[] {
                            x + 0.5 + d[0] * 0.55,
                            y + 0.5 + d[1] * 0.55,
                            z + 0.5 + d[2] * 0.55,
                            d[0], d[1], d[2]
                        });
                    }
                }
            }

            for (Player g : vicini) {
                org.bukkit.Location occhi = g.getEyeLocation();
                org.bukkit.util.Vector sguardo = occhi.getDirection();
                int messe = 0;
                for (double[] v : bordo) {
                    // Dall'occhio al punto della faccia.
                    double vx = v[0] - occhi.getX();
                    double vy = v[1] - occhi.getY();
                    double vz = v[2] - occhi.getZ();
                    // Kept only when the eye-to-point vector runs against the outward normal,
                    // meaning the viewer is on the outer side of that face.
                    if (-(vx * v[3] + vy * v[4] + vz * v[5]) <= 0) continue; // faccia di spalle
                    if (!Regole.inVista(sguardo.getX(), sguardo.getY(), sguardo.getZ(),
                            vx, vy, vz, o.particelleCos)) continue;
                    Avvisi.particella(g, o.gasParticellaBordo,
                            new Location(s.w, v[0], v[1], v[2]), 1, 0.15,
                            null);
                    // A limit per player, not per sacca.
                    if (++messe >= o.particelleMassime) break;
                }
            }
        }
    }

    // ===== Gli effetti, sulla cella di ciascuno ==========================

    private void effetti(int adesso) {
        Impostazioni o = plugin.cfg;
        // Everyone is cleared first and set again below only if inside an active sacca on this
        // run.
        for (Minatore m : plugin.minatori.values()) m.nelGas = false;
        for (Sacca s : new ArrayList<>(sacche)) {
            if (s.inSospeso) continue;
            // Via le celle che non sono piu' gas.
            pota(s);
            if (s.celle.isEmpty()) {
                scarta(s);
                continue;
            }
            Location centro = centro(s);
            // Every cell lies within gasRaggio of the origin, so this radius plus the effect range
            // and 2 blocks of margin is a cheap first filter.
            double cerchia = o.gasRaggio + o.raggioEffetto + 2.0;
            for (Player g : s.w.getPlayers()) {
                if (g.getLocation().distanceSquared(centro) > cerchia * cerchia) {
                    continue;
                }
                // Creative and spectator players are skipped before the distance scan, which loops
                // over every cell.
                if (g.getGameMode() == GameMode.CREATIVE
                        || g.getGameMode() == GameMode.SPECTATOR) continue;
                // Si misura all'altezza del busto.
                if (distanza(g.getLocation().add(0, 0.9, 0), s)
                        > o.raggioEffetto + 0.5) continue;

                // Nel gas niente gelo.
                g.setFreezeTicks(0);
                // A terra o in una zona protetta, nessun effetto.
                if (Mms.aTerra(g)
                        || plugin.zone.inZonaMms(g.getLocation())) continue;

                // Solo i minatori registrati subiscono effetto e danno.
                Minatore m = plugin.minatore(g);
                // Unregistered players get no effect, damage or nelGas flag, though their freeze
                // was already cleared above.
                if (m == null) continue;
                m.nelGas = true;
                plugin.avvisi.primaVolta(g, "gas");
                if (o.gasEffetto != null) {
                    g.addPotionEffect(new PotionEffect(o.gasEffetto,
                            o.gasDurataEffetto, 0, true, false, true));
                }
                // Damage comes at most once every gasDannoTick ticks per miner. The miner's
                // gasDannoTick keeps the tick of the last hit.
                if (adesso - m.gasDannoTick >= o.gasDannoTick) {
                    m.gasDannoTick = adesso;
                    plugin.danno(g, m, "gas", o.gasDanno, o.gasTipo);
                }
            }

            // Un'entita' che brucia nel gas lo fa esplodere: e' lo stesso
            // innesco di una torcia, solo che qui nessuno ha acceso niente.
            if (o.esplosione && o.inneschi.contains("burning-entity")) {
                for (org.bukkit.entity.Entity e : s.w.getNearbyEntities(
                        centro, cerchia, cerchia, cerchia)) {
                    // Arrows go through onEntitaCambia and onFreccia, and players never ignite
                    // here. One burning entity is enough, so the loop stops at the first.
                    if (e.getFireTicks() > 0
                            && !(e instanceof org.bukkit.entity.AbstractArrow)
                            && !(e instanceof Player)
                            && tocca(e, s)) {
                        innesca(s, e.getLocation(), null);
                        break;
                    }
                }
            }
        }
    }

    private void pota(Sacca s) {
        for (Iterator<Long> it = s.celle.iterator(); it.hasNext(); ) {
            long c = it.next();
            int x = Regole.x(c);
            int y = Regole.y(c);
            int z = Regole.z(c);
            if (!Rilevamento.caricato(s.w, x, z)
                    || s.w.getType(x, y, z) == plugin.cfg.gasMateriale) continue;
            it.remove();
            plugin.registro.togli(s.w.getBlockAt(x, y, z));
        }
    }

    // ===== Le celle perse ================================================

    /** Una cella del gas sparita: esce dalla sua sacca. */
    void lavata(org.bukkit.block.Block b) {
        // Only active sacche are searched, so a cell of a suspended sacca stays.
        Sacca s = saccaDi(b);
        if (s == null) return;
        s.celle.remove(Regole.cella(b.getX(), b.getY(), b.getZ()));
        plugin.registro.togli(b);
    }

    private static double distanza(Location l, Sacca s) {
        // With no cells the result is the square root of Double.MAX_VALUE, beyond any range.
        // effetti scraps empty sacche before calling this.
        double min = Double.MAX_VALUE;
        for (long c : s.celle) {
            double dx = Regole.x(c) + 0.5 - l.getX();
            double dy = Regole.y(c) + 0.5 - l.getY();
            double dz = Regole.z(c) + 0.5 - l.getZ();
            min = Math.min(min, dx * dx + dy * dy + dz * dz);
        }
        return Math.sqrt(min);
    }

    /** L'entita' tocca una cella del gas, non solo il suo centro. */
    private static boolean tocca(org.bukkit.entity.Entity e, Sacca s) {
        // Widened by 0.05 so an entity flush against a gas face also counts.
        org.bukkit.util.BoundingBox box = e.getBoundingBox().expand(0.05);
        // Floor before the cast, so negative coordinates fall in the right block: -0.3 is block
        // -1.
        for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX()); x++)
        for (int y = (int) Math.floor(box.getMinY()); y <= (int) Math.floor(box.getMaxY()); y++)
        for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ()); z++) {
            if (s.celle.contains(Regole.cella(x, y, z))) return true;
        }
        return false;
    }

    /**
     * La sacca attiva che contiene il blocco, o null.
     */
    private Sacca saccaDi(org.bukkit.block.Block b) {
        long c = Regole.cella(b.getX(), b.getY(), b.getZ());
        for (Sacca s : sacche) {
            // Suspended sacche are ignored, so their cells cannot be ignited or removed by these
            // lookups.
            if (s.inSospeso || !s.w.equals(b.getWorld())) continue;
            if (s.celle.contains(c)) return s;
        }
        return null;
    }

    private Sacca saccaAccanto(org.bukkit.block.Block b) {
        Sacca s = saccaDi(b);
        if (s != null) return s;
        for (int[] d : DIREZIONI) {
            s = saccaDi(b.getRelative(d[0], d[1], d[2]));
            if (s != null) return s;
        }
        return null;
    }

    // ===== Il fuoco che lo accende ======================================

    /** Un fuoco acceso dentro o accanto al gas. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAccende(BlockIgniteEvent e) {
        if (sacche.isEmpty() || !plugin.cfg.esplosione) return;
        BlockIgniteEvent.IgniteCause c = e.getCause();
        // Fires started by any explosion, including the gas's own, never set off a sacca.
        if (c == BlockIgniteEvent.IgniteCause.EXPLOSION) {
            return;
        }
        // Una palla di fuoco conta come acciarino.
        String chiave = switch (c) {
            // A fireball counts under the flint-and-steel key.
            case FLINT_AND_STEEL, FIREBALL -> "flint-and-steel";
            case LAVA -> "lava";
            default -> "fire";
        };
        if (!plugin.cfg.inneschi.contains(chiave)) return;
        Sacca s = saccaAccanto(e.getBlock());
        if (s == null) return;
        innesca(s, e.getBlock().getLocation().add(.5, .5, .5), e.getPlayer());
    }

    /** Una torcia messa a mano, accanto al gas. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPosa(BlockPlaceEvent e) {
        if (sacche.isEmpty() || !plugin.cfg.esplosione
                || !plugin.cfg.inneschi.contains("torches")) return;
        org.bukkit.block.Block b = e.getBlock();
        // Solo se e' una fiamma accesa.
        if (!fiamma(b)) return;
        Sacca s = saccaAccanto(b);
        if (s == null) return;
        innesca(s, b.getLocation().add(.5, .5, .5), e.getPlayer());
    }

    /**
     * La lava che scorre verso il gas.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onScorre(BlockFromToEvent e) {
        if (sacche.isEmpty() || !plugin.cfg.esplosione
                || !plugin.cfg.inneschi.contains("lava")) return;
        if (!plugin.cfg.blocchiFuoco.contains(e.getBlock().getType())) return;
        Sacca s = saccaAccanto(e.getToBlock());
        if (s == null) return;
        innesca(s, e.getToBlock().getLocation().add(.5, .5, .5), null);
    }

    /**
     * Un secchio svuotato accanto al gas: al tick dopo si guarda che cosa
     * e' stato posato.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSecchio(org.bukkit.event.player.PlayerBucketEmptyEvent e) {
        if (sacche.isEmpty() || !plugin.cfg.esplosione
                || !plugin.cfg.inneschi.contains("lava")) return;

        org.bukkit.block.Block b = e.getBlock();
        org.bukkit.entity.Player p = e.getPlayer();
        // The bucket's fluid is placed only after this event, so the check waits a tick and looks
        // at what is really there.
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            if (!plugin.cfg.blocchiFuoco.contains(b.getType())) return;
            if (sacche.isEmpty()) return;
            Sacca s = saccaAccanto(b);
            if (s == null) return;
            innesca(s, b.getLocation().add(.5, .5, .5), p);
        });
    }

    /**
     * Lava posata accanto al gas.
     */
    void lavaPosata(org.bukkit.block.Block b) {
        if (sacche.isEmpty() || !plugin.cfg.esplosione
                || !plugin.cfg.inneschi.contains("lava")) return;
        Sacca s = saccaAccanto(b);
        if (s == null) return;
        innesca(s, b.getLocation().add(.5, .5, .5), null);
    }

    /** Un'entita' in fiamme che cambia un blocco del gas. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntitaCambia(EntityChangeBlockEvent e) {
        if (sacche.isEmpty()) return;
        org.bukkit.block.Block b = e.getBlock();
        if (b.getType() != plugin.cfg.gasMateriale) return;
        Sacca s = saccaDi(b);
        if (s == null) return;
        org.bukkit.entity.Entity ent = e.getEntity();
        // Players are never the burning igniter here.
        if (ent instanceof org.bukkit.entity.Player) return;
        String chiave = ent instanceof org.bukkit.entity.AbstractArrow
                ? "flaming-arrow" : "burning-entity";
        if (ent.getFireTicks() <= 0) return;
        if (!plugin.cfg.esplosione || !plugin.cfg.inneschi.contains(chiave)) {
            return;
        }
        // Cancelling at LOW keeps the gas block in place. Because onEntitaCambiata ignores
        // cancelled events, the cell also stays in its sacca for the explosion.
        e.setCancelled(true);
        org.bukkit.entity.Player motore = tiratore(ent);
        innesca(s, b.getLocation().add(.5, .5, .5), motore);
    }

    /** Chi ha tirato la freccia, se e' un giocatore. */
    private static Player tiratore(Entity e) {
        return e instanceof AbstractArrow a && a.getShooter() instanceof Player p ? p : null;
    }

    /**
     * Un blocco del gas cambiato da un'entita': esce dalla sua sacca.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntitaCambiata(EntityChangeBlockEvent e) {
        // Runs only for changes nobody cancelled, so cells that onEntitaCambia has set off are not
        // removed here.
        if (sacche.isEmpty()) return;
        org.bukkit.block.Block b = e.getBlock();
        Sacca s = saccaDi(b);
        if (s == null) return;
        s.celle.remove(Regole.cella(b.getX(), b.getY(), b.getZ()));
        plugin.registro.togli(b);
    }

    /** Una freccia in fiamme che colpisce dentro o accanto al gas. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFreccia(ProjectileHitEvent e) {
        if (sacche.isEmpty() || !plugin.cfg.esplosione
                || !plugin.cfg.inneschi.contains("flaming-arrow")) return;
        if (!(e.getEntity() instanceof org.bukkit.entity.AbstractArrow)) return;
        if (e.getEntity().getFireTicks() <= 0) return;

        org.bukkit.block.Block b = e.getHitBlock();
        Sacca s = b != null ? saccaAccanto(b) : null;
        if (s == null) {
            // Falls back to the arrow's own block, for example when it hit an entity rather than a
            // block.
            s = saccaAccanto(e.getEntity().getLocation().getBlock());
        }
        if (s == null) return;
        innesca(s, e.getEntity().getLocation(), tiratore(e.getEntity()));
    }

    // ===== L'esplosione ==================================================

    /**
     * Innesca la sacca, una volta sola: l'esplosione arriva al tick dopo.
     */
    void innesca(Sacca s, Location dove, Player innesco) {
        if (s.innescata || !plugin.cfg.esplosione) return;
        // Set before scheduling, so several triggers in the same tick give one explosion. The flag
        // is never reset.
        s.innescata = true;
        // Al tick dopo, fuori dall'evento in corso. Si tiene l'UUID:
        // nel frattempo il giocatore puo' essere uscito.
        final java.util.UUID chi = innesco == null ? null : innesco.getUniqueId();
        // Cloned so later changes to the caller's Location do not move the explosion.
        final Location la = dove.clone();
        Bukkit.getScheduler().runTask(plugin,
                () -> esplodi(s, la, chi == null
                        ? null : plugin.getServer().getPlayer(chi)));
    }

    void esplodi(Sacca s, Location dove, Player accensione) {
        Impostazioni o = plugin.cfg;
        // A false remove means the sacca was already exploded or scrapped after innesca, and
        // nothing happens.
        if (!o.esplosione || !sacche.remove(s)) return;
        sospese.togli(s);
        long crono = plugin.crono();

        boolean fuoco = Rilevamento.nether(s.w) ? o.incendioNether : o.incendio;
        traviRotte.clear();
        // esplodendo and acceso are read by onEsplode, onColpiti and onQuadro while
        // createExplosion runs. The finally clears them even if the explosion throws, so later
        // unrelated explosions are not treated as gas.
        esplodendo = true;
        acceso = accensione == null ? null : accensione.getUniqueId();
        // Una sola esplosione per tutta la sacca; finche' dura, onEsplode e
        // onColpiti sanno che e' del gas.
        try {
            s.w.createExplosion(dove, o.potenza, fuoco, o.rompeBlocchi);
        } finally {
            esplodendo = false;
            acceso = null;
        }

        // Le celle rimaste nei chunk caricati tornano aria.
        for (Iterator<Long> it = s.celle.iterator(); it.hasNext(); ) {
            long c = it.next();
            int x = Regole.x(c);
            int y = Regole.y(c);
            int z = Regole.z(c);
            if (!s.w.isChunkLoaded(x >> 4, z >> 4)) continue;
            org.bukkit.block.Block b = s.w.getBlockAt(x, y, z);
            if (b.getType() == o.gasMateriale) {
                b.setType(org.bukkit.Material.AIR, false);
            }
            plugin.registro.togli(b);
            it.remove();
        }
        // Cells in unloaded chunks survive. The sacca goes back into the list as suspended, so
        // chunkCaricato can clear them later.
        if (!s.celle.isEmpty()) {
            // Le celle nei chunk non caricati restano, sospese.
            sacche.add(s);
            sospendi(s);
        }
        if (!traviRotte.isEmpty()) {
            // A copy, since traviRotte is cleared right after and reused by the next explosion.
            plugin.crolli.traviRotte(s.w, new ArrayList<>(traviRotte));
        }
        traviRotte.clear();

        if (vive() == 0) {
            for (Minatore m : plugin.minatori.values()) m.nelGas = false;
        }
        plugin.crono("gas-esplosione", crono);
    }

    // I danni dell'esplosione del gas, mentre e' in corso.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onColpiti(org.bukkit.event.entity.EntityDamageEvent e) {
        onColpitiDentro(e);
    }

    // I quadri nelle zone protette restano al loro posto.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onQuadro(org.bukkit.event.hanging.HangingBreakEvent e) {
        if (!esplodendo
                || e.getCause() != org.bukkit.event.hanging.HangingBreakEvent.RemoveCause.EXPLOSION) {
            return;
        }
        // Only hanging entities broken by explosion during the gas's own explosion are kept.
        if (plugin.zone.inZonaMms(e.getEntity().getLocation())) {
            e.setCancelled(true);
        }
    }

    private void onColpitiDentro(org.bukkit.event.entity.EntityDamageEvent e) {
        if (!esplodendo) return;
        // While the gas explodes, entities in a protected zone take no damage from any cause.
        if (plugin.zone.inZonaMms(e.getEntity().getLocation())) {
            e.setCancelled(true);
            return;
        }
        // The damage is cancelled only when an igniter is known, the victim is someone else and
        // the world's PVP rule is not true. A missing rule value counts as off.
        if (e.getEntity() instanceof Player v) {
            // Senza PvP nel mondo, chi ha acceso non ferisce gli altri.
            if (plugin.cfg.rispettaPvp && acceso != null
                    && !acceso.equals(v.getUniqueId())
                    && !Boolean.TRUE.equals(v.getWorld().getGameRuleValue(
                            GameRules.PVP))) {
                e.setCancelled(true);
            }
        }
    }

    /** I blocchi rotti dall'esplosione del gas. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEsplode(BlockExplodeEvent e) {
        if (!esplodendo) return;
        // Zero yield: blocks broken by the gas drop nothing.
        e.setYield(0f);
        long crono = plugin.crono();
        // If the box around all hit blocks touches no protected zone, the per-block zone test is
        // skipped.
        boolean libero = libero(e.blockList());
        for (Iterator<Block> it = e.blockList().iterator(); it.hasNext(); ) {
            Block b = it.next();
            if (!libero && plugin.zone.inZonaMms(b.getLocation())) {
                it.remove();
                continue;
            }
            if (plugin.cfg.risparmiaContenitori && b.getState(false) instanceof Container) {
                it.remove();
                continue;
            }
            // Beams count only if crolli.trave accepts them, and they are handed over after the
            // explosion.
            if (plugin.cfg.travi.contains(b.getType()) && plugin.crolli.trave(b)) {
                traviRotte.add(b);
            }
        }
        plugin.crono("gas-blocchi", crono);
    }

    /**
     * Se il riquadro dei blocchi colpiti e' libero da zone protette.
     */
    private boolean libero(List<org.bukkit.block.Block> blocchi) {
        if (blocchi.isEmpty()) return true;
        Block primo = blocchi.get(0);
        int x0 = primo.getX(), y0 = primo.getY(), z0 = primo.getZ();
        int x1 = x0, y1 = y0, z1 = z0;
        for (Block b : blocchi) {
            x0 = Math.min(x0, b.getX());
            y0 = Math.min(y0, b.getY());
            z0 = Math.min(z0, b.getZ());
            x1 = Math.max(x1, b.getX());
            y1 = Math.max(y1, b.getY());
            z1 = Math.max(z1, b.getZ());
        }
        return plugin.zone.cuboLibero(primo.getWorld(), x0, y0, z0, x1, y1, z1);
    }

    // ===== Persistenza ===================================================

    /** Le sacche da salvare, come mappe semplici. */
    java.util.List<Map<String, Object>> salvabili() {
        java.util.List<Map<String, Object>> out = new ArrayList<>();
        for (Sacca s : sacche) {
            if (s.celle.isEmpty()) continue;
            Map<String, Object> m = new HashMap<>();
            m.put("mondo", s.w.getName());
            m.put("origine", Regole.x(s.origine) + "," + Regole.y(s.origine)
                    + "," + Regole.z(s.origine));
            // A sacca still growing is saved with a full dissolution count, since carica resumes
            // every sacca as stopped.
            m.put("restanti", s.ferma ? s.restanti : plugin.cfg.dissoluzioneTick);
            m.put("sospesa", s.inSospeso);
            java.util.List<String> celle = new ArrayList<>(s.celle.size());
            for (long c : s.celle) {
                celle.add(Regole.x(c) + "," + Regole.y(c) + "," + Regole.z(c));
            }
            m.put("celle", celle);
            out.add(m);
        }
        return out;
    }

    void carica(java.util.List<Map<?, ?>> lista) {
        for (Map<?, ?> m : lista) {
            World w = Bukkit.getWorld(String.valueOf(m.get("mondo")));
            if (w == null) continue;
            Sacca s = new Sacca();
            s.w = w;
            Object ori = m.get("origine");
            // leggiVoce gets the coordinates with ",G" appended. Only its first value, the cell
            // key, is used, and null skips the entry.
            long[] o = Regole.leggiVoce(ori + ",G");
            if (o == null) continue;
            s.origine = o[0];
            // Never used for growth, but it keeps the field non-null like in a new sacca.
            s.frontiera = frontiera(s.origine);

            // Una sacca ripresa non cresce piu': aspetta solo di dissolversi.
            s.ferma = true;
            s.restanti = m.get("restanti") instanceof Number n
                    ? n.intValue() : plugin.cfg.dissoluzioneTick;
            s.inSospeso = Boolean.TRUE.equals(m.get("sospesa"));
            if (m.get("celle") instanceof java.util.List<?> celle) {
                for (Object c : celle) {
                    long[] v = Regole.leggiVoce(c + ",G");
                    if (v != null) s.celle.add(v[0]);
                }
            }

            if (s.celle.isEmpty()) continue; // nessuna cella valida
            sacche.add(s);
            // Suspended sacche also go into the chunk index. The others start counting down at
            // once.
            if (s.inSospeso) sospendi(s);
        }
        if (!sacche.isEmpty()) {
            plugin.getLogger().info(Lang.t(null, "console.sacche-riprese", "numero", sacche.size()));
        }
    }

    /** Un chunk appena caricato: le celle sospese che vi cadono si tolgono. */
    void chunkCaricato(org.bukkit.Chunk c) {
        if (sacche.isEmpty()) return;
        // Solo le sacche il cui riquadro tocca il chunk.
        java.util.List<Sacca> vicine = sospese.candidati(
                c.getWorld().getName(), c.getX() << 4, c.getZ() << 4);
        if (vicine.isEmpty()) return;
        // Iterates a copy, since scarta takes sacche out of the index.
        for (Sacca s : new ArrayList<>(vicine)) {
            if (!s.inSospeso || !s.w.equals(c.getWorld())) continue;
            for (Iterator<Long> it = s.celle.iterator(); it.hasNext(); ) {
                long k = it.next();
                // Only cells in this chunk. x >> 4 gives the chunk coordinate, negatives included.
                if (Regole.x(k) >> 4 != c.getX() || Regole.z(k) >> 4 != c.getZ()) continue;
                org.bukkit.block.Block b = s.w.getBlockAt(
                        Regole.x(k), Regole.y(k), Regole.z(k));
                if (b.getType() == plugin.cfg.gasMateriale) {
                    b.setType(org.bukkit.Material.AIR, false);
                }
                plugin.registro.togli(b);
                it.remove();
            }
            // A sacca with cells in chunks still unloaded stays suspended.
            if (s.celle.isEmpty()) scarta(s);
        }
    }

    /** Toglie tutto il gas, senza avvisi. */
    void dimenticaTutto() {
        // Sacche with cells in unloaded chunks are not dropped but left suspended by dissolvi.
        for (Sacca s : new java.util.ArrayList<>(sacche)) {
            dissolvi(s, false);
        }
        inPreavviso = 0;
        for (Minatore m : plugin.minatori.values()) m.nelGas = false;
    }

    /**
     * Also true when only suspended sacche remain.
     */
    boolean attive() { return !sacche.isEmpty(); }

    private int vive() {
        int n = 0;
        // Only active sacche count, so suspended ones are left out of the cap in avvia.
        for (Sacca s : sacche) if (!s.inSospeso) n++;
        return n;
    }
}
