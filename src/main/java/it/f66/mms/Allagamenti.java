package it.f66.mms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.potion.PotionEffect;

// ─────────────────────────────────────────────────────────────────────────────
//  ALLAGAMENTI — la perdita nella parete e l'acqua che si allarga.
// ─────────────────────────────────────────────────────────────────────────────
//
//  Dopo una rottura, a volte da una parete vicina sgorga acqua (nel Nether
//  lava) che riempie pian piano lo spazio.
//
//  Come funziona:
//  1. si prova sulla rottura (con probabilità e fascia da configurazione);
//  2. si cerca una parete naturale solida, a fianco di aria libera, fuori
//     dalle zone MMS;
//  3. si valuta col flood fill se lo spazio è chiuso: niente cielo, entro il
//     budget di celle e la profondità massima; altrimenti solo gocciolio;
//  4. si fa scattare il preavviso, poi si rivaluta e parte l'allagamento;
//  5. il livello sale col tempo trascorso, riempiendo prima le celle più basse.
//
//  Pensieri sul riempimento:
//  - riempie solo aria o gas, mai altri blocchi;
//  - un tetto di blocchi posati per allagamento: per quanto largo, non si
//    posano migliaia di celle.

final class Allagamenti implements Listener {

    /**
     * Only the four horizontal faces, so a leak always opens sideways from a wall and never from a
     * floor or ceiling.
     */
    private static final BlockFace[] LATI = {
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    /** Un allagamento in corso. */
    static final class Allagamento {
        Impostazioni.Fluido f; World w;
        Block perdita;
        List<Long> celle;       // ordine di riempimento
        /**
         * Cells before this index are not looked at again until the periodic reset in riempi.
         */
        int indice;             // prossima cella da valutare
        int fondo;              // y della cella più bassa
        int inizio, giri;       // quando è partito, quanti giri fatti
        /**
         * Counts only blocks placed in riempi, including re-placed leaks; the first leak block set
         * in parti is not counted.
         */
        int posati;             // blocchi di fluido messi dal plugin
        UUID causa;
        char tipo;              // 'A' o 'L'
    }

    /** Una perdita in preavviso, non ancora partita. */
    private record Attesa(World w, Block perdita) {}

    private final Mms plugin;
    private final List<Allagamento> attivi = new ArrayList<>();
    private final List<Attesa> inAttesa = new ArrayList<>();

    Allagamenti(Mms plugin) { this.plugin = plugin; }

    /**
     * Prova ad avviare un allagamento agganciato alla rottura appena riuscita.
     * Restituisce true se uno è partito.
     */
    boolean prova(Mms.Rottura r) {
        boolean nether = Rilevamento.nether(r.b.getWorld());
        Impostazioni.Fluido f = nether ? plugin.cfg.lava : plugin.cfg.acqua;
        if (!f.abilitato || r.fascia < f.fascia) return false;
        if (Mms.caso() >= f.probabilita) return false;
        String tipo = nether ? "lava" : "allagamento";
        // se l'avvio fallisce il cooldown non parte
        if (plugin.cooldown(r.p, tipo) > 0) return false;
        // avvia returns null when the warning starts, so any message here means failure and the
        // cooldown is not started.
        if (avvia(r.p, r.b, f, null, false) != null) return false;
        plugin.avviaCooldown(r.p, tipo, f.cooldown);
        return true;
    }

    /**
     * Avvio forzato, senza probabilità né cooldown. Se qualcosa va storto
     * (modulo spento, zona esclusa, niente parete, spazio non chiuso…)
     * restituisce il motivo, null se il preavviso è partito.
     */
    String forza(Player colpevole, Block partenza, Consumer<String> eventuale) {
        Impostazioni.Fluido f = Rilevamento.nether(partenza.getWorld()) ? plugin.cfg.lava : plugin.cfg.acqua;
        if (!f.abilitato) return Lang.t(null, "motivi.modulo");
        String motivo = plugin.motivoZona(partenza.getLocation(), false);
        if (motivo != null) return motivo;
        return avvia(colpevole, partenza, f, eventuale, true);
    }

    /** Sta già succedendo qualcosa entro quel raggio da quel punto? (preavviso o allagamento) */
    boolean vicino(Location centro, double raggio) {
        double raggio2 = raggio * raggio;
        for (Allagamento a : attivi)
            if (a.w.equals(centro.getWorld()) && a.perdita.getLocation().distanceSquared(centro) <= raggio2) return true;
        for (Attesa a : inAttesa)
            if (a.w().equals(centro.getWorld()) && a.perdita().getLocation().distanceSquared(centro) <= raggio2) return true;
        return false;
    }

    /**
     * Cerca la perdita: la parete da cui sgorgare, e l'aria libera da cui si
     * diffonde il fluido. null se non c'è posto.
     */
    private Block[] parete(Block partenza, int raggio) {
        Impostazioni cfg = plugin.cfg;
        World w = partenza.getWorld();
        List<Block[]> trovati = new ArrayList<>();
        // Boxed so null can mean "not checked yet"; the zone query over the whole cube runs at
        // most once, and only if a candidate wall turns up.
        Boolean mmsFuori = null;   // calcolato solo se serve, una volta
        for (int dx = -raggio; dx <= raggio; dx++)
            for (int dy = -raggio; dy <= raggio; dy++)
                for (int dz = -raggio; dz <= raggio; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    int px = partenza.getX() + dx, py = partenza.getY() + dy, pz = partenza.getZ() + dz;
                    // Shifting by 4 turns block coordinates into chunk coordinates; unloaded
                    // chunks are skipped so the search never loads them.
                    if (!w.isChunkLoaded(px >> 4, pz >> 4)) continue;   // solo chunk caricati
                    Block muro = w.getBlockAt(px, py, pz);
                    Material m = muro.getType();
                    if (!cfg.naturali.contains(m) || !m.isSolid() || m.getHardness() < 0) continue;   // parete naturale, solida, non indistruttibile
                    for (BlockFace lato : LATI) {
                        if (!Rilevamento.caricato(w, px + lato.getModX(), pz + lato.getModZ())) continue;   // aria di un chunk spento = sconosciuto, non usiamo
                        Block aria = muro.getRelative(lato);
                        // The broken block's own position is never used as the air side, and air
                        // that already holds liquid is not free.
                        boolean libera = !aria.equals(partenza) && aria.isPassable() && !aria.isLiquid();
                        if (!libera) continue;
                        if (mmsFuori == null)   // il cubo di ricerca è senza zone MMS?
                            mmsFuori = plugin.zone.cuboLibero(w, partenza.getX() - raggio, partenza.getY() - raggio,
                                    partenza.getZ() - raggio, partenza.getX() + raggio, partenza.getY() + raggio, partenza.getZ() + raggio);
                        // se il cubo tocca zone MMS, si scartano le pareti che ci stanno dentro
                        if (!mmsFuori && plugin.zone.inZonaMms(muro.getLocation())) continue;
                        trovati.add(new Block[]{muro, aria});
                        // One entry per wall block, however many free sides it has, so every
                        // candidate wall gets the same chance in the random pick.
                        break;
                    }
                }
        if (trovati.isEmpty()) return null;
        return trovati.get(ThreadLocalRandom.current().nextInt(trovati.size()));
    }

    /**
     * Valuta la perdita con un flood fill. @return il motivo se lo spazio non
     * è chiuso, supera il budget o è un pozzo troppo profondo, null se può
     * partire; in out le celle entro il raggio, dalla più bassa.
     */
    private String valida(Block muro, Block fuori, Impostazioni.Fluido f, List<Long> out) {
        World w = muro.getWorld();
        boolean nether = Rilevamento.nether(w);
        long cellaMuro = Regole.cella(muro.getX(), muro.getY(), muro.getZ());
        // A one-element array, because the anonymous class below can only capture effectively
        // final locals and still needs to report the sky cell it found.
        long[] cielo = new long[1];
        Regole.Esito e = Regole.flood(Regole.cella(fuori.getX(), fuori.getY(), fuori.getZ()), new Regole.Celle() {
            @Override public boolean passabile(long c) {
                if (c == cellaMuro) return false;   // la parete della perdita non conta
                int x = Regole.x(c), y = Regole.y(c), z = Regole.z(c);
                // Cells outside the world height or in unloaded chunks count as walls, so the fill
                // never reads or loads unknown terrain.
                if (y < w.getMinHeight() || y >= w.getMaxHeight() || !w.isChunkLoaded(x >> 4, z >> 4)) return false;
                Block b = w.getBlockAt(x, y, z);
                if (b.getType() == plugin.cfg.gasMateriale) return true;   // il gas si può allagare
                // Free non-liquid cells, or cells already holding this same fluid; any other
                // liquid stops the fill.
                return b.isPassable() && (!b.isLiquid() || b.getType() == f.fluido);
            }
            @Override public boolean uscita(long c) {
                int x = Regole.x(c), y = Regole.y(c), z = Regole.z(c);
                // In the overworld a sky light of 15 means open sky straight above; in the Nether
                // the openness check is delegated.
                boolean aperto = nether ? plugin.ril.apertaNether(w, x, y, z) : w.getBlockAt(x, y, z).getLightFromSky() >= 15;
                if (aperto) cielo[0] = c;
                return aperto;
            }
        }, f.celleMassime);

        String motivo = Regole.motivoAllagamento(e, fuori.getY(), f.pozzoMassimo);
        if (motivo != null)
            return switch (motivo) {
                case "cielo" -> Lang.t(null, "motivi.cielo", "posto",
                        Regole.x(cielo[0]) + " " + Regole.y(cielo[0]) + " " + Regole.z(cielo[0]));
                // Depth is measured from the air cell next to the leak down to the lowest cell
                // reached.
                case "pozzo" -> Lang.t(null, "motivi.pozzo", "profondita",
                        fuori.getY() - e.minY(), "massimo", f.pozzoMassimo);
                case "budget" -> Lang.t(null, "motivi.budget", "celle", f.celleMassime);
                default -> Lang.t(null, "motivi.chiuso");
            };

        // scarto le celle fuori dal raggio orizzontale della perdita
        int cx = muro.getX(), cz = muro.getZ();
        // A horizontal circle around the wall: with raggio 5 the limit is 25, so a cell at dx 3,
        // dz 4 (9 + 16 = 25) is kept and one at dx 4, dz 4 (32) is dropped.
        int raggio2 = f.raggio * f.raggio;
        for (long c : e.volume()) {
            int dx = Regole.x(c) - cx, dz = Regole.z(c) - cz;
            if (dx * dx + dz * dz <= raggio2) out.add(c);
        }
        // The filling order depends on this sort: riempi stops at the first cell above the level,
        // which only works if the cells are ordered by y.
        out.sort(Comparator.comparingInt((Long c) -> Regole.y(c))
                .thenComparingInt(c -> (Regole.x(c) - cx) * (Regole.x(c) - cx) + (Regole.z(c) - cz) * (Regole.z(c) - cz)));   // prima le più basse, poi le più vicine
        return null;
    }

    /** Cerca la parete, valida lo spazio e accende il preavviso. Null se il preavviso è partito. */
    private String avvia(Player colpevole, Block partenza, Impostazioni.Fluido f, Consumer<String> eventuale, boolean solo) {
        Impostazioni cfg = plugin.cfg;
        // Pending warnings count toward the cap too, so many breaks at once cannot queue more than
        // attiviMassimi.
        if (attivi.size() + inAttesa.size() >= cfg.attiviMassimi) return Lang.t(null, "motivi.tetto");
        Block[] parete = parete(partenza, f.raggioParete);
        if (parete == null) return Lang.t(null, "motivi.parete", "raggio", f.raggioParete);
        Block muro = parete[0];
        Block fuori = parete[1];
        List<Long> celle = new ArrayList<>();
        String errore = valida(muro, fuori, f, celle);
        // Worked out before the error check because the dripping on failure needs the same point.
        Location punto = faccia(muro, fuori);
        if (errore != null) {
            gocciolio(punto, f);
            return errore;   // solo il gocciolio
        }

        // Registered before the warning starts so vicino() already sees this spot during the
        // warning; the callback removes it before parti runs.
        Attesa attesa = new Attesa(muro.getWorld(), muro);
        inAttesa.add(attesa);
        // Only the UUID is kept; the player is looked up again when the flood actually starts.
        UUID id = colpevole.getUniqueId();
        var preavviso = plugin.avvisi.preavviso(punto, plugin.cfg.raggioPreavviso, f.preavvisoTick,
                f.lava ? "preavvisi.lava" : "preavvisi.allagamento", f.suono, f.particella,
                () -> { inAttesa.remove(attesa); parti(muro, fuori, f, id, eventuale); });
        preavviso.punti.add(punto);
        preavviso.particellePerPunto = 3;
        preavviso.sparsita = 0.2;
        return null;
    }

    /** Punto sulla faccia della parete rivolta verso l'aria. */
    private static Location faccia(Block muro, Block fuori) {
        // 0.5 reaches the block face and 0.52 goes just past it; with the air to the east the
        // point lands at x + 1.02, just outside the wall.
        return muro.getLocation().add(0.5, 0.3, 0.5)
                .add((fuori.getX() - muro.getX()) * 0.52, 0, (fuori.getZ() - muro.getZ()) * 0.52);
    }

    private void gocciolio(Location punto, Impostazioni.Fluido f) {
        var preavviso = plugin.avvisi.preavviso(punto, plugin.cfg.raggioPreavviso, f.gocciolioTick,
                null, f.suono, f.particella, null);
        preavviso.punti.add(punto);
        preavviso.particellePerPunto = 2;
        preavviso.sparsita = 0.2;
    }

    /** Stacca l'allagamento: rivalida (la parete potrebbe essere cambiata) e mette il primo blocco. */
    private void parti(Block muro, Block fuori, Impostazioni.Fluido f, UUID causa, Consumer<String> eventuale) {
        Impostazioni cfg = plugin.cfg;
        World w = muro.getWorld();
        List<Long> celle = new ArrayList<>();
        // Rechecked after the warning: if the chunk is gone or the wall was replaced by something
        // unnatural or unbreakable, nothing starts; otherwise the space is validated again with
        // fresh cells.
        String errore = !w.isChunkLoaded(muro.getX() >> 4, muro.getZ() >> 4)
                || !cfg.naturali.contains(muro.getType()) || muro.getType().getHardness() < 0
                ? Lang.t(null, "motivi.cambiato") : valida(muro, fuori, f, celle);   // la perdita cambiata non è più una perdita
        if (errore != null) {
            gocciolio(faccia(muro, fuori), f);
            for (Player vicino : Avvisi.vicini(muro.getLocation(), cfg.raggioPreavviso))
                plugin.avvisi.barra(vicino, Lang.t(vicino, "eventi.gocciolio"));
            if (eventuale != null) eventuale.accept(errore);
            return;
        }

        Allagamento a = new Allagamento();
        a.f = f; a.w = w; a.perdita = muro; a.celle = celle;
        // After the sort the first cell is the lowest; with no cells the base falls back to the
        // air beside the leak.
        a.fondo = celle.isEmpty() ? fuori.getY() : Regole.y(celle.get(0));
        a.inizio = Bukkit.getCurrentTick();
        a.causa = causa;
        a.tipo = f.lava ? Registro.LAVA : Registro.ACQUA;

        // Without physics updates the fluid does not flow by itself; the spread happens only
        // through riempi.
        muro.setType(f.fluido, false);   // senza aggiornare la fisica
        plugin.registro.aggiungi(muro, a.tipo);
        attivi.add(a);

        boolean lava = a.tipo == Registro.LAVA;
        for (Player vicino : Avvisi.vicini(muro.getLocation(), cfg.raggioMessaggi))
            if (!plugin.avvisi.primaVolta(vicino, lava ? "lava" : "allagamento"))
                vicino.sendMessage(Lang.c(vicino, lava ? "eventi.lava-parte" : "eventi.allagamento-parte", "altezza", f.altezzaMassima));

        // con la lava chi l'ha causata riceve la resistenza configurata
        Player pa = Bukkit.getPlayer(causa);
        if (lava && pa != null && f.resistenza != null && f.resistenzaTick > 0) {
            pa.addPotionEffect(new PotionEffect(f.resistenza, f.resistenzaTick, 0, false, true, true));
            // Ticks divided by 20 gives whole seconds, for example 300 ticks shows 15.
            pa.sendMessage(Lang.c(pa, "eventi.lava-resistenza", "secondi", f.resistenzaTick / 20));
        }
        if (lava) plugin.gas.lavaPosata(muro);
        if (eventuale != null) eventuale.accept(null);
    }

    // ── il giro di riempimento ──────────────────────────────────
    // A ogni giro ogni allagamento attivo posa al massimo f.perTick blocchi;
    // il giro passa dal budget e viene misurato.

    /** Si mette in fila per un nuovo riempimento, se ci sono allagamenti da servire. */
    void mettiInCoda() {
        if (attivi.isEmpty()) return;
        plugin.budget.accoda("allagamenti", plugin.tempi.misura("allagamenti", this::tick));
    }

    /** Un giro di riempimento su tutti gli allagamenti; toglie quelli finiti. */
    private void tick() {
        int ora = Bukkit.getCurrentTick();
        Iterator<Allagamento> it = attivi.iterator();
        while (it.hasNext()) if (riempi(it.next(), ora)) it.remove();
    }

    /** Aggiunge fluido a un allagamento. @return true se è finito (o sparito). */
    private boolean riempi(Allagamento a, int ora) {
        Impostazioni.Fluido f = a.f;
        World w = a.w;
        // While the leak's chunk is unloaded nothing is placed; the flood can only end once its
        // duration has passed.
        if (!w.isChunkLoaded(a.perdita.getX() >> 4, a.perdita.getZ() >> 4)) {
            // chunk della perdita scaricato: si aspetta solo la scadenza
            return ora - a.inizio >= f.durataTick;
        }
        if (a.perdita.getType() != f.fluido) {
            // perdita tappata con un blocco
            if (!a.perdita.getType().isAir()) {
                for (Player vicino : Avvisi.vicini(a.perdita.getLocation(), plugin.cfg.raggioMessaggi))
                    plugin.avvisi.barra(vicino, Lang.t(vicino, "eventi.tappato"));
                return true;
            }
            // A leak that turned back into air is put back only while under the cap.
            if (a.posati >= f.tetto) return true;   // il tetto vale anche per la perdita
            // perdita diventata aria: si rimette
            plugin.registro.aggiungi(a.perdita, a.tipo);
            a.perdita.setType(f.fluido, false);
            a.posati++;
        }
        a.giri++;
        // Resetting the index lets cells that were skipped earlier (unloaded, occupied, in a zone,
        // or drained) be tried again.
        if (a.giri % 40 == 0) a.indice = 0;   // ogni 40 giri si ricomincia dalla prima cella

        // quanto dovrebbe essere alto il livello adesso, dal tempo trascorso
        int superf = Regole.altezzaAcqua(ora - a.inizio, f.durataTick, f.altezzaIniziale, f.altezzaMassima);
        // For example, with fondo 10 and superf 3 the level is 12, so the floors at y 10, 11 and
        // 12 may fill.
        int livello = a.fondo + superf - 1;   // l'ultimo piano da riempire

        int messi = 0;
        while (messi < f.perTick && a.indice < a.celle.size()) {
            long c = a.celle.get(a.indice);
            // Cells are ordered by y, so the first one above the level means every later one is
            // above it too.
            if (Regole.y(c) > livello) break;   // il resto aspetta che il livello salga
            // Advanced before the checks, so a cell that is skipped is not retried until the next
            // reset.
            a.indice++;
            int x = Regole.x(c), y = Regole.y(c), z = Regole.z(c);
            if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;   // chunk scaricato: si salta
            Block b = w.getBlockAt(x, y, z);
            if (b.getType() == f.fluido) continue;   // già piena
            boolean gas = b.getType() == plugin.cfg.gasMateriale;
            if (!b.getType().isAir() && !gas) continue;   // solo aria o gas
            if (plugin.zone.inZonaMms(b.getLocation())) continue;   // mai nelle zone MMS
            if (gas) {   // gas: con la lava si segnala e la cella si salta, con l'acqua si lava
                if (a.tipo == Registro.LAVA) {
                    plugin.gas.lavaPosata(b);
                    continue;
                }
                plugin.gas.lavata(b);
            }
            // The cap is checked only when a block is about to be placed, and reaching it ends the
            // whole flood.
            if (a.posati >= f.tetto) {
                plugin.getLogger().info(Lang.t(null, "console.allagamento-tetto",
                        "posto", Mms.posto(a.perdita.getLocation()), "tetto", f.tetto));
                return true;
            }
            plugin.registro.aggiungi(b, a.tipo);
            b.setType(f.fluido, false);
            a.posati++;
            messi++;
            if (a.tipo == Registro.LAVA) plugin.gas.lavaPosata(b);
        }

        if (a.indice >= a.celle.size()) return true;                   // tutte le celle fatte
        // When time is up, the flood ends only once the next cell is above the final level; until
        // then the remaining cells below it keep being filled.
        return ora - a.inizio >= f.durataTick
                && Regole.y(a.celle.get(a.indice)) > livello;          // tempo scaduto e livello raggiunto
    }

    // ── BLOCCHI POSATI ──────────────────────────────────────────

    /** Un blocco piazzato sulla perdita di un allagamento attivo la toglie dal registro. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPosa(BlockPlaceEvent e) {
        // At MONITOR with cancelled events ignored, only placements that really happened count;
        // the next riempi then sees a non-air leak and ends the flood as plugged.
        Block b = e.getBlockPlaced();
        for (Allagamento a : attivi)
            if (a.perdita.equals(b)) { plugin.registro.togli(b); return; }
    }

    // ── STOP ────────────────────────────────────────────────────
    void fermaTutti() {
        // Only the bookkeeping is cleared; fluid already placed stays in the world.
        attivi.clear();
        inAttesa.clear();
    }
}
