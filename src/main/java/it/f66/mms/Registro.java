package it.f66.mms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Il REGISTRO: tutto ciò che il plugin ha messo, in un archivio. Liquidi (A/L), gas
 * (G), cadute con pietrisco (P), e la lista delle sacche gas, salvati in un file per
 * regione.
 *
 * Unico, con totale globale per il limite registro-massimo.
 */
final class Registro implements Archivio.Sorgente {

    /** Lettere del tipo di blocco. Non si toccano: vivono nei file. */
    static final char ACQUA = 'A', LAVA = 'L', GAS = 'G', PIETRISCO = 'P';

    /** Nome passato all'archivio per le istantanee. */
    static final String VOCE = "archivio-istantanea";
    /** La chiave speciale delle sacche nell'archivio. */
    static final String SACCHE = "#gas";

    // Regioni di 512×512 blocchi (2^9).
    private static final int REGIONE = 9;

    private final Mms plugin;
    private final Archivio archivio;

    /** Un blocco da spegnere quando il suo chunk verrà caricato. */
    record DaPulire(String mondo, long cella, char tipo) {
        int x() { return Regole.x(cella); }
        int z() { return Regole.z(cella); }
    }

    /** Chi visita le voci di una sezione: mondo, cella e tipo. */
    interface Riga { void voce(String mondo, long cella, char tipo); }

    /**
     * Una regione, fotografata: le celle e i tipi dei blocchi e delle voci da pulire,
     * in array di primitivi.
     */
    record Foto(String mondo, long[] celleB, char[] tipiB,
                long[] celleP, char[] tipiP) {
        List<String> blocchi() { return righe(celleB, tipiB); }
        List<String> daPulire() { return righe(celleP, tipiP); }
        private static List<String> righe(long[] celle, char[] tipi) {
            List<String> s = new ArrayList<>(celle.length);
            for (int i = 0; i < celle.length; i++) s.add(Regole.voce(celle[i], tipi[i]));
            return s;
        }
    }

    /** Chiave mondo:rx:rz → (cella → tipo). */
    final Map<String, Map<Long, Character>> blocchi = new HashMap<>();
    final Map<String, Map<Long, DaPulire>> daPulire = new HashMap<>();
    /** Le voci da pulire indicizzate per posizione, per trovarle al caricamento di un chunk. */
    private final Indice<DaPulire> perChunk = new Indice<>(
            DaPulire::mondo, DaPulire::x, DaPulire::z, n -> 0);

    // In ordine d'inserimento (LinkedHashSet): oltre il limite escono per prime le
    // voci più vecchie.
    /** Una voce del registro nella coda del limite: quale regione, e la cella. */
    record Voce(String regione, long cella) {}
    private final LinkedHashSet<Voce> ordine = new LinkedHashSet<>();
    /**
     * Counts all region map entries and always matches the size of the order.
     */
    private int totale;
    /** Le sacche gas lette dai file (lista "gas"). */
    List<Map<?, ?>> sacche = new ArrayList<>();
    /** Le regioni da potare, una per volta. */
    private final ArrayDeque<String> daPotare = new ArrayDeque<>();
    // Cache della chiave regione dell'ultimo blocco visto.
    private String memoMondo;
    private int memoRx, memoRz;
    private String memoChiave;

    Registro(Mms plugin) {
        this.plugin = plugin;
        // Prima di caricare converte l'eventuale formato vecchio.
        File cartella = new File(plugin.getDataFolder(), "registro");
        // Conversion runs before listing, so files just converted are loaded below.
        converti(plugin.getDataFolder(), plugin.getLogger());
        for (File f : fileDati(cartella)) {
            ConfigurationSection yml = YamlConfiguration.loadConfiguration(f);
            // Col registro spento i blocchi non si caricano.
            if (plugin.cfg.registroAttivo) {
                leggi(yml.getConfigurationSection("blocchi"), this::metti);
                leggi(yml.getConfigurationSection("da-pulire"), this::mettiDaPulire);
            }
            // The sacche are read even with the register off. If several files carry a "gas" list,
            // the last one in name order wins.
            if (yml.contains("gas")) sacche = yml.getMapList("gas");
        }
        this.archivio = new Archivio(plugin, cartella, this, plugin.cfg.datiSecondi,
                plugin.tempi, VOCE);
    }

    static String regione(String mondo, int x, int z) {
        // The arithmetic shift floors negative coordinates. x=-1 gives -1, x=511 gives 0 and x=512
        // gives 1, so "world" at x=-1, z=1030 gives "world:-1:2".
        return mondo + ':' + (x >> REGIONE) + ':' + (z >> REGIONE);
    }

