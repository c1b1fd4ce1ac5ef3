package it.f66.mms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PericoliTest {
    @TempDir Path dir;

    /** Il plug-in con le probabilita' di crollo, allagamento e gas date, senza il mostro, piu' altre coppie. */
    private Banco avvia(double crollo, double acqua, double gas, Object... altro) throws Exception {
        var c = new ArrayList<Object>(List.of("cave-ins.chance", crollo, "flood.chance", acqua, "lava.chance", acqua,
                "gas.chance", gas, "buried.enabled", false, "cave-ins.death-chance", 0.0,
                "cave-ins.reference-instability", 1));
        c.addAll(List.of(altro));
        return Banco.avvia(dir, c.toArray());
    }

    /** Bob in fondo a una galleria chiusa, x 0..40, y -41..-39, z 0..1, alla fascia 3. */
    private static List<String> galleria(Banco b, String... poi) {
        var r = new ArrayList<>(b.fa("join Bob op", "fill 0 -41 0 40 -39 1 AIR", "tp Bob 0.5 -41 0.5", "tick 40"));
        r.addAll(b.fa(poi));
        return r;
    }

    private static int riga(List<String> out, String... pezzi) {
        for (int i = 0; i < out.size(); i++) if (Banco.c(List.of(out.get(i)), pezzi)) return i;
        return -1;
    }

    /** Nessun pericolo si e' annunciato. */
    private static void niente(List<String> out) {
        assertFalse(Banco.c(out, "falling_dust") || Banco.c(out, "dripping_") || Banco.c(out, "smoke 4")
                || Banco.c(out, "[actionbar", "!"), () -> String.join("\n", out));
    }

    private static int conta(World w, Material m, int x1, int y1, int z1, int x2, int y2, int z2) {
        int n = 0;
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++)
            if (w.getType(x, y, z) == m) n++;
        return n;
    }

    private static World mondo() { return Bukkit.getWorld("world"); }

    // ===== i lavori =====

    @Test void crolloPrimaAvvisaPoiCadeEFermaGliAltri() throws Exception {
        try (var b = avvia(1, 1, 1)) {
            var out = galleria(b, "break Bob 2 -41 2", "tick 100");
            int avviso = riga(out, "[actionbar Bob]", "The ceiling creaks"), cade = riga(out, "spawned falling_block");
            assertTrue(avviso >= 0 && cade > avviso, () -> String.join("\n", out));
            Banco.vede(out, "[title Bob] Cave-in!");
            Banco.vede(out, "[damage Bob] falling_block");
            assertFalse(Banco.c(out, "Water seeps") || Banco.c(out, "hiss"));
            assertTrue(b.mms().cooldown(b.giocatore("Bob"), "crollo") > 0);
            // in cooldown il crollo passa la mano all'allagamento
            var poi = b.fa("break Bob 6 -41 2", "tick 90");
            assertFalse(Banco.c(poi, "The ceiling creaks"));
            Banco.vede(poi, "[actionbar Bob]", "Water seeps from the wall");
            assertFalse(Banco.c(poi, "hiss"));
        }
    }

    @Test void allagamentoSaleSenzaCrollo() throws Exception {
        try (var b = avvia(0, 1, 1)) {
            var out = galleria(b, "break Bob 2 -41 2", "tick 100");
            int avviso = riga(out, "[actionbar Bob]", "Water seeps");
            assertTrue(avviso >= 0 && avviso < riga(out, "[title Bob] Flood!"), () -> String.join("\n", out));
            assertTrue(conta(mondo(), Material.WATER, -1, -42, -1, 41, -38, 3) > 1);
            assertFalse(Banco.c(out, "hiss") || Banco.c(out, "creaks"));
        }
    }

    @Test void lavaNelNetherConResistenza() throws Exception {
        try (var b = avvia(0, 1, 0, "lava.fire-resistance-seconds", 15, "lava.resistance-effect", "fire_resistance")) {
            var out = b.fa("join Bob op", "fill 0 60 0 30 62 1 AIR world_nether", "tp Bob 0.5 60 0.5 world_nether",
                    "tick 40", "break Bob 2 60 2", "tick 120");
            Banco.vede(out, "[actionbar Bob]", "Lava seeps from the wall");
            Banco.vede(out, "[title Bob] Lava!");
            Banco.vede(out, "[effect Bob] + fire_resistance:300t");
            Banco.vede(out, "[chat Bob] Fire resistance for 15s");
            assertTrue(conta(Bukkit.getWorld("world_nether"), Material.LAVA, -1, 59, -1, 31, 63, 3) > 1);
            assertTrue(b.mms().cooldown(b.giocatore("Bob"), "lava") > 0);
        }
    }

    @Test void gasCompareFaMaleESiDissolve() throws Exception {
        try (var b = avvia(0, 0, 1, "gas.expansion-seconds", 2, "gas.dissolve-seconds", 3)) {
            var out = galleria(b, "break Bob 2 -41 2", "tick 70");
            Banco.vede(out, "[actionbar Bob]", "A hiss from the rock");
            Banco.vede(out, "[title Bob] Gas!");
            assertEquals(Material.STRUCTURE_VOID, mondo().getType(2, -41, 2));
            b.fa("tick 60");
            assertTrue(conta(mondo(), Material.STRUCTURE_VOID, -5, -45, -5, 9, -35, 9) > 20);
            Banco.vede(b.uscita, "[damage Bob] magic");
            Banco.vede(b.uscita, "[effect Bob] + poison");
            out = b.fa("tick 60");
            Banco.vede(out, "[chat Bob] The gas has faded.");
            assertEquals(0, conta(mondo(), Material.STRUCTURE_VOID, -5, -45, -5, 9, -35, 9));
        }
    }

    @Test void nessunPericoloNelleZone() throws Exception {
        try (var b = avvia(1, 1, 1)) {
            galleria(b, "join Ann op", "tp Ann 10.5 -41 0.5", "Ann: /mms zona add Riparo 3", "tp Ann 38.5 -41 0.5",
                    "tp Bob 16.5 -41 0.5", "region add R world 20 -50 -5 24 -30 5",
                    "region add L world 28 -50 -5 32 -30 5 mms-torce-allow", "tick 40");
            niente(b.fa("break Bob 10 -41 2", "break Bob 22 -41 2", "tick 80"));
            Banco.vede(b.fa("break Bob 30 -41 2", "tick 80"), "falling_dust");
        }
    }

    @Test void nessunPericoloSenzaPericoli() throws Exception {
        try (var b = avvia(1, 1, 1)) {
            galleria(b, "Bob: /mms zona add Casa 3", "tick 100");
            assertFalse(b.mms().minatore(b.giocatore("Bob")).pericoli);
            niente(b.fa("break Bob 12 -41 2", "tick 100"));
        }
    }

    @Test void armaDallaConsoleFinoAllaMorteNelGas() throws Exception {
        try (var b = avvia(0, 0, 0, "gas.damage", 30)) {
            var out = galleria(b, "/mms arma gas Bob", "break Bob 0 -41 -1", "tick 100");
            Banco.vede(out, "[console] Armed gas for Bob");
            Banco.vede(out, "[console] gas started for Bob.");
            Banco.vede(out, "[death Bob] Bob choked on mine gas");
            assertNull(b.mms().minatori.get(b.giocatore("Bob").getUniqueId()).arma);
        }
    }

    @Test void armaDaUnGiocatoreRispondeALui() throws Exception {
        try (var b = avvia(0, 0, 0)) {
            galleria(b, "join Ann op", "tp Ann 30.5 -41 0.5", "region add R world 20 -50 -5 26 -30 5", "tick 20");
            var out = b.fa("Ann: /mms arma crollo Bob", "break Bob 23 -41 2", "tick 5");
            Banco.vede(out, "[chat Ann] cave-in for Bob did not start: protected zone WorldGuard:R");
            out = b.fa("Ann: /mms arma cave-in Bob", "break Bob 12 -41 2", "tick 80");
            Banco.vede(out, "[actionbar Bob]", "The ceiling creaks");
            Banco.vede(out, "[chat Ann] cave-in started for Bob.");
            assertFalse(Banco.c(out, "[console]"));
            niente(b.fa("break Bob 4 -41 2", "tick 80"));
        }
    }

    @Test void dioFermaSoloIlMostro() throws Exception {
        try (var b = Banco.avvia(dir, "cave-ins.chance", 1.0, "cave-ins.death-chance", 0.0, "cave-ins.reference-instability", 1)) {
            galleria(b, "join Ann op", "dio area D world 0 -41 0 6", "tick 40");
            var l = mondo().getBlockAt(2, -41, 2).getLocation();
            assertEquals("protected zone Dio", b.mms().motivoZona(l, true));
            assertNull(b.mms().motivoZona(l, false));
            var out = b.fa("Ann: /mms arma mostro Bob", "break Bob 2 -41 -1");
            Banco.vede(out, "[chat Ann] monster for Bob did not start: protected zone Dio");
            Banco.vede(b.fa("break Bob 2 -41 2", "tick 70"), "[actionbar Bob]", "The ceiling creaks");
            // senza l'area il mostro passa la domanda della zona
            out = b.fa("dio remove D", "/mms arma assalto Bob", "break Bob 3 -41 -1");
            Banco.vede(out, "[actionbar Bob] Everything goes dark.");
            assertFalse(Banco.c(out, "protected zone"));
        }
    }

    // ===== crolli =====

    @Test void crolloImmuneAlSoffocamentoPerUnPo() throws Exception {
        try (var b = avvia(1, 0, 0, "cave-ins.min-damage", 0.99)) {
            var out = galleria(b, "break Bob 2 -41 2", "tick 100");
            Banco.vede(out, "[chat Bob] Buried under the rubble: no suffocation for 7s.");
            assertFalse(Banco.c(b.fa("tick 80"), "in_wall"));
            var poi = b.fa("tick 60");
            Banco.vede(poi, "[damage Bob] in_wall");
            // la morte arriva dal soffocamento, non dal crollo di prima
            Banco.vede(poi, "[death Bob]");
            assertFalse(Banco.c(poi, "crushed by a cave-in"));
        }
    }

    @Test void traviConCateneReggonoIlSoffitto() throws Exception {
        try (var b = avvia(0, 0, 0)) {
            b.fa("fill 0 -41 0 40 -39 1 AIR");
            World w = mondo();
            Crolli c = b.mms().crolli;
            Crolli.Soffitto nudo = soffitto(c, w);
            assertFalse(nudo.puntelli);
            assertEquals(nudo.scoperte.size(), nudo.instabili.size());
            Block trave = w.getBlockAt(4, -39, 0);
            trave.setBlockData(Material.OAK_LOG.createBlockData("[axis=x]"));
            b.fa("fill 4 -41 0 4 -40 0 CHAIN");
            assertTrue(c.trave(trave));
            Crolli.Soffitto retto = soffitto(c, w);
            assertTrue(retto.puntelli);
            assertTrue(retto.instabili.size() < retto.scoperte.size() && !retto.scoperte.isEmpty());
            // una catena sola, o la trave in piedi, non reggono
            b.fa("fill 4 -41 0 4 -41 0 AIR");
            assertFalse(c.trave(trave));
            b.fa("fill 4 -41 0 4 -41 0 CHAIN");
            trave.setBlockData(Material.OAK_LOG.createBlockData("[axis=y]"));
            assertFalse(c.trave(trave));
            Crolli.Soffitto dritta = soffitto(c, w);
            assertEquals(dritta.scoperte.size(), dritta.instabili.size());
            // un soffitto di bedrock non cade
            b.fa("fill -10 -38 -10 20 -38 10 BEDROCK", "fill 4 -40 2 4 -40 2 BEDROCK");
            assertTrue(soffitto(c, w).scoperte.isEmpty());
        }
    }

    private static Crolli.Soffitto soffitto(Crolli c, World w) {
        return c.soffitto(w, 4, -41, 2, Regole.cella(4, -41, 2), Long.MIN_VALUE);
    }

    @Test void travePerdutaTiraGiuIlSoffitto() throws Exception {
        try (var b = avvia(0, 0, 0, "cave-ins.chain.chance", 1.0)) {
            galleria(b, "join Ann op", "tp Ann 30.5 -41 0.5", "Ann: /mms zona add Z 2", "tp Ann 38.5 -41 0.5");
            World w = mondo();
            b.mms().crolli.catena(w, 30, -39, 0, Regole.cella(30, -39, 0));
            niente(b.fa("tick 70"));
            b.mms().crolli.catena(w, 4, -39, 0, Regole.cella(4, -39, 0));
            var out = b.fa("tick 80");
            Banco.vede(out, "[actionbar Bob]", "The ceiling creaks");
            Banco.vede(out, "spawned falling_block");
        }
    }

    @Test void regoleDelCrollo() {
        assertEquals(5.2, Regole.instabilita(10, 4, 0.2), 1e-9);
        // p * fascia * min(instabilita / riferimento, massimo) * larga
        assertEquals(0.006, Regole.probabilitaCrollo(0.004, 1.5, 27, 27, 2.0, 1.0), 1e-12);
        assertEquals(0.024, Regole.probabilitaCrollo(0.004, 1.5, 100, 27, 2.0, 2.0), 1e-12);
        assertEquals(0.0, Regole.probabilitaCrollo(0.004, 1.5, 0, 27, 2.0, 1.0));
        // morte sotto la probabilita', altrimenti una parte della salute
        assertEquals(25.0, Regole.dannoCrollo(20, 4, 0.01, 0.5, 0.05, 0.8, 0.99), 1e-9);
        assertEquals(16.0, Regole.dannoCrollo(20, 4, 0.5, 0.0, 0.05, 0.8, 0.99), 1e-9);
        assertEquals(19.8, Regole.dannoCrollo(20, 4, 0.5, 1.0, 0.05, 0.8, 0.99), 1e-9);
        assertEquals(12.5, Regole.compensaResistenza(10, 1), 1e-9);
        assertEquals(50.0, Regole.compensaResistenza(10, 4), 1e-9);
        assertEquals(10.0, Regole.compensaResistenza(10, 5), 1e-9);
        assertEquals(8.0, Regole.compensaDifficolta(5, 1), 1e-9);
        assertEquals(2.0, Regole.compensaDifficolta(2, 1), 1e-9);
        assertEquals(4.0, Regole.compensaDifficolta(6, 3), 1e-9);
        assertEquals(5.0, Regole.compensaDifficolta(5, 2), 1e-9);
        assertTrue(Regole.sostenuto(3, 1, -3, 7, 3, 7));
        assertFalse(Regole.sostenuto(4, 0, 0, 7, 3, 7));
        assertFalse(Regole.sostenuto(0, -2, 0, 7, 3, 7));
        int[][] d = Regole.disco(1);
        assertEquals(5, d.length);
        assertArrayEquals(new int[] {0, 0}, d[0]);
        assertEquals(0, Regole.disco(-1).length);
    }

    // ===== allagamenti =====

    @Test void allagamentoSaleAPianiETappato() throws Exception {
        try (var b = avvia(0, 0, 0, "flood.duration-seconds", 10)) {
            var out = galleria(b, "/mms arma allagamento Bob", "break Bob 2 -41 2", "tick 86");
            Banco.vede(out, "[console] flood started for Bob.");
            World w = mondo();
            assertTrue(conta(w, Material.WATER, 0, -41, 0, 40, -41, 1) > 0);
            assertEquals(0, conta(w, Material.WATER, 0, -40, 0, 40, -39, 1));
            b.fa("tick 60");
            assertTrue(conta(w, Material.WATER, 0, -40, 0, 40, -40, 1) > 0);
            assertEquals(0, conta(w, Material.WATER, 0, -39, 0, 40, -39, 1));
            Block perdita = perdita(w);
            out = b.fa("place Bob " + perdita.getX() + " " + perdita.getY() + " " + perdita.getZ() + " COBBLESTONE", "tick 5");
            Banco.vede(out, "[actionbar Bob] The leak is plugged.");
            b.fa("tick 60");
            assertEquals(0, conta(w, Material.WATER, 0, -39, 0, 40, -39, 1));
        }
    }

    /** L'acqua fuori dalla galleria e dal blocco rotto: la parete che perde. */
    private static Block perdita(World w) {
        for (int x = -4; x <= 8; x++) for (int y = -44; y <= -36; y++) for (int z = -4; z <= 5; z++) {
            boolean galleria = x >= 0 && y >= -41 && y <= -39 && z >= 0 && z <= 1;
            if (!galleria && !(x == 2 && y == -41 && z == 2) && w.getType(x, y, z) == Material.WATER)
                return w.getBlockAt(x, y, z);
        }
        throw new AssertionError("no leak");
    }

    @Test void allagamentoNoVersoIlCielo() throws Exception {
        try (var b = avvia(0, 0, 0)) {
            var out = galleria(b, "fill 40 -41 0 40 63 0 AIR", "/mms arma flood Bob", "break Bob 37 -41 2");
            Banco.vede(out, "[console] flood for Bob did not start: the space opens to the sky at 40 ");
            assertEquals(0, conta(mondo(), Material.WATER, 30, -44, -4, 44, 63, 5));
        }
    }

    @Test void regoleDellAllagamento() {
        long a = Regole.cella(0, 10, 0), bb = Regole.cella(1, 10, 0), c = Regole.cella(1, 9, 0), d = Regole.cella(1, 8, 0);
        Set<Long> grotta = Set.of(a, bb, c, d);
        assertEquals("chiuso", Regole.motivoAllagamento(riempi(grotta, -1, 100, Regole.cella(5, 5, 5)), 10, 6));
        Regole.Esito e = riempi(grotta, -1, 100, a);
        assertNull(Regole.motivoAllagamento(e, 10, 6));
        assertEquals(Set.of(a, bb, c, d), e.volume());
        assertEquals(8, e.minY());
        assertEquals("pozzo", Regole.motivoAllagamento(e, 10, 1));
        assertEquals("cielo", Regole.motivoAllagamento(riempi(grotta, d, 100, a), 10, 6));
        assertEquals("budget", Regole.motivoAllagamento(riempi(grotta, -1, 3, a), 10, 6));
        // il livello sale col tempo, dall'altezza iniziale alla massima
        assertEquals(1, Regole.altezzaAcqua(0, 80, 1, 6));
        assertEquals(3, Regole.altezzaAcqua(40, 80, 1, 6));
        assertEquals(6, Regole.altezzaAcqua(80, 80, 1, 6));
        assertEquals(6, Regole.altezzaAcqua(5, 0, 1, 6));
    }

    private static Regole.Esito riempi(Set<Long> aperte, long uscita, int budget, long seme) {
        return Regole.flood(seme, new Regole.Celle() {
            @Override public boolean passabile(long c) { return aperte.contains(c); }
            @Override public boolean uscita(long c) { return c == uscita; }
        }, budget);
    }

    // ===== gas =====

    @Test void gasNonNasceSulFuocoEScoppiaConUnaFiamma() throws Exception {
        try (var b = avvia(0, 0, 0, "cave-ins.chain.chance", 1.0)) {
            var out = galleria(b, "tp Bob 30.5 -41 0.5", "fill 3 -41 2 3 -41 2 FIRE", "/mms arma gas Bob",
                    "break Bob 2 -41 2", "tick 70");
            Banco.vede(out, "[console] gas for Bob did not start: fire nearby");
            assertEquals(Material.AIR, mondo().getType(2, -41, 2));
            // una trave con le catene vicino: l'esplosione la rompe e il soffitto cede
            mondo().getBlockAt(8, -39, 0).setBlockData(Material.OAK_LOG.createBlockData("[axis=x]"));
            out = b.fa("fill 8 -41 0 8 -40 0 CHAIN", "fill 3 -41 2 3 -41 2 DEEPSLATE", "/mms arma gas Bob",
                    "break Bob 2 -41 -1", "tick 70");
            Banco.vede(out, "[console] gas started for Bob.");
            out = b.fa("place Bob 3 -41 -1 LANTERN", "tick 2");
            Banco.vede(out, "explosion_emitter");
            assertEquals(0, conta(mondo(), Material.STRUCTURE_VOID, -5, -45, -5, 9, -35, 9));
            assertEquals(Material.AIR, mondo().getType(8, -39, 0));
            Banco.vede(b.fa("tick 80"), "falling_dust");
        }
    }

    @Test void acciarinoAccantoAlGasLoFaScoppiare() throws Exception {
        try (var b = avvia(0, 0, 0, "gas.block-cap", 1)) {
            var out = galleria(b, "/mms arma gas Bob", "break Bob 2 -41 -1", "tick 70", "tp Bob 2.5 -41 1.5",
                    "look Bob 180 58", "hold Bob FLINT_AND_STEEL", "use Bob", "tick 2");
            Banco.vede(out, "[use] Bob ignites 2 -41 0");
            Banco.vede(out, "explosion_emitter");
            assertEquals(Material.AIR, mondo().getType(2, -41, -1));
        }
    }

    @Test void regoleDelGas() {
        assertEquals(1, Regole.bersaglioGas(0, 400, 280));
        assertEquals(140, Regole.bersaglioGas(200, 400, 280));
        assertEquals(280, Regole.bersaglioGas(500, 400, 280));
        assertArrayEquals(new int[] {12, 5, 3}, Gas.riquadro(List.of(Regole.cella(10, 0, 4), Regole.cella(15, 3, 6))));
        assertArrayEquals(new int[] {-2, -1, 1}, Gas.riquadro(List.of(Regole.cella(-3, 0, -1), Regole.cella(-1, 0, -1))));
        assertNull(Gas.riquadro(List.of()));
    }
}
