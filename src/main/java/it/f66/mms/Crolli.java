package it.f66.mms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.damage.DamageScaling;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

/**
 * Crolli dei soffitti delle cavita' sotterranee: quando uno scavo scopre il tetto, dopo un preavviso i blocchi
 * sopra cedono e cadono. Le travi con una fila di catene sotto fanno da puntelli e rendono il tetto piu' stabile.
 */
final class Crolli implements Listener {

    private final Mms plugin;
    /** Marchia i cadenti {@code FallingBlock}, per riconoscerli ad ogni evento. */
    private final NamespacedKey chiave;

    /** Una colonna del tetto scoperto dalla cavita': x, z, quota del fondo, dell' aria e del soffitto. */
    record Colonna(int x, int z, int yFondo, int yAria, int ySoffitto) {}

    /** Posizione di una trave che fa da puntello. */
    record Trave(int x, int y, int z) {}

    /** Quel che e' sopra a una cavita': le colonne scoperte e quelle da reggere. */
    static final class Soffitto {
        final List<Colonna> scoperte = new ArrayList<>();
        final List<Colonna> instabili = new ArrayList<>();
        /**
         * This is true when any beam is found, even if it supports none of the columns. instabili
         * is always a subset of scoperte.
         */
        boolean puntelli;
    }

    /* Cio' che e' caduto ma non si e' ancora posato: serve a contare i cadenti in volo. */
    private final Set<UUID> cadenti = new HashSet<>();
    /**
     * These are blocks queued in layers and not yet spawned. They count against cadentiMassime
     * together with cadenti.
     */
    private int inArrivo;
    /** I preavvisi gia' partiti e non ancora eseguiti. */
    private int inCorso;
    /** Chi ha gia' preso il colpo di un crollo, e fino a quale tick e' immune al soffocamento. */
    private final Map<UUID, Integer> immuni = new HashMap<>();
    /** Chiave della controfigura (un Villager) che sta al posto di un giocatore. */
    private static final NamespacedKey CONTROFIGURA =
            NamespacedKey.fromString("assedio:controfigura");

    Crolli(Mms plugin) {
        this.plugin = plugin;
        this.chiave = new NamespacedKey(plugin, "crollo");
    }

    /**
     * Tira il dado dei crolli per una scavatura di fascia sufficiente. Restituisce {@code true} se un crollo
     * e' partito.
     */
    boolean prova(Mms.Rottura rottura) {
        Impostazioni cfg = plugin.cfg;
        // crolliFascia is raised to at least 1. fascia indexes crolliFasciaMult, so it must stay
        // within that array.
        if (!cfg.crolli || rottura.fascia < Math.max(1, cfg.crolliFascia)) return false;
        double mollezza = cfg.crolliFasciaMult[rottura.fascia];
        double tiro = Mms.caso();
        // The single roll is compared here against the product of the largest factors, so the
        // costly ceiling scan only runs when the roll can still pass. The same tiro is then tested
        // against the real quota.
        if (tiro >= cfg.crolliProbabilita * mollezza * cfg.instabilitaMassima * Math.max(1.0, cfg.multCrolliLarga)) {
            return false;
        }
        if (plugin.cooldown(rottura.p, "crollo") > 0) return false;

        Block b = rottura.b;
        // The broken block's cell counts as air whatever the world still holds there.
        // Long.MIN_VALUE excludes no beam.
        Soffitto soffitto = soffitto(b.getWorld(), b.getX(), b.getY(), b.getZ(),
                Regole.cella(b.getX(), b.getY(), b.getZ()), Long.MIN_VALUE);
        if (soffitto.scoperte.isEmpty()) return false;

        /* la quota dipende da quanta parte del tetto non e' sorretta da puntelli */
        double insicurezza = Regole.instabilita(soffitto.scoperte.size(), soffitto.instabili.size(), cfg.riduzionePuntelli);
        /* uno scavo largo senza puntelli rende il crollo piu' probabile */
        double multLarga = (cfg.gallerie && !soffitto.puntelli
                && rottura.sezione() == Regole.LARGA) ? cfg.multCrolliLarga : 1.0;
        double quota = Regole.probabilitaCrollo(cfg.crolliProbabilita, mollezza,
                insicurezza, cfg.instabilitaRiferimento, cfg.instabilitaMassima, multLarga);
        if (tiro >= quota) return false;

        // The cooldown starts only when a collapse has actually begun.
        if (avvia(b.getWorld(), b.getX(), b.getZ(), soffitto.scoperte, null) != null) return false;
        plugin.avviaCooldown(rottura.p, "crollo", cfg.crolliCooldown);
        return true;
    }