    /**
     * Il mondo di una chiave-regione ("mondo:rx:rz"). Il nome del mondo può contenere
     * i due punti: si taglia ai penultimi.
     */
    static String mondoDi(String chiave) {
        int ult = chiave.lastIndexOf(':');
        // The world name may itself contain colons, so the cut is at the second-to-last colon:
        // "a:b:3:-2" gives "a:b". A key with fewer than two colons, such as SACCHE, comes back
        // whole.
        int prima = ult <= 0 ? -1 : chiave.lastIndexOf(':', ult - 1);
        return prima <= 0 ? chiave : chiave.substring(0, prima);
    }

    private String chiaveRegione(String mondo, int x, int z) {
        int rx = x >> REGIONE, rz = z >> REGIONE;
        // memoMondo starts null, so the first call always misses even though memoRx and memoRz
        // start at 0. A hit needs the same region and world name.
        if (rx == memoRx && rz == memoRz && mondo.equals(memoMondo)) return memoChiave;
        memoMondo = mondo;
        memoRx = rx;
        memoRz = rz;
        memoChiave = regione(mondo, x, z);
        return memoChiave;
    }

    /** Legge le celle di una sezione e le passa una per una al visitatore. Voci
     *  illeggibili saltate. */
    static void leggi(ConfigurationSection sezione, Riga r) {
        if (sezione == null) return;
        for (String mondo : sezione.getKeys(false)) {
            for (String voce : sezione.getStringList(mondo)) {
                long[] c = Regole.leggiVoce(voce);
                // The type letter comes back as a long and is narrowed back to a char.
                if (c != null) r.voce(mondo, c[0], (char) c[1]);
            }
        }
    }

    /** Il testo del file di una regione. Liste vuote = niente sezione. */
    static String testo(String mondo, List<String> blocchi, List<String> daPulire) {
        YamlConfiguration yml = new YamlConfiguration();
        if (!blocchi.isEmpty()) yml.set("blocchi." + mondo, blocchi);
        if (!daPulire.isEmpty()) yml.set("da-pulire." + mondo, daPulire);
        return yml.saveToString();
    }

    /** Il testo del file delle sacche. */
    static String testoSacche(List<?> sacche) {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("gas", sacche);
        return yml.saveToString();
    }

