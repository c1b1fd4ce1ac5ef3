/*
 * Turns a Bukkit FileConfiguration into typed, range-checked fields. The constructor stores the
 * configuration and runs leggi once. leggi goes module by module through English key paths: it
 * clamps numbers, converts seconds to ticks, and resolves names of materials, entity types,
 * effects, sounds, particles, damage types and attributes through Material lookups and Paper's
 * registries. Each failed lookup goes through errore, which stores a translated message in errori
 * and the module name in spenti. attivo then combines a module's enabled flag with spenti, so each
 * module's attivo call comes after that module's own lookups. Static tables hold per-index data
 * for the phase-1 events.
 */
package it.f66.mms;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.potion.PotionEffectType;

/**
 * Each instance is a snapshot of one configuration. Only the lookup tables are static, and the
 * private config reference is read only while leggi runs from the constructor.
 */
final class Impostazioni {

    /** Chiavi italiane della config e il loro equivalente inglese. */
    static final Config.Traduzione TRADUZIONE = new Config.Traduzione(2,
        Map.ofEntries(Map.entry("generale", "general"), Map.entry("mondi-esclusi", "excluded-worlds"),
            Map.entry("ignora-creativa", "ignore-creative"), Map.entry("avvisi", "warnings"),
            Map.entry("raggio-preavviso", "warning-radius"), Map.entry("raggio-messaggi", "message-radius"),
            Map.entry("fasce", "layers"), Map.entry("livello-1", "level-1"), Map.entry("livello-2", "level-2"),
            Map.entry("livello-3", "level-3"), Map.entry("montagna", "mountain"), Map.entry("abilitato", "enabled"),
            Map.entry("soffitto-massimo", "max-ceiling"), Map.entry("spessore-massimo", "max-thickness"),
            Map.entry("aria-aperta", "open-air"), Map.entry("titolo-cooldown-secondi", "title-cooldown-seconds"),
            Map.entry("rilevamento", "detection"), Map.entry("soglia", "threshold"),
            Map.entry("isteresi", "hysteresis"), Map.entry("peso-profondita", "depth-weight"),
            Map.entry("peso-cielo-coperto", "covered-sky-weight"), Map.entry("peso-naturali", "natural-weight"),
            Map.entry("densita-minima", "min-density"), Map.entry("peso-lavorati", "crafted-weight"),
            Map.entry("peso-luce", "light-weight"), Map.entry("peso-luci-massimo", "max-light-weight"),
            Map.entry("campioni", "samples"), Map.entry("raggio-campioni", "sample-radius"),
            Map.entry("raggio-luci", "light-radius"), Map.entry("ricalcolo-blocchi", "recalc-blocks"),
            Map.entry("ricalcolo-secondi", "recalc-seconds"), Map.entry("blocchi-naturali", "natural-blocks"),
            Map.entry("blocchi-lavorati", "crafted-blocks"), Map.entry("luci-stabili", "steady-lights"),
            Map.entry("buio", "darkness"), Map.entry("fascia-minima", "min-level"),
            Map.entry("ogni-tick", "every-ticks"), Map.entry("luce-massima", "max-light"),
            Map.entry("effetto", "effect"), Map.entry("durata-tick", "duration-ticks"),
            Map.entry("visione-notturna", "night-vision"), Map.entry("suono", "sound"),
            Map.entry("cecita", "blindness"), Map.entry("probabilita", "chance"),
            Map.entry("durata-secondi", "duration-seconds"), Map.entry("casa", "home"), Map.entry("raggio", "radius"),
            Map.entry("altezza", "height"), Map.entry("arredi-minimi", "min-furniture"),
            Map.entry("cache-voci", "cache-entries"), Map.entry("segni", "signs"), Map.entry("arredi", "furniture"),
            Map.entry("aria", "air"), Map.entry("celle-massime", "max-cells"),
            Map.entry("luce-cielo-minima", "min-sky-light"), Map.entry("perdita-al-secondo", "loss-per-second"),
            Map.entry("recupero-al-secondo", "recovery-per-second"),
            Map.entry("moltiplicatore-fascia", "level-multiplier"), Map.entry("soglia-lentezza", "slowness-threshold"),
            Map.entry("soglia-nausea", "nausea-threshold"), Map.entry("soglia-danno", "damage-threshold"),
            Map.entry("danno", "damage"), Map.entry("danno-ogni-secondi", "damage-every-seconds"),
            Map.entry("danno-tipo", "damage-type"), Map.entry("effetto-lentezza", "slowness-effect"),
            Map.entry("effetto-nausea", "nausea-effect"), Map.entry("durata-lentezza-tick", "slowness-duration-ticks"),
            Map.entry("durata-nausea-tick", "nausea-duration-ticks"), Map.entry("teletrasporto", "teleport"),
            Map.entry("comandi", "commands"), Map.entry("lampo", "lightning"), Map.entry("particella", "particle"),
            Map.entry("particella-fumo", "smoke-particle"), Map.entry("quante-particelle", "particle-count"),
            Map.entry("avviso-ricetta", "recipe-reminder"), Map.entry("ogni-secondi", "every-seconds"),
            Map.entry("bombola", "air-tank"), Map.entry("solo-a-cielo-aperto", "open-sky-only"),
            Map.entry("ricariche", "refills"), Map.entry("aria-per-bevuta", "air-per-drink"),
            Map.entry("vetro", "glass"), Map.entry("cuore", "core"), Map.entry("ricarica-oggetto", "refill-item"),
            Map.entry("gallerie", "tunnels"), Map.entry("stretta-massimo", "narrow-max"),
            Map.entry("larga-minimo", "wide-min"), Map.entry("aria-stretta", "narrow-air"),
            Map.entry("gas-stretta", "narrow-gas"),
            Map.entry("crolli-larga-senza-puntelli", "wide-unsupported-cave-ins"), Map.entry("torce", "torches"),
            Map.entry("materiali", "materials"), Map.entry("luci-ammesse", "allowed-lights"),
            Map.entry("rimozione-pigra", "lazy-removal"), Map.entry("raggio-chunk", "chunk-radius"),
            Map.entry("celle-per-tick", "cells-per-tick"), Map.entry("equipaggiabili", "equippable"),
            Map.entry("equipaggiamento", "equipment"), Map.entry("puntelli", "supports"),
            Map.entry("altezza-catene", "chain-height"), Map.entry("riduzione", "reduction"),
            Map.entry("catene", "chains"), Map.entry("travi", "beams"), Map.entry("crolli", "cave-ins"),
            Map.entry("raggio-soffitto", "ceiling-radius"), Map.entry("altezza-soffitto", "ceiling-height"),
            Map.entry("altezza-crollo", "cave-in-height"), Map.entry("profondita-aria", "air-depth"),
            Map.entry("instabilita-riferimento", "reference-instability"),
            Map.entry("instabilita-massima", "max-instability"), Map.entry("cooldown-secondi", "cooldown-seconds"),
            Map.entry("preavviso-secondi", "warning-seconds"), Map.entry("raggio-crollo", "cave-in-radius"),
            Map.entry("spessore", "thickness"), Map.entry("blocchi-per-crollo", "blocks-per-cave-in"),
            Map.entry("crolli-simultanei", "simultaneous-cave-ins"),
            Map.entry("entita-cadenti-massime", "max-falling-entities"),
            Map.entry("materiale-caduta", "falling-material"), Map.entry("danno-entita", "entity-damage"),
            Map.entry("danno-entita-massimo", "max-entity-damage"), Map.entry("morte-probabilita", "death-chance"),
            Map.entry("danno-minimo", "min-damage"), Map.entry("danno-massimo", "max-damage"),
            Map.entry("compensa-resistenza", "offset-resistance"), Map.entry("effetto-resistenza", "resistance-effect"),
            Map.entry("immunita-soffocamento-secondi", "suffocation-immunity-seconds"),
            Map.entry("ritardo-danno-tick", "damage-delay-ticks"), Map.entry("suono-crollo", "cave-in-sound"),
            Map.entry("catena", "chain"), Map.entry("allagamento", "flood"), Map.entry("attivi-massimi", "max-active"),
            Map.entry("raggio-parete", "wall-radius"), Map.entry("pozzo-massimo", "max-shaft"),
            Map.entry("gocciolio-secondi", "drip-seconds"), Map.entry("altezza-iniziale", "start-height"),
            Map.entry("altezza-massima", "max-height"), Map.entry("tetto-blocchi", "block-cap"),
            Map.entry("blocchi-per-tick", "blocks-per-tick"), Map.entry("fluido", "fluid"),
            Map.entry("resistenza-fuoco-secondi", "fire-resistance-seconds"),
            Map.entry("sacche-massime", "max-pockets"), Map.entry("distanza-allagamento", "flood-distance"),
            Map.entry("materiale", "material"), Map.entry("espansione-secondi", "expansion-seconds"),
            Map.entry("dissoluzione-secondi", "dissolve-seconds"), Map.entry("raggio-effetto", "effect-radius"),
            Map.entry("durata-effetto-tick", "effect-duration-ticks"),
            Map.entry("gelo-ogni-tick", "freeze-every-ticks"), Map.entry("suono-preavviso", "warning-sound"),
            Map.entry("particella-preavviso", "warning-particle"), Map.entry("suono-dissoluzione", "dissolve-sound"),
            Map.entry("particella-dissoluzione", "dissolve-particle"), Map.entry("particella-bordo", "edge-particle"),
            Map.entry("particelle-raggio-giocatori", "particle-player-radius"),
            Map.entry("particelle-massime-per-giocatore", "max-particles-per-player"),
            Map.entry("particelle-angolo", "particle-angle"), Map.entry("particelle-ogni-tick", "particle-every-ticks"),
            Map.entry("esplosione", "explosion"), Map.entry("potenza", "power"),
            Map.entry("rompe-blocchi", "breaks-blocks"), Map.entry("incendio", "fire"),
            Map.entry("incendio-nether", "nether-fire"), Map.entry("risparmia-contenitori", "spare-containers"),
            Map.entry("rispetta-pvp", "respect-pvp"), Map.entry("blocchi-fuoco", "fire-blocks"),
            Map.entry("blocchi-fiamma", "flame-blocks"), Map.entry("inneschi", "triggers"),
            Map.entry("sepolto", "buried"), Map.entry("spessore-minimo", "min-thickness"),
            Map.entry("entita", "entity"), Map.entry("nome", "name"), Map.entry("mostra-nome", "show-name"),
            Map.entry("testa", "head"), Map.entry("mano", "hand"), Map.entry("salute", "health"),
            Map.entry("velocita", "speed"), Map.entry("raggio-inseguimento", "follow-range"),
            Map.entry("attributo-salute", "health-attribute"), Map.entry("attributo-velocita", "speed-attribute"),
            Map.entry("attributo-inseguimento", "follow-attribute"), Map.entry("attributo-danno", "damage-attribute"),
            Map.entry("tipo-danno", "attack-damage-type"), Map.entry("prova-ogni-secondi", "try-every-seconds"),
            Map.entry("durata-massima-secondi", "max-duration-seconds"),
            Map.entry("tolleranza-secondi", "grace-seconds"), Map.entry("aperto-luce-cielo", "open-sky-light"),
            Map.entry("distanza-despawn", "despawn-distance"), Map.entry("distanza-minima", "min-distance"),
            Map.entry("distanza-massima", "max-distance"), Map.entry("tentativi-posizione", "position-attempts"),
            Map.entry("angolo-visuale", "view-angle"), Map.entry("emersione", "emerge"), Map.entry("tick", "ticks"),
            Map.entry("sotto", "below"), Map.entry("di-lato", "sideways"), Map.entry("suono-rientro", "retreat-sound"),
            Map.entry("suono-tremore", "tremor-sound"), Map.entry("fase-1", "phase-1"), Map.entry("tempi", "timings"),
            Map.entry("primo-dopo-secondi", "first-after-seconds"), Map.entry("breve", "short"),
            Map.entry("media", "medium"), Map.entry("lunga", "long"), Map.entry("atto-1", "act-1"),
            Map.entry("atto-2", "act-2"), Map.entry("atto-3", "act-3"), Map.entry("brevi-di-fila", "shorts-in-a-row"),
            Map.entry("atti", "acts"), Map.entry("raggio-minimo", "min-radius"),
            Map.entry("raggio-massimo", "max-radius"), Map.entry("suoni-distanza", "sounds-distance"),
            Map.entry("suoni-volume", "sounds-volume"), Map.entry("pesi", "weights"), Map.entry("suoni", "sounds"),
            Map.entry("passi", "footsteps"), Map.entry("luci", "lights"), Map.entry("polvere", "dust"),
            Map.entry("pipistrelli", "bats"), Map.entry("boccetta", "bottle"), Map.entry("occhi", "eyes"),
            Map.entry("crepe", "cracks"), Map.entry("comparsa", "extra"), Map.entry("sguardo", "glimpse"),
            Map.entry("statua", "statue"), Map.entry("cassa", "chest"), Map.entry("infezione", "infection"),
            Map.entry("gelo", "frost"), Map.entry("colpo", "hit"), Map.entry("spalle", "behind"),
            Map.entry("respiro", "breath"), Map.entry("gocce", "drips"), Map.entry("scavo", "digging"),
            Map.entry("ragnatele", "cobwebs"), Map.entry("urlo", "shriek"), Map.entry("ripetizioni", "repeats"),
            Map.entry("non-ripetere-entro", "no-repeat-within"), Map.entry("volte", "times"),
            Map.entry("secondi", "seconds"), Map.entry("quante", "count"), Map.entry("colpi", "knocks"),
            Map.entry("blocco", "block"), Map.entry("cassa-raggio", "chest-radius"),
            Map.entry("infezione-raggio", "infection-radius"), Map.entry("infezione-blocco", "infection-block"),
            Map.entry("gelo-tick", "frost-ticks"), Map.entry("passo-tick", "step-ticks"),
            Map.entry("non-tiene-da-atto", "fails-from-act"), Map.entry("non-tiene-secondi", "fail-seconds"),
            Map.entry("insiste-dopo", "insist-after"), Map.entry("insiste-tick", "insist-ticks"),
            Map.entry("tiene-probabilita", "hold-chance"), Map.entry("tiene-garantita", "hold-guaranteed"),
            Map.entry("tiene-vicine", "hold-nearby"), Map.entry("silenzio-secondi", "silence-seconds"),
            Map.entry("attesa-secondi", "wait-seconds"), Map.entry("buio-tick", "darkness-ticks"),
            Map.entry("fantasma", "ghost"), Map.entry("apparizioni", "apparitions"), Map.entry("distanza", "distance"),
            Map.entry("guardata-tick", "looked-at-ticks"), Map.entry("massimo-secondi", "max-seconds"),
            Map.entry("sparisce-vicino", "vanish-near"), Map.entry("solo-vittima", "victim-only"),
            Map.entry("statua-passo-tick", "statue-step-ticks"), Map.entry("statua-salto", "statue-leap"),
            Map.entry("statua-distanza-finale", "statue-final-distance"),
            Map.entry("spalle-attesa-tick", "behind-wait-ticks"), Map.entry("apre-probabilita", "open-chance"),
            Map.entry("cunicolo-lunghezza", "burrow-length"), Map.entry("torcia", "torch"),
            Map.entry("salute-minima", "min-health"), Map.entry("massimo", "max"), Map.entry("spinta", "push"),
            Map.entry("oggetto", "item"), Map.entry("cartello", "sign"), Map.entry("teschio", "skull"),
            Map.entry("assalto", "assault"), Map.entry("se-colpito", "if-hit"),
            Map.entry("se-scava-in-basso", "if-digging-down"), Map.entry("fase-2", "phase-2"),
            Map.entry("aggressivita", "aggression"), Map.entry("rientro-secondi", "return-seconds"),
            Map.entry("accelerazione", "acceleration"), Map.entry("buio-raggio", "darkness-radius"),
            Map.entry("buio-effetto", "darkness-effect"), Map.entry("buio-durata-tick", "darkness-duration-ticks"),
            Map.entry("fiacca-raggio", "fatigue-radius"), Map.entry("fiacca-effetto", "fatigue-effect"),
            Map.entry("fiacca-durata-tick", "fatigue-duration-ticks"), Map.entry("lentezza-effetto", "slowness-effect"),
            Map.entry("lentezza-tick", "slowness-ticks"), Map.entry("trucchi-ogni-secondi", "tricks-every-seconds"),
            Map.entry("crollo", "cave-in"), Map.entry("salto", "leap"), Map.entry("muro", "wall"),
            Map.entry("cambio", "switch"), Map.entry("lava-celle", "lava-cells"),
            Map.entry("muro-larghezza", "wall-width"), Map.entry("muro-altezza", "wall-height"),
            Map.entry("muro-blocchi", "wall-blocks"), Map.entry("muro-materiale", "wall-material"),
            Map.entry("salto-distanza", "leap-distance"), Map.entry("ia", "ai"),
            Map.entry("ricalcolo-tick", "recalc-ticks"), Map.entry("bloccato-tick", "stuck-ticks"),
            Map.entry("scavo-tick", "dig-ticks"), Map.entry("scavo-esclusi", "dig-excluded"),
            Map.entry("particella-scavo", "dig-particle"), Map.entry("suono-scavo", "dig-sound"),
            Map.entry("andatura-ogni-secondi", "gait-every-seconds"), Map.entry("pesi-andatura", "gait-weights"),
            Map.entry("addosso", "charge"), Map.entry("gira", "circle"), Map.entry("fermo", "still"),
            Map.entry("compagni", "companions"), Map.entry("probabilita-evento", "event-chance"),
            Map.entry("blocca-comandi", "block-commands"), Map.entry("dio-in-pausa", "pause-dio"),
            Map.entry("cambio-bersaglio-secondi", "switch-target-seconds"), Map.entry("taglia", "size"),
            Map.entry("attributo", "attribute"), Map.entry("piccola", "small"), Map.entry("vignetta", "vignette"),
            Map.entry("isolamento", "isolation"), Map.entry("toglie-visione-notturna", "remove-night-vision"),
            Map.entry("rientro-dopo-teletrasporto-secondi", "return-after-teleport-seconds"),
            Map.entry("a-terra-secondi", "downed-seconds"), Map.entry("disconnessione", "disconnect"),
            Map.entry("uccide", "kills"), Map.entry("cancella-inventario", "clear-inventory"),
            Map.entry("fuoco", "fire-safety"), Map.entry("ferma-pericoli", "stop-hazards"),
            Map.entry("ferma-aria", "stop-air"), Map.entry("solitudine", "solitude"),
            Map.entry("blocca-nascite", "block-spawns"), Map.entry("risparmia-dei-giocatori", "spare-player-mobs"),
            Map.entry("risparmia-tipi", "spare-types"), Map.entry("spettatori", "spectators"),
            Map.entry("particella-scia", "trail-particle"), Map.entry("particella-dissolvenza", "fade-particle"),
            Map.entry("suono-dissolvenza", "fade-sound"), Map.entry("avviso-ms", "warn-ms"),
            Map.entry("csv-secondi", "csv-seconds"), Map.entry("registro", "registry"),
            Map.entry("salvataggio-secondi", "save-seconds"), Map.entry("dati", "data"),
            Map.entry("secondi-fra-salvataggi", "save-interval-seconds"),
            Map.entry("elementi-per-tick", "items-per-tick")),
        Map.of("acciarino", "flint-and-steel", "fuoco", "fire", "entita-in-fiamme", "burning-entity",
            "freccia-infuocata", "flaming-arrow", "torce", "torches"),
        List.of("sepolto.nome"));

