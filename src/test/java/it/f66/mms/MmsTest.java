package it.f66.mms;

import static it.f66.mms.Banco.vede;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** I lavori della classe principale sull'host stand-in: avvio, comandi, il minatore in galleria. */
class MmsTest {

    @TempDir
    Path dir;

    private static Minatore minatore(Banco b, String nome) {
        return b.mms().minatori.get(b.giocatore(nome).getUniqueId());
    }

    @Test
    void siAvviaSenzaErrori() throws Exception {
        try (var b = Banco.avvia(dir)) {
            assertFalse(Banco.c(b.uscita, "SEVERE"), () -> String.join("\n", b.uscita));
            vede(b.uscita, "[log MMS] INFO", "modules off: none", "Dio: yes", "WorldGuard: yes");
            assertTrue(b.mms().cfg.spenti.isEmpty(), () -> "off: " + b.mms().cfg.spenti);
        }
    }

    @Test
    void ogniComandoRispondeAllAmministratore() throws Exception {
        try (var b = Banco.avvia(dir)) {
            b.fa("join Bob op");
            String[][] casi = {
                {"/mms", "/mms recipe - the air tank book"}, {"/mms info Bob", "Mine: no"},
                {"/mms why Bob", "Why, for Bob"}, {"/mms arm gas Bob", "Armed gas for Bob"},
                {"/mms event Bob", "Use: /mms event"}, {"/mms recall", "No encounter to recall"},
                {"/mms zone list", "No zones."}, {"/mms timings", "Timings"}, {"/mms cleanup", "Cleanup:"},
                {"/mms reload", "Configuration reloaded."}, {"/mmi Bob", "--- MMS: Bob ---"},
                {"/mmp Bob", "Why, for Bob"}};
            for (String[] c : casi) vede(b.fa("Bob: " + c[0]), "[chat Bob] " + c[1]);
            vede(b.fa("/mmi"), "[console] Only a player can do this here.");
        }
    }

    @Test
    void ilGiocatoreHaRicettaEOkMaNonIComandiDiServizio() throws Exception {
        try (var b = Banco.avvia(dir)) {
            b.fa("join Ann");
            vede(b.fa("Ann: /mms recipe"), "[chat Ann] Here is the air tank book.");
            assertEquals(Material.WRITTEN_BOOK, b.giocatore("Ann").getInventory().getItemInMainHand().getType());
            vede(b.fa("Ann: /mms ok"), "[chat Ann] OK, no more recipe reminders.");
            vede(b.fa("Ann: /mms ok"), "[chat Ann] Recipe reminders are off already.");
            for (String c : List.of("/mms info", "/mms reload", "/mms arm gas Ann", "/mms"))
                vede(b.fa("Ann: " + c), "[chat Ann] Unknown command. Try /mms recipe");
            assertFalse(Banco.c(b.fa("Ann: /mmi Ann", "Ann: /mmp Ann"), "MMS: Ann"));
            vede(b.fa("/mms recipe"), "[console] Only a player can do this here.");
        }
    }

    @Test
    void ilCompletamentoProponeLeParoleGiuste() throws Exception {
        try (var b = Banco.avvia(dir)) {
            b.fa("join Bob op", "join Ann");
            vede(b.fa("complete Bob /mms "), "[complete] info why arm event recall zone timings cleanup reload recipe ok");
            vede(b.fa("complete Ann /mms "), "[complete] recipe ok");
            vede(b.fa("complete Bob /mms re"), "[complete] recall reload recipe");
        }
    }

    @Test
    void inGalleriaIlMinatoreERilevatoAlBuioESenzaAria() throws Exception {
        try (var b = Banco.avvia(dir, "air.loss-per-second", 40, "air.damage", 8)) {
            var out = b.fa("join Bob", "fill 0 -41 0 40 -39 1 AIR", "tp Bob 0.5 -41 0.5", "tick 40");
            vede(out, "[title Bob] abyss");
            vede(out, "[effect Bob] + darkness");
            vede(out, "[bossbar Bob] Air 40%");
            vede(out, "[bossbar Bob] Air 0% - suffocating!", "RED");
            Minatore m = minatore(b, "Bob");
            assertTrue(m.inMiniera);
            assertEquals(3, m.fascia);
            vede(b.fa("/mmi Bob"), "[console] Mine: yes (score 85/55)");
            out = b.fa("tick 160");
            vede(out, "[damage Bob] drown 8.0");
            vede(out, "[death Bob] Bob ran out of air");
            var morto = b.fa("tick 100");
            assertFalse(Banco.c(morto, "[damage Bob]") || Banco.c(morto, "[effect Bob] +") || Banco.c(morto, "hurt_drown"),
                    () -> "a dead miner is left alone:\n" + String.join("\n", morto));
        }
    }

    @Test
    void laFasciaSegueLaProfonditaEIlTitoloAspetta() throws Exception {
        try (var b = Banco.avvia(dir, "layers.title-cooldown-seconds", 2)) {
            b.fa("join Bob", "fill 0 10 0 8 11 1 AIR", "fill 20 -10 0 28 -9 1 AIR", "fill 40 -41 0 48 -40 1 AIR");
            Minatore m = minatore(b, "Bob");
            vede(b.fa("tp Bob 0.5 10 0.5", "tick 20"), "[title Bob] upper mine");
            assertEquals(1, m.fascia);
            assertFalse(Banco.c(b.fa("tp Bob 20.5 -10 0.5", "tick 20"), "[title Bob] deep mine"), "a title within 2 s of the last");
            assertEquals(2, m.fascia);
            vede(b.fa("tick 20", "tp Bob 40.5 -41 0.5", "tick 20"), "[title Bob] abyss");
            assertEquals(3, m.fascia);
            b.fa("tp Bob 0.5 64 0.5", "tick 20");
            assertEquals(0, m.fascia);
            assertFalse(m.inMiniera);
        }
    }

    @Test
    void siRestaInMinieraFinoASogliaMenoIsteresi() throws Exception {
        // soglia 80, isteresi 10: la galleria fa 85, ogni lanterna vicina toglie 8
        try (var b = Banco.avvia(dir, "detection.threshold", 80)) {
            b.fa("join Bob", "fill 0 -41 0 40 -39 1 AIR", "tp Bob 0.5 -41 0.5", "tick 20");
            Minatore m = minatore(b, "Bob");
            assertTrue(m.inMiniera);
            Object[][] passi = { // righe, punteggio, in miniera
                {"fill 1 -39 1 1 -39 1 LANTERN", 77, true}, {"fill 2 -39 1 2 -39 1 LANTERN", 69, false},
                {"fill 2 -39 1 2 -39 1 AIR", 77, false}, {"fill 1 -39 1 1 -39 1 AIR", 85, true},
                {"fill 1 -39 1 1 -39 1 LANTERN", 77, true}, {"dio area d world 1 -41 0 4", 77, false}};
            double x = 0.5;
            for (Object[] p : passi) {
                b.fa((String) p[0], "tp Bob " + (x = 3 - x) + " -41 0.5", "tick 20");
                assertEquals(p[1], m.esito.punteggio().totale(), (String) p[0]);
                assertEquals(p[2], m.inMiniera, (String) p[0]);
                assertEquals((boolean) p[2] ? 3 : 0, m.fascia);
            }
            assertEquals("Dio", m.esito.zona());
        }
    }
}
