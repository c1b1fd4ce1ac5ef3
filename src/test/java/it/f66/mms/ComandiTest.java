/*
 * Drives the plug-in's commands, chat replies, action bar and tab completion through Banco's
 * console lines, then checks what each player or the console was shown. Every test starts a fresh
 * Banco in its own JUnit temporary folder and closes it by try-with-resources. GALLERIA opens the
 * underground space the players are teleported into, and nonVede is the negative of Banco.vede.
 */
package it.f66.mms;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComandiTest {

    @TempDir Path dir;

    /**
     * Box of air around y -30 that the tests teleport players into; the gas test's break at z 9 is
     * one block past its far end.
     */
    private static final String GALLERIA = "fill -2 -30 -2 2 -28 8 air";

    /**
     * Fails only when one single line holds every piece; a line with just some of the pieces still
     * passes.
     */
    private static void nonVede(List<String> righe, String... pezzi) {
        assertFalse(Banco.c(righe, pezzi), () -> "a line with " + List.of(pezzi) + " in:\n" + String.join("\n", righe));
    }

    @Test
    void laSpiegazioneDelBuioUnaVoltaPerGiocatoreEIlTitoloNonSubito() throws Exception {
        // With a 4-second cooldown, Bob's second descent comes only 40 ticks after his first title
        // and gets none, while his third comes after 80 more ticks above ground and shows it
        // again.
        try (var b = Banco.avvia(dir, "darkness.title-cooldown-seconds", 4)) {
            var out = b.fa("join Bob op", "join Alice op", GALLERIA, "tp Bob 0 -30 0", "tick 40");
            Banco.vede(out, "[title Bob] Darkness");
            Banco.vede(out, "[chat Bob] Deep down the dark");
            out = b.fa("tp Bob 0.5 64 0.5", "tick 20", "tp Bob 0 -30 0", "tick 20");
            nonVede(out, "[title Bob] Darkness");
            // The title is held back, yet the darkness state in minatori, keyed by Bob's UUID, is
            // still set.
            assertTrue(b.mms().minatori.get(b.giocatore("Bob").getUniqueId()).alBuio);
            out = b.fa("tp Bob 0.5 64 0.5", "tick 80", "tp Bob 0 -30 0", "tp Alice 1 -30 0", "tick 20");
            Banco.vede(out, "[title Bob] Darkness");
            // The chat explanation is given once per player: Bob already had it, and Alice gets it
            // on her first time down.
            nonVede(out, "[chat Bob] Deep down the dark");
            Banco.vede(out, "[chat Alice] Deep down the dark");
        }
    }

    @Test
    void mmsOkZittisceLaRicettaSoloPerChiLoDice() throws Exception {
        try (var b = Banco.avvia(dir)) {
            // The reminder is silenced only for the player who typed /mms ok; Alice, underground
            // beside Bob, still gets it.
            Banco.vede(b.fa("join Bob", "join Alice", "Bob: /mms ok"), "[chat Bob] OK, no more recipe reminders.");
            var out = b.fa(GALLERIA, "tp Bob 0 -30 0", "tp Alice 1 -30 0", "tick 40");
            Banco.vede(out, "[chat Alice] Short of air?");
            nonVede(out, "[chat Bob] Short of air?");
        }
    }

    @Test
    void ilPreavvisoLampeggiaNellaBarraDiChiEVicino() throws Exception {
        try (var b = Banco.avvia(dir)) {
            // The warning goes only to the player near the armed spot; Alice stays where she
            // joined.
            var out = b.fa("join Bob op", "join Alice op", GALLERIA, "tp Bob 0 -30 0",
                    "/mms arma gas Bob", "break Bob 0 -29 9", "tick 30");
            Banco.vede(out, "[actionbar Bob] ! A hiss from the rock !");
            nonVede(out, "[actionbar Alice]");
        }
    }

    @Test
    void leParoleValgonoInEntrambeLeLingueEComeTradotte() throws Exception {
        // A user lang/en.yml renames one command word and one event name; both the Italian word
        // and the new one must work, and the listing must show the new event name.
        Banco.scrivi(dir, "lang/en.yml", "parole:\n  pulisci: sweep\navvenimenti:\n  occhi: peepers\n");
        try (var b = Banco.avvia(dir)) {
            Banco.vede(b.fa("/mms zona elenco"), "[console] No zones.");
            Banco.vede(b.fa("/mms sweep"), "[console] Cleanup: 0 blocks removed");
            Banco.vede(b.fa("/mms pulisci"), "[console] Cleanup: 0 blocks removed");
            Banco.vede(b.fa("/mms tempi azzera"), "[console] Timings reset.");
            Banco.vede(b.fa("/mms event"), "[console] ", "peepers, cracks", "blackout");
            // An unknown word answers with the usage text.
            Banco.vede(b.fa("/mms boh"), "[console] /mms recipe");
            // voce matches ignoring case and accents and gives null when nothing matches;
            // avvenimento resolves the English, Italian and user names to the same number, and
            // gives a negative value for an unknown name.
            assertEquals("perche", Comandi.voce("Perché", List.of("info", "perche")));
            assertNull(Comandi.voce("cleanup", List.of("info", "perche")));
            for (String nome : List.of("eyes", "OCCHI", "peepers")) assertEquals(8, Comandi.avvenimento(nome), nome);
            assertTrue(Comandi.avvenimento("blackout") < 0);
        }
    }

    @Test
    void ilCompletamentoElencaLeParoleGiuste() throws Exception {
        try (var b = Banco.avvia(dir)) {
            // Completion depends on who asks: Alice is not op, so /mms info completes to nothing
            // for her.
            b.fa("join Bob op", "join Alice", "join Carl");
            Banco.vede(b.fa("complete Bob /mms zona "), "[complete] add remove list");
            Banco.vede(b.fa("complete Bob /mms arma CA"), "[complete] cave-in");
            Banco.vede(b.fa("complete Bob /mms event Bob e"), "[complete] eyes extra");
            Banco.vede(b.fa("complete Bob /mms event Bob eyes "), "[complete] 1 2 3");
            Banco.vede(b.fa("complete Bob /mms timings "), "[complete] reset");
            Banco.vede(b.fa("complete Bob /mmi C"), "[complete] Carl");
            assertEquals(List.of("[complete] "), b.fa("complete Alice /mms info "));
        }
    }

    @Test
    void mmsRitiraChiudeGliIncontri() throws Exception {
        try (var b = Banco.avvia(dir)) {
            b.fa("join Bob op", GALLERIA, "tp Bob 0 -30 0", "tick 20");
            // An unknown name is refused; then /mms avv starts one encounter on Bob, which ritira
            // tutti counts and ends, leaving sepolto with no encounter for him.
            Banco.vede(b.fa("/mms ritira Nessuno"), "[console] Player Nessuno is not online.");
            Banco.vede(b.fa("/mms avv Bob sounds"), "[console] Event sounds started for Bob.");
            Banco.vede(b.fa("complete Bob /mms recall "), "[complete] all Bob");
            var out = b.fa("/mms ritira tutti");
            Banco.vede(out, "[console] Recalled 1 encounter(s).");
            Banco.vede(out, "[chat Bob] ");
            assertNull(b.mms().sepolto.incontro(b.giocatore("Bob")));
        }
    }
}
