package it.f66.mms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** Riconosce se un punto è dentro una casa, contando blocchi lavorati, segni e arredi
 *  intorno. */
final class Casa {
    /** Esito di una misurazione: i conteggi, il giudizio e i blocchi notati. */
    record Misura(int lavorati, int segni, int arredi, boolean casa, String trovati) {}

    private final Mms plugin;

    /** Per quanti tick resta valido un giudizio in cache (10 secondi). */
    private static final int VALE_TICK = 200;

    static final class Cache {
        private final LinkedHashMap<String, long[]> voci = new LinkedHashMap<>();
        int scansioni;

        /** Il giudizio già scritto, se ancora valido al tick dato; altrimenti null. */
        Boolean leggi(String chiave, int tick) {
            long[] voce = voci.get(chiave);
            return voce != null && valida(voce[0], tick) ? voce[1] == 1 : null;
        }

        /** Usa il giudizio in cache se valido, altrimenti lo calcola e lo scrive. */
        boolean misura(String chiave, int tick, int capienza, BooleanSupplier calcolo) {
            Boolean gia = leggi(chiave, tick);
            if (gia != null) return gia;
            // Counts only real scans, that is, cache misses.
            scansioni++;
            boolean esito = calcolo.getAsBoolean();
            scrivi(chiave, tick, capienza, esito);
            return esito;
        }

        /** Scrive il giudizio in coda, dopo aver fatto posto. */
        void scrivi(String chiave, int tick, int capienza, boolean casa) {
            // Removing first moves a rewritten key to the tail, so insertion order stays oldest
            // first, and it stops the key counting against the capacity.
            voci.remove(chiave);
            // A capacity of zero or less still keeps one entry.
            sfratta(tick, Math.max(1, capienza));
            voci.put(chiave, new long[]{tick, casa ? 1 : 0});
        }

        void svuota() { voci.clear(); }

        int quante() { return voci.size(); }

        /** Toglie dalla testa le voci scadute e, finché la mappa è piena, le più vecchie. */
        private void sfratta(int tick, int capienza) {
            int occupate = voci.size();
            var in = voci.entrySet().iterator();
            // Walks from the oldest entry. It drops entries while they are expired or the map is
            // at capacity, and stops at the first valid entry once there is room. With capacity 3
            // and three valid entries, one is dropped, so the map holds 3 after the write.
            while (in.hasNext() && (!valida(in.next().getValue()[0], tick) || occupate >= capienza)) {
                in.remove();
                occupate--;
            }
        }

        private static boolean valida(long tickVoce, int tick) {
            // Entries stamped with a later tick are invalid. An entry written at tick 1000 is
            // valid through tick 1199.
            return tick - tickVoce >= 0 && tick - tickVoce < VALE_TICK;
        }
    }

    private final Cache cache = new Cache();

    static final String VOCE_MOB = "casa-scansione:mob";
    static final String VOCE_WEYLAND = "casa-scansione:weyland";
    static final String VOCE_GIOCATORE = "casa-scansione:giocatore";
    static final String VOCE_BLOCCO = "casa-scansione:blocco";
    static final String VOCE_PERCHE = "casa-scansione:perche";

    Casa(Mms plugin) { this.plugin = plugin; }

    void svuota() { cache.svuota(); }

    /** Celle di 4x4x4 blocchi condividono lo stesso giudizio. */
    static String chiave(String mondo, int x, int y, int z) {
        // The shift floors toward negative infinity: x 3 gives cell 0, while x -1 and x -4 both
        // give cell -1.
        return mondo + ":" + (x >> 2) + ":" + (y >> 2) + ":" + (z >> 2);
    }

    boolean eCasa(Location a, String voce) {
        String chiave = chiaveDi(a);
        // With houses turned off or no world, the answer is false and no scan is made.
        if (chiave == null) return false;
        return cache.misura(chiave, Bukkit.getCurrentTick(), plugin.cfg.casaCacheVoci,
                () -> scansione(a, voce));
    }