    /**
     * Translated messages, one per failed lookup, in the order leggi meets them. A module with
     * several bad values adds several entries here but appears once in spenti.
     */
    final List<String> errori = new ArrayList<>();
    /**
     * Names of modules switched off by a failed lookup, such as detection or buried. The
     * LinkedHashSet keeps each name once, in the order of its first error. attivo consults it, so
     * a name added here after that module's attivo call would not change the module's flag.
     */
    final Set<String> spenti = new LinkedHashSet<>();

    /**
     * World names from general.excluded-worlds, with surrounding spaces trimmed and case kept as
     * written. A missing key leaves the set empty.
     */
    final Set<String> mondiEsclusi = new HashSet<>();

    boolean ignoraCreativa;

    /**
     * Both radii are at least 1 after leggi; the defaults are 16 and 24.
     */
    double raggioPreavviso;
    double raggioMessaggi;

    /**
     * These level boundaries are stored as read, with no clamping or ordering, unlike the mountain
     * values below. The overworld defaults are 20, 0 and -32; the nether defaults are 4, 8 and 16.
     */
    int ow1, ow2, ow3;
    int ne1, ne2, ne3;
    int netherAperta, netherMassimo, netherRaggio;

    boolean montagna;
    /**
     * leggi forces the mountain thresholds to be non-decreasing: mo1 is at least 1, mo2 at least
     * mo1, mo3 at least mo2, and moMassimo at least mo3.
     */
    int mo1, mo2, mo3, moMassimo, moSoffitto;

    boolean casa;
    int casaRaggio, casaAltezza, casaLavorati, casaArrediMinimi, casaCacheVoci;
    /** Blocchi "segno" di una casa (jolly ammessi): di default letti, ancore, porte. */
    final Set<Material> casaSegni = EnumSet.noneOf(Material.class);
    /**
     * Filled from home.furniture, or from the default list in leggi when that key is not a list.
     * Wildcard defaults such as *ANVIL expand over block materials.
     */
    final Set<Material> casaArredi = EnumSet.noneOf(Material.class);

    int titoloFasciaTick;

    /**
     * The flag is computed last in the detection section, after soglia, pesi, the samples and the
     * three material sets have been read.
     */
    boolean rilevamento;
    int soglia, isteresi;
    Regole.Pesi pesi;
    int nCampioni;
    double raggioCampioni;
    /**
     * Starts as an empty immutable list and is replaced in leggi by the result of Regole.campioni
     * for the clamped sample count and radius.
     */
    List<int[]> campioni = List.of();
    int raggioLuci;
    int ricalcoloBlocchi, ricalcoloTick;
    final Set<Material> naturali = EnumSet.noneOf(Material.class);
    final Set<Material> lavorati = EnumSet.noneOf(Material.class);
    final Set<Material> luciStabili = EnumSet.noneOf(Material.class);

    /**
     * buio and cecita are separate flags, but a failed lookup for either one is recorded under the
     * darkness module.
     */
    boolean buio;
    int buioFascia, buioOgniTick;
    int luceMassima;
    PotionEffectType darkness;
    int buioDurata;
    PotionEffectType visioneNotturna;
    int buioTitoloTick;
    Sound buioSuono;
    boolean cecita;
    int cecitaFascia;
    PotionEffectType cecitaEffetto;
    double cecitaProbabilita;
    int cecitaTick;

    /**
     * aria is computed after the teleport and recipe-reminder settings, which are read under the
     * same air key.
     */
    boolean aria;
    int ariaFascia, ariaCelle, luceCieloMinima, ariaRicalcoloBlocchi, ariaRicalcoloTick;
    double ariaPerdita, ariaRecupero;
    /**
     * Indexed by level 1 to 3 through perFascia. Index 0 is never written, so it keeps the array's
     * initial 0.0 whatever default is supplied for it.
     */
    final double[] ariaFasciaMult = new double[4];
    double sogliaLentezza, sogliaNausea, sogliaDanno, ariaDanno;
    int ariaDannoTick;

    boolean tpBlocco;
    /**
     * Command names, lower-cased and without a leading slash, filled from air.teleport.commands or
     * from its default list.
     */
    final Set<String> tpComandi = new HashSet<>();
    boolean tpLampo;
    Particle tpParticella, tpFumo;
    int tpParticelle;
    Sound tpSuono;
    DamageType ariaTipo;
    PotionEffectType lentezza, nausea;
    int durataLentezza, durataNausea;
    Sound ariaSuono;
    boolean avvisoRicetta;
    int avvisoRicettaSecondi;
    boolean bombola;
    boolean bombolaAperto;
    int bombolaRicariche;
    double bombolaAria;
    Material bombolaVetro, bombolaCuore, bombolaOro;
    Sound bombolaSuono;
    Particle bombolaParticella;

    boolean gallerie;
    int galleriaRaggio, strettaMassimo, largaMinimo;
    double multAriaStretta, multGasStretta, multCrolliLarga;

    boolean torce;
    int torceFascia;
    final Set<Material> torceMateriali = EnumSet.noneOf(Material.class);
    final Set<Material> luciAmmesse = EnumSet.noneOf(Material.class);
    Particle torceParticella;
    Sound torceSuono;
    boolean rimozionePigra;
    int raggioChunk;
    int cellePerTick;

    boolean mob;
    int mobFascia;
    final double[] mobProbabilita = new double[4];
    final Set<EntityType> equipaggiabili = new HashSet<>();
    /** Pezzi per livello; indice 0 = nessuno. */
    final List<List<Pezzo>> equipaggiamento = new ArrayList<>();
    /**
     * One equipment entry: a material that passed isItem, and the probability parsed from the
     * second part of its config entry, with no range check.
     */
    record Pezzo(Material materiale, double probabilita) { }

