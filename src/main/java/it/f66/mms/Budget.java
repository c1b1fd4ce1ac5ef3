/*
 * Runs named jobs a few at a time on each server tick, within a nanosecond deadline and a cap on
 * how many jobs run. The plugin constructor schedules giro every tick, and ferma cancels that
 * schedule. accoda stores each job in a map by name and keeps arrival order in a deque. giro and
 * svuota both take names from the deque and the job from the map, then run it through esegui,
 * which catches failures. Each giro is timed under voce, and single jobs over the slow threshold
 * are reported.
 */
package it.f66.mms;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Smaltisce un carico di lavoro a ogni tick, limitando tempo ed elementi per giro. */
final class Budget {
    private final Logger log;
    private final Tempi tempi;
    private final String voce;
    private final LongSupplier nanoOrologio;
    private long nanosPerTick;
    private int elementiPerTick;
    private final Map<String, Runnable> lavori = new HashMap<>();
    final ArrayDeque<String> ordine = new ArrayDeque<>();
    private long smaltiti;
    /**
     * Starting at Long.MIN_VALUE / 2 lets the first warning pass the 60-second check without the
     * subtraction overflowing.
     */
    private long ultimoAvviso = Long.MIN_VALUE / 2;
    private long ultimoAvvisoLento = Long.MIN_VALUE / 2;
    private BukkitTask compito;
    Budget(Plugin plugin, double ms, int elementi, Tempi tempi, String voce) {
        this(plugin.getLogger(), ms, elementi, tempi, voce, System::nanoTime);
        compito = Bukkit.getScheduler().runTaskTimer(plugin, this::giro, 1, 1);
    }

    Budget(Logger log, double ms, int elementi, Tempi tempi, String voce, LongSupplier nanoOrologio) {
        this.log = log;
        this.tempi = tempi;
        this.voce = voce;
        this.nanoOrologio = nanoOrologio;
        imposta(ms, elementi);
    }

    /** Applica subito i valori di config: nessun riavvio necessario. */
    void imposta(double ms, int elementi) {
        // The limit is never below 0.1 ms; for example, ms 2.5 gives 2_500_000 ns.
        nanosPerTick = (long) (Math.max(0.1, ms) * 1_000_000.0);
        elementiPerTick = Math.max(1, elementi);
    }

    void accoda(String nome, Runnable lavoro) {
        // Queuing a name that is still pending replaces its job but keeps its place in the order,
        // so no name is queued twice.
        if (lavori.put(nome, lavoro) == null) ordine.add(nome);
    }

    int inAttesa() { return lavori.size(); }

    long smaltiti() { return smaltiti; }

    void giro() {
        if (ordine.isEmpty()) return;
        long inizio = tempi.inizio();
        try {
            long ora = nanoOrologio.getAsLong();
            long scadenza = ora + nanosPerTick;
            // Only the names present at entry are visited, so jobs queued while this loop runs
            // wait for the next giro.
            int giri = ordine.size();
            int fatti = 0;
            while (fatti < elementiPerTick && giri-- > 0) {
                String nome = ordine.poll();
                if (nome == null) break;
                Runnable lavoro = lavori.remove(nome);
                // A name with no job is dropped and is not counted toward the cap.
                if (lavoro == null) continue;
                fatti++;
                esegui(nome, lavoro);
                long poi = nanoOrologio.getAsLong();
                segnalaLento(nome, poi - ora);
                ora = poi;
                // Comparing the difference keeps the check correct if nanoTime wraps. The check
                // comes after the job, so at least one job runs each giro.
                if (poi - scadenza >= 0) break;
            }
            smaltiti += fatti;
        } finally {
            tempi.fine(voce, inizio);
        }
    }

    void svuota() {
        // The loop works on a copy, so jobs queued while these run stay in ordine for a later
        // giro.
        ArrayDeque<String> coda = new ArrayDeque<>(ordine);
        ordine.clear();
        for (String nome : coda) {
            Runnable lavoro = lavori.remove(nome);
            if (lavoro == null) continue;
            smaltiti++;
            esegui(nome, lavoro);
        }
    }

    void ferma() {
        if (compito != null) { compito.cancel(); compito = null; }
    }

    /** Avvisa, al massimo una volta al minuto, quando un singolo lavoro supera da solo la soglia. */
    private void segnalaLento(String nome, long durata) {
        if (!tempi.acceso()) return;
        long sogliaMs = tempi.sogliaMs();
        // The threshold is in ms and is turned into ns here; a threshold of 0 or less turns the
        // check off.
        if (sogliaMs <= 0 || durata < sogliaMs * 1_000_000L) return;
        long ora = System.currentTimeMillis();
        if (ora - ultimoAvvisoLento < 60_000L) return;
        ultimoAvvisoLento = ora;
        log.warning(voce + Lang.di(": il lavoro '" + nome + "' ha preso " + durata / 1_000_000L
                        + " ms da solo (soglia " + sogliaMs + ")",
                ": the job '" + nome + "' took " + durata / 1_000_000L
                        + " ms by itself (threshold " + sogliaMs + ")"));
    }

    private void esegui(String nome, Runnable lavoro) {
        try {
            lavoro.run();
        } catch (Throwable e) {
            long ora = System.currentTimeMillis();
            // Any further failure within a minute of the last logged one is swallowed without a
            // log.
            if (ora - ultimoAvviso < 60_000L) return;
            ultimoAvviso = ora;
            log.log(Level.WARNING, voce + Lang.di(": il lavoro '" + nome + "' e' saltato",
                    ": the job '" + nome + "' failed"), e);
        }
    }
}
