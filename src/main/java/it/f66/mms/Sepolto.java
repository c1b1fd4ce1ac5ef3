package it.f66.mms;

import it.f66.mms.api.CacciaLimboFinitaEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Il mostro sotto terra: fase 1 di infestazione, blackout e fase 2 di
 * assalto del mostro vero. Un incontro solo per volta per giocatore.
 */
final class Sepolto implements Listener {

    /** Metadato su ogni entita' del modulo. */
    static final String METADATO = "mms-sepolto";

    /** Fasi dell'incontro. */
    static final int FASE_INFESTAZIONE = 1;
    static final int FASE_ASSALTO = 2;

    private final Mms plugin;
    final SepoltoIa ia;
    final SepoltoTrucchi trucchi;
    final SepoltoIsolamento iso;
    final SepoltoLuci luci;
    final SepoltoAvvenimenti avvenimenti;
    final SepoltoApparizioni apparizioni;

    /**
     * Keyed by the owner only; companions are found by scanning compagni.
     */
    final Map<UUID, Incontro> incontri = new HashMap<>();

    static final class Incontro {
        final UUID giocatore;
        int fase = FASE_INFESTAZIONE;
        int secondi; // dall'inizio dell'incontro
        double velocita;
        double aggressivita; // accorcia l'attesa fra i trucchi
        // fase 1
        int durataFase1; // secondi fra inizio e blackout
        final double[] pesiAvvenimenti; // pesi degli avvenimenti della fase 1
        final double[] pesiTrucchi;     // pesi dei trucchi
        final double[] pesiAndatura;    // pesi dei modi d'andatura del mostro
        int prossimoAvvenimento; // countdown al prossimo avvenimento
        int ultimoAvvenimento = -1;
        boolean ultimoSoloSuono;
        int attoForzato; // 0 = deciso dai secondi; 1-3 = atto fisso (comando di prova)
        int luciPosate;
        int luciFallite;
        final Set<Block> tenute = new HashSet<>();
        int colpi;
        final int[] fatti = new int[Impostazioni.AVV_NOMI.length];
        final ArrayDeque<Integer> recenti = new ArrayDeque<>();
        int segniUsati;
        boolean cunicoloAperto;
        final int[] ondateAtto = new int[4];
        final List<Block> lave = new ArrayList<>();
        final List<String> storia = new ArrayList<>(); // avvenimenti capitati
        int breviDiFila;  // attese brevi di fila
        boolean ultimaLunga;
        // blackout (fase 1)
        int blackoutDa;          // secondo in cui e' iniziato il blackout; 0 = mai
        /**
         * 0 means not yet drawn.
         */
        int assaltoAl;           // secondo in cui scatta l'assalto, se gia' sorteggiato
        boolean blackoutFatto;   // gia' eseguita la scena del blackout
        // fase 2
        UUID mob;               // mostro corrente, null = nascosto
        int prossimoTrucco;
        int ultimoTrucco = -1;
        double dannoAccumulato;
        int rientroFra;
        int rientri;            // rientri gia' subiti (accelera)
        int andatura;           // modo d'andatura corrente del mostro
        int cambioAndatura;     // countdown al sorteggio del prossimo modo
        // gruppo
        UUID bersaglio;          // compagno ingaggiato dal mostro al posto del giocatore
        int bersaglioFino;      // secondo dell'incontro in cui il ripiego scade
        boolean piccolo;
        int tagliaDopo;
        int fuori;       // secondi fuori dal chiuso
        int aTerra;      // secondi a terra: oltre soglia e' la resa
        int scavatoInBasso; // blocchi scavati di fila sotto i piedi in fase 1
        int rientroTp;
        int deroga;      // secondi della deroga alle zone sicure
        boolean forzato; // aperto da forza(), non dal ciclo
        boolean chiuso;
        // limbo (backrooms)
        boolean limbo;
        int limboPresagi;  // secondi di presagi prima dell'assalto
        int limboCaccia;   // secondi di caccia
        int limboFine;     // secondo in cui la caccia finisce
        UUID limboMondo;   // il limbo vive in un solo mondo; altrove si chiude
        int colpiLimbo;   // colpi subiti dal giocatore (per l'evento di fine caccia)
        boolean limboNaturale; // chiusura naturale, non dissolta da altri
        // marcature
        final Map<Block, SepoltoLuci.Luce> luci = new LinkedHashMap<>();
        final Map<Block, Messo> messi = new LinkedHashMap<>();
        final Set<UUID> comparse = new HashSet<>(); // figure senza minaccia
        final Set<UUID> oggetti = new HashSet<>(); // entita' oggetto, rimosse alla chiusura
        final Set<UUID> compagni = new HashSet<>();  // giocatori vicini coinvolti
        final Set<UUID> vignette = new HashSet<>();
        final ArrayDeque<Location> scia = new ArrayDeque<>(); // percorso del giocatore

        /**
         * Each encounter draws its own speed, aggression, phase-1 length and weights from the
         * settings at opening.
         */
        Incontro(UUID giocatore, Impostazioni cfg) {
            this.giocatore = giocatore;
            this.velocita = Regole.fra(cfg.sepoltoVelocita[0], cfg.sepoltoVelocita[1], Mms.caso());
            this.aggressivita = Regole.fra(cfg.f2Aggressivita[0], cfg.f2Aggressivita[1], Mms.caso());
            this.durataFase1 = Regole.fraInt(cfg.f1Durata[0], cfg.f1Durata[1], Mms.caso());
            this.pesiAvvenimenti = scuoti(cfg.f1Pesi);
            this.pesiTrucchi = scuoti(cfg.f2Pesi);
            this.pesiAndatura = scuoti(cfg.iaPesiAndatura);
            this.prossimoAvvenimento =
                    Regole.fraInt(cfg.f1Primo[0], cfg.f1Primo[1], Mms.caso());
        }

        /** Pesi scossi a caso: nessuna partita segue sempre gli stessi pesi. */
        private static double[] scuoti(double[] base) {
            double[] p = new double[base.length];
            for (int i = 0; i < base.length; i++) {
                p[i] = base[i] * Regole.fra(0.5, 1.5, Mms.caso());
            }
            return p;
        }
    }

    /** Un blocco modificato per la scenografia. */
    record Messo(BlockData prima, Material messo) {}

    Sepolto(Mms plugin) {
        this.plugin = plugin;
        this.ia = new SepoltoIa(plugin, this);
        this.trucchi = new SepoltoTrucchi(plugin, this);
        this.iso = new SepoltoIsolamento(plugin, this);
        this.luci = new SepoltoLuci(plugin, this);
        this.avvenimenti = new SepoltoAvvenimenti(plugin, this);
        this.apparizioni = new SepoltoApparizioni(plugin, this);
    }

    /** Dice se un'entita' e' scenografia o mostro del modulo. */
    static boolean e(Entity e) {
        return e.hasMetadata(METADATO);
    }

    /** L'incontro di un giocatore, null se non ha incontri aperti. */
    Incontro incontro(Player p) {
        return p == null ? null : incontri.get(p.getUniqueId());
    }

    /** Il mostro di un incontro, se c'e' e se e' ancora vivo. */
    Mob mobDi(Incontro inc) {
        if (inc == null || inc.mob == null) {
            return null;
        }
        return Bukkit.getEntity(inc.mob) instanceof Mob m && m.isValid() ? m : null;
    }

    // ===== aprire l'incontro =====

    /** Il ciclo di miniera passa qui: e' la porta del modulo. */
    void ciclo(Player p, Minatore minatore) {
        Impostazioni cfg = plugin.cfg;
        if (!cfg.sepolto || incontri.containsKey(p.getUniqueId())) {
            return;
        }
        if (compagnoDi(p) != null) {
            return; // gia' compagno di un altro incontro
        }
        if (!inGioco(p)) {
            return;
        }
        // The counter moves only for eligible players and resets at the threshold whatever
        // follows. With provaOgniSecondi 10, every tenth call makes one roll.
        int secondi = ++minatore.secondiProva;
        if (secondi < cfg.provaOgniSecondi) {
            return;
        }
        minatore.secondiProva = 0;
        if (!profondo(p, minatore)) {
            return; // non abbastanza in profondita'
        }
        if (plugin.cooldown(p, "sepolto") > 0 || Mms.caso() >= cfg.sepoltoProbabilita) {
            return;
        }
        if (plugin.casa.eCasa(p.getLocation(), Casa.VOCE_GIOCATORE)) {
            return;
        }
        // gli stessi cancelli di /mmp: al chiuso e in miniera
        if (plugin.motivoZona(p.getLocation(), true) != null || luceCielo(p) >= cfg.apertoLuceCielo
                || minatore.esito == null || !minatore.esito.inMiniera()) {
            return;
        }
        // The cooldown starts only when the cycle actually opens an encounter.
        apri(p, minatore, true);
    }

    /** Profondo abbastanza: per fascia, o per roccia sopra la testa. */
    private boolean profondo(Player p, Minatore minatore) {
        Impostazioni cfg = plugin.cfg;
        if (minatore.fascia >= cfg.sepoltoFascia) {
            return true;
        }
        // A thickness of 0 or less turns the rock test off.
        if (cfg.sepoltoSpessore <= 0) {
            return false;
        }
        return plugin.ril.spessore(p.getEyeLocation().getBlock()) >= cfg.sepoltoSpessore;
    }

    /**
     * Apre l'incontro a comando, senza cooldown, profondita' ne' casa.
     * Esito null = aperto, altrimenti il motivo del no.
     */
    String forza(Player p, boolean assalto, Consumer<String> esito) {
        if (!plugin.cfg.sepolto) {
            return Lang.t(null, "motivi.modulo");
        }
        Minatore minatore = plugin.minatore(p);
        if (minatore == null) {
            return Lang.t(null, "motivi.mondo");
        }
        if (incontri.containsKey(p.getUniqueId())) {
            return Lang.t(null, "motivi.sepolto-presente");
        }
        if (!inGioco(p)) {
            return Lang.t(null, "motivi.non-in-gioco");
        }
        String nopeZona = plugin.motivoZona(p.getLocation(), true);
        if (nopeZona != null) {
            return nopeZona;
        }
        Incontro inc = apri(p, minatore, false);
        inc.forzato = true;
        if (assalto) {
            String nope = assalto(p, inc);
            if (nope != null) {
                // A failed forced assault leaves no open encounter behind.
                chiudi(inc, false);
                return nope;
            }
        }
        if (esito != null) {
            esito.accept(null);
        }
        return null;
    }