    boolean puntelli;
    final Set<Material> catene = EnumSet.noneOf(Material.class);
    final Set<Material> travi = EnumSet.noneOf(Material.class);
    int altezzaCatene, areaX, areaY, areaZ;
    double riduzionePuntelli;

    boolean crolli;
    int crolliFascia, raggioSoffitto, altezzaSoffitto, altezzaCrollo, profonditaAria;
    int instabilitaRiferimento, crolliCooldown, crolliPreavvisoTick, raggioCrollo;
    int spessore, blocchiPerCrollo, crolliSimultanei, cadentiMassime;
    float dannoEntita;
    int dannoEntitaMassimo, immunitaTick, ritardoDannoTick;
    double crolliProbabilita, instabilitaMassima, morteProbabilita, dannoMinimo, dannoMassimo;
    /**
     * Same layout as ariaFasciaMult: slots 1 to 3 come from cave-ins.level-multiplier and slot 0
     * stays 0.0.
     */
    final double[] crolliFasciaMult = new double[4];
    Material materialeCaduta;
    DamageType crolloTipo;
    boolean compensaResistenza, catena;
    PotionEffectType resistenza;
    Particle crolliParticella;
    Sound crolliSuono, crolliSuonoCaduta;
    double catenaProbabilita;

    /**
     * Holds the same set of settings for the flood and lava modules. Each instance is built by
     * fluido from its own section, so the two are read and switched off independently.
     */
    static final class Fluido {
        String nome; boolean lava, abilitato;
        int fascia; double probabilita;
        int cooldown, raggioParete, preavvisoTick, celleMassime;
        int pozzoMassimo, gocciolioTick, altezzaIniziale, altezzaMassima, durataTick;
        int raggio, tetto, perTick;
        Material fluido;
        Particle particella;
        Sound suono;
        /** Resistenza al fuoco durante l'evento. */
        int resistenzaTick;
        PotionEffectType resistenza;
    }
    /**
     * acqua is read from the flood section and lava from the lava section. attiviMassimi is read
     * once from flood.max-active and kept outside both.
     */
    Fluido acqua, lava;
    int attiviMassimi;

    boolean gas;
    int gasFascia;
    double gasProbabilita;
    int gasCooldown, saccheMassime, distanzaAllagamento, gasPreavvisoTick;
    Material gasMateriale;
    int espansioneTick, gasRaggio, gasTetto, gasPerTick, dissoluzioneTick;
    double raggioEffetto;
    PotionEffectType gasEffetto;
    int gasDurataEffetto;
    double gasDanno;
    int gasDannoTick;
    DamageType gasTipo;
    int geloTick;
    Sound gasSuonoPreavviso;
    Particle gasParticellaPreavviso;
    Sound gasSuonoDissoluzione;
    Particle gasParticellaDissoluzione;
    /** Particella sul bordo della sacca. */
    Particle gasParticellaBordo;
    double particelleRaggio;
    /**
     * At least 1, with particelleRaggio also at least 1, so neither the radius nor the per-player
     * cap can be zero.
     */
    int particelleMassime;
    /** Coseno dell'angolo delle particelle. */
    double particelleCos;
    /**
     * At least one tick; the default is 10.
     */
    int particelleOgniTick;

    boolean esplosione;
    float potenza;
    boolean rompeBlocchi, incendio, incendioNether, risparmiaContenitori;
    boolean rispettaPvp;
    final Set<Material> blocchiFuoco = EnumSet.noneOf(Material.class);
    final Set<Material> blocchiFiamma = EnumSet.noneOf(Material.class);
    /** Inneschi ammessi: acciarino, fuoco, lava, entita' in fiamme, frecce
     *  infuocate, torce. */
    final Set<String> inneschi = new HashSet<>();
    /**
     * English trigger names accepted under explosion.triggers. An entry is first lower-cased and
     * passed through INNESCHI_IT, then must be one of these six or it records an error.
     */
    static final Set<String> INNESCHI = Set.of("flint-and-steel", "fire", "lava",
        "burning-entity", "flaming-arrow", "torches");
    /** Nomi italiani; anche l'inglese resta valido. */
    static final Map<String, String> INNESCHI_IT = Map.of(
        "acciarino", "flint-and-steel", "fuoco", "fire",
        "entita-in-fiamme", "burning-entity", "freccia-infuocata", "flaming-arrow",
        "torce", "torches");

    boolean sepolto;
    int sepoltoFascia, sepoltoSpessore;
    EntityType sepoltoTipo;
    boolean sepoltoMostraNome;
    Material sepoltoTesta, sepoltoMano;
    double sepoltoSalute, sepoltoDanno, sepoltoAcqua, sepoltoSpintaAcqua;
    /**
     * A two-element {min, max} pair from intervallo. A single configured number gives equal ends.
     */
    double[] sepoltoVelocita;
    double sepoltoInseguimento;
    Attribute attrSepoltoSalute, attrSepoltoVelocita, attrSepoltoInseguimento, attrSepoltoDanno;
    DamageType sepoltoTipoDanno;
    int sepoltoXp;
    int provaOgniSecondi;
    double sepoltoProbabilita;
    int sepoltoCooldown, sepoltoDurataMassima, tolleranzaSecondi, apertoLuceCielo;
    double distanzaDespawn;
    int distanzaMinima, distanzaMassima, tentativi;
    /**
     * Holds the cosine of the clamped buried.view-angle, so it lies between cos 179° and cos 1°.
     */
    double cosVisuale;
    int emersioneTick, emersioneSotto;
    double emersioneDiLato;
    Sound emersioneSuono, emersioneRientro, emersioneTremore;

    // Avvenimenti della fase 1: indici e nomi fissi; nomeAvv legge il testo
    // da avvenimenti.<nome italiano>.
    static final int AVV_SUONI = 0, AVV_PASSI = 1, AVV_CREEPER = 2, AVV_LUCI = 3,
        AVV_POLVERE = 4, AVV_PIPISTRELLI = 5, AVV_BOCCETTA = 6, AVV_SEGNI = 7,
        AVV_OCCHI = 8, AVV_CREPE = 9, AVV_COMPARSA = 10, AVV_SGUARDO = 11, AVV_STATUA = 12,
        AVV_CASSA = 13, AVV_INFEZIONE = 14, AVV_GELO = 15, AVV_COLPO = 16,
        AVV_SPALLE = 17, AVV_BUIO = 18, AVV_RESPIRO = 19, AVV_GOCCE = 20,
        AVV_RAGNATELE = 21, AVV_SCAVO = 22, AVV_URLO = 23;
    // Nomi fissi in inglese: sono le chiavi della config.
    static final String[] AVV_NOMI = {"sounds", "footsteps", "creeper", "lights", "dust",
        "bats", "bottle", "signs", "eyes", "cracks", "extra", "glimpse", "statue", "chest",
        "infection", "frost", "hit", "behind", "darkness", "breath", "drips", "cobwebs",
        "digging", "shriek"};
    /**
     * Index i here and index i in AVV_NOMI refer to the same event; nomeAvv uses this array to
     * build the text key.
     */
    static final String[] AVV_NOMI_IT = {"suoni", "passi", "creeper", "luci", "polvere",
        "pipistrelli", "boccetta", "segni", "occhi", "crepe", "comparsa", "sguardo",
        "statua", "cassa", "infezione", "gelo", "colpo", "spalle", "buio", "respiro",
        "gocce", "ragnatele", "scavo", "urlo"};

    /**
     * Valid for i from 0 to 23, the length of AVV_NOMI_IT. Any other index throws
     * ArrayIndexOutOfBoundsException. The text comes from Lang, not from the configuration.
     */
    static String nomeAvv(int i) {
        return Lang.t(null, "avvenimenti." + AVV_NOMI_IT[i]);
    }
    /**
     * AVV_ATTO, AVV_SOLO_SUONO, AVV_PERSONALE, AVV_DURA, AVV_PESI and AVV_RIPETI run parallel to
     * AVV_NOMI. Each has 24 entries indexed by the AVV_ constants, so adding an event means
     * appending to every array at the same position. For example, AVV_LUCI at index 3 has act 1,
     * solo-suono false, personale false, dura 6, default weight 5 and default repeats 3.
     */
    static final int[] AVV_ATTO = {1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3,
        1, 1, 1, 2, 1, 3};
    static final boolean[] AVV_SOLO_SUONO = {true, true, true, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false};
    static final boolean[] AVV_PERSONALE = {true, true, true, false, false, false, false,
        false, false, false, false, false, false, false, false, true, true, true, false,
        true, false, false, false, true};
    static final int[] AVV_DURA = {0, 3, 2, 6, 2, 0, 1, 0, 0, 5, 0, 0, 0, 3, 7, 5, 1, 0,
        0, 6, 6, 1, 7, 3};
    /**
     * Defaults only. leggi copies them into f1Pesi, where phase-1.weights can override each event
     * by its English name; negative values are raised to 0.
     */
    private static final double[] AVV_PESI = {3, 3, 1, 5, 3, 2, 2, 3, 2, 4, 3, 3, 3, 2, 3,
        2, 2, 3, 4, 3, 3, 3, 3, 3};
    /**
     * Default repeat counts, read through pesi under phase-1.repeats and rounded into f1Ripeti.
     * Index 2 (creeper) defaults to 1 and index 0 (sounds) to 0.
     */
    private static final double[] AVV_RIPETI = {0, 2, 1, 3, 2, 2, 2, 3, 2, 2, 2, 2, 2, 2,
        2, 2, 2, 2, 3, 2, 2, 2, 2, 2};

    /**
     * Each holds a two-element {min, max} pair from intervalloInt, in seconds as configured. They
     * are not converted to ticks.
     */
    int[] f1Durata, f1Primo, f1Breve, f1Media, f1Lunga;
    double limboVelocita;
    int[] limboPrimo;
    /**
     * Column names for the rows of f1PesiAttesa, in the same order as f1Breve, f1Media and
     * f1Lunga.
     */
    private static final String[] ATTESE = {"short", "medium", "long"};
    /**
     * One row per act. leggi fills rows 1 to 3 from act-1, act-2 and act-3 under phase-1.timings;
     * row 0 is never written and stays all zeros.
     */
    final double[][] f1PesiAttesa = new double[4][3];
    int f1BreviDiFila;
    double[] f1Atti;
    /**
     * Integer repeat counts per event index, rounded from the double weights read for
     * phase-1.repeats.
     */
    final int[] f1Ripeti = new int[AVV_NOMI.length];
    int f1NonEntro;
    int[] f1BuioSecondi;
    Sound f1BuioSuono;
    int f1RaggioMin, f1RaggioMax;
    double f1SuoniDistanza;
    double[] f1SuoniVolume;
    /**
     * Selection weight per event index, filled in place by pesi from phase-1.weights, with
     * AVV_PESI as the defaults.
     */
    double[] f1Pesi = new double[AVV_NOMI.length];
    final List<Sound> sepoltoSuoni = new ArrayList<>();
    final Set<Material> f1LuciMateriali = EnumSet.noneOf(Material.class);
    int f1LuciRaggio, luciPassoTick, luciNonTieneAtto;
    int[] luciNonTiene;
    int luciInsisteDopo, luciInsisteTick;
    double luciTiene;
    int luciTieneGaranzia, luciTieneVicine;
    int blackoutSilenzio;
    int[] blackoutAttesa;
    int blackoutBuioTick;
    boolean blackoutFantasma;
    int[] appDistanza;
    int appGuardataTick, appMassimoTick;
    double appVicino;
    boolean appSoloVittima;
    int[] statuaPassoTick;
    double statuaSalto, statuaFine;
    int spalleAttesaTick;
    int crepeTick;
    double crepeApre, cunicoloRagnatele;
    int[] cunicoloLungo;
    Material cunicoloTorcia;
    EntityType comparsaTipo;
    double comparsaDanno, comparsaVelocita;
    int comparsaMassimo;
    double colpoDanno, colpoSaluteMinima, colpoSpinta;
    int colpoMassimo;
    int f1SegniRaggio;
    Material f1SegnoOggetto, segnoCartello, segnoTeschio;
    int[] pipistrelli, passi;
    int infezioneRaggio;
    Material infezioneBlocco;
    int sepoltoGeloTick;
    boolean vignetta;
    int cassaRaggio;
    int[] f1Respiro;
    Sound f1RespiroSuono;
    int[] f1GocceSecondi;
    int[] f1Ragnatele;
    int[] f1ScavoColpi;
    Sound f1ScavoSuono, f1UrloSuono;
    Material f1UrloBlocco;
    double compagniRaggio, compagniEvento;
    boolean compagniComandi, compagniDio;
    int[] cambioSecondi;
    Attribute attrTaglia;
    double tagliaPiccola;
    int tagliaTick, tagliaAttesa;
    Sound tagliaSuono;
    boolean assaltoSeColpito;
    int assaltoScavaInBasso;