    private static File[] fileDati(File cartella) {
        File[] dati = cartella.listFiles((d, n) -> n.endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable.
        if (dati == null) return new File[0];
        // Sorting gives a fixed load order.
        Arrays.sort(dati);
        return dati;
    }

    @Override
    public Object istantanea(String regione) {
        if (regione.equals(SACCHE)) {
            List<?> ss = plugin.gas == null ? List.of() : plugin.gas.salvabili();
            return ss.isEmpty() ? null : ss;
        }
        return foto(regione, blocchi.get(regione), daPulire.get(regione));
    }

    static Foto foto(String regione, Map<Long, Character> bl, Map<Long, DaPulire> dp) {
        boolean nb = bl == null || bl.isEmpty(), np = dp == null || dp.isEmpty();
        // null means the region has nothing to write.
        if (nb && np) return null;
        // An empty map gives zero-length arrays.
        long[] cb = new long[nb ? 0 : bl.size()];
        char[] tb = new char[cb.length];
        if (!nb) {
            int i = 0;
            for (Map.Entry<Long, Character> e : bl.entrySet()) {
                cb[i] = e.getKey();
                tb[i++] = e.getValue();
            }
        }
        long[] cp = new long[np ? 0 : dp.size()];
        char[] tp = new char[cp.length];
        if (!np) {
            int i = 0;
            for (DaPulire d : dp.values()) {
                cp[i] = d.cella();
                tp[i++] = d.tipo();
            }
        }
        return new Foto(mondoDi(regione), cb, tb, cp, tp);
    }

    @Override
    public String testo(Object istantanea) {
        if (istantanea instanceof Foto f) return testo(f.mondo(), f.blocchi(), f.daPulire());
        // istantanea only ever returns a Foto, a list or null, so anything that is not a Foto is
        // the list of sacche.
        return testoSacche((List<?>) istantanea);
    }

    /** Marca una regione da riscrivere (vedi Archivio). */
    private void segna(String regione) { archivio.segna(regione); }

    /** Se le sacche erano attive al giro prima: la lista si segna anche quando si svuota. */
    private boolean sacchePrima = true;
    /** Se vero, le sacche si segnano anche alla chiusura. */
    boolean sacchePassate;

    /** Vedi Archivio.imposta. */
    void imposta(int secondi) { archivio.imposta(secondi); }

    int inAttesa() { return archivio.inAttesa(); }

    /** Segna le sacche se sono attive, o se lo erano al giro prima. */
    void segnaSacche() {
        boolean ora = plugin.gas != null && plugin.gas.attive();
        // sacchePrima starts true, so the first call always marks the sacche.
        if (ora || sacchePrima) segna(SACCHE);
        sacchePrima = ora;
    }

    void chiudi() {
        if (sacchePassate) segna(SACCHE);
        archivio.chiudi();
    }

    /** Totale globale dei blocchi registrati. */
    int totale() { return totale; }

    /** Aggiunge un blocco al registro; oltre registro-massimo butta i più vecchi. */
    void aggiungi(Block b, char tipo) {
        if (!plugin.cfg.registroAttivo) return;
        String chiave = chiaveRegione(b.getWorld().getName(), b.getX(), b.getZ());
        long cella = Regole.cella(b.getX(), b.getY(), b.getZ());
        // put returns null only for a new cell. Re-adding a tracked cell changes its type but
        // leaves totale alone and keeps the cell's old place in the eviction order.
        if (blocchi.computeIfAbsent(chiave, k -> new HashMap<>()).put(cella, tipo) == null) {
            totale++;
            ordine.add(new Voce(chiave, cella));
            // This removes the oldest entries until the total is back within the limit. With a
            // limit of 0, the block just added is removed at once.
            while (totale > plugin.cfg.registroMassimo) {
                Voce v = butta(blocchi, ordine);
                segna(v.regione());
                totale--;
            }
        }
        segna(chiave);
    }

    /** Toglie la voce più vecchia e la ritorna, per sapere quale regione segnare. */
    static Voce butta(Map<String, Map<Long, Character>> blocchi, LinkedHashSet<Voce> ordine) {
        // The entries must stay in step with blocchi: every Voce in the order must still be in its
        // region map, and the order must not be empty.
        var it = ordine.iterator();
        Voce v = it.next();
        it.remove();
        var r = blocchi.get(v.regione());
        r.remove(v.cella());
        if (r.isEmpty()) blocchi.remove(v.regione());
        return v;
    }

    void togli(Block b) {
        String chiave = chiaveRegione(b.getWorld().getName(), b.getX(), b.getZ());
        var reg = blocchi.get(chiave);
        long cella = Regole.cella(b.getX(), b.getY(), b.getZ());
        if (reg == null || reg.remove(cella) == null) return;
        totale--;
        // Keeps totale, the size of the order and the sum of the region map sizes equal.
        ordine.remove(new Voce(chiave, cella));
        if (reg.isEmpty()) blocchi.remove(chiave);
        segna(chiave);
    }

    /** Tipo registrato di un blocco, o null se non tracciato. */
    Character tipo(Block b) {
        var reg = blocchi.get(chiaveRegione(b.getWorld().getName(), b.getX(), b.getZ()));
        if (reg == null) return null;
        return reg.get(Regole.cella(b.getX(), b.getY(), b.getZ()));
    }

    Material materiale(char tipo) {
        return switch (tipo) {
            case ACQUA -> plugin.cfg.acqua.fluido;
            case LAVA -> plugin.cfg.lava.fluido;
            case GAS -> plugin.cfg.gasMateriale;
            case PIETRISCO -> plugin.cfg.materialeCaduta;
            default -> null;
        };
    }

    /**
     * Spegne il blocco in aria, senza fisica, se è ancora del materiale del suo tipo.
     */
    private boolean spegni(Block b, char tipo) {
        Material atteso = materiale(tipo);
        // An unknown type letter has no material and is never changed.
        if (atteso == null || b.getType() != atteso) return false;
        b.setType(Material.AIR, false);
        return true;
    }

    /** Rimette in memoria un blocco letto dai file. */
    private void metti(String mondo, long cella, char tipo) {
        // Loading does no segna, because the files already hold these entries. The limit is not
        // applied here either, so a larger stored total is trimmed by the next aggiungi.
        String chiave = chiaveRegione(mondo, Regole.x(cella), Regole.z(cella));
        if (blocchi.computeIfAbsent(chiave, k -> new HashMap<>()).put(cella, tipo) == null) {
            totale++;
            ordine.add(new Voce(chiave, cella));
        }
    }

    /** Aggiunge una "da-pulire". Una voce già presente sulla stessa cella viene tolta
     *  anche dall'indice per chunk. */
    private void mettiDaPulire(String mondo, long cella, char tipo) {
        String chiave = regione(mondo, Regole.x(cella), Regole.z(cella));
        DaPulire d = new DaPulire(mondo, cella, tipo);
        var prima = daPulire.computeIfAbsent(chiave, k -> new HashMap<>()).put(cella, d);
        // Drops the replaced entry from the index, so the index holds at most one entry per cell.
        if (prima != null) perChunk.togli(prima);
        perChunk.aggiungi(d);
    }

    /** Toglie una voce sia dalla regione sia dall'indice per chunk. */
    private void togliDaPulire(String chiave, DaPulire p) {
        var r = daPulire.get(chiave);
        if (r != null && r.remove(p.cella()) != null && r.isEmpty()) daPulire.remove(chiave);
        perChunk.togli(p);
    }

    /** Ritorna [spenti, toccati, rinviati]: spenti = blocchi ancora del loro materiale,
     *  messi ad aria; toccati = blocchi caricati ma cambiati, lasciati stare;
     *  rinviati = blocchi in chunk non caricati (o mondi assenti), messi nelle
     *  "da-pulire". Il registro resta vuoto. */
    int[] pulisci() {
        int spenti = 0, toccati = 0, rinviati = 0;
        for (var e : blocchi.entrySet()) {
            String mondo = mondoDi(e.getKey());
            var w = Bukkit.getWorld(mondo);
            for (var ce : e.getValue().entrySet()) {
                long cella = ce.getKey();
                if (w == null || !w.isChunkLoaded(
                        Regole.x(cella) >> 4, Regole.z(cella) >> 4)) {
                    // This writes only to daPulire, never to blocchi, so the iteration over
                    // blocchi is not disturbed.
                    mettiDaPulire(mondo, cella, ce.getValue());
                    rinviati++;
                } else if (spegni(w.getBlockAt(Regole.x(cella),
                        Regole.y(cella), Regole.z(cella)), ce.getValue())) spenti++;
                else toccati++;
            }
            // Each region is marked so that its file is rewritten without blocks once blocchi is
            // cleared. Only its da-pulire entries, if any, remain in the file.
            segna(e.getKey());
        }
        blocchi.clear();
        ordine.clear();
        // The queued regions no longer exist after the clear.
        daPotare.clear();
        totale = 0;
        return new int[]{spenti, toccati, rinviati};
    }

    /**
     * Chunk caricato: spegne le voci "da-pulire" che cadono in questo chunk e le toglie.
     */
    void chunkCaricato(Chunk chunk) {
        // This is a fast path for the usual case of no pending entries.
        if (daPulire.isEmpty()) return;
        World w = chunk.getWorld();
        var candidati = perChunk.candidati(w.getName(),
                chunk.getX() << 4, chunk.getZ() << 4);
        if (candidati.isEmpty()) return;
        // This iterates over a copy because togliDaPulire removes from perChunk while the loop
        // runs.
        for (var p : new ArrayList<>(candidati)) {
            // The candidates may fall outside this chunk. Only entries whose x>>4 and z>>4 match
            // the chunk are handled now.
            if (p.x() >> 4 != chunk.getX() || p.z() >> 4 != chunk.getZ()) continue;
            long cella = p.cella();
            // The entry is removed whether or not the block still matched. A changed block is left
            // as it is.
            spegni(w.getBlockAt(Regole.x(cella), Regole.y(cella), Regole.z(cella)), p.tipo());
            String chiave = regione(p.mondo(), Regole.x(cella), Regole.z(cella));
            togliDaPulire(chiave, p);
            segna(chiave);
        }
    }

    // ---- Potatura, una regione alla volta. ----

    /** Mette in coda le regioni da potare, solo se la coda è vuota. */
    void avviaPotatura() {
        // An empty-queue check means a pass already under way is neither restarted nor queued
        // twice.
        if (daPotare.isEmpty()) daPotare.addAll(blocchi.keySet());
    }

    /** Accoda al budget la potatura della prossima regione. */
    void mettiInCoda() {
        if (daPotare.isEmpty()) return;
        plugin.budget.accoda("registro-pota",
                plugin.tempi.misura("registro-pota", this::potaUna));
    }

    private void potaUna() {
        String chiave = daPotare.poll();
        // The queue may have been emptied by pulisci after this task was queued.
        if (chiave != null) pota(chiave);
    }

    /** Toglie le voci la cui cella, in un chunk caricato, non è più del materiale del
     *  suo tipo. Regione svuotata, regione tolta. */
    private void pota(String chiave) {
        var reg = blocchi.get(chiave);
        // The region may have been removed since it was queued.
        if (reg == null || reg.isEmpty()) return;
        World w = Bukkit.getWorld(mondoDi(chiave));
        if (w == null) return;
        boolean tolto = false;
        var it = reg.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            long cella = e.getKey();
            // Cells in unloaded chunks are kept, since they can't be checked without loading the
            // chunk.
            if (!w.isChunkLoaded(Regole.x(cella) >> 4, Regole.z(cella) >> 4)) continue;
            Material atteso = materiale(e.getValue());
            // An unknown type letter is kept, and so is a block that still has its material.
            if (atteso == null || w.getType(Regole.x(cella), Regole.y(cella), Regole.z(cella)) == atteso) continue;
            it.remove();
            ordine.remove(new Voce(chiave, cella));
            totale--;
            tolto = true;
        }
        if (!tolto) return; // niente di cambiato, niente da segnare
        if (reg.isEmpty()) blocchi.remove(chiave);
        segna(chiave);
    }