    /**
     * Forza un crollo sopra il blocco: niente cooldown e niente dado, ma le zone vanno rispettate.
     * Restituisce {@code null} se e' partito, altrimenti il motivo; l' esito finale arriva a {@code eventuale}
     * al termine del preavviso.
     */
    String forza(Player p, Block b, Consumer<String> eventuale) {
        if (!plugin.cfg.crolli) return Lang.t(null, "motivi.modulo");
        String motivo = plugin.motivoZona(b.getLocation(), false);
        if (motivo != null) return motivo;
        Soffitto soffitto = soffitto(b.getWorld(), b.getX(), b.getY(), b.getZ(),
                Regole.cella(b.getX(), b.getY(), b.getZ()), Long.MIN_VALUE);
        if (soffitto.scoperte.isEmpty()) return Lang.t(null, "motivi.soffitto");
        return avvia(b.getWorld(), b.getX(), b.getZ(), soffitto.scoperte, eventuale);
    }

    /** Accoda il controllo di un crollo a catena dove una trave e' venuta meno. */
    private void accodaCatena(World w, int x, int y, int z) {
        plugin.budget.accoda("catena:" + w.getName() + ":" + x + ":" + y + ":" + z,
                plugin.tempi.misura("crollo-catena",
                        () -> catena(w, x, y, z, Regole.cella(x, y, z))));
    }

    void catena(World w, int x, int y, int z, long cella) {
        Impostazioni cfg = plugin.cfg;
        if (!cfg.crolli || !cfg.catena) return;
        if (Mms.caso() >= cfg.catenaProbabilita) return;

        // Checking the chunk first keeps getBlockAt from loading it.
        if (!plugin.ril.mondoValido(w) || !w.isChunkLoaded(x >> 4, z >> 4)) return;
        Block t = w.getBlockAt(x, y, z);
        if (plugin.ril.fascia(t) < Math.max(1, cfg.crolliFascia)) return;
        if (plugin.zone.inZonaMms(t.getLocation())) return;

        // The arguments are the other way round from prova. No cell is forced to air, and the
        // failed beam's cell is left out of the supports even if the block is still present.
        Soffitto soffitto = soffitto(w, x, y, z, Long.MIN_VALUE, cella);
        if (!soffitto.scoperte.isEmpty()) avvia(w, x, z, soffitto.scoperte, null);
    }

    private boolean aria(World w, int x, int y, int z, long cella) {
        // The given cell is air even if a block stands there.
        if (Regole.cella(x, y, z) == cella) return true;
        Block b = w.getBlockAt(x, y, z);
        return b.isPassable() && !b.isLiquid();
    }