    /**
     * Indices into f2Pesi. Their order matches the key list darkness, cave-in, leap, lava, wall,
     * switch passed to pesi in leggi, so changing one means changing both.
     */
    static final int TRC_BUIO = 0, TRC_CROLLO = 1, TRC_SALTO = 2, TRC_LAVA = 3,
        TRC_MURO = 4, TRC_CAMBIO = 5;

    double[] f2Velocita, f2Aggressivita;
    double f2SogliaDanno;
    int[] f2Rientro;
    double f2Accelerazione;
    double f2BuioRaggio;
    PotionEffectType f2Buio, f2Fiacca, f2Lentezza;
    int f2BuioTick, f2FiaccaTick, f2LentezzaTick;
    double f2FiaccaRaggio;
    int[] f2Trucchi;
    /**
     * Six weights, one per TRC_ index, never negative after pesi.
     */
    double[] f2Pesi = new double[6];
    int f2LavaCelle, f2MuroBlocchi, f2MuroLarghezza, f2MuroAltezza;
    Material f2MuroMateriale;
    int[] f2SaltoDistanza;
    /**
     * Indices into iaPesiAndatura, in the same order as the charge, circle and still keys read
     * under buried.ai.gait-weights.
     */
    static final int AND_ADDOSSO = 0, AND_GIRA = 1, AND_FERMO = 2;

    int iaRicalcolo, iaBloccato, iaScavo;
    final Set<Material> iaScavoEsclusi = EnumSet.noneOf(Material.class);
    Particle iaParticella;
    Sound iaSuono;
    int[] iaAndatura;
    /**
     * Filled in place by pesi, so its length of 3 bounds how many gait keys are read.
     */
    double[] iaPesiAndatura = new double[3];

    boolean isoDio;
    boolean isoToglieVisione;
    PotionEffectType isoVisione;
    final Set<String> isoComandi = new HashSet<>();
    int[] isoRientroTp;
    int isoATerra;
    boolean discUccide, discCancella;
    boolean isoFuoco;
    double isoFuocoSalute;
    int isoFuocoTick;
    PotionEffectType isoFuocoEffetto;
    int spettatoriRaggio;
    boolean solitudine;
    int solRaggio, solOgni;
    boolean solNascite, solDiQualcuno;
    final Set<EntityType> solTipi = EnumSet.noneOf(EntityType.class);
    boolean isoPericoli;
    Particle scia, dissolvenza;
    Sound suonoDissolvenza;

    boolean registroAttivo;
    int registroMassimo;

    boolean tempi;
    /**
     * In nanoseconds: leggi multiplies the configured milliseconds by 1,000,000.
     */
    long tempiAvviso;
    int tempiCsvSecondi;

    int salvataggioTick, datiSecondi;
    double budgetMs;
    int budgetElementi;
    /**
     * Only leggi and the helpers it calls read this field, so those helpers take no configuration
     * parameter.
     */
    private final FileConfiguration config;

    /**
     * All reading happens here, once, so errori and spenti are complete when the constructor
     * returns.
     */
    Impostazioni(FileConfiguration config) {
        this.config = config;
        leggi();
    }