    // ---- Conversione del formato vecchio (il registro.yml unico). ----

    /** Chiamato prima del carico. Ritorna vero se ha convertito. */
    static boolean converti(File cartellaDati, Logger log) {
        File vecchio = new File(cartellaDati, "registro.yml");
        File cartella = new File(cartellaDati, "registro");
        // Conversion runs only if the old file exists and the new folder has no .yml files yet.
        // After a successful conversion it does not run again.
        if (fileDati(cartella).length > 0 || !vecchio.isFile()) return false;

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(vecchio);
        Map<String, List<String>> bl = new LinkedHashMap<>(), dp = new LinkedHashMap<>();
        // Unreadable entries are skipped by leggi, so they are not counted.
        int[] conta = new int[2]; // [blocchi, daPulire] effettivamente passati
        leggi(yml.getConfigurationSection("blocchi"), (mondo, c, t) -> {
            bl.computeIfAbsent(regione(mondo, Regole.x(c), Regole.z(c)),
                    k -> new ArrayList<>()).add(Regole.voce(c, t));
            conta[0]++;
        });
        leggi(yml.getConfigurationSection("da-pulire"), (mondo, c, t) -> {
            dp.computeIfAbsent(regione(mondo, Regole.x(c), Regole.z(c)),
                    k -> new ArrayList<>()).add(Regole.voce(c, t));
            conta[1]++;
        });
        List<?> sacche = yml.getMapList("gas");

        // Chiavi = unione delle mappe, con i blocchi prima.
        List<String> regioni = new ArrayList<>(bl.keySet());
        // The union keeps block regions first and lists each region once.
        for (String c : dp.keySet()) if (!bl.containsKey(c)) regioni.add(c);

        // Tutto o niente: il vecchio file va nel backup solo se tutte le scritture
        // sono andate in porto; altrimenti si buttano i file già scritti.
        List<Path> scritti = new ArrayList<>();
        try {
            for (String r : regioni)
                scritti.add(scrivi(cartella, r, testo(mondoDi(r),
                        bl.getOrDefault(r, List.of()), dp.getOrDefault(r, List.of()))));
            // Le sacche solo se ce ne sono.
            if (!sacche.isEmpty()) scritti.add(scrivi(cartella, SACCHE, testoSacche(sacche)));
            File backup = new File(cartellaDati, "backup-"
                    + DateTimeFormatter.ofPattern("yyyyMMdd-HHmm").format(LocalDateTime.now()));
            Files.createDirectories(backup.toPath());
            // Without REPLACE_EXISTING, the move fails if the target exists. That raises an
            // IOException and rolls everything back.
            Files.move(vecchio.toPath(), new File(backup, vecchio.getName()).toPath());
            log.info(Lang.t(null, "console.registro-convertito", "blocchi", conta[0],
                    "voci", conta[1], "regioni", regioni.size(),
                    "sacche", sacche.size(), "backup", backup.getName()));
            return true;
        } catch (IOException e) {
            // Il vecchio intatto, gli scritti via.
            for (Path p : scritti) {
                try { Files.deleteIfExists(p); } catch (IOException ignora) {}
            }
            // Deleting the folder fails on a non-empty folder, so it goes only when the rollback
            // left it empty.
            try { Files.deleteIfExists(cartella.toPath()); } catch (IOException ignora) {}
            // The old file is still in place, so the next start tries again.
            log.log(Level.SEVERE, Lang.t(null, "console.registro-non-convertito"), e);
            return false;
        }
    }

    /** Scrive il testo (vedi Archivio.prepara) e rinomina al nome finale. */
    private static Path scrivi(File cartella, String regione, String testo)
            throws IOException {
        File f = new File(cartella, Archivio.nomeFile(regione) + ".yml");
        Archivio.rinomina(Archivio.prepara(f, testo), f);
        return f.toPath();
    }
}