    /**
     * Apre un incontro di limbo: presagi per qualche secondo, poi la caccia.
     * Esito null = aperto, altrimenti il motivo del no.
     */
    String limbo(Player p, int presagi, int caccia) {
        Impostazioni cfg = plugin.cfg;
        if (!cfg.sepolto) {
            return Lang.t(null, "motivi.modulo");
        }
        Minatore minatore = plugin.minatore(p);
        if (minatore == null) {
            return Lang.t(null, "motivi.mondo");
        }
        if (incontri.containsKey(p.getUniqueId()) || compagnoDi(p) != null) {
            return Lang.t(null, "motivi.sepolto-presente");
        }
        if (!inGioco(p)) {
            return Lang.t(null, "motivi.non-in-gioco");
        }
        Incontro inc = apri(p, minatore, false);
        inc.limbo = true;
        inc.limboPresagi = Math.max(5, presagi);
        inc.limboCaccia = Math.max(10, caccia);
        inc.limboMondo = p.getWorld().getUID();
        inc.durataFase1 = inc.limboPresagi;
        inc.prossimoAvvenimento =
                Regole.fraInt(cfg.limboPrimo[0], cfg.limboPrimo[1], Mms.caso());
        // pesi degli avvenimenti adattati al limbo
        double[] pesi = Regole.pesiLimbo(inc.pesiAvvenimenti);
        // Copied in place because the array field is final.
        System.arraycopy(pesi, 0, inc.pesiAvvenimenti, 0, pesi.length);
        return null;
    }

    /** Chiude con animazione l'incontro del giocatore e lo avvisa. */
    void richiama(Player p) {
        Incontro inc = incontro(p);
        if (inc == null) {
            return;
        }
        chiudi(inc, true);
        dici(p, inc, Lang.c(p, inc.limbo && Avvisi.ha("eventi.limbo-dissolto")
                ? "eventi.limbo-dissolto" : "eventi.sepolto-dissolto"));
    }

    /**
     * Una lista di ragioni leggibili che spiega perche' la prova gira o non
     * gira per questo giocatore in questo momento.
     */
    List<String> perche(Player p) {
        Impostazioni cfg = plugin.cfg;
        Minatore minatore = plugin.minatore(p);
        Location l = p.getLocation();
        List<String> r = new ArrayList<>();
        r.add(Lang.t(null, "perche.titolo", "giocatore", p.getName()));

        Incontro inc = incontro(p);
        Incontro conGruppo = compagnoDi(p);
        Rilevamento.Esito esito = plugin.ril.valuta(l, true);
        int cielo = luceCielo(p);
        int spessore = plugin.ril.spessore(p.getEyeLocation().getBlock());
        String zona = plugin.zone.sicura(l);
        Casa.Misura casa = plugin.casa.dettaglio(l);
        long residuo = plugin.cooldown(p, "sepolto");
        Regole.Punteggio s = esito.punteggio();

        String[] chiavi = {"modulo", "giocatore", "incontro", "chiuso", "miniera",
                "profondo", "zona", "casa", "cooldown"};
        boolean[] ok = {
            cfg.sepolto,
            plugin.attivo(p) && minatore != null && inGioco(p),
            inc == null && conGruppo == null,
            cielo < cfg.apertoLuceCielo,
            esito.inMiniera(),
            esito.fascia() >= cfg.sepoltoFascia
                    || (cfg.sepoltoSpessore > 0 && spessore >= cfg.sepoltoSpessore),
            zona == null,
            !cfg.casa || !casa.casa(),
            residuo <= 0};
        String[] det = {
            Lang.t(null, cfg.sepolto ? "perche.valori.modulo-si" : "perche.valori.modulo-no"),
            Lang.t(null, ok[1] ? "perche.valori.giocatore-si" : "perche.valori.giocatore-no"),
            inc != null ? Lang.t(null, "perche.valori.incontro-suo", "fase", inc.fase)
                    : conGruppo != null ? Lang.t(null, "perche.valori.incontro-compagno")
                    : Lang.t(null, "perche.valori.nessuno"),
            Lang.t(null, "perche.valori.chiuso", "luce", cielo,
                    "soglia", cfg.apertoLuceCielo),
            Lang.t(null, "perche.valori.miniera",
                    "punti", s.totale(), "soglia", cfg.soglia,
                    "profondita", s.profondita(), "cielo", s.cielo(),
                    "naturali", s.naturali(), "lavorati", s.lavorati(), "luci", s.luci()),
            Lang.t(null, "perche.valori.profondo",
                    "livello", esito.fascia(), "serve", cfg.sepoltoFascia,
                    "roccia", spessore, "minimo", cfg.sepoltoSpessore, "quota", l.getBlockY()),
            zona == null ? Lang.t(null, "perche.valori.nessuna") : zona,
            Lang.t(null, "perche.valori.casa",
                    "lavorati", casa.lavorati(), "minimo", cfg.casaLavorati,
                    "segni", casa.segni(),
                    "arredi", casa.arredi(), "arredimin", cfg.casaArrediMinimi,
                    "trovati", casa.trovati().isEmpty()
                            ? "" : " [" + casa.trovati() + "]"),
            residuo <= 0 ? Lang.t(null, "perche.valori.pronto")
                    : Lang.t(null, "perche.valori.cooldown", "secondi", residuo / 1000)
        };

        for (int i = 0; i < chiavi.length; i++) {
            r.add(Lang.t(null, ok[i] ? "perche.si" : "perche.no",
                    "cosa", Lang.t(null, "perche.voci." + chiavi[i]),
                    "valore", det[i]));
        }
        int primo = Regole.primoNo(ok);
        if (primo < 0) {
            int al = minatore == null ? cfg.provaOgniSecondi
                    : Math.max(0, cfg.provaOgniSecondi - minatore.secondiProva);
            r.add(Lang.t(null, "perche.esito-si", "secondi", al,
                    "probabilita", Math.round(cfg.sepoltoProbabilita * 100)));
        } else {
            r.add(Lang.t(null, "perche.esito-no",
                    "cosa", Lang.t(null, "perche.voci." + chiavi[primo])));
        }
        // gli stessi controlli di forza(): dice se il comando aprirebbe l'incontro
        String ostacolo = !cfg.sepolto ? Lang.t(null, "motivi.modulo")
                : minatore == null ? Lang.t(null, "motivi.mondo")
                : inc != null ? Lang.t(null, "motivi.sepolto-presente")
                : !inGioco(p) ? Lang.t(null, "motivi.non-in-gioco")
                : plugin.motivoZona(l, true);
        r.add(ostacolo == null
                ? Lang.t(null, "perche.armato-si")
                : Lang.t(null, "perche.armato-no", "motivo", ostacolo));
        return r;
    }

    /** Chiude con animazione gli incontri (di un giocatore o tutti); ritorna quanti. */
    int ritira(Player solo) {
        int quanti = 0;
        // Copy, because chiudi removes from the map.
        for (Incontro inc : new ArrayList<>(incontri.values())) {
            if (solo != null && !inc.giocatore.equals(solo.getUniqueId())) {
                continue;
            }
            Player pg = Bukkit.getPlayer(inc.giocatore);
            chiudi(inc, true);
            if (pg != null) {
                pg.sendMessage(Lang.c(pg, "eventi.sepolto-dissolto"));
            }
            quanti++;
        }
        return quanti;
    }

    /**
     * Fa partire un singolo avvenimento o il blackout a comando. Se
     * l'incontro non c'e' lo apre.
     */
    String prova(Player p, String chiave, int atto) {
        Incontro inc = incontro(p);
        if (inc == null) {
            String nope = forza(p, false, null);
            if (nope != null) {
                return nope;
            }
            inc = incontro(p);
            if (inc == null) {
                return Lang.t(null, "motivi.modulo");
            }
        }
        if (chiave.equals("blackout")) {
            if (inc.fase != FASE_INFESTAZIONE) {
                return Lang.t(null, "motivi.sepolto-fase-2");
            }
            // For example at second 40 with durataFase1 180 it becomes 40, so the next turn starts
            // the blackout.
            inc.durataFase1 = Math.min(inc.durataFase1, inc.secondi);
            return null;
        }
        int id = Arrays.asList(Impostazioni.AVV_NOMI).indexOf(chiave);
        if (id < 0) {
            id = Arrays.asList(Impostazioni.AVV_NOMI_IT).indexOf(chiave);
        }
        if (id < 0) {
            return Lang.t(null, "comandi.avv-nome");
        }
        if (inc.fase != FASE_INFESTAZIONE) {
            return Lang.t(null, "motivi.sepolto-fase-2");
        }
        // atto fisso per la prova (0 = deciso dai secondi)
        inc.attoForzato = Math.max(0, Math.min(3, atto));
        inc.segniUsati = 0;
        inc.cunicoloAperto = false;
        try {
            boolean ok = avvenimenti.esegui(p, inc, id, atto(inc));
            return ok ? null : Lang.t(null, "motivi.avv-condizioni");
        } finally {
            inc.attoForzato = 0;
        }
    }

    /**
     * The map entry is overwritten, so callers check first that the player has no encounter.
     */
    private Incontro apri(Player p, Minatore minatore, boolean conCooldown) {
        Impostazioni cfg = plugin.cfg;
        Incontro inc = new Incontro(p.getUniqueId(), cfg);
        incontri.put(p.getUniqueId(), inc);
        minatore.incontro = inc;
        if (conCooldown) {
            plugin.avviaCooldown(p, "sepolto", cfg.sepoltoCooldown);
        }
        iso.apre(p);
        return inc;
    }

    // ===== ciclo per fetta =====

    /** La fetta del giocatore (0..19). */
    static int fetta(UUID id) {
        // floorMod keeps negative hash codes in 0..19, for example -7 gives 13. If the caller
        // passes 0..19 in turn, each encounter gets one turn every 20 calls.
        return Math.floorMod(id.hashCode(), 20);
    }

    /**
     * With no encounters the AI is stopped only on slice 0, not once per slice. The values are
     * copied because chiudi removes entries while the loop runs.
     */
    void controlla(int fetta) {
        if (incontri.isEmpty()) {
            if (fetta == 0) {
                ia.ferma();
            }
            return;
        }
        Impostazioni cfg = plugin.cfg;
        for (Incontro inc : new ArrayList<>(incontri.values())) {
            if (fetta(inc.giocatore) != fetta) {
                continue;
            }
            Player p = Bukkit.getPlayer(inc.giocatore);
            if (p == null || !p.isOnline()) {
                chiudi(inc, false);
                continue;
            }
            try {
                unGiro(p, inc, cfg);
            } catch (RuntimeException e) {
                // un incontro in errore non deve fermare gli altri
                plugin.getLogger().warning(Lang.t(null, "console.errore-sepolto",
                        "giocatore", p.getName(), "errore", e));
                e.printStackTrace();
                chiudi(inc, true);
            }
            if (!inc.chiuso && inc.mob != null) {
                ia.avvia();
            }
        }
    }