    /**
     * Reads the sections in a fixed order, each ending with its attivo call so the flag sees every
     * error that section's lookups recorded. Defaults passed to config.getX apply when a key is
     * missing. The Math.max and Math.min clamps then keep a value in range whether it came from
     * the configuration or from a default. Fields of a disabled module are still filled, with null
     * wherever a lookup failed.
     */
    private void leggi() {
        // getStringList gives an empty list when the key is missing, so no world is excluded by
        // default.
        for (String w : config.getStringList("general.excluded-worlds")) {
            mondiEsclusi.add(w.trim());
        }
        ignoraCreativa = config.getBoolean("general.ignore-creative", true);

        raggioPreavviso = Math.max(1, config.getDouble("warnings.warning-radius", 16));
        raggioMessaggi = Math.max(1, config.getDouble("warnings.message-radius", 24));

        // Fasce per mondo.
        ow1 = config.getInt("layers.overworld.level-1", 20);
        ow2 = config.getInt("layers.overworld.level-2", 0);
        ow3 = config.getInt("layers.overworld.level-3", -32);
        ne1 = config.getInt("layers.nether.level-1", 4);
        ne2 = config.getInt("layers.nether.level-2", 8);
        ne3 = config.getInt("layers.nether.level-3", 16);
        // The nether open-air values are clamped here, while ne1 to ne3 are not: open-air and
        // max-thickness are at least 1, and open-air-radius is at least 0.
        netherAperta = Math.max(1, config.getInt("layers.nether.open-air", 6));
        netherMassimo = Math.max(1, config.getInt("layers.nether.max-thickness", 24));
        netherRaggio = Math.max(0, config.getInt("layers.nether.open-air-radius", 3));

        String mo = "layers.overworld.mountain";
        montagna = config.getBoolean(mo + ".enabled", true);
        mo1 = Math.max(1, config.getInt(mo + ".level-1", 16));
        // Each mountain level is raised to at least the previous one. Levels 40, 20 and 30 give
        // 40, 40 and 40, and max-thickness is then at least 40.
        mo2 = Math.max(mo1, config.getInt(mo + ".level-2", 32));
        mo3 = Math.max(mo2, config.getInt(mo + ".level-3", 48));
        moMassimo = Math.max(mo3, config.getInt(mo + ".max-thickness", 64));
        moSoffitto = Math.max(1, config.getInt(mo + ".max-ceiling", 32));

        // Seconds become ticks through secondi: the default 60 seconds gives 1200 ticks.
        titoloFasciaTick = secondi("layers.title-cooldown-seconds", 60);

        String rm = "detection";
        soglia = config.getInt(rm + ".threshold", 55);
        isteresi = Math.max(0, config.getInt(rm + ".hysteresis", 10));
        // The seven values go positionally into Regole.Pesi in the order they are read: depth,
        // covered sky, natural, min density, crafted, light, max light. A new weight must go where
        // that constructor expects it.
        pesi = new Regole.Pesi(
            config.getInt(rm + ".depth-weight", 35),
            config.getInt(rm + ".covered-sky-weight", 20),
            config.getInt(rm + ".natural-weight", 30),
            config.getDouble(rm + ".min-density", 0.6),
            config.getInt(rm + ".crafted-weight", 60),
            config.getInt(rm + ".light-weight", 8),
            config.getInt(rm + ".max-light-weight", 24));
        nCampioni = Math.max(1, config.getInt(rm + ".samples", 24));
        raggioCampioni = Math.max(1, config.getDouble(rm + ".sample-radius", 4));
        // Called with the clamped nCampioni and raggioCampioni, so the count and the radius are
        // both at least 1; the last argument is a constant.
        campioni = Regole.campioni(nCampioni, raggioCampioni, 7171443L);
        raggioLuci = Math.max(0, config.getInt(rm + ".light-radius", 4));
        ricalcoloBlocchi = Math.max(1, config.getInt(rm + ".recalc-blocks", 2));
        ricalcoloTick = secondi(rm + ".recalc-seconds", 5);
        // The three detection material sets accept only blocks and have no defaults, so a missing
        // key leaves a set empty without an error.
        materiali(rm, rm + ".natural-blocks", naturali, true);
        materiali(rm, rm + ".crafted-blocks", lavorati, true);
        materiali(rm, rm + ".steady-lights", luciStabili, true);
        // Computed after the three material lists, so an invalid entry in any of them switches
        // detection off.
        rilevamento = attivo(rm);

        String bu = "darkness";
        buioFascia = fascia(bu);
        // Rounds to a whole number of seconds, expressed in ticks, with a minimum of 20.
        // every-ticks 30 gives 30/20 = 1.5, rounded to 2, so 40; 10 gives 0.5, rounded to 1, so
        // 20; 0 gives 0, raised to 20.
        buioOgniTick = Math.max(20, Math.round(config.getInt(bu + ".every-ticks", 20) / 20f) * 20);
        luceMassima = config.getInt(bu + ".max-light", 4);
        darkness = effetto(bu, bu + ".effect");
        // The duration is at least 25 ticks longer than the interval. With the default 20-tick
        // interval the floor is 45, so the default 60 stands; every-ticks 60 raises the floor to
        // 85.
        buioDurata = Math.max(buioOgniTick + 25, config.getInt(bu + ".duration-ticks", 60));
        visioneNotturna = effetto(bu, bu + ".night-vision");
        buioTitoloTick = secondi(bu + ".title-cooldown-seconds", 30);
        buioSuono = suono(bu, bu + ".sound");
        cecitaFascia = config.getInt(bu + ".blindness.min-level", 3);
        cecitaEffetto = effetto(bu, bu + ".blindness.effect");
        cecitaProbabilita = config.getDouble(bu + ".blindness.chance", 0.04);
        cecitaTick = secondi(bu + ".blindness.duration-seconds", 3);
        // cecita reads only its own enabled flag. A bad blindness effect is recorded under
        // darkness, so it switches off the whole darkness module, not just blindness.
        cecita = config.getBoolean(bu + ".blindness.enabled", true);
        buio = attivo(bu);

        String ar = "air";
        ariaFascia = fascia(ar);
        ariaCelle = Math.max(1, config.getInt(ar + ".max-cells", 128));
        // Kept inside 1 to 15: 0 becomes 1 and 20 becomes 15.
        luceCieloMinima = Math.max(1, Math.min(15, config.getInt(ar + ".min-sky-light", 1)));
        ariaRicalcoloBlocchi = Math.max(1, config.getInt(ar + ".recalc-blocks", 3));
        ariaRicalcoloTick = secondi(ar + ".recalc-seconds", 10);
        ariaPerdita = Math.max(0, config.getDouble(ar + ".loss-per-second", 0.45));
        ariaRecupero = Math.max(0, config.getDouble(ar + ".recovery-per-second", 5));
        // Fills slots 1 to 3 of ariaFasciaMult; the leading 0.0 in the defaults is never read.
        perFascia(ar + ".level-multiplier", ariaFasciaMult, new double[] {0.0, 0.5, 1.0, 1.5});
        sogliaLentezza = config.getDouble(ar + ".slowness-threshold", 70);
        sogliaNausea = config.getDouble(ar + ".nausea-threshold", 40);
        sogliaDanno = config.getDouble(ar + ".damage-threshold", 15);
        ariaDanno = Math.max(0, config.getDouble(ar + ".damage", 1.0));
        ariaDannoTick = secondi(ar + ".damage-every-seconds", 3);
        // The damage type, both effects and the sound below have no default name, so each key must
        // be present or air is switched off.
        ariaTipo = danno(ar, ar + ".damage-type");
        lentezza = effetto(ar, ar + ".slowness-effect");
        nausea = effetto(ar, ar + ".nausea-effect");
        // Slowness and nausea last at least 21 ticks: 10 becomes 21, while the defaults 40 and 160
        // stand.
        durataLentezza = Math.max(21, config.getInt(ar + ".slowness-duration-ticks", 40));
        durataNausea = Math.max(21, config.getInt(ar + ".nausea-duration-ticks", 160));
        ariaSuono = suono(ar, ar + ".sound");
        for (String c : righe(ar + ".teleport.commands", "spawn", "home", "sethome",
                "warp", "tpa", "tpaccept", "tpahere", "tpask", "back", "rtp", "wild")) {
            // Each command is trimmed, lower-cased and stripped of one leading slash: " /Spawn "
            // becomes spawn, while //x keeps one slash as /x. Blank entries are skipped, and an
            // explicit empty list leaves no commands.
            String pulito = c.trim().toLowerCase(Locale.ROOT);
            if (!pulito.isEmpty()) {
                tpComandi.add(pulito.startsWith("/") ? pulito.substring(1) : pulito);
            }
        }
        tpLampo = config.getBoolean(ar + ".teleport.lightning", true);
        // The teleport particles and sound have default names, unlike the damage type, effects and
        // sound above them, so these keys may be left out.
        tpParticella = particella(ar, ar + ".teleport.particle", "electric_spark");
        tpFumo = particella(ar, ar + ".teleport.smoke-particle", "large_smoke");
        tpParticelle = Math.max(1, config.getInt(ar + ".teleport.particle-count", 40));
        tpSuono = suono(ar, ar + ".teleport.sound", "block.beacon.deactivate");
        tpBlocco = config.getBoolean(ar + ".teleport.enabled", true);
        avvisoRicettaSecondi = Math.max(0, config.getInt(ar + ".recipe-reminder.every-seconds", 600));
        avvisoRicetta = config.getBoolean(ar + ".recipe-reminder.enabled", true);
        aria = attivo(ar);

        String bo = "air-tank";
        bombolaAperto = config.getBoolean(bo + ".open-sky-only", true);
        bombolaRicariche = Math.max(0, config.getInt(bo + ".refills", 3));
        bombolaAria = Math.max(1, config.getDouble(bo + ".air-per-drink", 60));
        // The glass, core and refill item use the item check, not the block check, and fall back
        // to the named defaults when their keys are missing.
        bombolaVetro = materiale(bo, bo + ".glass", false, "GLASS");
        bombolaCuore = materiale(bo, bo + ".core", false, "IRON_BLOCK");
        bombolaOro = materiale(bo, bo + ".refill-item", false, "GOLD_INGOT");
        bombolaSuono = suono(bo, bo + ".sound", "item.bottle.empty");
        bombolaParticella = particella(bo, bo + ".particle", "bubble_pop");
        bombola = attivo(bo);

        String gl = "tunnels";
        galleriaRaggio = Math.max(1, config.getInt(gl + ".radius", 2));
        strettaMassimo = config.getInt(gl + ".narrow-max", 14);
        largaMinimo = config.getInt(gl + ".wide-min", 60);
        multAriaStretta = config.getDouble(gl + ".narrow-air", 1.5);
        multGasStretta = config.getDouble(gl + ".narrow-gas", 2.0);
        multCrolliLarga = config.getDouble(gl + ".wide-unsupported-cave-ins", 2.0);
        gallerie = attivo(gl);

        String to = "torches";
        torceFascia = fascia(to);
        materiali(to, to + ".materials", torceMateriali, true);
        // allowed-lights uses the item filter instead of the block filter used for materials. It
        // has no default, so a missing key leaves luciAmmesse empty.
        materiali(to, to + ".allowed-lights", luciAmmesse, false);
        torceParticella = particella(to, to + ".particle");
        torceSuono = suono(to, to + ".sound");
        rimozionePigra = config.getBoolean(to + ".lazy-removal", true);
        raggioChunk = Math.max(0, config.getInt(to + ".chunk-radius", 0));
        // At least 256 cells per tick; chunk-radius may be 0.
        cellePerTick = Math.max(256, config.getInt(to + ".cells-per-tick", 4096));
        torce = attivo(to);

        String em = "mob";
        mobFascia = fascia(em);
        perFascia(em + ".chance", mobProbabilita, new double[] {0.0, 0.15, 0.3, 0.5});
        // There is no default list, so without equippable no entity type is added. Names go
        // through registro, so an uppercase name such as ZOMBIE is lower-cased before lookup.
        for (String tipo : config.getStringList(em + ".equippable")) {
            EntityType et = registro(RegistryKey.ENTITY_TYPE, em, em + ".equippable", tipo);
            if (et != null) {
                equipaggiabili.add(et);
            }
        }
        // Slot 0 is added first so that the pool for level n lands at index n; after the loop the
        // list has exactly four entries.
        equipaggiamento.add(List.of());
        for (int livello = 1; livello <= 3; livello++) {
            List<Pezzo> pool = new ArrayList<>();
            String percorso = em + ".equipment.level-" + livello;
            for (String voce : config.getStringList(percorso)) {
                // Regole.voceProbabilita splits the entry. Part 0 must name a material that is an
                // item, otherwise the entry is skipped and mob is switched off; part 1 is parsed
                // as the probability.
                String[] pezzi = Regole.voceProbabilita(voce);
                Material mat = Material.matchMaterial(pezzi[0]);
                if (mat == null || !mat.isItem()) {
                    errore(em, percorso, voce);
                    continue;
                }
                pool.add(new Pezzo(mat, Double.parseDouble(pezzi[1])));
            }
            equipaggiamento.add(pool);
        }
        mob = attivo(em);

        String ps = "supports";
        altezzaCatene = Math.max(1, config.getInt(ps + ".chain-height", 2));
        // The reduction is kept within 0 to 1: 1.5 becomes 1 and -0.2 becomes 0.
        riduzionePuntelli = Math.max(0, Math.min(1, config.getDouble(ps + ".reduction", 0.2)));
        areaX = Math.max(1, config.getInt(ps + ".area-x", 7));
        areaY = Math.max(1, config.getInt(ps + ".area-y", 3));
        areaZ = Math.max(1, config.getInt(ps + ".area-z", 7));
        materiali(ps, ps + ".chains", catene, true);
        materiali(ps, ps + ".beams", travi, true);
        puntelli = attivo(ps);

        String cr = "cave-ins";
        crolliFascia = fascia(cr);
        crolliProbabilita = config.getDouble(cr + ".chance", 0.004);
        perFascia(cr + ".level-multiplier", crolliFasciaMult, new double[] {0.0, 0.5, 1.0, 1.5});
        raggioSoffitto = Math.max(1, config.getInt(cr + ".ceiling-radius", 4));
        altezzaSoffitto = Math.max(1, config.getInt(cr + ".ceiling-height", 4));
        // The cave-in height is never below the ceiling height: ceiling-height 10 with
        // cave-in-height 8 gives 10.
        altezzaCrollo = Math.max(altezzaSoffitto, config.getInt(cr + ".cave-in-height", 8));
        profonditaAria = Math.max(2, config.getInt(cr + ".air-depth", 6));
        instabilitaRiferimento = Math.max(1, config.getInt(cr + ".reference-instability", 27));
        instabilitaMassima = Math.max(0, config.getDouble(cr + ".max-instability", 2.0));
        crolliCooldown = Math.max(0, config.getInt(cr + ".cooldown-seconds", 120));
        // At least 60 ticks whatever the seconds: 1 second gives 20 ticks, raised to 60; the
        // default 3 seconds is exactly 60; 5 seconds gives 100.
        crolliPreavvisoTick = Math.max(60, secondi(cr + ".warning-seconds", 3));
        raggioCrollo = Math.max(0, config.getInt(cr + ".cave-in-radius", 6));
        spessore = Math.max(1, config.getInt(cr + ".thickness", 3));
        blocchiPerCrollo = Math.max(1, config.getInt(cr + ".blocks-per-cave-in", 340));
        crolliSimultanei = Math.max(1, config.getInt(cr + ".simultaneous-cave-ins", 3));
        cadentiMassime = Math.max(1, config.getInt(cr + ".max-falling-entities", 240));
        materialeCaduta = materiale(cr, cr + ".falling-material", true);
        // Read as a double, clamped at 0, then narrowed to float.
        dannoEntita = (float) Math.max(0, config.getDouble(cr + ".entity-damage", 2.0));
        dannoEntitaMassimo = Math.max(0, config.getInt(cr + ".max-entity-damage", 10));
        morteProbabilita = config.getDouble(cr + ".death-chance", 0.05);
        dannoMinimo = config.getDouble(cr + ".min-damage", 0.8);
        // dannoMassimo is raised to dannoMinimo when it is configured lower, so the pair forms an
        // ordered range; dannoMinimo itself is not clamped.
        dannoMassimo = Math.max(dannoMinimo, config.getDouble(cr + ".max-damage", 0.99));
        crolloTipo = danno(cr, cr + ".damage-type");
        compensaResistenza = config.getBoolean(cr + ".offset-resistance", true);
        resistenza = effetto(cr, cr + ".resistance-effect");
        immunitaTick = secondi(cr + ".suffocation-immunity-seconds", 7);
        ritardoDannoTick = Math.max(0, config.getInt(cr + ".damage-delay-ticks", 8));
        crolliParticella = particella(cr, cr + ".particle");
        crolliSuono = suono(cr, cr + ".sound");
        crolliSuonoCaduta = suono(cr, cr + ".cave-in-sound");
        catena = config.getBoolean(cr + ".chain.enabled", true);
        catenaProbabilita = config.getDouble(cr + ".chain.chance", 0.6);
        crolli = attivo(cr);

        // Read from the flood section but stored here, outside either Fluido.
        attiviMassimi = Math.max(1, config.getInt("flood.max-active", 4));
        acqua = fluido("flood");
        lava = fluido("lava");

        String ga = "gas";
        gasFascia = fascia(ga);
        gasProbabilita = config.getDouble(ga + ".chance", 0.0029);
        gasCooldown = Math.max(0, config.getInt(ga + ".cooldown-seconds", 120));
        saccheMassime = Math.max(1, config.getInt(ga + ".max-pockets", 4));
        distanzaAllagamento = Math.max(0, config.getInt(ga + ".flood-distance", 12));
        gasPreavvisoTick = secondi(ga + ".warning-seconds", 3);
        gasMateriale = materiale(ga, ga + ".material", true);
        espansioneTick = secondi(ga + ".expansion-seconds", 20);
        gasRaggio = Math.max(1, config.getInt(ga + ".radius", 7));
        gasTetto = Math.max(1, config.getInt(ga + ".block-cap", 280));
        gasPerTick = Math.max(1, config.getInt(ga + ".blocks-per-tick", 1));
        dissoluzioneTick = secondi(ga + ".dissolve-seconds", 180);
        raggioEffetto = Math.max(0, config.getDouble(ga + ".effect-radius", 3));
        gasEffetto = effetto(ga, ga + ".effect");
        gasDurataEffetto = Math.max(11, config.getInt(ga + ".effect-duration-ticks", 160));
        gasDanno = Math.max(0, config.getDouble(ga + ".damage", 1.0));
        gasDannoTick = secondi(ga + ".damage-every-seconds", 2);
        gasTipo = danno(ga, ga + ".damage-type");
        geloTick = Math.max(1, config.getInt(ga + ".freeze-every-ticks", 10));
        gasSuonoPreavviso = suono(ga, ga + ".warning-sound");
        gasParticellaPreavviso = particella(ga, ga + ".warning-particle");
        gasSuonoDissoluzione = suono(ga, ga + ".dissolve-sound");
        gasParticellaDissoluzione = particella(ga, ga + ".dissolve-particle");
        gasParticellaBordo = particella(ga, ga + ".edge-particle");
        particelleRaggio = Math.max(1, config.getDouble(ga + ".particle-player-radius", 16));
        particelleMassime = Math.max(1, config.getInt(ga + ".max-particles-per-player", 40));
        // The angle is clamped to 1 to 180 degrees before the cosine is taken: 60 gives 0.5, 90
        // gives about 0, 180 gives -1, and 0 is treated as 1.
        particelleCos = Math.cos(Math.toRadians(Math.max(1,
                Math.min(180, config.getDouble(ga + ".particle-angle", 60)))));
        particelleOgniTick = Math.max(1, config.getInt(ga + ".particle-every-ticks", 10));
        gas = attivo(ga);

        String es = "explosion";
        // The power is clamped at 0 and then narrowed to float.
        potenza = (float) Math.max(0, config.getDouble(es + ".power", 6.0));
        rompeBlocchi = config.getBoolean(es + ".breaks-blocks", true);
        incendio = config.getBoolean(es + ".fire", true);
        incendioNether = config.getBoolean(es + ".nether-fire", false);
        risparmiaContenitori = config.getBoolean(es + ".spare-containers", true);
        rispettaPvp = config.getBoolean(es + ".respect-pvp", false);
        materiali(es, es + ".fire-blocks", blocchiFuoco, true);
        // These defaults apply only when flame-blocks is not a list. They are exact names, so each
        // one is added only if Material.matchMaterial finds it.
        materiali(es, es + ".flame-blocks", blocchiFiamma, true,
            "TORCH", "WALL_TORCH", "SOUL_TORCH", "SOUL_WALL_TORCH",
            "LANTERN", "SOUL_LANTERN", "CAMPFIRE", "SOUL_CAMPFIRE", "JACK_O_LANTERN");
        for (String innesco : config.getStringList(es + ".triggers")) {
            String nome = innesco.trim().toLowerCase(Locale.ROOT);
            // Italian names are mapped to English first, and English names pass through unchanged:
            // " Acciarino " becomes flint-and-steel, and lava stays lava. Anything outside
            // INNESCHI records an error with the original entry and switches explosion off.
            // triggers has no default list.
            nome = INNESCHI_IT.getOrDefault(nome, nome);
            if (INNESCHI.contains(nome)) {
                inneschi.add(nome);
            } else {
                errore(es, es + ".triggers", innesco);
            }
        }
        esplosione = attivo(es);

        String s = "buried";
        sepoltoFascia = fascia(s);
        sepoltoSpessore = Math.max(0, config.getInt(s + ".min-thickness", 16));
        // stringa falls back to an empty string, which registro treats as having no key and
        // reports as an error. So buried stays off until an entity is configured.
        sepoltoTipo = registro(RegistryKey.ENTITY_TYPE, s, s + ".entity",
            stringa(s + ".entity", "")); // nessuno di default: va scelto in config
        // A registered type that has no entity class, or whose class is not a Mob subclass,
        // records a second error. Its value is a translated console.non-mob message, and it also
        // switches buried off.
        if (sepoltoTipo != null && (sepoltoTipo.getEntityClass() == null
                || !Mob.class.isAssignableFrom(sepoltoTipo.getEntityClass()))) {
            errore(s, s + ".entity", Lang.t(null, "console.non-mob", "valore",
                config.getString(s + ".entity")));
        }
        sepoltoMostraNome = config.getBoolean(s + ".show-name", false);
        sepoltoTesta = materiale(s, s + ".head", false);
        sepoltoMano = materiale(s, s + ".hand", false);
        sepoltoSalute = Math.max(1, config.getDouble(s + ".health", 200.0));
        sepoltoDanno = Math.max(0, config.getDouble(s + ".damage", 7.0));
        sepoltoVelocita = intervallo(s + ".speed", 0.26, 0.32);
        sepoltoInseguimento = Math.max(1, config.getDouble(s + ".follow-range", 64.0));
        attrSepoltoSalute = attributo(s, s + ".health-attribute");
        attrSepoltoVelocita = attributo(s, s + ".speed-attribute");
        attrSepoltoInseguimento = attributo(s, s + ".follow-attribute");
        // This attribute and the damage type below have default names. The health, speed and
        // follow attributes above have none, so they are required for buried.
        attrSepoltoDanno = attributo(s, s + ".damage-attribute", "attack_damage");
        sepoltoTipoDanno = danno(s, s + ".attack-damage-type", "mob_attack");
        sepoltoXp = Math.max(0, config.getInt(s + ".xp", 0));
        sepoltoAcqua = Math.max(0, Math.min(1, config.getDouble(s + ".water-movement-efficiency", 1.0)));
        // Converted from blocks per second to blocks per tick by dividing by 20: 4.0 gives 0.2,
        // and a negative value gives 0.
        sepoltoSpintaAcqua = Math.max(0, config.getDouble(s + ".water-push-blocks-per-second", 4.0)) / 20;
        provaOgniSecondi = Math.max(1, config.getInt(s + ".try-every-seconds", 60));
        sepoltoProbabilita = config.getDouble(s + ".chance", 0.10);
        sepoltoCooldown = Math.max(0, config.getInt(s + ".cooldown-seconds", 1200));
        sepoltoDurataMassima = Math.max(60, config.getInt(s + ".max-duration-seconds", 600));
        tolleranzaSecondi = Math.max(0, config.getInt(s + ".grace-seconds", 10));
        apertoLuceCielo = Math.max(1, Math.min(15, config.getInt(s + ".open-sky-light", 10)));
        distanzaDespawn = Math.max(8, config.getDouble(s + ".despawn-distance", 64.0));
        distanzaMinima = Math.max(2, config.getInt(s + ".min-distance", 16));
        distanzaMassima = Math.max(distanzaMinima, config.getInt(s + ".max-distance", 24));
        tentativi = Math.max(1, config.getInt(s + ".position-attempts", 30));
        // The view angle is clamped to 1 to 179 degrees, then stored as a cosine: 70 gives about
        // 0.342, and 180 is treated as 179.
        cosVisuale = Math.cos(Math.toRadians(Math.max(1,
                Math.min(179, config.getDouble(s + ".view-angle", 70.0)))));
        emersioneTick = Math.max(4, config.getInt(s + ".emerge.ticks", 30));
        emersioneSotto = Math.max(1, config.getInt(s + ".emerge.below", 2));
        emersioneDiLato = config.getDouble(s + ".emerge.sideways", 0.45);
        emersioneSuono = suono(s, s + ".emerge.sound", "entity.warden.emerge");
        emersioneRientro = suono(s, s + ".emerge.retreat-sound", "entity.warden.dig");
        emersioneTremore = suono(s, s + ".emerge.tremor-sound", "entity.warden.heartbeat");
        String f1 = s + ".phase-1";
        // Two-element ranges in seconds. With defaults 300 and 480, a single configured 360 gives
        // f1Durata {360, 360}.
        f1Durata = intervalloInt(f1 + ".duration-seconds", 300, 480);
        f1Atti = intervallo(f1 + ".acts", 0.35, 0.75);
        String f1Tempi = f1 + ".timings";
        f1Primo = intervalloInt(f1Tempi + ".first-after-seconds", 20, 40);
        limboVelocita = Math.max(0.1, config.getDouble(s + ".limbo.speed-multiplier", 1.0));
        limboPrimo = intervalloInt(s + ".limbo.first-omen-seconds", 3, 8);
        f1Breve = intervalloInt(f1Tempi + ".short", 3, 6);
        f1Media = intervalloInt(f1Tempi + ".medium", 10, 20);
        f1Lunga = intervalloInt(f1Tempi + ".long", 25, 45);
        // Each act row is read by the key names short, medium and long from ATTESE, with its own
        // default mix.
        pesi(f1Tempi + ".act-1", f1PesiAttesa[1], ATTESE, new double[] {2, 6, 2});
        pesi(f1Tempi + ".act-2", f1PesiAttesa[2], ATTESE, new double[] {4, 5, 2});
        pesi(f1Tempi + ".act-3", f1PesiAttesa[3], ATTESE, new double[] {6, 4, 1});
        f1BreviDiFila = Math.max(1, config.getInt(f1Tempi + ".shorts-in-a-row", 2));
        double[] ripetizioni = new double[AVV_NOMI.length];
        // Repeat counts use the same weight reader and are then rounded half up: 2.4 gives 2 and
        // 2.5 gives 3. A negative value has already become 0.
        pesi(f1 + ".repeats", ripetizioni, AVV_NOMI, AVV_RIPETI);
        for (int i = 0; i < ripetizioni.length; i++) {
            f1Ripeti[i] = (int) Math.round(ripetizioni[i]);
        }
        f1NonEntro = Math.max(1, config.getInt(f1 + ".no-repeat-within", 5));
        f1BuioSecondi = intervalloInt(f1 + ".darkness.seconds", 8, 15);
        f1BuioSuono = suono(s, f1 + ".darkness.sound", "entity.warden.nearby_closest");
        f1RaggioMin = Math.max(2, config.getInt(f1 + ".min-radius", 6));
        f1RaggioMax = Math.max(f1RaggioMin, config.getInt(f1 + ".max-radius", 24));
        f1SuoniDistanza = Math.max(1, config.getDouble(f1 + ".sounds-distance", 8.0));
        f1SuoniVolume = intervallo(f1 + ".sounds-volume", 0.25, 0.7);
        pesi(f1 + ".weights", f1Pesi, AVV_NOMI, AVV_PESI);
        // Each sound is looked up on its own. A bad name is left out of sepoltoSuoni and switches
        // buried off; valid names are kept in list order, duplicates included.
        for (String nomeSuono : righe(f1 + ".sounds",
                "entity.zombie.ambient", "block.gravel.break", "block.stone.break",
                "entity.warden.heartbeat", "entity.warden.nearby_close",
                "entity.warden.nearby_closer", "entity.warden.tendril_clicks",
                "ambient.cave", "ambient.soul_sand_valley.mood",
                "entity.skeleton.step")) {
            Sound suonoValido = registro(RegistryKey.SOUND_EVENT, s, f1 + ".sounds", nomeSuono);
            if (suonoValido != null) {
                sepoltoSuoni.add(suonoValido);
            }
        }
        String luci = f1 + ".lights";
        materiali(s, luci + ".materials", f1LuciMateriali, true,
            "LANTERN", "SOUL_LANTERN", "TORCH", "WALL_TORCH", "SOUL_TORCH",
            "SOUL_WALL_TORCH", "CAMPFIRE", "SOUL_CAMPFIRE", "SHROOMLIGHT",
            "GLOWSTONE", "SEA_LANTERN", "JACK_O_LANTERN", "FIRE", "SOUL_FIRE");
        f1LuciRaggio = Math.max(2, config.getInt(luci + ".radius", 12));
        luciPassoTick = Math.max(1, config.getInt(luci + ".step-ticks", 8));
        // Kept inside 1 to 4.
        luciNonTieneAtto = Math.max(1, Math.min(4, config.getInt(luci + ".fails-from-act", 2)));
        luciNonTiene = intervalloInt(luci + ".fail-seconds", 3, 8);
        luciInsisteDopo = Math.max(0, config.getInt(luci + ".insist-after", 2));
        luciInsisteTick = Math.max(5, config.getInt(luci + ".insist-ticks", 40));
        luciTiene = Math.max(0, Math.min(1, config.getDouble(luci + ".hold-chance", 0.35)));
        luciTieneGaranzia = Math.max(0, config.getInt(luci + ".hold-guaranteed", 3));
        luciTieneVicine = Math.max(0, config.getInt(luci + ".hold-nearby", 3));

        String bl = f1 + ".blackout";
        blackoutSilenzio = Math.max(0, config.getInt(bl + ".silence-seconds", 4));
        blackoutAttesa = intervalloInt(bl + ".wait-seconds", 3, 5);
        blackoutBuioTick = Math.max(20, config.getInt(bl + ".darkness-ticks", 200));
        blackoutFantasma = config.getBoolean(bl + ".ghost", true);
        String ap = f1 + ".apparitions";
        appDistanza = intervalloInt(ap + ".distance", 10, 24);
        appGuardataTick = Math.max(1, config.getInt(ap + ".looked-at-ticks", 10));
        // Configured in seconds and multiplied by 20 directly rather than through secondi: 10
        // gives 200 ticks, and 0 or less gives the minimum of 20.
        appMassimoTick = Math.max(20, config.getInt(ap + ".max-seconds", 10) * 20);
        appVicino = Math.max(1, config.getDouble(ap + ".vanish-near", 7.0));
        appSoloVittima = config.getBoolean(ap + ".victim-only", true);
        statuaPassoTick = intervalloInt(ap + ".statue-step-ticks", 10, 20);
        statuaSalto = Math.max(1, config.getDouble(ap + ".statue-leap", 2.5));
        // The final statue distance stays at least one block beyond vanish-near: with vanish-near
        // 10 and the default 8, statuaFine becomes 11.
        statuaFine = Math.max(appVicino + 1, config.getDouble(ap + ".statue-final-distance", 8.0));
        spalleAttesaTick = Math.max(10, config.getInt(ap + ".behind-wait-ticks", 60));
        String crepe = f1 + ".cracks";
        crepeTick = Math.max(10, config.getInt(crepe + ".ticks", 60));
        crepeApre = config.getDouble(crepe + ".open-chance", 0.5);
        cunicoloLungo = intervalloInt(crepe + ".burrow-length", 8, 12);
        cunicoloRagnatele = Math.max(0, Math.min(1, config.getDouble(crepe + ".cobwebs", 0.15)));
        cunicoloTorcia = materiale(s, crepe + ".torch", true, "REDSTONE_TORCH");
        String comp = f1 + ".extra";
        // Defaults to zombie when the key is missing. A type that is not a Mob records an error
        // with the raw configured name and switches buried off.
        comparsaTipo = registro(RegistryKey.ENTITY_TYPE, s, comp + ".entity",
                config.getString(comp + ".entity", "zombie"));
        if (comparsaTipo != null && (comparsaTipo.getEntityClass() == null
                || !Mob.class.isAssignableFrom(comparsaTipo.getEntityClass()))) {
            errore(s, comp + ".entity", config.getString(comp + ".entity", "zombie"));
        }
        comparsaDanno = Math.max(0, config.getDouble(comp + ".damage", 2.0));
        comparsaVelocita = Math.max(0.05, config.getDouble(comp + ".speed", 0.32));
        comparsaMassimo = Math.max(5, config.getInt(comp + ".max-seconds", 20));
        String colpo = f1 + ".hit";
        colpoDanno = Math.max(0, config.getDouble(colpo + ".damage", 1.0));
        colpoSaluteMinima = Math.max(1, config.getDouble(colpo + ".min-health", 6.0));
        colpoMassimo = Math.max(0, config.getInt(colpo + ".max", 2));
        colpoSpinta = Math.max(0, config.getDouble(colpo + ".push", 0.55));
        String segni = f1 + ".signs";
        f1SegniRaggio = Math.max(6, config.getInt(segni + ".radius", 24));
        f1SegnoOggetto = materiale(s, segni + ".item", false, "IRON_PICKAXE");
        segnoCartello = materiale(s, segni + ".sign", true, "OAK_SIGN");
        segnoTeschio = materiale(s, segni + ".skull", true, "WITHER_SKELETON_SKULL");
        pipistrelli = intervalloInt(f1 + ".bats", 5, 8);
        passi = intervalloInt(f1 + ".footsteps", 6, 8);
        // The infection radius is kept inside 2 to 10.
        infezioneRaggio = Math.max(2, Math.min(10, config.getInt(f1 + ".infection-radius", 7)));
        infezioneBlocco = materiale(s, f1 + ".infection-block", true, "SCULK");
        sepoltoGeloTick = Math.max(20, config.getInt(f1 + ".frost-ticks", 100));
        vignetta = config.getBoolean(s + ".vignette", true);
        cassaRaggio = Math.max(2, config.getInt(f1 + ".chest-radius", 8));
        f1Respiro = intervalloInt(f1 + ".breath.times", 3, 5);
        f1RespiroSuono = suono(s, f1 + ".breath.sound", "entity.warden.agitated");
        f1GocceSecondi = intervalloInt(f1 + ".drips.seconds", 4, 7);
        f1Ragnatele = intervalloInt(f1 + ".cobwebs.count", 3, 6);
        f1ScavoColpi = intervalloInt(f1 + ".digging.knocks", 6, 12);
        f1ScavoSuono = suono(s, f1 + ".digging.sound", "block.stone.hit");
        f1UrloSuono = suono(s, f1 + ".shriek.sound", "block.sculk_shrieker.shriek");
        f1UrloBlocco = materiale(s, f1 + ".shriek.block", true, "SCULK_SHRIEKER");
        String compagni = s + ".companions";
        compagniRaggio = Math.max(0, config.getDouble(compagni + ".radius", 16.0));
        compagniEvento = Math.max(0, Math.min(1, config.getDouble(compagni + ".event-chance", 0.25)));
        compagniComandi = config.getBoolean(compagni + ".block-commands", true);
        compagniDio = config.getBoolean(compagni + ".pause-dio", true);
        cambioSecondi = intervalloInt(compagni + ".switch-target-seconds", 8, 15);
        String taglia = s + ".size";
        // The size attribute defaults to scale, and the small size is held inside 0.1 to 1.
        attrTaglia = attributo(s, taglia + ".attribute", "scale");
        tagliaPiccola = Math.max(0.1, Math.min(1, config.getDouble(taglia + ".small", 0.5)));
        tagliaTick = Math.max(1, config.getInt(taglia + ".ticks", 10));
        tagliaAttesa = Math.max(0, config.getInt(taglia + ".wait-seconds", 3));
        tagliaSuono = suono(s, taglia + ".sound", "entity.skeleton.hurt");
        assaltoSeColpito = config.getBoolean(s + ".assault.if-hit", true);
        assaltoScavaInBasso = Math.max(0, config.getInt(s + ".assault.if-digging-down", 6));
        String f2 = s + ".phase-2";
        f2Velocita = intervallo(f2 + ".speed", 0.30, 0.40);
        f2Aggressivita = intervallo(f2 + ".aggression", 0.70, 1.40);
        f2SogliaDanno = Math.max(1, config.getDouble(f2 + ".damage-threshold", 40.0));
        f2Rientro = intervalloInt(f2 + ".return-seconds", 20, 40);
        f2Accelerazione = Math.max(0, config.getDouble(f2 + ".acceleration", 0.03));
        f2BuioRaggio = Math.max(1, config.getDouble(f2 + ".darkness-radius", 16.0));
        f2Buio = effetto(s, f2 + ".darkness-effect", "darkness");
        f2BuioTick = Math.max(20, config.getInt(f2 + ".darkness-duration-ticks", 80));
        f2FiaccaRaggio = Math.max(1, config.getDouble(f2 + ".fatigue-radius", 6.0));
        f2Fiacca = effetto(s, f2 + ".fatigue-effect", "mining_fatigue");
        f2FiaccaTick = Math.max(20, config.getInt(f2 + ".fatigue-duration-ticks", 100));
        f2Lentezza = effetto(s, f2 + ".slowness-effect", "slowness");
        f2LentezzaTick = Math.max(0, config.getInt(f2 + ".slowness-ticks", 60));
        f2Trucchi = intervalloInt(f2 + ".tricks-every-seconds", 25, 60);
        // The key order here must stay aligned with TRC_BUIO to TRC_CAMBIO, because pesi writes
        // position i from key i.
        pesi(f2 + ".weights", f2Pesi, new String[] {"darkness", "cave-in", "leap", "lava", "wall", "switch"},
                new double[] {4, 3, 3, 2, 2, 3});
        f2LavaCelle = Math.max(1, config.getInt(f2 + ".lava-cells", 2));
        f2MuroBlocchi = Math.max(1, config.getInt(f2 + ".wall-blocks", 128));
        f2MuroLarghezza = Math.max(1, config.getInt(f2 + ".wall-width", 16));
        f2MuroAltezza = Math.max(1, config.getInt(f2 + ".wall-height", 8));
        f2MuroMateriale = materiale(s, f2 + ".wall-material", true, "COBBLESTONE");
        f2SaltoDistanza = intervalloInt(f2 + ".leap-distance", 6, 12);
        iaRicalcolo = Math.max(1, config.getInt(s + ".ai.recalc-ticks", 5));
        iaBloccato = Math.max(5, config.getInt(s + ".ai.stuck-ticks", 40));
        iaScavo = Math.max(1, config.getInt(s + ".ai.dig-ticks", 10));
        materiali(s, s + ".ai.dig-excluded", iaScavoEsclusi, true,
            "BEDROCK", "BARRIER", "CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "BARREL",
            "FURNACE", "BLAST_FURNACE", "SMOKER", "HOPPER", "SPAWNER", "BEACON",
            "END_PORTAL_FRAME", "REINFORCED_DEEPSLATE");
        // Runs only when dig-excluded is not an explicit list, after materiali has added the
        // default names, so both end up in the same set. An explicit list, even one without
        // shulker boxes, replaces all of it.
        if (!config.isList(s + ".ai.dig-excluded")) {
            // Di default esclude anche ogni shulker box, colorate comprese.
            for (Material m : Material.values()) {
                if (!m.isLegacy() && m.isBlock() && m.name().endsWith("SHULKER_BOX")) {
                    iaScavoEsclusi.add(m);
                }
            }
        }
        iaParticella = particella(s, s + ".ai.dig-particle", "block");
        iaSuono = suono(s, s + ".ai.dig-sound", "block.stone.break");
        iaAndatura = intervalloInt(s + ".ai.gait-every-seconds", 4, 9);
        // Gait weights by the keys charge, circle and still, matching AND_ADDOSSO, AND_GIRA and
        // AND_FERMO.
        pesi(s + ".ai.gait-weights", iaPesiAndatura, new String[] {"charge", "circle", "still"},
                new double[] {6, 3, 2});
        String iso = s + ".isolation";
        isoDio = config.getBoolean(iso + ".pause-dio", true);
        isoToglieVisione = config.getBoolean(iso + ".remove-night-vision", true);
        isoVisione = effetto(s, iso + ".night-vision", "night_vision");
        // Cleaned the same way as the teleport commands. The default list holds the same eleven
        // names in a different order.
        for (String c : righe(iso + ".commands", "home", "sethome", "spawn", "warp",
                "tpa", "tpaccept", "tpahere", "tpask", "back", "rtp", "wild")) {
            String pulito = c.trim().toLowerCase(Locale.ROOT);
            if (!pulito.isEmpty()) {
                isoComandi.add(pulito.startsWith("/") ? pulito.substring(1) : pulito);
            }
        }
        isoRientroTp = intervalloInt(iso + ".return-after-teleport-seconds", 10, 20);
        isoATerra = Math.max(0, config.getInt(iso + ".downed-seconds", 20));
        discUccide = config.getBoolean(iso + ".disconnect.kills", true);
        discCancella = config.getBoolean(iso + ".disconnect.clear-inventory", true);
        // The spectator radius is kept inside 0 to 128 and is read from buried.spectators, not
        // from the isolation section.
        spettatoriRaggio = Math.max(0, Math.min(128,
                config.getInt(s + ".spectators.radius", 64)));
        isoFuoco = config.getBoolean(iso + ".fire-safety.enabled", true);
        isoFuocoSalute = Math.max(1, config.getDouble(iso + ".fire-safety.min-health", 6.0));
        // Seconds multiplied by 20 directly, with a minimum of 20 ticks: the default 30 gives 600.
        isoFuocoTick = Math.max(20, config.getInt(iso + ".fire-safety.seconds", 30) * 20);
        isoFuocoEffetto = effetto(s, iso + ".fire-safety.effect", "fire_resistance");
        isoPericoli = config.getBoolean(iso + ".stop-hazards", true);
        String sol = iso + ".solitude";
        solitudine = config.getBoolean(sol + ".enabled", true);
        // The solitude radius is kept inside 8 to 128, and the check interval is at least 1
        // second.
        solRaggio = Math.max(8, Math.min(128, config.getInt(sol + ".radius", 48)));
        solOgni = Math.max(1, config.getInt(sol + ".every-seconds", 2));
        solNascite = config.getBoolean(sol + ".block-spawns", true);
        solDiQualcuno = config.getBoolean(sol + ".spare-player-mobs", true);
        // The defaults are uppercase, but registro lower-cases every name, so VILLAGER resolves
        // the same as villager.
        for (String nome : righe(sol + ".spare-types", "VILLAGER", "ALLAY")) {
            EntityType tipo = registro(RegistryKey.ENTITY_TYPE, s, sol + ".spare-types", nome);
            if (tipo != null) {
                solTipi.add(tipo);
            }
        }
        scia = particella(s, s + ".trail-particle");
        dissolvenza = particella(s, s + ".fade-particle");
        suonoDissolvenza = suono(s, s + ".fade-sound");
        // Placed after every buried, phase, isolation and solitude lookup, all recorded under
        // buried, so an error in any of them switches the whole module off.
        sepolto = attivo(s);

        String ca = "home";
        // The home scan box is clamped: the radius to 2 to 24 and the height to 1 to 16.
        casaRaggio = Math.max(2, Math.min(24, config.getInt(ca + ".radius", 12)));
        casaAltezza = Math.max(1, Math.min(16, config.getInt(ca + ".height", 6)));
        casaLavorati = Math.max(1, config.getInt(ca + ".crafted-blocks", 24));
        casaArrediMinimi = Math.max(1, config.getInt(ca + ".min-furniture", 2));
        // Wildcard defaults such as *_BED and *_DOOR expand to every non-legacy block whose name
        // matches; RESPAWN_ANCHOR is looked up as an exact name.
        materiali(ca, ca + ".signs", casaSegni, true, "*_BED", "RESPAWN_ANCHOR", "*_DOOR");
        materiali(ca, ca + ".furniture", casaArredi, true,
            "CRAFTING_TABLE", "FURNACE", "BLAST_FURNACE", "SMOKER", "CHEST",
            "TRAPPED_CHEST", "BARREL", "ENDER_CHEST", "*SHULKER_BOX", "*ANVIL",
            "ENCHANTING_TABLE", "BOOKSHELF", "CHISELED_BOOKSHELF", "LECTERN", "LOOM",
            "SMITHING_TABLE", "CARTOGRAPHY_TABLE", "FLETCHING_TABLE", "STONECUTTER",
            "GRINDSTONE", "BREWING_STAND", "JUKEBOX");
        casaCacheVoci = Math.max(64, config.getInt(ca + ".cache-entries", 4096));
        casa = attivo(ca);

        tempi = config.getBoolean("timings.enabled", true);
        // Milliseconds to nanoseconds, at least 1 ms: 20 gives 20,000,000, and 0.5 becomes 1 and
        // so 1,000,000.
        tempiAvviso = (long) (Math.max(1, config.getDouble("timings.warn-ms", 20)) * 1_000_000);
        tempiCsvSecondi = Math.max(0, config.getInt("timings.csv-seconds", 0));

        registroAttivo = config.getBoolean("registry.enabled", false);
        registroMassimo = Math.max(100, config.getInt("registry.max", 20000));
        // The save interval in ticks, at least 200: the default 60 seconds gives 1200, while 5
        // seconds gives 100 and is raised to 200.
        salvataggioTick = Math.max(200, secondi("registry.save-seconds", 60));
        datiSecondi = Math.max(1, config.getInt("data.save-interval-seconds", 30));
        // Per-tick budget: at least 0.1 ms and at least one item.
        budgetMs = Math.max(0.1, config.getDouble("budget.ms-per-tick", 2.0));
        budgetElementi = Math.max(1, config.getInt("budget.items-per-tick", 20));
    }