    /**
     * Censisce il tetto che gravita sul punto: per ogni colonna intorno, la quota dell' aria e il blocco che
     * le sta sopra, distinguendo le colonne sorrette da una trave da quelle instabili. La cella {@code cella}
     * conta come aria, quella {@code senza} non conta come trave.
     */
    Soffitto soffitto(World w, int x, int y, int z, long cella, long senza) {
        Impostazioni cfg = plugin.cfg;
        long t0 = plugin.crono();
        Soffitto esito = new Soffitto();
        int raggio = cfg.raggioSoffitto;
        List<Trave> travi = cfg.puntelli ? travi(w, x, y, z, senza) : List.of();
        esito.puntelli = !travi.isEmpty();
        for (int dx = -raggio; dx <= raggio; dx++) {
            for (int dz = -raggio; dz <= raggio; dz++) {
                // Only a disc of columns is scanned. With raggio 3, the offset (2, 3) gives 13 > 9
                // and is skipped.
                if (dx * dx + dz * dz > raggio * raggio) continue;
                int sx = x + dx, sz = z + dz;
                if (!w.isChunkLoaded(sx >> 4, sz >> 4)) continue;

                int yFondo = Integer.MIN_VALUE;
                // Levels next to the broken block are tried first. Only then does the search go
                // down to profonditaAria.
                for (int yy = y - 1; yy <= y + 1; yy++) {
                    if (aria(w, sx, yy, sz, cella)) { yFondo = yy; break; }
                }
                if (yFondo == Integer.MIN_VALUE) {
                    for (int yy = y - 2; yy >= y - cfg.profonditaAria; yy--) {
                        if (aria(w, sx, yy, sz, cella)) { yFondo = yy; break; }
                    }
                }
                if (yFondo == Integer.MIN_VALUE) continue;

                // The centre column may reach altezzaCrollo, the others only altezzaSoffitto.
                int saliAria = dx == 0 && dz == 0 ? cfg.altezzaCrollo : cfg.altezzaSoffitto;
                int yAria = yFondo;
                while (yAria + 1 <= yFondo + saliAria && aria(w, sx, yAria + 1, sz, cella)) yAria++;

                int ySoffitto = yAria + 1;
                if (ySoffitto > yFondo + saliAria) continue;
                if (!cade(cfg, w.getType(sx, ySoffitto, sz))) continue;

                Colonna colonna = new Colonna(sx, sz, yFondo, yAria, ySoffitto);
                esito.scoperte.add(colonna);
                if (!sostenuta(colonna, travi)) esito.instabili.add(colonna);
            }
        }
        plugin.crono("crollo-soffitto", t0);
        return esito;
    }

    private static boolean cade(Impostazioni cfg, Material m) {
        // Unbreakable blocks report a negative hardness and never fall.
        return cfg.naturali.contains(m) && m.getHardness() >= 0f;
    }