    /**
     * secondi advances first, so all the timings below count this turn. The checks that close the
     * encounter run in priority order, and each one ends the turn.
     */
    private void unGiro(Player p, Incontro inc, Impostazioni cfg) {
        inc.secondi++;
        Minatore minatore = plugin.minatore(p);
        aggiornaCompagni(p, inc);
        iso.giro(p, inc);
        segnaScia(p, inc);
        // il limbo vive in un solo mondo: altrove l'incontro sparisce in silenzio
        if (inc.limbo && !p.getWorld().getUID().equals(inc.limboMondo)) {
            chiudi(inc, false);
            return;
        }
        // limbo scaduto: ritirata naturale
        if (inc.limbo) {
            // In phase 2 the hunt ends at limboFine. If the assault never started, there is a
            // grace of 60 seconds past presagi plus caccia, for example 5 + 10 + 60 = 75.
            boolean finito = inc.fase == FASE_ASSALTO
                    ? inc.secondi >= inc.limboFine
                    : inc.secondi >= inc.limboPresagi + inc.limboCaccia + 60;
            if (finito) {
                inc.limboNaturale = true;
                chiudi(inc, true);
                if (Avvisi.ha("eventi.limbo-ritira")) {
                    dici(p, inc, Lang.c(p, "eventi.limbo-ritira"));
                }
                return;
            }
        }
        // Forced and limbo encounters are exempt from the maximum duration.
        if (!inc.forzato && !inc.limbo && inc.secondi >= cfg.sepoltoDurataMassima) {
            chiudi(inc, true);
            p.sendMessage(Lang.c(p, "eventi.sepolto-dissolto"));
            return;
        }
        if (!inGioco(p)) {
            chiudi(inc, true);
            dici(p, inc, Lang.c(p, inc.limbo && Avvisi.ha("eventi.limbo-dissolto")
                    ? "eventi.limbo-dissolto" : "eventi.sepolto-dissolto"));
            return;
        }
        if (!inc.limbo && plugin.zone.zonaWg(p.getLocation()) != null) {
            chiudi(inc, true);
            p.sendMessage(Lang.c(p, "eventi.sepolto-dissolto"));
            return;
        }
        if (!inc.limbo && !plugin.ril.mondoValido(p.getWorld())) {
            chiudi(inc, true);
            return;
        }

        // While the teleport countdown runs, the whole rest of the turn is skipped. On the second
        // it reaches 0 the outside counter is reset and, in phase 2, a missing monster is sent
        // back to the chase.
        if (inc.rientroTp > 0) {
            inc.rientroTp--;
            if (inc.rientroTp > 0) {
                return;
            }
            inc.fuori = 0;
            if (inc.fase == FASE_ASSALTO && mobDi(inc) == null) {
                assalto(p, inc); // riporta a inseguirlo
            }
            return;
        }
        if (p.isDead()) {
            chiudi(inc, true);
            return;
        }
        // a terra: il mostro si nasconde; restando a terra abbastanza e' la resa
        if (Mms.aTerra(p)) {
            if (inc.aTerra == 0) {
                nascondi(inc);
            }
            boolean salvo = Mms.aTerraInRialzo(p);
            inc.aTerra = Regole.contoATerra(inc.aTerra, salvo);
            if (!salvo && inc.aTerra >= cfg.isoATerra) {
                trucchi.finisci(p, inc);
                chiudi(inc, true);
            }
            return;
        }
        // Only a monster hidden by nascondi has rientroFra above the maximum duration, in either
        // phase. A normal re-emergence timer is left as it is.
        if (inc.aTerra > 0) {
            inc.aTerra = 0;
            if (inc.rientroFra > cfg.sepoltoDurataMassima) {
                inc.rientroFra = 3; // ti sei rialzato: torna a cercarti
            }
        }
        // In the limbo the player always counts as indoors.
        boolean alChiuso = inc.limbo || Regole.alChiuso(minatore != null && minatore.esito != null
                && minatore.esito.inMiniera(), luceCielo(p), cfg.apertoLuceCielo);
        // in deroga o nel limbo le zone sicure non contano
        String nope = inc.deroga > 0 || inc.limbo ? null : plugin.zone.sicura(p.getLocation());
        if (nope != null) {
            chiudi(inc, true);
            p.sendMessage(Lang.c(p, "eventi.sepolto-dissolto"));
            return;
        }
        // More than tolleranzaSecondi of counted time outside closes the encounter.
        inc.fuori = Regole.contaFuori(inc.fuori, alChiuso, inc.deroga > 0);
        if (inc.fuori > cfg.tolleranzaSecondi) {
            chiudi(inc, true);
            p.sendMessage(Lang.c(p, "eventi.sepolto-dissolto"));
            return;
        }
        if (inc.fase == FASE_INFESTAZIONE) {
            infestazione(p, inc, cfg);
        } else {
            assaltoGiro(p, inc, cfg);
        }
    }

    // ===== fase 1: infestazione =====

    private void infestazione(Player p, Incontro inc, Impostazioni cfg) {
        // blackoutDa is 0 only before the blackout; since secondi starts at 1 here, 0 cannot be a
        // real start second. Every group member's sounds stop at that moment.
        if (inc.blackoutDa == 0 && inc.secondi >= inc.durataFase1) {
            // il blackout: si spengono tutti i suoni
            inc.blackoutDa = inc.secondi;
            for (Player vicino : gruppo(p, inc)) {
                vicino.stopAllSounds();
            }
        }
        if (inc.blackoutDa > 0) {
            finale(p, inc, cfg);
            return;
        }
        // nell'ultimo atto il battito sale man mano che ci si avvicina al blackout
        if (atto(inc) >= 3) {
            // The share of phase 1 already spent, for example 90 seconds of 120 gives 0.75, drives
            // volume from 0.3 toward 0.9 and pitch from 0.7 toward 1.3.
            double vicinoAlSilenzio = (double) inc.secondi / Math.max(1, inc.durataFase1);
            for (Player b : gruppo(p, inc)) {
                // volume e tono crescono col tempo
                battito(b, (float) Regole.fra(0.3, 0.9, vicinoAlSilenzio),
                        (float) Regole.fra(0.7, 1.3, vicinoAlSilenzio));
                // e la vista si restringe a tratti
                vignetta(inc, b, inc.secondi % 2 == 0 ? 0.55 : 0.30);
            }
        }
        // via le comparse non piu' valide
        inc.comparse.removeIf(u -> {
            Entity e = Bukkit.getEntity(u);
            return e == null || !e.isValid();
        });
        // finche' c'e' una comparsa il prossimo avvenimento aspetta
        if (!inc.comparse.isEmpty()) {
            return;
        }
        if (--inc.prossimoAvvenimento > 0) {
            return;
        }
        inc.ultimoAvvenimento = avvenimenti.avvenimento(p, inc, inc.ultimoAvvenimento);
        // avvenimento must return a valid index into AVV_DURA. The next event waits for this one
        // to finish plus a drawn pause.
        inc.prossimoAvvenimento = Impostazioni.AVV_DURA[inc.ultimoAvvenimento] + attesa(inc, cfg);
    }

    /** Attesa breve, media o lunga, secondo i pesi dell'atto e le serie. */
    private int attesa(Incontro inc, Impostazioni cfg) {
        int tipo = Regole.tipoAttesa(cfg.f1PesiAttesa[atto(inc)], inc.breviDiFila,
                cfg.f1BreviDiFila, inc.ultimaLunga, Mms.caso());
        inc.breviDiFila = tipo == 0 ? inc.breviDiFila + 1 : 0;
        inc.ultimaLunga = tipo == 2;
        int[] r = tipo == 0 ? cfg.f1Breve : tipo == 2 ? cfg.f1Lunga : cfg.f1Media;
        return Math.max(1, Regole.fraInt(r[0], r[1], Mms.caso()));
    }

