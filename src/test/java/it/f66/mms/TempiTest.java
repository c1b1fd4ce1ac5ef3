/*
 * Checks the Tempi timing recorder and the Budget work queue. Most tests call them directly and
 * drive time through one-element arrays that the supplier lambdas read, so a test moves the tick
 * or the clock by writing into an array. The first two tests start Banco with settings given as
 * key and value pairs, send scripted lines, and match the console output and tempi.csv. Warnings
 * are caught by an anonymous logger whose handler adds each message to a list.
 */
package it.f66.mms;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TempiTest {

    @TempDir Path dir;

    /** Un logger che mette i messaggi nella lista. */
    private static Logger log(List<String> righe) {
        Logger l = Logger.getAnonymousLogger();
        // Without parent handlers the captured messages stay off the console, and only the handler
        // below receives them.
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            // getMessage is the raw message text, so the tests match it before any formatting.
            @Override public void publish(LogRecord r) { righe.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return l;
    }

    /**
     * The second argument is the text that each warning ends with, as the threshold test checks.
     * The recorder is turned on with a 20 ms threshold.
     */
    private static Tempi tempi(long[] tick, long[] ora, List<String> avvisi) {
        Tempi t = new Tempi(log(avvisi), "/mms tempi", () -> tick[0], () -> ora[0]);
        t.imposta(true, 20);
        return t;
    }

    @Test
    void mmsTempiMostraAzzeraEScriveIlCsv() throws Exception {
        try (var b = Banco.avvia(dir, "timings.warn-ms", 50, "timings.csv-seconds", 1)) {
            var out = b.fa("join Bob op", "tick 25", "/mms tempi");
            Banco.vede(out, "[console] Timings (warning above 50 ms):");
            Banco.vede(out, "[console] Measured ticks: ");
            Banco.vede(out, "[console] Queue: ", "done; registry ");
            Banco.vede(out, "[console] mms-giro x", " avg ");
            List<String> csv = Files.readAllLines(dir.resolve("plugins/MMS/tempi.csv"));
            assertEquals("ms_epoch;voce;chiamate;totale_ms;peggiore_ms", csv.get(0));
            // CSV rows are checked only by shape: an integer time, the label, a call count, then
            // total and worst in ms with three decimals. The _tick row adds three counts of slow
            // ticks.
            assertTrue(csv.stream().anyMatch(r -> r.matches("\\d+;mms-giro;\\d+;\\d+\\.\\d{3};\\d+\\.\\d{3}")), csv::toString);
            assertTrue(csv.stream().anyMatch(r -> r.matches("\\d+;_tick;\\d+;\\d+\\.\\d{3};\\d+\\.\\d{3};\\d+;\\d+;\\d+")), csv::toString);
            // The timings form reaches the same command as tempi. After the reset there is nothing
            // left to show.
            Banco.vede(b.fa("/mms timings reset"), "[console] Timings reset.");
            Banco.vede(b.fa("/mms tempi"), "[console] Nothing measured yet.");
        }
    }

    @Test
    void aTempiSpentiNienteMisureNeCsv() throws Exception {
        try (var b = Banco.avvia(dir, "timings.enabled", false, "timings.csv-seconds", 1)) {
            var out = b.fa("join Bob op", "tick 25", "/mms tempi");
            Banco.vede(out, "[console] Timings are off");
            // With timings off, no CSV file appears even with a 1-second interval.
            assertFalse(Files.exists(dir.resolve("plugins/MMS/tempi.csv")));
        }
    }

    @Test
    void leFasiAnnidateContanoUnaVoltaNelTick() {
        long[] tick = {1}, ora = {0};
        Tempi t = new Tempi(log(new ArrayList<>()), "c", () -> tick[0], () -> ora[0]);
        // Before imposta the recorder is off: inizio gives 0, and fine with that value leaves no
        // entry, so spento never shows up in voci.
        assertEquals(0, t.inizio());
        t.fine("spento", 0);
        t.imposta(true, 20);
        // With two phases open the depth is 2. Only the outer phase adds to the tick, so somma
        // ends equal to the total of fuori.
        long fuori = t.inizio(), dentro = t.inizio();
        assertEquals(2, t.profondita());
        t.fine("dentro", dentro);
        t.fine("fuori", fuori);
        // This phase stays open on tick 1. The first inizio on tick 2 finds the depth reset, so
        // the depth is 1, not 2.
        t.inizio();
        tick[0] = 2;
        t.inizio();
        assertEquals(1, t.profondita());
        // Closing the ticks here counts a single tick.
        t.allineaTick(3);
        assertEquals(List.of("dentro", "fuori"), List.copyOf(t.voci.keySet()));
        assertEquals(1, t.tickContati);
        assertEquals(t.voci.get("fuori").totale, t.somma);
    }

    @Test
    void iTickSiContanoSopraLeSoglieEIlCsvSvuotaIlBlocco() {
        long[] tick = {1}, ora = {0};
        Tempi t = tempi(tick, ora, new ArrayList<>());
        t.allineaTick(1);
        t.registra("a", 2_000_000, true);
        t.registra("b", 6_000_000, true);
        t.registra("c", 30_000_000, false);
        t.allineaTick(2);
        t.registra("a", 25_000_000, true);
        t.allineaTick(3);
        // Tick 1 has a + b = 2 + 6 = 8 ms, while c is passed false and stays out of the tick. Tick
        // 2 is 25 ms. That gives 2 ticks, sum 33 ms and worst 25 ms; both ticks are above 1 and 5
        // ms, and only tick 2 is above 20 ms.
        assertArrayEquals(new long[]{2, 33_000_000, 25_000_000, 2, 2, 1},
                new long[]{t.tickContati, t.somma, t.tickPeggiore, t.sopra1, t.sopra5, t.sopra20});
        // c still gets its own row. The _tick row ends with the counts above 1, 5 and 20 ms.
        assertEquals("7;a;2;27.000;25.000\n7;b;1;6.000;6.000\n7;c;1;30.000;30.000\n7;_tick;2;33.000;25.000;2;2;1\n", t.righeCsv(7));
        // Writing rows starts a new empty block. voci keeps its running totals, as the chiamate
        // check below shows.
        assertEquals("8;_tick;0;0.000;0.000;0;0;0\n", t.righeCsv(8));
        assertEquals(2, t.voci.get("a").chiamate);
        t.registra("a", 9_000_000, true);
        // azzera also drops the 9 ms still open on tick 3, so closing at tick 4 counts nothing.
        t.azzera();
        t.allineaTick(4);
        assertEquals(0, t.tickContati);
        assertTrue(t.voci.isEmpty());
    }

    @Test
    void oltreLaSogliaUnAvvisoAlMinutoPerVoce() {
        long[] tick = {1}, ora = {1_000_000};
        List<String> avvisi = new ArrayList<>();
        Tempi t = tempi(tick, ora, avvisi);
        t.imposta(true, 5);
        assertEquals(5, t.sogliaMs());
        // The threshold is inclusive: 6 ms and 5 ms warn, and 4.999999 ms does not. A second lento
        // within the same minute stays silent. Each label has its own minute, so altro still
        // warns.
        t.registra("lento", 6_000_000, true);
        t.registra("lento", 9_000_000, true);
        t.registra("altro", 5_000_000, true);
        t.registra("svelto", 4_999_999, true);
        // After 60,000 ms more on the clock, lento may warn again.
        ora[0] += 60_000;
        t.registra("lento", 7_000_000, true);
        assertEquals(3, avvisi.size(), avvisi::toString);
        assertTrue(avvisi.get(0).startsWith("lento: 6") && avvisi.get(0).endsWith("(/mms tempi)"), avvisi.get(0));
        assertTrue(avvisi.get(1).startsWith("altro: 5") && avvisi.get(2).startsWith("lento: 7"), avvisi::toString);
        // A threshold of 0.5 ms is reported as 1.
        t.imposta(true, 0.5);
        assertEquals(1, t.sogliaMs());
    }

    @Test
    void ilBudgetRispettaElementiEOrdineDellaCoda() {
        List<String> fatti = new ArrayList<>();
        // The limits are 2 ms and 3 tasks per round. The nanosecond clock stays at 0, so only the
        // task count stops a round here.
        Budget b = new Budget(log(new ArrayList<>()), 2.0, 3, tempi(new long[1], new long[1], new ArrayList<>()), "budget", () -> 0);
        for (String n : List.of("a", "b", "c", "d", "e")) b.accoda(n, () -> fatti.add(n));
        // Queuing a name that is already waiting replaces its task in place, so B runs where b
        // stood, not at the end.
        b.accoda("b", () -> fatti.add("B"));
        // r queues itself again while it runs. The new copy waits for the next round, so each
        // round runs r once.
        b.accoda("r", new Runnable() { public void run() { fatti.add("r"); b.accoda("r", this); } });
        b.giro();
        // Round one stops after three tasks, leaving d, e and r waiting.
        assertEquals(List.of("a", "B", "c"), fatti);
        assertEquals(3, b.inAttesa());
        b.giro();
        assertEquals(List.of("a", "B", "c", "d", "e", "r"), fatti);
        b.giro();
        assertEquals(7, fatti.size());
        b.accoda("x", () -> fatti.add("x"));
        // svuota runs what is waiting, r and x. The r that re-queues itself meanwhile is not run
        // again, so smaltiti counts 9 tasks in all.
        b.svuota();
        assertEquals(List.of("r", "x"), fatti.subList(7, 9));
        assertEquals(9, b.smaltiti());
    }

    @Test
    void ilBudgetSiFermaAiMillisecondiEDiceDelLavoroLento() {
        long[] ns = {0};
        List<String> avvisi = new ArrayList<>(), fatti = new ArrayList<>();
        Budget b = new Budget(log(avvisi), 2.0, 20, tempi(new long[1], new long[1], new ArrayList<>()), "budget", () -> ns[0]);
        b.accoda("lento", () -> { fatti.add("lento"); ns[0] += 25_000_000; });
        b.accoda("altro", () -> fatti.add("altro"));
        // lento moves the clock 25 ms, past the 2 ms limit, so altro waits. The one warning names
        // lento and its 25 ms.
        b.giro();
        assertEquals(List.of("lento"), fatti);
        assertEquals(1, avvisi.size());
        assertTrue(avvisi.get(0).contains("'lento'") && avvisi.get(0).contains("25"), avvisi.get(0));
        b.accoda("rotto", () -> { throw new IllegalStateException(); });
        for (String n : List.of("p", "q", "s")) b.accoda(n, () -> { fatti.add(n); ns[0] += 1_200_000; });
        // altro takes no time, and rotto throws without ending the round. p brings the clock to
        // 1.2 ms and q to 2.4 ms, which is past 2, so s is left waiting. One more warning is
        // logged in this round.
        b.giro();
        assertEquals(List.of("lento", "altro", "p", "q"), fatti);
        assertEquals(2, avvisi.size());
        assertEquals(1, b.inAttesa());
    }
}