    /** Il blocco ha un liquido sopra o accanto, o un vicino in un chunk non caricato? */
    private static boolean liquidoAccanto(Block b) {
        for (BlockFace f : new BlockFace[]{BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            // A neighbour in an unloaded chunk counts as a liquid, so such a block is never taken.
            if (!Rilevamento.caricato(b.getWorld(), b.getX() + f.getModX(), b.getZ() + f.getModZ())) return true;
            if (b.getRelative(f).isLiquid()) return true;
        }
        return false;
    }

    /** La colonna rientra nell' area sorretta da una delle travi? */
    private boolean sostenuta(Colonna c, List<Trave> travi) {
        Impostazioni cfg = plugin.cfg;
        for (Trave t : travi) {
            if (Regole.sostenuto(c.x() - t.x(), c.ySoffitto() - t.y(), c.z() - t.z(),
                    cfg.areaX, cfg.areaY, cfg.areaZ)) return true;
        }
        return false;
    }

    /** Le travi che fanno da puntello intorno al punto, esclusa la cella {@code senza}. */
    private List<Trave> travi(World w, int x, int y, int z, long senza) {
        Impostazioni cfg = plugin.cfg;
        List<Trave> trovate = new ArrayList<>();
        // The box is widened by half the support area, so beams outside the disc that still cover
        // its edge columns are found.
        int raggio = cfg.raggioSoffitto + cfg.areaX / 2;
        int larghezza = cfg.raggioSoffitto + cfg.areaZ / 2;
        int da = y - 2 - cfg.areaY / 2;
        int a = y + cfg.altezzaSoffitto + 1 + cfg.areaY / 2;
        for (int sx = x - raggio; sx <= x + raggio; sx++) {
            for (int sz = z - larghezza; sz <= z + larghezza; sz++) {
                if (!w.isChunkLoaded(sx >> 4, sz >> 4)) continue;
                for (int sy = da; sy <= a; sy++) {
                    if (!cfg.travi.contains(w.getType(sx, sy, sz))) continue;
                    if (Regole.cella(sx, sy, sz) == senza) continue;
                    if (trave(w.getBlockAt(sx, sy, sz))) trovate.add(new Trave(sx, sy, sz));
                }
            }
        }
        return trovate;
    }

    /** E' una trave non verticale con sotto una fila di catene lunga almeno {@code altezzaCatene}? */
    boolean trave(Block b) {
        Impostazioni cfg = plugin.cfg;
        // Vertical beams never count. Blocks that are not Orientable pass this test.
        if (b.getBlockData() instanceof Orientable o
                && o.getAxis() == Axis.Y) return false;
        // With altezzaCatene at 0 or below, any listed non-vertical beam counts.
        for (int sotto = 1; sotto <= cfg.altezzaCatene; sotto++) {
            if (!cfg.catene.contains(b.getRelative(0, -sotto, 0).getType())) return false;
        }
        return true;
    }

    private void pota() {
        cadenti.removeIf(id -> {
            Entity e = Bukkit.getEntity(id);
            return e == null || !e.isValid();
        });
        /* le immunita' scadute si tolgono, altrimenti la mappa cresce con chi non ne prende piu' */
        int oraCorrente = Bukkit.getCurrentTick();
        immuni.values().removeIf(fino -> oraCorrente >= fino);
    }

    /*
     * Avvia un crollo dalla colonna scoperta piu' vicina al punto: sceglie i blocchi del disco che cadranno e
     * fa partire il preavviso, al termine del quale il crollo viene eseguito. Restituisce null se e' partito,
     * altrimenti il motivo.
     */
    private String avvia(World w, int x, int z, List<Colonna> colonne, Consumer<String> eventuale) {
        Impostazioni cfg = plugin.cfg;
        pota();
        /* limite ai crolli simultanei e ai cadenti in volo */
        if (inCorso >= cfg.crolliSimultanei
                || cadenti.size() + inArrivo >= cfg.cadentiMassime) return Lang.t(null, "motivi.tetto");

        // colonne is never empty here, because every caller returns early on an empty scoperte.
        Colonna punto = colonne.stream().min(Comparator.comparingInt(
                c -> (c.x() - x) * (c.x() - x) + (c.z() - z) * (c.z() - z))).orElseThrow();

        List<Colonna> disco = disco(w, colonne, punto);
        List<Block> blocchi = new ArrayList<>();
        /* se il cubo del crollo e' libero da zone non serve controllare ogni blocco */
        boolean libero = plugin.zone.cuboLibero(w, punto.x() - cfg.raggioCrollo, punto.ySoffitto(),
                punto.z() - cfg.raggioCrollo, punto.x() + cfg.raggioCrollo,
                punto.ySoffitto() + cfg.spessore, punto.z() + cfg.raggioCrollo);
        // A column stops at its first block that cannot fall, borders a liquid or lies in a zone.
        // Nothing above a gap is taken, and every column's blocks are added contiguously from the
        // ceiling upward, which esegui depends on.
        outer:
        for (Colonna c : disco) {
            for (int dy = 0; dy < cfg.spessore; dy++) {
                Block b = w.getBlockAt(c.x(), c.ySoffitto() + dy, c.z());
                if (!cade(cfg, b.getType()) || liquidoAccanto(b)
                        || (!libero && plugin.zone.inZonaMms(b.getLocation()))) continue outer;
                blocchi.add(b);
                if (blocchi.size() >= cfg.blocchiPerCrollo) break outer;
            }
        }
        // No block qualified, so no slot is taken.
        if (blocchi.isEmpty()) return Lang.t(null, "motivi.soffitto");

        /* da qui il crollo e' partito: conta fra quelli in corso fino all' esecuzione */
        inCorso++;
        Location dove = new Location(w, punto.x() + 0.5, punto.yAria() + 0.5, punto.z() + 0.5);
        Avvisi.Preavviso art = plugin.avvisi.preavviso(dove, cfg.raggioPreavviso, cfg.crolliPreavvisoTick,
                "preavvisi.crollo", cfg.crolliSuono, cfg.crolliParticella,
                () -> esegui(w, blocchi, disco, punto, eventuale));
        for (Block b : blocchi) {
            // Only the lowest block of each column, at its ceiling height, gets a warning point,
            // placed just below the ceiling face.
            if (b.getY() == ySoffitto(disco, b)) art.punti.add(b.getLocation().add(0.5, -0.05, 0.5));
        }
        // blocchi has at least one element here.
        art.dati = blocchi.get(0).getBlockData();
        art.sparsita = 0.3;
        return null;
    }

    private List<Colonna> disco(World w, List<Colonna> colonne, Colonna punto) {
        Map<Long, Colonna> indice = new HashMap<>();
        // The key uses y 0, so columns are looked up by x and z only.
        for (Colonna c : colonne) indice.put(Regole.cella(c.x(), 0, c.z()), c);
        List<Colonna> out = new ArrayList<>();
        for (int[] off : Regole.disco(plugin.cfg.raggioCrollo)) {
            int x = punto.x() + off[0], z = punto.z() + off[1];
            if (!Rilevamento.caricato(w, x, z)) continue;
            Colonna c = indice.get(Regole.cella(x, 0, z));
            // Positions in the disc with no scanned column borrow the heights of punto. Their
            // blocks are still checked one by one in avvia.
            out.add(c != null ? c : new Colonna(x, z, punto.yFondo(), punto.yAria(), punto.ySoffitto()));
        }
        return out;
    }

    private static int ySoffitto(List<Colonna> colonne, Block b) {
        for (Colonna c : colonne) if (c.x() == b.getX() && c.z() == b.getZ()) return c.ySoffitto();
        // Integer.MIN_VALUE matches no block height.
        return Integer.MIN_VALUE;
    }

    /** Il cedimento vero, a preavviso scaduto. */
    private void esegui(World w, List<Block> tutti, List<Colonna> colonne, Colonna punto,
                        Consumer<String> eventuale) {
        // The slot is released first, so the early returns below free it too.
        inCorso--;
        Impostazioni cfg = plugin.cfg;
        long t0 = plugin.crono();
        // The settings may have changed during the warning.
        if (!cfg.crolli || cfg.materialeCaduta == null) {
            if (eventuale != null) eventuale.accept(Lang.t(null, "motivi.modulo"));
            plugin.crono("crollo", t0);
            return;
        }

        /* passato il preavviso, restano solo i blocchi ancora caricati e che possono cadere */
        List<Block> segnalati = new ArrayList<>();
        // The world may have changed during the warning. Blocks that no longer fall or sit in
        // unloaded chunks are dropped.
        for (Block b : tutti) {
            if (w.isChunkLoaded(b.getX() >> 4, b.getZ() >> 4) && cade(cfg, b.getType())) segnalati.add(b);
        }
        if (segnalati.isEmpty()) {
            if (eventuale != null) eventuale.accept(Lang.t(null, "motivi.cambiato"));
            plugin.crono("crollo", t0);
            return;
        }

        /* le travi e le catene sotto il soffitto che cede si rompono */
        int r = cfg.raggioCrollo;
        // This cube spans from below the beams' lowest level up to the top of the falling slab.
        boolean libero = plugin.zone.cuboLibero(w, punto.x() - r, punto.ySoffitto() - cfg.altezzaSoffitto - 1,
                punto.z() - r, punto.x() + r, punto.ySoffitto() + cfg.spessore, punto.z() + r);
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (dx * dx + dz * dz > r * r) continue;
            int sx = punto.x() + dx, sz = punto.z() + dz;
            if (!Rilevamento.caricato(w, sx, sz)) continue;
            for (int sy = punto.ySoffitto() - 1; sy >= punto.ySoffitto() - cfg.altezzaSoffitto - 1; sy--) {
                Block b = w.getBlockAt(sx, sy, sz);
                if (!(cfg.travi.contains(b.getType()) || cfg.catene.contains(b.getType()))) continue;
                // breakNaturally drops the beam's and chains' items.
                if (libero || !plugin.zone.inZonaMms(b.getLocation())) b.breakNaturally();
            }
        }

        BlockData decoro = cfg.materialeCaduta.createBlockData();
        // All the chosen blocks become air before any of them falls, so the check below each upper
        // block sees air where the block under it was. Physics is off, so neighbours are not
        // updated by the removal.
        for (Block b : segnalati) b.setType(Material.AIR, false);

        pota();
        /* posti ancora liberi fra i cadenti */
        int liberi = cfg.cadentiMassime - cadenti.size() - inArrivo;
        Set<Long> cadute = new HashSet<>();
        List<List<Block>> sfalsati = new ArrayList<>();
        int pila = 0;
        Block ultimo = null;
        for (Block b : segnalati) {
            // This relies on segnalati keeping avvia's order, with each column grouped and listed
            // from the bottom up. pila counts how far the block sits above the lowest block of its
            // column run, e.g. three blocks in one column give 0, 1, 2.
            pila = ultimo != null && ultimo.getX() == b.getX() && ultimo.getZ() == b.getZ() ? pila + 1 : 0;
            ultimo = b;
            /* cade solo se sotto c'e' aria e resta posto fra i cadenti; altrimenti si posa subito
               come materiale di caduta */
            Block sotto = w.getBlockAt(b.getX(), b.getY() - 1, b.getZ());
            // If a lower block was placed here as fall material, the block above it usually finds
            // a non-passable block beneath and is placed as well. A column therefore never falls
            // through a block that stayed put.
            if (liberi <= 0 || !sotto.isPassable() || sotto.isLiquid()) {
                b.setType(cfg.materialeCaduta, false);
                plugin.registro.aggiungi(b, Registro.PIETRISCO);
                continue;
            }
            // Only the lowest block of each column spawns now. The rest wait in layers, and layer
            // r2 starts 1 + r2 ticks later, so a block at pila 2 spawns two ticks after the bottom
            // one.
            if (pila == 0) {
                cade(w, b, decoro);
            } else {
                while (sfalsati.size() < pila) sfalsati.add(new ArrayList<>());
                sfalsati.get(pila - 1).add(b);
                // Queued blocks hold a slot among the fallers until fai spawns them, so avvia and
                // the count of free slots see them too.
                inArrivo++;
            }
            // Only columns where something falls are recorded. Blocks placed at once do not count.
            cadute.add(Regole.cella(b.getX(), 0, b.getZ()));
            liberi--;
        }

        for (int r2 = 0; r2 < sfalsati.size(); r2++) {
            List<Block> fila = sfalsati.get(r2);
            if (fila.isEmpty()) continue;
            Strato strato = new Strato(w, fila, decoro);
            inVolo.add(strato);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                long t1 = plugin.crono();
                fai(strato);
                plugin.crono("crollo", t1);
            }, 1L + r2);
        }

        Location dove = segnalati.get(0).getLocation().add(0.5, 0, 0.5);
        Avvisi.suono(dove, cfg.crolliSuonoCaduta, 1.5f, 0.6f);

        /* le colonne dove e' davvero caduto qualcosa */
        Map<Long, Colonna> sovrapposte = new HashMap<>();
        for (Colonna c : colonne) {
            long cella = Regole.cella(c.x(), 0, c.z());
            if (cadute.contains(cella)) sovrapposte.put(cella, c);
        }

        /* il danno arriva dopo un ritardo, a chi e' ancora sotto */
        if (!sotto(w, sovrapposte).isEmpty()) {
            Bukkit.getScheduler().runTaskLater(plugin, () ->
                    sotto(w, sovrapposte).forEach(this::ferisci), Math.max(1L, cfg.ritardoDannoTick));
        }
        for (Player p : Avvisi.vicini(dove, cfg.raggioMessaggi)) plugin.avvisi.primaVolta(p, "crollo");

        if (eventuale != null) eventuale.accept(null);
        plugin.crono("crollo", t0);
    }

    /** Uno strato di cadenti che parte qualche tick dopo quello sotto. */
    private static final class Strato {
        final World mondo;
        final List<Block> blocchi;
        final BlockData dati;
        boolean fatto;

        Strato(World mondo, List<Block> blocchi, BlockData dati) {
            this.mondo = mondo;
            this.blocchi = blocchi;
            this.dati = dati;
        }
    }

    private final List<Strato> inVolo = new ArrayList<>();

    private void fai(Strato strato) {
        /* uno strato puo' essere gia' stato fatto partire da ferma() */
        if (strato.fatto) return;
        strato.fatto = true;
        inVolo.remove(strato);
        // This frees the slots reserved when the layer was queued.
        inArrivo -= strato.blocchi.size();
        for (Block b : strato.blocchi) cade(strato.mondo, b, strato.dati);
    }

    /* Fa partire subito gli strati ancora in attesa. */
    void ferma() {
        for (Strato s : new ArrayList<>(inVolo)) fai(s);
    }

    /** I preavvisi in corso sono stati annullati: nessuno conta piu'. */
    void dimenticaPreavvisi() {
        inCorso = 0;
    }

    private void cade(World w, Block b, BlockData dati) {
        Impostazioni cfg = plugin.cfg;
        Location spawn = b.getLocation().add(0.5, 0, 0.5);
        FallingBlock e = w.spawnFallingBlock(spawn, dati);
        e.setDropItem(false);
        e.setHurtEntities(cfg.dannoEntita > 0);
        e.setDamagePerBlock(cfg.dannoEntita);
        e.setMaxDamage(cfg.dannoEntitaMassimo);
        e.getPersistentDataContainer().set(chiave, PersistentDataType.BYTE, (byte) 1);
        cadenti.add(e.getUniqueId());
    }

    /** I giocatori che stanno nelle colonne crollate, fra il fondo e il soffitto, fuori dalle zone. */
    private List<Player> sotto(World w, Map<Long, Colonna> colonne) {
        List<Player> out = new ArrayList<>();
        for (Player p : w.getPlayers()) {
            Location pp = p.getLocation();
            Colonna c = colonne.get(Regole.cella(pp.getBlockX(), 0, pp.getBlockZ()));
            if (c == null) continue;
            if (pp.getBlockY() < c.yFondo()) continue;
            if (pp.getY() >= c.ySoffitto()) continue;
            if (plugin.zone.inZonaMms(pp)) continue;
            out.add(p);
        }
        return out;
    }

    private void ferisci(Player p) {
        Impostazioni cfg = plugin.cfg;
        /* solo chi e' vivo, non a terra e non in creativa o spettatore */
        if (!p.isOnline() || p.isDead() || Mms.aTerra(p) || cfg.crolloTipo == null) return;
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;

        Minatore minatore = plugin.minatore(p);
        /* danno del crollo, secondo salute, assorbimento e due tiri di dado */
        double danno = Regole.dannoCrollo(p.getHealth(), p.getAbsorptionAmount(),
                Mms.caso(), Mms.caso(),
                cfg.morteProbabilita, cfg.dannoMinimo, cfg.dannoMassimo);
        /* la Resistenza viene compensata */
        if (cfg.compensaResistenza && cfg.resistenza != null) {
            PotionEffect effetto = p.getPotionEffect(cfg.resistenza);
            if (effetto != null) danno = Regole.compensaResistenza(danno, effetto.getAmplifier() + 1);
        }

        // Difficulty is compensated only when the damage type always scales with it.
        if (cfg.crolloTipo.getDamageScaling() == DamageScaling.ALWAYS) {
            danno = Regole.compensaDifficolta(danno, switch (p.getWorld().getDifficulty()) {
                case PEACEFUL -> 0;
                case EASY -> 1;
                case NORMAL -> 2;
                case HARD -> 3;
            });
        }

        /* immune al soffocamento per un po', per non morire soffocato sotto le macerie */
        immuni.put(p.getUniqueId(), Bukkit.getCurrentTick() + cfg.immunitaTick);
        // This clears the invulnerability left by earlier damage, so the hit is not absorbed.
        p.setNoDamageTicks(0);
        /* la velocita' resta quella di prima del colpo */
        Vector velocita = p.getVelocity();
        plugin.danno(p, minatore, "crollo", danno, cfg.crolloTipo);
        if (!p.isDead()) p.setVelocity(velocita);
        if (!p.isDead() && !Mms.aTerra(p) && cfg.immunitaTick > 0) {
            // Seconds are whole, e.g. 50 ticks show as 2.
            p.sendMessage(Lang.c(p, "eventi.sepolto-sotto", "secondi", cfg.immunitaTick / 20));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDanno(EntityDamageEvent e) {
        UUID id = chi(e.getEntity());
        if (id == null) return;
        if (e.getCause() == EntityDamageEvent.DamageCause.SUFFOCATION) {
            Integer fino = immuni.get(id);
            // While the tick is below fino, suffocation is cancelled. Once it has passed, the
            // entry is dropped on the next suffocation.
            if (fino != null && Bukkit.getCurrentTick() < fino) {
                e.setCancelled(true);
            } else if (fino != null) {
                immuni.remove(id);
            }
            return;
        }

        /* il danno del crollo ai giocatori passa per ferisci, non per i cadenti */
        if (!(e instanceof EntityDamageByEntityEvent colpo)) return;
        if (!(colpo.getDamager() instanceof FallingBlock f)) return;
        if (f.getPersistentDataContainer().has(chiave, PersistentDataType.BYTE)) {
            e.setCancelled(true);
        }
    }

    /** L' UUID del giocatore, o di quello che la controfigura rappresenta. */
    private static UUID chi(Entity e) {
        if (e instanceof Player p) return p.getUniqueId();
        if (CONTROFIGURA != null && e instanceof Villager) {
            String raw = e.getPersistentDataContainer().get(CONTROFIGURA, PersistentDataType.STRING);
            if (raw == null) return null;
            try {
                return UUID.fromString(raw);
            } catch (IllegalArgumentException invalida) {
                return null;
            }
        }
        return null;
    }

    /* Un cadente del crollo si e' posato: se diventa materiale di caduta lo si registra. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAtterra(EntityChangeBlockEvent e) {
        if (!(e.getEntity() instanceof FallingBlock caduta)) return;
        if (!caduta.getPersistentDataContainer().has(chiave, PersistentDataType.BYTE)) return;
        // Landing frees the slot whatever block results. Fallers that vanish without landing are
        // dropped by pota.
        cadenti.remove(caduta.getUniqueId());
        if (e.getTo() == plugin.cfg.materialeCaduta) {
            plugin.registro.aggiungi(e.getBlock(), Registro.PIETRISCO);
        }
    }

    /* Una trave che brucia puo' far crollare il soffitto che reggeva. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBrucia(BlockBurnEvent e) {
        Block b = e.getBlock();
        if (!plugin.cfg.travi.contains(b.getType())) return;
        // Only beams with a full row of chains beneath can start a chain collapse.
        if (!trave(b)) return;
        accodaCatena(b.getWorld(), b.getX(), b.getY(), b.getZ());
    }

    /** Controlla il crollo a catena a partire dalla prima trave rotta. */
    void traviRotte(World w, List<Block> rotte) {
        if (rotte.isEmpty()) return;
        // Only the first broken beam is checked.
        Block b = rotte.iterator().next();
        accodaCatena(w, b.getX(), b.getY(), b.getZ());
    }
}