    /** Blackout con silenzio: il sorteggio dell'assalto scatta dopo il tempo prestabilito. */
    private void finale(Player p, Incontro inc, Impostazioni cfg) {
        if (inc.assaltoAl > 0) {
            if (inc.secondi >= inc.assaltoAl) {
                assalto(p, inc);
            }
            return;
        }
        // Nothing happens until blackoutSilenzio seconds have passed since the blackout began.
        if (inc.secondi - inc.blackoutDa < cfg.blackoutSilenzio) {
            return;
        }
        // assaltoAl is drawn only once, so the heartbeats and the scene below are scheduled only
        // once. The extra 2 seconds cover the 40-tick scene, so even with a zero wait the assault
        // comes after it.
        inc.assaltoAl = inc.secondi + 2
                + Regole.fraInt(cfg.blackoutAttesa[0], cfg.blackoutAttesa[1], Mms.caso());
        // battiti sempre piu' fitti e acuti prima della scena del blackout
        final long[] battiti = {0L, 14L, 24L, 31L, 36L};
        for (int i = 0; i < battiti.length; i++) {
            final int k = i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Delayed tasks can outlive the encounter or the player's connection.
                if (inc.chiuso || !p.isOnline()) {
                    return;
                }
                for (Player b : gruppo(p, inc)) {
                    battito(b, 1.0f, 0.9f + 0.15f * k);
                }
            }, battiti[k]);
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The assault can start earlier, for example when a figure is hit, and play the scene
            // itself. blackoutFatto and the phase check stop it playing twice.
            if (inc.chiuso || !p.isOnline() || inc.fase != FASE_INFESTAZIONE || inc.blackoutFatto) {
                return;
            }
            scenaBlackout(p, inc);
        }, 40L);
    }

    /** Un battito sordo per il giocatore. */
    private void battito(Player b, float volume, float tono) {
        Sound s = plugin.cfg.emersioneTremore;
        if (s != null) {
            b.playSound(b.getLocation(), s, SoundCategory.HOSTILE, volume, tono);
        }
    }

    /** La scena del blackout: luci spente, buio, suono e avviso al gruppo. */
    private void scenaBlackout(Player p, Incontro inc) {
        Impostazioni cfg = plugin.cfg;
        // The flag is set before anything else, so finale and assalto cannot both play the scene.
        inc.blackoutFatto = true;
        luci.blackout(p, inc);
        for (Player b : gruppo(p, inc)) {
            if (cfg.f2Buio != null) {
                // The effect is ambient, shows no particles, and shows its icon.
                b.addPotionEffect(new PotionEffect(cfg.f2Buio, cfg.blackoutBuioTick, 0, true, false, true));
            }
            b.playSound(b.getLocation(), Sound.ENTITY_WARDEN_SONIC_CHARGE,
                    SoundCategory.HOSTILE, 1f, 0.5f);
            if (cfg.blackoutFantasma) {
                b.showElderGuardian(true);
            }
            barra(b, "preavvisi.sepolto-blackout");
        }
    }

    // ===== fase 2: l'assalto =====

    private void assaltoGiro(Player p, Incontro inc, Impostazioni cfg) {
        Mob mob = mobDi(inc);
        // With no monster in the world, every group member's vignette is cleared.
        if (inc.rientroFra > 0 || mob == null) {
            // mostro assente: niente vignetta
            for (Player b : gruppo(p, inc)) {
                vignetta(inc, b, 0);
            }
        }
        if (inc.rientroFra > 0) {
            // Pre-decrement: re-emergence happens on the turn the countdown reaches 0.
            if (--inc.rientroFra <= 0) {
                riemergi(p, inc);
            }
            return;
        }
        if (mob == null) {
            // mostro perso: riemerge fra un po'
            inc.mob = null;
            inc.rientroFra = Regole.fraInt(cfg.f2Rientro[0], cfg.f2Rientro[1], Mms.caso());
            return;
        }
        // troppo lontano dal giocatore: l'incontro finisce
        double distanza = mob.getWorld().equals(p.getWorld())
                ? mob.getLocation().distance(p.getLocation()) : Double.MAX_VALUE;
        if (distanza > cfg.distanzaDespawn) {
            inc.limboNaturale = true;
            chiudi(inc, true);
            dici(p, inc, Lang.c(p, inc.limbo && Avvisi.ha("eventi.limbo-dissolto")
                    ? "eventi.limbo-dissolto" : "eventi.sepolto-dissolto"));
            return;
        }
        // buio, fiacca, battito e vignetta secondo la distanza dal mostro
        for (Player b : gruppo(p, inc)) {
            double daMe = mob.getWorld().equals(b.getWorld())
                    ? mob.getLocation().distance(b.getLocation()) : Double.MAX_VALUE;
            boolean nelRaggio = daMe <= cfg.f2BuioRaggio;
            if (cfg.f2Buio != null && nelRaggio) {
                b.addPotionEffect(new PotionEffect(cfg.f2Buio, cfg.f2BuioTick,
                        0, true, false, true));
            }
            if (cfg.f2Fiacca != null && daMe <= cfg.f2FiaccaRaggio) {
                b.addPotionEffect(new PotionEffect(cfg.f2Fiacca, cfg.f2FiaccaTick,
                        2, true, false, true));
            }
            if (nelRaggio) {
                // il battito si fa piu' acuto man mano che il mostro si avvicina
                float tono = (float) Math.max(0.5, Math.min(1.8,
                        1.8 - daMe / cfg.f2BuioRaggio));
                battito(b, 0.8f, tono);
            }
            // Vignette strength 0.75 * (1 - d/R): with R = 16 and d = 4 it is 0.5625, and 0 at the
            // edge of the radius.
            double intensita = nelRaggio ? 0.75 * (1.0 - daMe / cfg.f2BuioRaggio) : 0;
            vignetta(inc, b, intensita);
        }
        // il mostro cambia andatura ogni tanto
        if (--inc.cambioAndatura <= 0) {
            // A negative draw falls back to gait mode 0.
            inc.andatura = Math.max(0, Regole.pescaPesato(
                    inc.pesiAndatura, -1, Mms.caso()));
            inc.cambioAndatura = Regole.fraInt(cfg.iaAndatura[0], cfg.iaAndatura[1], Mms.caso());
        }

        if (--inc.prossimoTrucco <= 0) {
            // nel limbo, secondo lo stato delle backrooms, resta solo il buio
            if (inc.limbo && plugin.backrooms.stato(p, mob) != BackroomsPonte.NESSUNO) {
                trucchi.buioSolo(p);
            } else {
                inc.ultimoTrucco = trucchi.trucco(p, inc, mob, inc.ultimoTrucco);
            }
            // The drawn interval is divided by aggressivita, floored at 0.2, and the result is at
            // least 5 seconds. For example, 30 with aggressivita 1.5 gives 20, and with 0.1 gives
            // 150.
            inc.prossimoTrucco = Math.max(5, (int) Math.round(
                    Regole.fraInt(cfg.f2Trucchi[0], cfg.f2Trucchi[1], Mms.caso())
                            / Math.max(0.2, inc.aggressivita)));
        }
    }

    /**
     * Passa alla fase 2 e fa comparire il mostro vero.
     * Esito: null = si', altrimenti il motivo del no per il comando.
     */
    String assalto(Player p, Incontro inc) {
        Impostazioni cfg = plugin.cfg;
        // The blackout scene is guaranteed before the monster shows, even when the assault is
        // forced or triggered early.
        if (inc.fase == FASE_INFESTAZIONE && !inc.blackoutFatto) {
            scenaBlackout(p, inc);
        }
        // The phase is set before a spot is searched. If posto finds nothing, the encounter stays
        // in phase 2 with no monster: forza then closes it, while in the cycle the next
        // assaltoGiro sees no monster and schedules a re-emergence.
        inc.fase = FASE_ASSALTO;
        // nel limbo la caccia ha una durata sua
        if (inc.limbo && inc.limboFine == 0) {
            inc.limboFine = inc.secondi + inc.limboCaccia;
        }
        // Each retreat makes the monster faster, for example 0.25 + 0.02 * 3 = 0.31.
        inc.velocita = Regole.fra(cfg.f2Velocita[0], cfg.f2Velocita[1], Mms.caso())
                // piu' veloce a ogni rientro
                + cfg.f2Accelerazione * inc.rientri;
        inc.prossimoTrucco = Regole.fraInt(cfg.f2Trucchi[0], cfg.f2Trucchi[1], Mms.caso());
        Location at = posto(p, cfg.distanzaMinima, cfg.distanzaMassima, true,
                inc.deroga > 0 || inc.limbo);
        if (at == null) {
            return Lang.t(null, "motivi.posto",
                    "min", cfg.distanzaMinima, "max", cfg.distanzaMassima);
        }
        compare(p, inc, at);
        if (!inc.limbo) {
            plugin.avvisi.primaVolta(p, "sepolto");
        }
        return null;
    }

    private void riemergi(Player p, Incontro inc) {
        Impostazioni cfg = plugin.cfg;
        inc.velocita = Regole.fra(cfg.f2Velocita[0], cfg.f2Velocita[1], Mms.caso())
                + cfg.f2Accelerazione * inc.rientri;
        // A re-emergence may come closer: half the minimum distance but at least 4, so 12 gives 6
        // and 6 gives 4. With no spot it retries in 5 seconds.
        Location at = posto(p, Math.max(4, cfg.distanzaMinima / 2),
                cfg.distanzaMassima, true, inc.deroga > 0 || inc.limbo);
        if (at == null) {
            inc.rientroFra = 5; // prova ancora fra poco
            return;
        }
        compare(p, inc, at);
    }

    /**
     * Compare il mostro vero nel posto scelto: con probabilita' emersioneDiLato
     * esce dal lato opposto al giocatore, altrimenti emerge da sotto.
     */
    void compare(Player p, Incontro inc, Location at) {
        Impostazioni cfg = plugin.cfg;
        Class<? extends Entity> tipo = cfg.sepoltoTipo == null ? null : cfg.sepoltoTipo.getEntityClass();
        if (tipo == null) {
            return;
        }
        // The old monster is removed first, so an encounter never has two.
        Mob vecchio = mobDi(inc);
        if (vecchio != null) {
            vecchio.remove();
        }
        // Clears any pending re-emergence, including the hiding value set by nascondi.
        inc.rientroFra = 0;
        boolean diLato = Mms.caso() < cfg.emersioneDiLato;
        // Horizontal direction from the spot to the player. If both share a column, the x axis is
        // used so normalize has a non-zero vector.
        Vector verso = p.getLocation().toVector().subtract(at.toVector()).setY(0);
        if (verso.lengthSquared() < 1.0e-6) {
            verso = new Vector(1, 0, 0);
        }
        verso.normalize();
        // Emerging sideways starts 1.6 blocks past the spot, on the far side from the player.
        // Otherwise it starts emersioneSotto blocks below the spot.
        Location partenza = diLato
                ? at.clone().subtract(verso.clone().multiply(1.6))
                : at.clone().subtract(0, cfg.emersioneSotto, 0);
        UUID padrone = inc.giocatore;
        // The consumer runs before the entity enters the world. Metadata, name and attributes are
        // therefore already set when other spawn listeners see it.
        Entity spawn = at.getWorld().spawn(partenza, tipo, CreatureSpawnEvent.SpawnReason.CUSTOM,
                e -> prepara(e, padrone, inc));
        if (spawn instanceof Mob mob) {
            inc.mob = mob.getUniqueId();
            inc.dannoAccumulato = 0; // danno azzerato a ogni comparsa
            mob.setTarget(p);
            // In a low passage the monster is shrunk at once so it fits.
            inc.piccolo = basso(p);
            if (inc.piccolo) {
                cambiaTaglia(mob, cfg.tagliaPiccola, false);
            }
            emersione(mob, partenza, at, true);
            ia.avvia();
        } else {
            // A configured type that is not a Mob is removed right away, and inc.mob is left
            // unchanged.
            spawn.remove();
        }
    }

    /** Materializza una figura ferma, senza minaccia, che guarda il giocatore. */
    Mob apparizione(Player p, Incontro inc, Location pos, boolean piccolo) {
        Impostazioni cfg = plugin.cfg;
        Class<? extends Entity> tipo = cfg.sepoltoTipo == null ? null : cfg.sepoltoTipo.getEntityClass();
        if (tipo == null) {
            return null;
        }
        UUID padrone = inc.giocatore;
        Entity spawn = pos.getWorld().spawn(SepoltoApparizioni.guarda(pos, p), tipo,
                CreatureSpawnEvent.SpawnReason.CUSTOM, e -> {
                    prepara(e, padrone, inc);
                    if (e instanceof Mob m) {
                        SepoltoApparizioni.fermo(m);
                    }
                    // visibile solo al pubblico dell'incontro
                    if (cfg.appSoloVittima) {
                        e.setVisibleByDefault(false);
                    }
                });
        if (spawn instanceof Mob mob) {
            if (piccolo) {
                cambiaTaglia(mob, cfg.tagliaPiccola, false);
            }
            if (cfg.appSoloVittima) {
                for (Player pg : pubblico(p)) {
                    pg.showEntity(plugin, mob);
                }
            }
            // Tracking it in comparse pauses phase-1 events, makes hits on it harmless, and has
            // chiudi remove it.
            inc.comparse.add(mob.getUniqueId());
            return mob;
        }
        spawn.remove();
        return null;
    }

    /** Porta la taglia a una meta: subito, o animata con suono e particelle. */
    void cambiaTaglia(Mob mob, double meta, boolean filmato) {
        Impostazioni cfg = plugin.cfg;
        AttributeInstance a = cfg.attrTaglia == null
                ? null : mob.getAttribute(cfg.attrTaglia);
        if (a == null) {
            return;
        }
        if (!filmato) {
            a.setBaseValue(meta);
            return;
        }
        double da = a.getBaseValue();
        if (cfg.tagliaSuono != null) {
            mob.getWorld().playSound(mob.getLocation(), cfg.tagliaSuono, SoundCategory.HOSTILE, 1f, 0.5f);
        }
        Avvisi.particella(mob.getWorld(), cfg.dissolvenza,
                mob.getLocation().add(0, 0.8, 0), 12, 0.3, null);
        // The size moves in equal steps, one per tick. From 1.0 to 0.5 over 10 ticks gives 0.95,
        // 0.90 and so on. With tagliaTick 0 or less only the sound and particles play.
        for (int i = 1; i <= cfg.tagliaTick; i++) {
            double tappa = da + (meta - da) * i / cfg.tagliaTick;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (mob.isValid()) {
                    a.setBaseValue(tappa);
                }
            }, i);
        }
    }

    /**
     * Sposta il mostro, fermo e invulnerabile, dalla partenza alla meta: con
     * ritorno=true alla fine si attiva, altrimenti svanisce.
     */
    void emersione(Mob mob, Location da, Location a, boolean ritorno) {
        Impostazioni cfg = plugin.cfg;
        mob.setInvulnerable(true);
        mob.setGravity(false);
        mob.setAI(false);
        mob.setCollidable(false);
        Sound suono = ritorno ? cfg.emersioneSuono : cfg.emersioneRientro;
        if (suono != null) {
            mob.getWorld().playSound(a, suono, SoundCategory.HOSTILE, 1f, ritorno ? 0.8f : 1f);
        }
        // At least 2 steps. For example 20 steps over 3 blocks is 0.15 per tick.
        int passi = Math.max(2, cfg.emersioneTick);
        Vector passo = a.toVector().subtract(da.toVector()).multiply(1.0 / passi);
        for (int i = 1; i <= passi; i++) {
            int giro = i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!mob.isValid()) {
                    return;
                }
                Location punto = da.clone().add(passo.clone().multiply(giro));
                mob.teleport(punto);
                // Rising shows the block below; sinking shows the block it is in.
                Block blocco = punto.getBlock().getRelative(0, ritorno ? -1 : 0, 0);
                Avvisi.particella(mob.getWorld(), Particle.BLOCK, punto.clone().add(0, 0.2, 0), 8, 0.3,
                        blocco.getType().isSolid() ? blocco.getBlockData() : null);
                // A growl every sixth step.
                if (giro % 6 == 0 && cfg.iaSuono != null) {
                    mob.getWorld().playSound(punto, cfg.iaSuono, SoundCategory.HOSTILE, 0.7f, 0.6f);
                }
                if (giro == passi) {
                    if (ritorno) {
                        mob.setInvulnerable(false);
                        mob.setGravity(true);
                        mob.setAI(true);
                        mob.setCollidable(true);
                    } else {
                        Avvisi.particella(mob.getWorld(), cfg.dissolvenza,
                                punto.clone().add(0, 1, 0), 25, 0.4, null);
                        Avvisi.suono(punto, cfg.suonoDissolvenza, 1f, 0.7f);
                        mob.remove();
                    }
                }
            }, giro);
        }
    }

    /** Fa rientrare il mostro corrente: con animazione o subito. */
    void rientra(Incontro inc, boolean animato) {
        // inc.mob is cleared even if the entity is already gone.
        Mob mob = mobDi(inc);
        inc.mob = null;
        if (mob == null) {
            return;
        }
        if (!animato) {
            mob.remove();
            return;
        }
        Location da = mob.getLocation();
        emersione(mob, da, da.clone().subtract(0, plugin.cfg.emersioneSotto, 0), false);
    }

    private void nascondi(Incontro inc) {
        rientra(inc, true);
        // A countdown this large does not run out in practice, so the monster stays hidden while
        // the player is down. When the player gets up, unGiro spots the value because it exceeds
        // sepoltoDurataMassima and cuts it to 3 seconds.
        inc.rientroFra = Integer.MAX_VALUE / 2;
    }

    /** Prepara un'entita' comparsa: metadato, nome, attributi ed equipaggiamento. */
    private void prepara(Entity e, UUID padrone, Incontro inc) {
        Impostazioni cfg = plugin.cfg;
        // The value is the owner's UUID as text, read back by padrone().
        e.setMetadata(METADATO, new FixedMetadataValue(plugin, padrone.toString()));
        Mms.senzaLivello(e);
        if (!(e instanceof Mob mob)) {
            return;
        }
        mob.customName(Lang.c(null, "nomi.sepolto"));
        mob.setCustomNameVisible(cfg.sepoltoMostraNome);
        if (mob instanceof Ageable ageabile) {
            ageabile.setAdult();
        }
        // Not persistent, so it is not saved with the chunk; removeWhenFarAway false keeps the
        // game's own despawn from removing it.
        mob.setPersistent(false);
        mob.setRemoveWhenFarAway(false);
        mob.setCanPickupItems(false);
        if (mob instanceof Zombie z) {
            z.setCanBreakDoors(false);
        }
        base(mob, cfg.attrSepoltoSalute, cfg.sepoltoSalute);
        base(mob, cfg.attrSepoltoVelocita, inc.velocita);
        base(mob, cfg.attrSepoltoInseguimento, cfg.sepoltoInseguimento);
        base(mob, cfg.attrSepoltoDanno, cfg.sepoltoDanno);
        base(mob, Attribute.WATER_MOVEMENT_EFFICIENCY, cfg.sepoltoAcqua);
        var a = cfg.attrSepoltoSalute == null ? null : mob.getAttribute(cfg.attrSepoltoSalute);
        if (a != null) {
            // After the base change, health is set to the attribute's current value so the monster
            // starts full.
            mob.setHealth(a.getValue());
        }
        equipaggia(mob);
    }

    private static void base(Mob mob, Attribute attributo, double valore) {
        // An attribute missing from config, or not present on this mob, is skipped.
        if (attributo == null) {
            return;
        }
        var a = mob.getAttribute(attributo);
        if (a != null) {
            a.setBaseValue(valore);
        }
    }

    private void equipaggia(Mob mob) {
        Impostazioni cfg = plugin.cfg;
        EntityEquipment eq = mob.getEquipment();
        if (eq == null) {
            return;
        }
        ItemStack casco = eq.getHelmet();
        // Equipment is replaced only when it differs from the configured material.
        if (cfg.sepoltoTesta != null && (casco == null || casco.getType() != cfg.sepoltoTesta)) {
            eq.setHelmet(new ItemStack(cfg.sepoltoTesta));
        }
        ItemStack mano = eq.getItemInMainHand();
        if (cfg.sepoltoMano != null && mano.getType() != cfg.sepoltoMano) {
            eq.setItemInMainHand(new ItemStack(cfg.sepoltoMano));
        }
        // Drop chance 0 in every slot. Slots that reject a drop chance throw, and those are
        // skipped.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            try {
                eq.setDropChance(slot, 0f);
            } catch (IllegalArgumentException ignora) {
                // slot che non accetta probabilita' di drop
            }
        }
    }

    // ===== trovare posti =====

    /** Come sotto, senza deroga. */
    Location posto(Player p, double minimo, double massimo, boolean inVista) {
        return posto(p, minimo, massimo, inVista, false);
    }

    /**
     * Un posto a terra in una fascia di distanza attorno al giocatore, fuori
     * dal cielo aperto e dalle zone sicure (con deroga conta solo WorldGuard
     * e il cielo no). Con inVista=true il posto non deve essere visto dal
     * giocatore.
     */
    Location posto(Player p, double minimo, double massimo, boolean inVista, boolean deroga) {
        Impostazioni cfg = plugin.cfg;
        boolean basso = basso(p);
        World mondo = p.getWorld();
        Location occhi = p.getEyeLocation();
        Vector dir = occhi.getDirection();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int tentativo = 0; tentativo < cfg.tentativi; tentativo++) {
            double angolo = rnd.nextDouble() * Math.PI * 2;
            double r = minimo + rnd.nextDouble() * Math.max(0, massimo - minimo);
            int x = (int) Math.floor(p.getLocation().getX() + Math.cos(angolo) * r);
            int z = (int) Math.floor(p.getLocation().getZ() + Math.sin(angolo) * r);
            // Unloaded chunks are skipped so the search never loads terrain. The shift gives the
            // chunk coordinate, for example x = -1 gives -1.
            if (!mondo.isChunkLoaded(x >> 4, z >> 4)) {
                continue;
            }
            int base = p.getLocation().getBlockY();
            for (int y = base + 4; y >= base - 6; y--) {
                Block piedi = mondo.getBlockAt(x, y, z);
                Block terra = piedi.getRelative(0, -1, 0);
                Block testa = piedi.getRelative(0, 1, 0);
                if (!terra.getType().isSolid() || !libera(piedi) || (!basso && !libera(testa))) {
                    continue;
                }
                // Outside the Nether, sky light 15 at head height means open sky. With deroga the
                // sky is ignored and only WorldGuard zones count.
                if (!deroga && (Rilevamento.nether(mondo)
                        ? plugin.ril.apertoNether(testa, false) : testa.getLightFromSky() >= 15)) {
                    break;
                }
                Location punto = piedi.getLocation().add(0.5, 0, 0.5);
                if ((deroga ? plugin.zone.zonaWg(punto) : plugin.zone.sicura(punto)) != null) {
                    break;
                }
                if (!inVista) {
                    return punto;
                }
                // The ray aims one block above the feet. A spot inside the view cone with no
                // blocks in the way is rejected; anything else is accepted.
                Vector raggio = punto.clone().add(0, 1.0, 0).toVector()
                        .subtract(occhi.toVector());
                if (Regole.inVista(dir.getX(), dir.getY(), dir.getZ(),
                        raggio.getX(), raggio.getY(), raggio.getZ(), cfg.cosVisuale)
                        && mondo.rayTraceBlocks(occhi, raggio.clone().normalize(),
                        raggio.length(), FluidCollisionMode.NEVER, true) == null) {
                    break; // il giocatore lo vedrebbe
                }
                return punto;
            }
        }
        return null;
    }

    /** Vuoto e attraversabile, non acqua ne' lava. */
    static boolean libera(Block b) {
        return b.isPassable() && !b.isLiquid();
    }

    /** Luce del cielo sopra la testa. Nel Nether conta solo se e' aperto. */
    private int luceCielo(Player p) {
        Block testa = p.getEyeLocation().getBlock();
        if (Rilevamento.nether(p.getWorld())) {
            return plugin.ril.apertoNether(testa, true) ? 15 : 0;
        }
        return testa.getLightFromSky();
    }

    /** Sopra i piedi non c'e' spazio: il giocatore sta in un passaggio basso. */
    boolean basso(Player p) {
        return !libera(p.getLocation().getBlock().getRelative(0, 1, 0));
    }

    /** Il punto e' nel cono di vista del giocatore e senza blocchi in mezzo. */
    boolean vede(Player p, Location punto, double cosVisuale) {
        Location occhi = p.getEyeLocation();
        if (!occhi.getWorld().equals(punto.getWorld())) {
            return false;
        }
        Vector verso = punto.toVector().subtract(occhi.toVector());
        double lunghezza = verso.length();
        // Under half a block away counts as seen.
        if (lunghezza < 0.5) {
            return true;
        }
        Vector dir = occhi.getDirection();
        if (!Regole.inVista(dir.getX(), dir.getY(), dir.getZ(),
                verso.getX(), verso.getY(), verso.getZ(), cosVisuale)) {
            return false;
        }
        // Fluids and passable blocks do not block the line of sight.
        return occhi.getWorld().rayTraceBlocks(occhi, verso.normalize(), lunghezza,
                FluidCollisionMode.NEVER, true) == null;
    }

    /**
     * Un posto in piedi davanti allo sguardo, visibile e fra minimo e massimo:
     * fra i candidati sceglie il piu' buio (con alBuio, solo luce fino a 6).
     */
    Location postoInVista(Player p, int minimo, int massimo, boolean alBuio) {
        World mondo = p.getWorld();
        Location occhi = p.getEyeLocation();
        int altezza = basso(p) ? 1 : 2;
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location migliore = null;
        // Light levels are 0..15, so 99 means any candidate beats it.
        byte miglioreLuce = 99;
        for (int tiro = 0; tiro < 16; tiro++) {
            // si parte dallo sguardo e si sterza un po' a caso
            Vector dir = occhi.getDirection().setY(0);
            if (dir.lengthSquared() < 1.0e-6) {
                return null;
            }
            dir.normalize().rotateAroundY(Math.toRadians(rnd.nextDouble(-35, 35)));
            dir.setY(rnd.nextDouble(-0.12, 0.12)).normalize();
            RayTraceResult parete = mondo.rayTraceBlocks(occhi, dir, massimo,
                    FluidCollisionMode.NEVER, true);
            double avanzo = parete == null ? massimo
                    : parete.getHitPosition().distance(occhi.toVector()) - 1.5;
            if (avanzo < minimo) {
                continue; // parete troppo vicina
            }
            Location candidato = occhi.clone().add(dir.clone().multiply(avanzo));
            candidato = inPiedi(candidato, altezza);
            if (candidato == null || plugin.zone.sicura(candidato) != null
                    || candidato.distance(p.getLocation()) < minimo) {
                continue;
            }
            // Visibility is checked at head height, 1.5 for a normal spot and 0.6 in a low
            // passage.
            if (!vede(p, candidato.clone().add(0, altezza >= 2 ? 1.5 : 0.6, 0),
                    plugin.cfg.cosVisuale)) {
                continue;
            }
            byte luce = candidato.getBlock().getLightLevel();
            if (alBuio && luce > 6) {
                continue; // serve un posto al buio
            }
            if (luce < miglioreLuce) {
                miglioreLuce = luce;
                migliore = candidato;
            }
        }
        return migliore;
    }

    /** Il blocco vicino, in verticale, in cui si sta in piedi. */
    Location inPiedi(Location punto, int altezza) {
        Block vicino = punto.getBlock();
        // An unloaded chunk gives null rather than loading it.
        if (!vicino.getWorld().isChunkLoaded(vicino.getX() >> 4, vicino.getZ() >> 4)) {
            return null;
        }
        // Offsets nearest first, trying below before above at each distance.
        int[] scarti = {0, -1, 1, -2, 2, -3};
        for (int dy : scarti) {
            Block piedi = vicino.getRelative(0, dy, 0);
            Block terra = piedi.getRelative(0, -1, 0);
            if (terra.getType().isSolid() && libera(piedi)
                    && (altezza < 2 || libera(piedi.getRelative(0, 1, 0)))) {
                return piedi.getLocation().add(0.5, 0, 0.5);
            }
        }
        return null;
    }

    /** Un posto alle spalle del giocatore, a circa metri di distanza, senza blocchi in mezzo. */
    Location dietro(Player p, double metri) {
        Vector dietro = p.getLocation().getDirection().setY(0);
        if (dietro.lengthSquared() < 1.0e-6) {
            return null;
        }
        dietro.normalize().multiply(-1);
        Location occhi = p.getEyeLocation();
        // Tries the given distance, then 1 farther, then 0.8 closer; for 3 that is 3, 4 and 2.2.
        // The path must be clear 0.4 beyond each.
        for (double m : new double[] {metri, metri + 1.0, metri - 0.8}) {
            if (occhi.getWorld().rayTraceBlocks(occhi, dietro, m + 0.4,
                    FluidCollisionMode.NEVER, true) != null) {
                continue;
            }
            Location piedi = inPiedi(p.getLocation().add(dietro.clone().multiply(m)),
                    basso(p) ? 1 : 2);
            if (piedi != null && plugin.zone.sicura(piedi) == null) {
                return piedi;
            }
        }
        return null;
    }

    /** Un passo verso il giocatore, dove si sta in piedi. */
    Location passoVerso(Location da, Player verso, double passo, int altezza) {
        Vector v = verso.getLocation().toVector().subtract(da.toVector());
        if (v.lengthSquared() < 1.0e-6) {
            return null;
        }
        // Lifted half a block before inPiedi so a small step up is found.
        Location punto = da.clone().add(v.normalize().multiply(passo)).add(0, 0.5, 0);
        return inPiedi(punto, altezza);
    }

    // ===== le fasi e il gruppo =====

    /**
     * L'atto della fase 1 (1..3). In fase 2 vale 3. Il comando di prova puo'
     * forzarlo.
     */
    int atto(Incontro inc) {
        // Order: forced act, then 3 in phase 2, then the act from the share of phase 1 spent.
        if (inc.attoForzato > 0) {
            return inc.attoForzato;
        }
        if (inc.fase != FASE_INFESTAZIONE) {
            return 3;
        }
        Impostazioni cfg = plugin.cfg;
        // The ratio goes to Regole.atto with the two limits from f1Atti.
        return Regole.atto((double) inc.secondi / Math.max(1, inc.durataFase1),
                cfg.f1Atti[0], cfg.f1Atti[1]);
    }

    /** I compagni vivi e online di questo incontro. */
    List<Player> compagni(Incontro inc) {
        List<Player> r = new ArrayList<>();
        for (UUID u : inc.compagni) {
            Player pg = Bukkit.getPlayer(u);
            if (pg != null && pg.isOnline() && !pg.isDead()) {
                r.add(pg);
            }
        }
        return r;
    }

    /** Il giocatore e i suoi compagni. */
    List<Player> gruppo(Player p, Incontro inc) {
        // compagni returns a fresh list, so adding the player at the head is safe; the player
        // always comes first.
        List<Player> r = compagni(inc);
        r.add(0, p);
        return r;
    }

    /** In gioco secondo la modalita' (sopravvivenza o avventura) e l'invisibilita'. */
    static boolean inGioco(Player p) {
        GameMode mod = p.getGameMode();
        boolean modalitaValida = mod == GameMode.SURVIVAL
                || mod == GameMode.ADVENTURE;
        // Creative and spectator never count as playing.
        return Regole.inGioco(modalitaValida, invisibile(p));
    }

    /** E' invisibile per altri plugin (Vanish & co.), non per il gioco. */
    private static boolean invisibile(Player p) {
        // Any plugin's "vanished" metadata set to true counts.
        for (MetadataValue v : p.getMetadata("vanished")) {
            if (v.asBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Il giocatore e chi non e' in gioco entro il raggio degli spettatori. */
    List<Player> pubblico(Player p) {
        List<Player> r = new ArrayList<>();
        r.add(p);
        int raggio = plugin.cfg.spettatoriRaggio;
        if (raggio <= 0) {
            return r; // 0 = solo il giocatore
        }
        // Only nearby players who are not playing, such as spectators, join the player.
        for (Player b : Avvisi.vicini(p.getLocation(), raggio)) {
            if (!b.equals(p) && !inGioco(b)) {
                r.add(b);
            }
        }
        return r;
    }

    /** L'incontro di cui il giocatore e' compagno, se c'e'. */
    Incontro compagnoDi(Player assistente) {
        for (Incontro inc : incontri.values()) {
            if (inc.compagni.contains(assistente.getUniqueId())) {
                return inc;
            }
        }
        return null;
    }

    /** Il messaggio al giocatore: nel limbo passa dalle backrooms. */
    private void dici(Player p, Incontro inc, Component msg) {
        if (inc.limbo) {
            plugin.backrooms.avviso(p, msg);
        } else {
            p.sendMessage(msg);
        }
    }

    /** L'incontro del giocatore o quello di cui e' compagno. */
    Incontro incontroOCompagno(Player p) {
        Incontro inc = incontro(p);
        return inc != null ? inc : compagnoDi(p);
    }

    /** Chi prende ora il posto del bersaglio: il ripiego scade da solo. */
    Player bersaglio(Incontro inc, Player vittima) {
        if (inc.bersaglio == null) {
            return vittima;
        }
        Player amico = Bukkit.getPlayer(inc.bersaglio);
        // Side effect: a lapsed fallback is cleared here, so later calls go straight back to the
        // victim.
        if (amico == null || amico.isDead() || Mms.aTerra(amico)
                || inc.secondi >= inc.bersaglioFino
                || !inc.compagni.contains(inc.bersaglio)
                || !amico.getWorld().equals(vittima.getWorld())) {
            inc.bersaglio = null; // manca, e' scaduto, e' a terra o ha cambiato mondo
            return vittima;
        }
        return amico;
    }

    /**
     * Aggiorna i compagni: entra chi e' nel raggio, in gioco, fuori da
     * WorldGuard e senza incontro proprio; chi non lo e' piu' esce.
     */
    private void aggiornaCompagni(Player p, Incontro inc) {
        Impostazioni cfg = plugin.cfg;
        Set<UUID> qui = new HashSet<>();
        if (cfg.compagniRaggio > 0.0) {
            for (Player b : Avvisi.vicini(p.getLocation(), cfg.compagniRaggio)) {
                if (b.equals(p) || b.isDead()
                        || incontri.containsKey(b.getUniqueId())
                        || !inGioco(b)
                        || plugin.zone.zonaWg(b.getLocation()) != null) {
                    continue;
                }
                Incontro loro = compagnoDi(b);
                if (loro == null || loro == inc) {
                    qui.add(b.getUniqueId());
                }
            }
        }
        for (UUID u : qui) {
            if (inc.compagni.add(u)) {
                // Isolation is told only about new entries.
                iso.compagno(u, true);
            }
        }
        Iterator<UUID> it = inc.compagni.iterator();
        while (it.hasNext()) {
            UUID u = it.next();
            if (qui.contains(u)) {
                continue;
            }
            it.remove(); // uscito dal raggio
            lascia(inc, u);
        }
    }

    /** Toglie stato e vignetta a chi esce dal gruppo dell'incontro. */
    private void lascia(Incontro inc, UUID u) {
        // Someone who owns an encounter keeps their own isolation.
        if (!incontri.containsKey(u)) {
            iso.compagno(u, false);
        }
        if (u.equals(inc.bersaglio)) {
            inc.bersaglio = null;
        }
        Player pg = Bukkit.getPlayer(u);
        if (pg != null && inc.vignette.remove(u)) {
            pg.setWorldBorder(null);
        }
    }

    /** Una riga a tutto il gruppo dell'incontro di questo giocatore. */
    void barraGruppo(Player p, Incontro inc, String chiave) {
        // prima il giocatore dell'incontro; se non e' online, quello passato
        Player leader = Bukkit.getPlayer(inc.giocatore);
        for (Player b : gruppo(leader != null ? leader : p, inc)) {
            barra(b, chiave);
        }
    }

    /**
     * Riga nell'action bar, se la chiave esiste (nel limbo la sua variante,
     * se c'e'); segna il preavviso per i prossimi 40 tick.
     */
    void barra(Player p, String chiave) {
        Incontro suo = incontroOCompagno(p);
        if (suo != null && suo.limbo) {
            String varianteLimbo = chiave.replace("sepolto", "limbo");
            if (Avvisi.ha(varianteLimbo)) {
                chiave = varianteLimbo;
            }
        }
        if (!Avvisi.ha(chiave)) {
            return;
        }
        plugin.avvisi.barra(p, Lang.t(p, chiave));
        Minatore minatore = plugin.minatore(p);
        if (minatore != null) {
            minatore.preavvisoFino = Bukkit.getCurrentTick() + 40;
        }
    }

    /**
     * Vignetta rossa fatta col bordo del mondo del solo giocatore; a
     * intensita' nulla il bordo si toglie.
     */
    void vignetta(Incontro inc, Player p, double intensita) {
        if (!plugin.cfg.vignetta) {
            return;
        }
        int soglia = Regole.avvisoBordo(intensita, 500.0);
        if (soglia <= 0) {
            if (inc.vignette.remove(p.getUniqueId())) {
                p.setWorldBorder(null);
            }
            return;
        }
        WorldBorder bordo = Bukkit.createWorldBorder();
        bordo.setCenter(p.getLocation());
        bordo.setSize(1000);
        bordo.setWarningTimeTicks(0);
        bordo.setWarningDistance(soglia);
        p.setWorldBorder(bordo);
        // Tracked so lascia and chiudi reset the border.
        inc.vignette.add(p.getUniqueId());
    }

    // ===== la scia =====

    /** Distanza minima fra due punti della scia. */
    private static final double SCIA_PASSO = 3.0;

    /** Segna il percorso del giocatore: un punto a terra ogni tanto, al massimo 150. */
    private void segnaScia(Player p, Incontro inc) {
        Block base = p.getLocation().getBlock();
        if (!base.getRelative(0, -1, 0).getType().isSolid()) {
            return;
        }
        Location l = base.getLocation().add(0.5, 0, 0.5);
        Location ultima = inc.scia.peekLast();
        if (ultima != null && ultima.getWorld().equals(l.getWorld())
                && ultima.distanceSquared(l) < SCIA_PASSO * SCIA_PASSO) {
            return;
        }
        inc.scia.addLast(l);
        if (inc.scia.size() > 150) {
            inc.scia.removeFirst();
        }
    }

    /** Un punto a caso della scia, fra le distanze date e fuori dalla vista del giocatore. */
    Location sullaScia(Player p, Incontro inc, double distMin, double distMax) {
        return pesca(puntiScia(p, inc, distMin, distMax));
    }

    /** I punti della scia fra le distanze date e fuori dalla vista del giocatore. */
    List<Location> puntiScia(Player p, Incontro inc, double distMin, double distMax) {
        List<Location> aperti = new ArrayList<>();
        for (Location l : inc.scia) {
            if (!l.getWorld().equals(p.getWorld())) {
                continue;
            }
            double d = l.distance(p.getLocation());
            if (d < distMin || d > distMax) {
                continue;
            }
            // Points visible one block above the ground are skipped.
            if (vede(p, l.clone().add(0, 1.0, 0), plugin.cfg.cosVisuale)) {
                continue;
            }
            aperti.add(l);
        }
        return aperti;
    }

    /** Uno a caso fra i punti, copiato; null se non ce ne sono. */
    static Location pesca(List<Location> punti) {
        return punti.isEmpty() ? null
                : punti.get(ThreadLocalRandom.current().nextInt(punti.size())).clone();
    }

    /** Mette un blocco scenico senza fisica, ricordando quello di prima. */
    void metti(Incontro inc, Block b, BlockData stato) {
        // le zone sicure restano intatte
        if (plugin.zone.sicura(b.getLocation()) != null) {
            return;
        }
        // putIfAbsent keeps the very first original state. Placing over the same block again still
        // restores what stood there before the encounter.
        inc.messi.putIfAbsent(b, new Messo(b.getBlockData(), stato.getMaterial()));
        b.setBlockData(stato, false);
    }

    /** Toglie il blocco messo. Se il chunk e' scaricato, lo lascia in attesa del caricamento. */
    void togli(Incontro inc, Block b) {
        Messo m = inc.messi.remove(b);
        if (m == null) {
            return;
        }
        if (!b.getWorld().isChunkLoaded(b.getX() >> 4, b.getZ() >> 4)) {
            // The key is the chunk cell only, without the world, so one list can hold entries from
            // several worlds. chunkCaricato filters them by world UUID.
            sospesi.computeIfAbsent(Regole.cella(b.getX() >> 4, 0, b.getZ() >> 4), k -> new ArrayList<>())
                    .add(new Sospeso(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ(), m, false));
            return;
        }
        // The original is restored only if the block is still the material placed here. A block
        // changed since then by someone else is left alone.
        if (b.getType() == m.messo()) { // se nel frattempo e' cambiato qualcos'altro, non tocco
            b.setBlockData(m.prima(), false);
        }
    }

    /** Un blocco scenico non ancora rimosso perche' in chunk scaricato, da rimettere al caricamento. */
    private record Sospeso(UUID mondo, int x, int y, int z, Messo blocco, boolean fisica) {}

    private final Map<Long, List<Sospeso>> sospesi = new HashMap<>();

    /** Al caricamento di un chunk ripristina i blocchi scenici sospesi. */
    void chunkCaricato(Chunk chunk) {
        if (sospesi.isEmpty()) {
            return;
        }
        long k = Regole.cella(chunk.getX(), 0, chunk.getZ());
        List<Sospeso> lista = sospesi.get(k);
        if (lista == null) {
            return;
        }
        World w = chunk.getWorld();
        List<Sospeso> fatti = new ArrayList<>();
        // ArrayList.add always returns true, so this moves every entry of this world from lista
        // into fatti in one pass.
        lista.removeIf(s -> s.mondo().equals(w.getUID()) && fatti.add(s));
        if (lista.isEmpty()) {
            sospesi.remove(k);
        }
        if (fatti.isEmpty()) {
            return;
        }
        // Restoring waits one tick and checks the chunk is still loaded, instead of changing
        // blocks inside the load callback.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Sospeso s : fatti) {
                if (!w.isChunkLoaded(s.x() >> 4, s.z() >> 4)) {
                    continue;
                }
                Block b = w.getBlockAt(s.x(), s.y(), s.z());
                // solo se e' ancora cio' che abbiamo messo: se nel frattempo e' cambiato, non tocco
                if (b.getType() == s.blocco().messo()) {
                    b.setBlockData(s.blocco().prima(), s.fisica());
                }
            }
        });
    }

    private void togliMessi(Incontro inc) {
        // Copy of the keys because togli removes entries; a failing block does not stop the rest.
        for (Block b : new ArrayList<>(inc.messi.keySet())) {
            try {
                togli(inc, b);
            } catch (RuntimeException ignora) {
                // blocco non ripristinabile: si passa agli altri
            }
        }
        inc.messi.clear();
    }

    /**
     * Chiude un incontro: rimuove il mostro e tutta la scenografia, con
     * animazione o subito.
     */
    void chiudi(Incontro inc, boolean animato) {
        if (inc == null || inc.chiuso) {
            return;
        }
        inc.chiuso = true;
        incontri.remove(inc.giocatore);
        rientra(inc, animato);
        luci.ripristina(inc);
        togliMessi(inc);
        trucchi.ritiraLava(inc);
        for (UUID u : inc.comparse) {
            Entity e = Bukkit.getEntity(u);
            if (e != null) {
                e.remove();
            }
        }
        inc.comparse.clear();
        for (UUID u : inc.oggetti) {
            Entity e = Bukkit.getEntity(u);
            if (e != null) {
                e.remove();
            }
        }
        inc.oggetti.clear();
        for (UUID u : new ArrayList<>(inc.compagni)) {
            lascia(inc, u);
        }
        inc.compagni.clear();
        Player p = Bukkit.getPlayer(inc.giocatore);
        if (p != null && inc.vignette.remove(inc.giocatore)) {
            p.setWorldBorder(null);
        }
        iso.chiude(inc, p);
        Minatore minatore = p == null ? null : plugin.minatore(p);
        if (minatore != null) {
            minatore.incontro = null;
        }
        ia.scorda(inc.giocatore);
        if (incontri.isEmpty()) {
            ia.ferma();
        }
        // limbo finito in modo naturale: evento di fine caccia
        if (inc.limbo && inc.limboNaturale && p != null && !p.isDead()
                && p.getWorld().getUID().equals(inc.limboMondo)) {
            Bukkit.getPluginManager().callEvent(
                    new CacciaLimboFinitaEvent(p, inc.colpiLimbo));
        }
    }

    /** Per l'API: chiude l'incontro e libera il modulo. */
    void dissolvi(Minatore minatore, boolean animato) {
        if (minatore == null) {
            return;
        }
        chiudi(incontri.get(minatore.id), animato);
        minatore.incontro = null;
    }

    /**
     * Pending blocks are restored here without waiting for their chunks to load.
     */
    void rimuoviTutti() {
        for (Incontro inc : new ArrayList<>(incontri.values())) {
            chiudi(inc, false);
        }
        incontri.clear();
        ia.ferma();
        // i blocchi scenici ancora sospesi si ripristinano ora
        for (List<Sospeso> lista : sospesi.values()) {
            for (Sospeso s : lista) {
                try {
                    World w = Bukkit.getWorld(s.mondo());
                    if (w == null) continue;
                    Block b = w.getBlockAt(s.x(), s.y(), s.z());
                    if (b.getType() == s.blocco().messo()) {
                        b.setBlockData(s.blocco().prima(), s.fisica());
                    }
                } catch (RuntimeException ignora) {
                    // si passa agli altri
                }
            }
        }
        sospesi.clear();
    }

    /** Rimanda il ripristino di un blocco al caricamento del suo chunk. */
    void sospendi(Block b, Messo m, boolean fisica) {
        sospesi.computeIfAbsent(Regole.cella(b.getX() >> 4, 0, b.getZ() >> 4), k -> new ArrayList<>())
                .add(new Sospeso(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ(), m, fisica));
    }

    /** Stato leggibile per admin/debug. */
    String stato(Player p) {
        Incontro inc = incontro(p);
        if (inc == null) {
            return Lang.t(null, "info.sepolto-no");
        }
        String s = Lang.t(null, inc.fase == FASE_INFESTAZIONE
                        ? "info.sepolto-fase-1" : "info.sepolto-fase-2",
                "secondi", inc.secondi, "durata", inc.durataFase1,
                "rientri", inc.rientri, "atto", atto(inc),
                "compagni", inc.compagni.size(),
                "prossimo", Math.max(0, inc.prossimoAvvenimento));
        if (!inc.storia.isEmpty()) {
            s += Lang.t(null, "info.sepolto-storia",
                    "storia", String.join(", ", inc.storia));
        }
        return inc.forzato ? s + Lang.t(null, "info.sepolto-forzato") : s;
    }

    /** Chiave dei dati persistenti che marca i blocchi segno. */
    static final NamespacedKey SEGNO =
            NamespacedKey.fromString("mms:segno");

    // ===== listener =====

    /** Niente drop dal mostro, solo l'esperienza del config. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMuore(EntityDeathEvent e) {
        if (!e(e.getEntity())) {
            return;
        }
        e.getDrops().clear();
        e.setDroppedExp(plugin.cfg.sepoltoXp);
    }

    /** Niente trasformazioni. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTrasforma(EntityTransformEvent e) {
        if (e(e.getEntity())) {
            e.setCancelled(true);
        }
    }

    /** Niente cavalcature. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMonta(EntityMountEvent e) {
        if (e(e.getEntity())) {
            e.setCancelled(true);
        }
    }

    /** Niente danno ambientale alle entita' del modulo. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDannoAmbiente(EntityDamageEvent e) {
        EntityDamageEvent.DamageCause c = e.getCause();
        // The cause is checked before the metadata lookup. Other causes, such as hits, still reach
        // the entity.
        if (c == EntityDamageEvent.DamageCause.SUFFOCATION
                || c == EntityDamageEvent.DamageCause.CRAMMING
                || c == EntityDamageEvent.DamageCause.FALL
                || c == EntityDamageEvent.DamageCause.DROWNING
                || c == EntityDamageEvent.DamageCause.LAVA
                || c == EntityDamageEvent.DamageCause.FIRE
                || c == EntityDamageEvent.DamageCause.FIRE_TICK
                || c == EntityDamageEvent.DamageCause.HOT_FLOOR) {
            if (e(e.getEntity())) {
                e.setCancelled(true);
            }
        }
    }

    /**
     * Un blocco cadente della scenografia, atterrando, diventa un blocco
     * messo, da togliere alla chiusura.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAtterraGhiaia(EntityChangeBlockEvent e) {
        // A falling block created by the scenery is tracked in comparse. On landing it moves to
        // messi, so chiudi restores the spot. Removing it from comparse also lets the next phase-1
        // event start.
        if (incontri.isEmpty() || !(e.getEntity() instanceof FallingBlock fb)) {
            return;
        }
        UUID u = fb.getUniqueId();
        for (Incontro inc : incontri.values()) {
            if (inc.comparse.remove(u)) {
                Block b = e.getBlock();
                // The state before the change is kept as the original, and the landing material as
                // the placed one.
                inc.messi.putIfAbsent(b, new Messo(b.getBlockData(), e.getTo()));
                return;
            }
        }
    }

    /** Chi non e' in gioco non puo' colpire le entita' del modulo. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onColpoDiChiGuarda(EntityDamageByEntityEvent e) {
        // A projectile counts as its shooter's hit.
        Player autore = e.getDamager() instanceof Player p ? p
                : e.getDamager() instanceof Projectile pr
                && pr.getShooter() instanceof Player tiratore ? tiratore : null;
        if (autore == null || inGioco(autore)) {
            return;
        }
        if (e(e.getEntity())) {
            e.setCancelled(true);
        }
    }

    /** Colpi del mostro al giocatore, e colpi al mostro: oltre la soglia di danno rientra. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onColpito(EntityDamageByEntityEvent e) {
        Impostazioni cfg = plugin.cfg;
        // Only direct hits by a module entity are handled here. Slowness and damage type are
        // recorded; in the limbo only hits on the encounter's owner count.
        if (e.getEntity() instanceof Player p && (Object) e.getDamager() instanceof Entity autore
                && e(autore)) {
            if (cfg.f2Lentezza != null && cfg.f2LentezzaTick > 0) {
                p.addPotionEffect(new PotionEffect(cfg.f2Lentezza, cfg.f2LentezzaTick,
                        0, true, false, true));
            }
            Minatore minatore = plugin.minatore(p);
            if (minatore != null) {
                minatore.dannoTipo = "sepolto";
                minatore.dannoTick = Bukkit.getCurrentTick();
            }
            Incontro colpito = incontroOCompagno(p);
            // nel limbo contano solo i colpi al giocatore dell'incontro
            if (colpito != null && colpito.limbo && colpito.giocatore.equals(p.getUniqueId())) {
                colpito.colpiLimbo++;
            }
            return;
        }
        if (incontri.isEmpty() || !e(e.getEntity())) {
            return;
        }
        UUID padrone = padrone(e.getEntity());
        Incontro inc = padrone == null ? null : incontri.get(padrone);
        if (inc == null) {
            return;
        }
        // conta solo il mostro vero, in fase 2
        if (inc.fase == FASE_INFESTAZIONE || !e.getEntity().getUniqueId().equals(inc.mob)) {
            return;
        }
        // Final damage, after armour and effects.
        inc.dannoAccumulato += e.getFinalDamage();
        if (inc.dannoAccumulato < cfg.f2SogliaDanno) {
            return;
        }
        // Crossing the threshold counts a retreat, which makes the next appearance faster, hides
        // the monster and draws its return.
        inc.rientri++;
        rientra(inc, true);
        inc.rientroFra = Regole.fraInt(cfg.f2Rientro[0], cfg.f2Rientro[1], Mms.caso());
        Player p = Bukkit.getPlayer(padrone);
        if (p != null) {
            dici(p, inc, Lang.c(p, inc.limbo && Avvisi.ha("eventi.limbo-ferito")
                    ? "eventi.limbo-ferito" : "eventi.sepolto-ferito"));
        }
    }

    /** Niente drop dai blocchi del modulo: segni, luci rotte e blocchi messi. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRompeNostro(BlockBreakEvent e) {
        Block b = e.getBlock();
        // il segno non da' drop, anche fuori da un incontro
        if (b.getType() == plugin.cfg.segnoTeschio
                && b.getState(false) instanceof TileState ts
                && ts.getPersistentDataContainer().has(SEGNO, PersistentDataType.BYTE)) {
            e.setDropItems(false);
        }
        if (incontri.isEmpty()) {
            return;
        }
        if (luci.rotta(b)) {
            e.setDropItems(false);
        }
        for (Incontro inc : incontri.values()) {
            if (inc.messi.remove(b) != null) {
                e.setDropItems(false);
            }
        }
    }

    /** Le esplosioni non toccano i blocchi messi. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEsplode(EntityExplodeEvent e) {
        if (!incontri.isEmpty()) {
            e.blockList().removeIf(this::nostro);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEsplodeBlocco(BlockExplodeEvent e) {
        if (!incontri.isEmpty()) {
            e.blockList().removeIf(this::nostro);
        }
    }

    /** Niente pistoni sui blocchi messi. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistone(BlockPistonExtendEvent e) {
        if (!incontri.isEmpty() && toccaNostro(e.getBlock(), e.getBlocks(), e.getDirection())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistoneTira(BlockPistonRetractEvent e) {
        if (!incontri.isEmpty() && toccaNostro(e.getBlock(), e.getBlocks(), e.getDirection())) {
            e.setCancelled(true);
        }
    }

    /** Il pistone tocca un nostro blocco davanti a se' o fra quelli che muove, o dove li sposta. */
    private boolean toccaNostro(Block pistone,
            List<Block> muovibili, BlockFace dir) {
        // Checked: the block in front of the piston, every block it moves and where each one
        // lands.
        if (nostro(pistone.getRelative(dir))) {
            return true;
        }
        for (Block b : muovibili) {
            if (nostro(b) || nostro(b.getRelative(dir))) {
                return true;
            }
        }
        return false;
    }

    /** Il blocco e' fra quelli messi da un incontro. */
    private boolean nostro(Block b) {
        for (Incontro inc : incontri.values()) {
            if (inc.messi.containsKey(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Colpita una figura innocua: niente danno; se colpita da un'entita'
     * sparisce e, in fase 1, puo' far scattare l'assalto.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onColpitaFigura(EntityDamageEvent e) {
        if (incontri.isEmpty() || !e(e.getEntity())) {
            return;
        }
        UUID padrone = padrone(e.getEntity());
        Incontro inc = padrone == null ? null : incontri.get(padrone);
        if (inc == null || !inc.comparse.contains(e.getEntity().getUniqueId())) {
            return;
        }
        // All damage to a figure is cancelled. Only a hit from an entity makes it vanish.
        e.setCancelled(true); // niente danno, niente morte
        // un danno non da entita' non e' un colpo: la figura resta
        if (!(e instanceof EntityDamageByEntityEvent)) {
            return;
        }
        inc.comparse.remove(e.getEntity().getUniqueId());
        e.getEntity().remove();
        Player p = Bukkit.getPlayer(padrone);
        if (plugin.cfg.assaltoSeColpito && p != null && inc.fase == FASE_INFESTAZIONE) {
            assalto(p, inc);
        }
    }

    /** In fase 1 scavare di fila sotto i piedi fa scattare l'assalto. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRompe(BlockBreakEvent e) {
        Impostazioni cfg = plugin.cfg;
        Incontro inc = incontro(e.getPlayer());
        if (inc == null || inc.fase != FASE_INFESTAZIONE || cfg.assaltoScavaInBasso <= 0) {
            return;
        }
        // Only blocks below the feet count. Any other break resets the streak, so with a threshold
        // of 3 it takes three in a row.
        if (e.getBlock().getY() < e.getPlayer().getLocation().getBlockY()) {
            inc.scavatoInBasso++;
            if (inc.scavatoInBasso >= cfg.assaltoScavaInBasso) {
                assalto(e.getPlayer(), inc);
            }
        } else {
            inc.scavatoInBasso = 0;
        }
    }

    /** L'UUID del giocatore padrone di un'entita' del modulo, se leggibile. */
    static UUID padrone(Entity e) {
        List<MetadataValue> valori = e.getMetadata(METADATO);
        if (valori.isEmpty()) {
            return null;
        }
        try {
            // Takes the first value. A value that is not a UUID gives null, and the entity is then
            // ignored.
            return UUID.fromString(valori.get(0).asString());
        } catch (IllegalArgumentException broken) {
            return null;
        }
    }

    /** Il materiale dei muri: dal config, altrimenti ciottoli. */
    Material materialeMuro() {
        return plugin.cfg.f2MuroMateriale == null ? Material.COBBLESTONE : plugin.cfg.f2MuroMateriale;
    }
}