    /**
     * Builds one Fluido from the section named by base. Every lookup records its errors under
     * base, and abilitato is computed last, so those errors switch off only this fluid. lava is
     * true only when base is exactly lava.
     */
    private Fluido fluido(String base) {
        Fluido f = new Fluido();
        f.nome = base;
        f.lava = base.equals("lava");
        f.fascia = fascia(base);
        f.probabilita = config.getDouble(base + ".chance", 0.0025);
        f.cooldown = Math.max(0, config.getInt(base + ".cooldown-seconds", 120));
        f.raggioParete = Math.max(1, config.getInt(base + ".wall-radius", 3));
        // Seconds to ticks through secondi: the default 4 gives 80.
        f.preavvisoTick = secondi(base + ".warning-seconds", 4);
        f.celleMassime = Math.max(1, config.getInt(base + ".max-cells", 2000));
        f.pozzoMassimo = Math.max(0, config.getInt(base + ".max-shaft", 6));
        f.gocciolioTick = secondi(base + ".drip-seconds", 5);
        f.altezzaIniziale = Math.max(1, config.getInt(base + ".start-height", 1));
        // max-height is raised to start-height when it is configured lower.
        f.altezzaMassima = Math.max(f.altezzaIniziale, config.getInt(base + ".max-height", 6));
        f.durataTick = secondi(base + ".duration-seconds", 90);
        f.raggio = Math.max(1, config.getInt(base + ".radius", 10));
        f.tetto = Math.max(1, config.getInt(base + ".block-cap", 1200));
        f.perTick = Math.max(1, config.getInt(base + ".blocks-per-tick", 6));
        f.fluido = materiale(base, base + ".fluid", true);
        f.particella = particella(base, base + ".particle");
        f.suono = suono(base, base + ".sound");
        f.resistenzaTick = secondi(base + ".fire-resistance-seconds", 0);
        // The resistance effect is looked up only when the key is set. Otherwise resistenza stays
        // null without an error, unlike the effects that are required elsewhere.
        if (config.isSet(base + ".resistance-effect")) {
            f.resistenza = effetto(base, base + ".resistance-effect");
        }
        f.abilitato = attivo(base);
        return f;
    }