    /** Misura completa dal vivo, che aggiorna anche il giudizio in cache. */
    Misura dettaglio(Location a) {
        long crono = plugin.crono();
        // Skips the cache read and always scans, overwriting the cached answer. The timing
        // includes the scan.
        Misura misura = dettaglio(cache, chiaveDi(a), Bukkit.getCurrentTick(), plugin.cfg.casaCacheVoci, () -> misura(a));
        plugin.crono(VOCE_PERCHE, crono);
        return misura;
    }

    /** Misura sempre e, se c'è una chiave, scrive il giudizio in cache. */
    static Misura dettaglio(Cache cache, String chiave, int tick, int capienza, Supplier<Misura> supplier) {
        Misura misura = supplier.get();
        if (chiave != null) cache.scrivi(chiave, tick, capienza, misura.casa());
        return misura;
    }

    private String chiaveDi(Location a) {
        if (!plugin.cfg.casa || a.getWorld() == null) return null;
        return chiave(a.getWorld().getName(), a.getBlockX(), a.getBlockY(), a.getBlockZ());
    }

    /** Scansione rapida, cronometrata sotto la voce data. */
    private boolean scansione(Location a, String voce) {
        long crono = plugin.crono();
        boolean eCasa = misura(a, true).casa();
        plugin.crono(voce, crono);
        return eCasa;
    }

    Misura misura(Location a) { return misura(a, false); }

    /** @param rapida se vero si cerca solo l'esito: si esce appena la casa è certa e
     *  non si annotano i blocchi trovati. */
    private Misura misura(Location a, boolean rapida) {
        Impostazioni cfg = plugin.cfg;
        World mondo = a.getWorld();
        int raggio = cfg.casaRaggio;
        int altezza = cfg.casaAltezza;
        int bx = a.getBlockX(), by = a.getBlockY(), bz = a.getBlockZ();
        int basso = Math.max(mondo.getMinHeight(), by - altezza);
        // getMaxHeight is exclusive, hence the minus one. Radius 4 and height 3 check up to 81
        // columns of 7 blocks.
        int alto = Math.min(mondo.getMaxHeight() - 1, by + altezza);
        int lavorati = 0, segni = 0, arredi = 0;
        var trovati = new ArrayList<String>();
        for (int x = bx - raggio; x <= bx + raggio; x++) {
            for (int z = bz - raggio; z <= bz + raggio; z++) {
                // Le colonne in chunk non caricati si saltano.
                if (!mondo.isChunkLoaded(x >> 4, z >> 4)) continue;
                for (int y = basso; y <= alto; y++) {
                    Material m = mondo.getType(x, y, z);
                    if (m == Material.AIR || m == Material.CAVE_AIR) continue;
                    // Checks run in order, so a block listed both as worked and as a sign or
                    // furnishing counts only as worked.
                    if (cfg.lavorati.contains(m)) { lavorati++; }
                    else if (cfg.casaSegni.contains(m)) { segni++; if (!rapida) nota(trovati, m, bx - x, by - y, bz - z); }
                    else if (cfg.casaArredi.contains(m)) { arredi++; if (!rapida) nota(trovati, m, bx - x, by - y, bz - z); }
                    else continue;
                    // In modalità rapida si esce appena la soglia è raggiunta.
                    if (rapida && Regole.eCasa(lavorati, segni, arredi, cfg.casaLavorati,
                            cfg.casaArrediMinimi)) return new Misura(lavorati, segni, arredi, true, "");
                }
            }
        }
        boolean eCasa = Regole.eCasa(lavorati, segni, arredi, cfg.casaLavorati, cfg.casaArrediMinimi);
        return new Misura(lavorati, segni, arredi, eCasa, String.join(", ", trovati));
    }

    /** Annota al massimo cinque blocchi trovati, con la loro distanza. */
    private static void nota(List<String> trovati, Material m, int dx, int dy, int dz) {
        // Only the first five found, in x, z, y scan order. Distance is rounded, so an offset of
        // (3, 4, 0) gives 5.
        if (trovati.size() >= 5) return;
        trovati.add(Lang.t(null, "perche.trovato", "blocco", m.name().toLowerCase(Locale.ROOT),
                "distanza", Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz))));
    }
}
