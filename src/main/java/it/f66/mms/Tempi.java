package it.f66.mms;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Misura dei tempi, attivabile. Le fasi ({@link #inizio()}/{@link #fine(String, long)}) si
 * annidano; alla chiusura di una fase a profondita' zero il tempo si somma al tick in corso.
 * Tiene i totali per tick e per voce, piu' un accumulatore corrente ({@code cXxx}) che viene
 * scritto su {@code tempi.csv} e azzerato a ogni scrittura. Da spento {@link #inizio} torna 0
 * e {@link #fine} non registra nulla.
 */
final class Tempi {

    /** Intestazione del CSV, scritta solo quando il file non esiste ancora. */
    static final String INTESTAZIONE_CSV =
            "ms_epoch;voce;chiamate;totale_ms;peggiore_ms\n";

    /** L'errore di scrittura del CSV si segnala una volta sola. */
    private static boolean avvisatoCsv;

    private final Logger log;
    private final String comando;
    private final LongSupplier tickAttuale;
    private final LongSupplier orologioMs;

    private boolean acceso;

    /** Totali di una voce: complessivi e correnti (azzerati a ogni scrittura CSV). */
    static final class Voce {
        long chiamate, totale, peggiore;
        long cChiamate, cTotale, cPeggiore;
        /**
         * Half of Long.MIN_VALUE keeps ora - ultimoAvviso from overflowing. The first slow call
         * therefore always warns.
         */
        long ultimoAvviso = Long.MIN_VALUE / 2;
    }

    private long sogliaNanos = 20_000_000L;
    private BukkitTask compitoCsv;

    final Map<String, Voce> voci = new LinkedHashMap<>();
    /**
     * MIN_VALUE means no tick seen yet, and chiudiTick skips it.
     */
    private long tick = Long.MIN_VALUE;
    private int profondita;
    private long sommaTick;
    long tickContati, somma, tickPeggiore;
    long sopra1, sopra5, sopra20; // tick sopra 1, 5 e 20 ms
    // gli stessi contatori di tick, per il blocco corrente del CSV
    private long cTickContati, cSomma, cTickPeggiore, cSopra1, cSopra5, cSopra20;

    Tempi(Logger log, String comando, LongSupplier tickAttuale, LongSupplier orologioMs) {
        this.log = log;
        this.comando = comando;
        this.tickAttuale = tickAttuale;
        this.orologioMs = orologioMs;
    }

    /** Istanza legata al tick e al logger di Bukkit. */
    static Tempi di(Plugin plugin, String comando) {
        return new Tempi(plugin.getLogger(), comando,
                () -> Bukkit.getCurrentTick(), System::currentTimeMillis);
    }

    /** Accende o spegne la misura e imposta la soglia di avviso in ms (minimo 1 ms). */
    void imposta(boolean acceso, double sogliaMs) {
        this.acceso = acceso;
        // Floored at 1 ms and truncated to whole nanoseconds. For example 0.5 becomes 1_000_000.
        this.sogliaNanos = (long) (Math.max(1, sogliaMs) * 1_000_000);
    }

    boolean acceso() {
        return acceso;
    }

    long sogliaMs() {
        // Integer division, so 1.5 ms reads back as 1.
        return sogliaNanos / 1_000_000L;
    }

    int profondita() {
        return profondita;
    }

    /**
     * Apre una misura. Ritorna 0 se la misura e' spenta; altrimenti allinea il tick corrente,
     * scende di un livello e ritorna l'istante d'inizio.
     */
    long inizio() {
        if (!acceso) {
            return 0L;
        }
        // The tick is aligned before the depth goes up, so a new tick starts from depth zero.
        allineaTick(tickAttuale.getAsLong());
        profondita++;
        return System.nanoTime();
    }

    /** Chiude una misura aperta con {@link #inizio}; con inizio 0 non registra nulla. */
    void fine(String voce, long inizio) {
        if (inizio == 0L) {
            return;
        }
        long durata = System.nanoTime() - inizio;
        // allineaTick may have zeroed the depth while this phase was open. The guard keeps it from
        // going negative.
        if (profondita > 0) {
            profondita--;
        }
        // Nested phases still count in their own entry, but are not added twice to the tick total.
        registra(voce, durata, profondita == 0); // nel totale del tick solo le fasi esterne
    }

    /** Avvolge il runnable in una misura sotto la voce data. */
    Runnable misura(String voce, Runnable interno) {
        return () -> {
            long inizio = inizio();
            try {
                interno.run();
            } finally {
                // In finally, so an exception still closes the depth level.
                fine(voce, inizio);
            }
        };
    }

    /** Se il tick e' cambiato chiude quello precedente e riparte da profondita' zero. */
    void allineaTick(long nuovoTick) {
        if (nuovoTick == tick) {
            return;
        }
        chiudiTick();
        tick = nuovoTick;
        profondita = 0; // una misura rimasta aperta non si trascina nel nuovo tick
    }

    void registra(String voce, long durataNanos, boolean zeroProfondita) {
        if (zeroProfondita) {
            // The tick sum is only closed when a later tick is aligned. The last tick is not
            // counted until then.
            sommaTick += durataNanos;
            somma += durataNanos;
            cSomma += durataNanos;
        }
        Voce v = voci.computeIfAbsent(voce, k -> new Voce());
        v.chiamate++;
        v.totale += durataNanos;
        if (durataNanos > v.peggiore) {
            v.peggiore = durataNanos;
        }
        v.cChiamate++;
        v.cTotale += durataNanos;
        if (durataNanos > v.cPeggiore) {
            v.cPeggiore = durataNanos;
        }
        if (durataNanos >= sogliaNanos) {
            long ora = orologioMs.getAsLong();
            if (ora - v.ultimoAvviso >= 60_000L) { // al massimo un avviso al minuto per voce
                v.ultimoAvviso = ora;
                log.warning(String.format(Lang.locale(),
                        Lang.di("%s: %.1f ms in un colpo solo (%s)", "%s: %.1f ms in a single go (%s)"), voce, durataNanos / 1e6, comando));
            }
        }
    }

    private void chiudiTick() {
        long t = sommaTick;
        sommaTick = 0;
        // A tick with no outer phase adds nothing to the tick counters.
        if (tick == Long.MIN_VALUE || t == 0) {
            return; // nessun tick precedente o nessun tempo misurato
        }
        tickContati++;
        cTickContati++;
        if (t > tickPeggiore) {
            tickPeggiore = t;
        }
        if (t > cTickPeggiore) {
            cTickPeggiore = t;
        }
        // Thresholds are in nanoseconds: 1, 5 and 20 ms.
        if (t >= 1_000_000L) {
            sopra1++;
            cSopra1++;
        }
        if (t >= 5_000_000L) {
            sopra5++;
            cSopra5++;
        }
        if (t >= 20_000_000L) {
            sopra20++;
            cSopra20++;
        }
    }

    // ------------------------------------------------------------------
    // Lo storico su disco
    // ------------------------------------------------------------------

    /**
     * Una riga per ogni voce chiamata nel blocco corrente e una riga {@code _tick} coi totali di
     * tick (compresi i conteggi sopra 1/5/20 ms); poi azzera il blocco corrente. Le voci senza
     * chiamate vengono saltate.
     */
    String righeCsv(long epochMs) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Voce> e : voci.entrySet()) {
            Voce v = e.getValue();
            if (v.cChiamate == 0) {
                continue;
            }
            out.append(epochMs).append(';').append(e.getKey())
                    .append(';').append(v.cChiamate)
                    .append(';').append(ms(v.cTotale))
                    .append(';').append(ms(v.cPeggiore)).append('\n');
            // The current block is reset once written, so each line covers only one period.
            v.cChiamate = v.cTotale = v.cPeggiore = 0;
        }
        // The _tick row carries three more fields than the header: the counts over 1, 5 and 20 ms.
        out.append(epochMs).append(";_tick;").append(cTickContati)
                .append(';').append(ms(cSomma))
                .append(';').append(ms(cTickPeggiore))
                .append(';').append(cSopra1)
                .append(';').append(cSopra5)
                .append(';').append(cSopra20).append('\n');
        cTickContati = cSomma = cTickPeggiore = 0;
        cSopra1 = cSopra5 = cSopra20 = 0;
        return out.toString();
    }

    /** Avvia (o ferma, con {@code secondi <= 0}) la scrittura periodica di {@code tempi.csv}
     * nella cartella del plugin. */
    void csv(Plugin plugin, int secondi) {
        // A previous timer is cancelled first, so repeated calls never stack writers.
        if (compitoCsv != null) {
            compitoCsv.cancel();
            compitoCsv = null;
        }
        if (secondi <= 0) {
            return;
        }
        Path file = plugin.getDataFolder().toPath().resolve("tempi.csv");
        // 20 ticks per second. For example 30 s gives 600 ticks.
        long periodoTick = secondi * 20L;
        compitoCsv = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // While off, the current block is neither written nor reset.
            if (!acceso) {
                return;
            }
            // righe raccolte sul thread principale, scrittura in asincrono
            String righe = righeCsv(System.currentTimeMillis());
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> scrivi(log, file, righe));
        }, periodoTick, periodoTick);
    }

    /**
     * Static and synchronized, so appends from any instance never interleave.
     */
    private static synchronized void scrivi(Logger log, Path file, String righe) {
        try {
            Files.createDirectories(file.getParent());
            // The header goes only into a file that does not exist yet.
            boolean nuovo = !Files.exists(file);
            Files.writeString(file, (nuovo ? INTESTAZIONE_CSV : "") + righe,
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            if (!avvisatoCsv) {
                avvisatoCsv = true;
                log.warning(Lang.di("tempi.csv non scritto: ", "tempi.csv not written: ") + e);
            }
        }
    }

    String riassunto() {
        return String.format(Lang.locale(),
                Lang.di("Tick con misure: %d, media %.2f ms, peggiore %.1f ms, sopra 1/5/20 ms: %d/%d/%d", "Measured ticks: %d, average %.2f ms, worst %.1f ms, over 1/5/20 ms: %d/%d/%d"),
                tickContati, tickContati == 0 ? 0.0 : somma / 1e6 / tickContati,
                tickPeggiore / 1e6, sopra1, sopra5, sopra20);
    }

    /** Il riassunto dei tick, poi le voci in ordine di tempo totale decrescente. */
    List<String> resoconto() {
        List<String> righe = new ArrayList<>();
        righe.add(riassunto());
        List<Map.Entry<String, Voce>> ordine = new ArrayList<>(voci.entrySet());
        ordine.sort((a, b) -> Long.compare(b.getValue().totale, a.getValue().totale));
        for (Map.Entry<String, Voce> e : ordine) {
            Voce v = e.getValue();
            righe.add(String.format(Lang.locale(),
                    Lang.di("%s: %d volte, media %.3f ms, peggiore %.1f ms, totale %.0f ms", "%s: %d times, average %.3f ms, worst %.1f ms, total %.0f ms"), e.getKey(), v.chiamate,
                    v.totale / 1e6 / Math.max(1, v.chiamate), v.peggiore / 1e6, v.totale / 1e6));
        }
        return righe;
    }

    /** Azzera voci e contatori, compresi quelli del blocco corrente e del tick in corso. */
    void azzera() {
        voci.clear();
        tickContati = somma = tickPeggiore = sopra1 = sopra5 = sopra20 = 0;
        cTickContati = cSomma = cTickPeggiore = cSopra1 = cSopra5 = cSopra20 = 0;
        // The open tick's partial sum is dropped, but the tick and the depth stay as they are.
        sommaTick = 0;
    }

    /** Millisecondi con tre decimali e punto decimale, indipendenti dalla lingua. */
    private static String ms(long nanos) {
        // Locale.ROOT keeps a dot as the decimal mark, so a comma-decimal locale cannot blur the
        // ';' fields.
        return String.format(Locale.ROOT, "%.3f", nanos / 1e6);
    }
}