    /**
     * enabled defaults to true, so a module runs unless it is switched off in the configuration or
     * by an earlier error under the same key.
     */
    private boolean attivo(String chiave) {
        return config.getBoolean(chiave + ".enabled", true) && !spenti.contains(chiave);
    }

    /**
     * min-level defaults to 2 and is kept inside 0 to 3: -1 becomes 0 and 5 becomes 3.
     */
    private int fascia(String base) {
        return Math.max(0, Math.min(3, config.getInt(base + ".min-level", 2)));
    }

    private int secondi(String chiave, int predefinito) {
        // Reads the seconds as a double, converts them to ticks and rounds: 2.5 gives 50, 0.04
        // gives 0.8 rounded to 1, and -3 gives 0.
        return (int) Math.max(0, Math.round(config.getDouble(chiave, predefinito) * 20));
    }

    /** [min, max] da un elenco di due valori; un numero solo vale come intervallo
     *  piatto; altrimenti il predefinito. */
    private double[] intervallo(String chiave, double predMin, double predMax) {
        // With two or more elements only the first two are used. Each falls back to its own
        // default if it is not numeric, and the pair is then sorted: [480, 300] gives {300, 480};
        // with defaults 20 and 40, [x, 10] gives 20 and 10, sorted to {10, 20}.
        List<?> voce = config.getList(chiave);
        if (voce != null && voce.size() >= 2) {
            double a = numero(voce.get(0), predMin);
            double b = numero(voce.get(1), predMax);
            return new double[] {Math.min(a, b), Math.max(a, b)};
        }
        // A one-element list is neither a two-item list nor a Number, so it falls through to the
        // defaults.
        if (config.get(chiave) instanceof Number n) {
            return new double[] {n.doubleValue(), n.doubleValue()};
        }
        return new double[] {predMin, predMax};
    }

    private int[] intervalloInt(String chiave, int predMin, int predMax) {
        double[] estremi = intervallo(chiave, predMin, predMax);
        // Rounds each end after sorting: [3.6, 8] gives {4, 8}.
        return new int[] {(int) Math.round(estremi[0]), (int) Math.round(estremi[1])};
    }

    private static double numero(Object valore, double predefinito) {
        // Only real numbers count; a quoted "5" in YAML is a string and yields the default.
        return valore instanceof Number n ? n.doubleValue() : predefinito;
    }

    /** Pesi per chiave (non per posizione), mai negativi. */
    private void pesi(String chiave, double[] peso, String[] chiavi, double[] predefiniti) {
        ConfigurationSection sez = config.getConfigurationSection(chiave);
        // Fills position i from key chiavi[i], stopping at the shorter of the two arrays. With no
        // section every slot takes its default; with a section, each missing key does. For the f2
        // weights, a section holding only darkness: -2 gives 0, 3, 3, 2, 2, 3.
        for (int i = 0; i < chiavi.length && i < peso.length; i++) {
            peso[i] = Math.max(0, sez == null
                ? predefiniti[i] : sez.getDouble(chiavi[i], predefiniti[i]));
        }
    }

    /** Valori per livello (level-1..3), letti per nome. */
    private void perFascia(String chiave, double[] valori, double[] predefiniti) {
        ConfigurationSection sez = config.getConfigurationSection(chiave);
        for (int f = 1; f <= 3; f++) {
            // Writes only slots 1 to 3. With the defaults used for air and cave-ins, a section
            // holding just level-2: 2.0 gives multipliers 0.5, 2.0 and 1.5.
            valori[f] = sez == null ? predefiniti[f] : sez.getDouble("level-" + f, predefiniti[f]);
        }
    }

    /** Registra l'errore e spegne il modulo. */
    private void errore(String modulo, String percorso, String valore) {
        // Lang formats the message under console.nome-sconosciuto with the path, value and module.
        // Module names are section roots such as air or buried.
        errori.add(Lang.t(null, "console.nome-sconosciuto",
            "percorso", percorso, "valore", valore, "modulo", modulo));
        spenti.add(modulo);
    }

    private Material materiale(String modulo, String chiave, boolean blocco) {
        return materiale(modulo, chiave, blocco, "");
    }

    /** Stringa da config, o il predefinito se manca. */
    private String stringa(String chiave, String predefinito) {
        String letto = config.getString(chiave);
        // Returns predefinito only when getString yields null.
        return letto == null ? predefinito : letto;
    }

    private Material materiale(String modulo, String chiave, boolean blocco,
            String predefinito) {
        // Reads one name and trims it before Material.matchMaterial; blocco chooses between the
        // block check and the item check. On failure the error is recorded and null is returned,
        // so the field is left null.
        String nome = stringa(chiave, predefinito);
        Material m = Material.matchMaterial(nome.trim());
        if (m == null || (blocco ? !m.isBlock() : !m.isItem())) {
            errore(modulo, chiave, nome);
            return null;
        }
        return m;
    }

    private void materiali(String modulo, String chiave, Set<Material> dove,
            boolean soloBlocchi, String... predefiniti) {
        // When the key is not a list, the defaults are used. A default with "*" takes every
        // non-legacy material of the requested kind that it matches, as a wildcard entry of the
        // list below does. Any other is looked up by exact name, without the block or item
        // filter. A default that matches nothing is dropped without an error.
        if (!config.isList(chiave)) {
            for (String nome : predefiniti) {
                if (nome.contains("*")) {
                    Pattern pattern = Regole.jolly(nome);
                    for (Material m : Material.values()) {
                        if (!m.isLegacy() && (soloBlocchi ? m.isBlock() : m.isItem())
                            && pattern.matcher(m.name()).matches()) {
                            dove.add(m);
                        }
                    }
                    continue;
                }
                Material m = Material.matchMaterial(nome);
                if (m != null) {
                    dove.add(m);
                }
            }
            return;
        }
        // An explicit list replaces the defaults entirely, and an empty list leaves the set empty
        // without an error. Each entry is handled on its own: a bad one records an error and
        // switches the module off, but the valid ones are still added.
        for (String voce : config.getStringList(chiave)) {
            // A wildcard entry is matched as a whole name against every non-legacy material of the
            // requested kind; an error is recorded only when nothing matches.
            if (voce.contains("*")) {
                boolean trovato = false;
                Pattern pattern = Regole.jolly(voce);
                for (Material m : Material.values()) {
                    if (!m.isLegacy() && (soloBlocchi ? m.isBlock() : m.isItem())
                        && pattern.matcher(m.name()).matches()) {
                        dove.add(m);
                        trovato = true;
                    }
                }
                if (!trovato) {
                    errore(modulo, chiave, voce);
                }
                continue;
            }
            // An exact entry is trimmed, resolved with Material.matchMaterial and must pass the
            // same block or item filter, unlike exact defaults.
            Material m = Material.matchMaterial(voce.trim());
            if (m == null || (soloBlocchi ? !m.isBlock() : !m.isItem())) {
                errore(modulo, chiave, voce);
                continue;
            }
            dove.add(m);
        }
    }

    /**
     * The two-argument overloads here and below pass an empty default, so their keys have no
     * fallback name. The three-argument overloads supply a registry name that is used when the key
     * is missing.
     */
    private PotionEffectType effetto(String modulo, String chiave) {
        return effetto(modulo, chiave, "");
    }

    private PotionEffectType effetto(String modulo, String chiave, String predefinito) {
        return registro(RegistryKey.MOB_EFFECT, modulo, chiave, stringa(chiave, predefinito));
    }

    private Sound suono(String modulo, String chiave) {
        return suono(modulo, chiave, "");
    }

    private Sound suono(String modulo, String chiave, String predefinito) {
        return registro(RegistryKey.SOUND_EVENT, modulo, chiave,
            stringa(chiave, predefinito));
    }

    private Particle particella(String modulo, String chiave) {
        return particella(modulo, chiave, "");
    }

    private Particle particella(String modulo, String chiave, String predefinito) {
        return registro(RegistryKey.PARTICLE_TYPE, modulo, chiave,
            stringa(chiave, predefinito));
    }

    private DamageType danno(String modulo, String chiave) {
        return danno(modulo, chiave, "");
    }

    private DamageType danno(String modulo, String chiave, String predefinito) {
        return registro(RegistryKey.DAMAGE_TYPE, modulo, chiave,
            stringa(chiave, predefinito));
    }

    private Attribute attributo(String modulo, String chiave) {
        return attributo(modulo, chiave, "");
    }

    private Attribute attributo(String modulo, String chiave, String predefinito) {
        return registro(RegistryKey.ATTRIBUTE, modulo, chiave,
            stringa(chiave, predefinito));
    }

    /** Un elenco da config, o il predefinito se non e' impostato. */
    private List<String> righe(String chiave, String... predefiniti) {
        // Any list, even an empty one, replaces the defaults; a missing or non-list value returns
        // the defaults as an immutable list.
        return config.isList(chiave) ? config.getStringList(chiave) : List.of(predefiniti);
    }

    /** Cerca il nome nel registro; se manca registra l'errore col valore grezzo. */
    private <T extends Keyed> T registro(RegistryKey<T> registro, String modulo,
            String chiave, String grezzo) {
        // Trims and lower-cases the raw name, so " Minecraft:Darkness " becomes
        // minecraft:darkness; an empty result skips the lookup. NamespacedKey.fromString returns
        // null for strings that are not valid keys, and puts a bare name such as darkness in the
        // minecraft namespace.
        String nome = grezzo == null ? "" : grezzo.trim().toLowerCase(Locale.ROOT);
        NamespacedKey chiaveRegistro = nome.isEmpty() ? null : NamespacedKey.fromString(nome);
        // The lookup goes through Paper's RegistryAccess for the requested registry; a key that
        // parses but is not registered also yields null.
        T voce = chiaveRegistro == null
            ? null : RegistryAccess.registryAccess().getRegistry(registro).get(chiaveRegistro);
        // Any null result records the error under modulo and turns that module off. That is why
        // a key read with no default becomes required: leaving it out disables the whole module.
        if (voce == null) {
            errore(modulo, chiave, grezzo);
        }
        return voce;
    }
}
