/*
 * Tests the block registry that records gas and lava cells, stores them in per-region files and
 * clears them with /mms pulisci, along with its file store Archivio and its area index Indice.
 * Most tests drive a running plugin through Banco: commands and ticks go through fa, and vede
 * checks the output lines fa returns. A second Banco.avvia on the same temporary folder starts the
 * plugin again and reads back what the first run wrote. The gas helper produces registered cells,
 * and celle and blocco turn them into world blocks. The later tests call Registro, Archivio and
 * Indice directly.
 */
package it.f66.mms;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistroTest {

    /**
     * Fresh for each test and shared by both avvia calls inside one, so the plugin folder the
     * first run writes is the one the second run reads.
     */
    @TempDir Path dir;

    /** Bob arma il gas su di sé e rompe il fondo di una galleria profonda. */
    private static void gas(Banco b) {
        // Bob, as op, stands in an air tunnel cleared from z -2 to 8 at y -30..-28, with gas armed
        // on himself; the broken block at z 9 lies just past the cleared end, and the 80 ticks run
        // before callers read the registry.
        b.fa("join Bob op", "fill -2 -30 -2 2 -28 8 air", "tp Bob 0 -30 0", "/mms arma gas Bob", "break Bob 0 -29 9", "tick 80");
    }

    /** Le celle che il registro tiene, tutte in "world". */
    private static List<Long> celle(Mms m) {
        // Flattens every world's cell map into one list of packed coordinates; callers then look
        // the cells up only in "world", through blocco.
        return m.registro.blocchi.values().stream().flatMap(r -> r.keySet().stream()).toList();
    }

    private static Block blocco(long c) {
        // Unpacks a long cell with Regole's x, y and z accessors.
        return Bukkit.getWorld("world").getBlockAt(Regole.x(c), Regole.y(c), Regole.z(c));
    }

    private static List<String> file(Path cartella) throws Exception {
        // The try closes the directory stream; names are sorted so that assertions can compare
        // exact lists.
        try (Stream<Path> s = Files.list(cartella)) {
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void ilGasRegistratoSiSpegneDopoIlRiavvioQuandoIlSuoChunkSiCarica() throws Exception {
        List<Long> celle;
        // Registry switched on explicitly; every recorded cell must hold the configured gas
        // material before shutdown.
        try (var b = Banco.avvia(dir, "registry.enabled", true)) {
            gas(b);
            celle = celle(b.mms());
            assertFalse(celle.isEmpty());
            for (long c : celle) assertEquals(b.mms().cfg.gasMateriale, blocco(c).getType());
        }
        // This second start on the same folder reads the registry back and logs its size.
        try (var b = Banco.avvia(dir)) {
            Banco.vede(b.uscita, "registry: " + celle.size() + " blocks");
            // il mondo dello stand-in non si salva: il gas torna dov'era, come in un mondo salvato
            for (long c : celle) blocco(c).setType(b.mms().cfg.gasMateriale, false);
            // After one tick, pulisci touches nothing: every recorded cell is still counted as
            // waiting, and none is removed or changed.
            Banco.vede(b.fa("tick 1", "/mms pulisci"), "[console]", "0 blocks removed, 0 changed", celle.size() + " waiting");
            // Only after Bob joins and one more tick do the cells turn to air and daPulire empty,
            // so the waiting entries are cleared by this step rather than by the command.
            b.fa("join Bob", "tick 1");
            for (long c : celle) assertEquals(Material.AIR, blocco(c).getType());
            assertTrue(b.mms().registro.daPulire.isEmpty());
        }
        // Once the cells are cleared, no region file for "world" is left in the registro folder.
        assertTrue(file(dir.resolve("plugins/MMS/registro")).stream().noneMatch(n -> n.startsWith("world")));
    }

    @Test
    void laSaccaNataDopoLUltimoSalvataggioSiRiprendeDopoIlRiavvio() throws Exception {
        // One-second save interval; the next start must still log one restored pocket.
        try (var b = Banco.avvia(dir, "data.save-interval-seconds", 1)) {
            gas(b);
        }
        try (var b = Banco.avvia(dir)) {
            Banco.vede(b.uscita, "[log MMS] INFO 1 gas pockets restored");
        }
    }

    @Test
    void pulisciSpegneIlGasELasciaIBlocchiCambiati() throws Exception {
        // il registro e' acceso nel config.yml che il plug-in scrive alla prima partenza
        try (var b = Banco.avvia(dir)) {
            gas(b);
            List<Long> celle = celle(b.mms());
            Block cambiato = blocco(celle.get(0));
            // A one-block fill overwrites the first recorded cell with cobblestone.
            b.fa("fill " + cambiato.getX() + " " + cambiato.getY() + " " + cambiato.getZ() + " "
                    + cambiato.getX() + " " + cambiato.getY() + " " + cambiato.getZ() + " cobblestone");
            // With N cells, pulisci removes N-1, counts the cobblestone cell as changed and leaves
            // it, and nothing waits; the total then drops to 0.
            Banco.vede(b.fa("/mms pulisci"), "[console]", (celle.size() - 1) + " blocks removed, 1 changed", "0 waiting");
            assertEquals(Material.COBBLESTONE, cambiato.getType());
            for (long c : celle.subList(1, celle.size())) assertEquals(Material.AIR, blocco(c).getType());
            assertEquals(0, b.mms().registro.totale());
        }
    }

    @Test
    void oltreIlMassimoEsconoIPiuVecchiELaPotaturaTogliIBlocchiCambiati() throws Exception {
        // Cap of 100 entries.
        try (var b = Banco.avvia(dir, "registry.enabled", true, "registry.max", 100)) {
            b.fa("join Bob");
            Registro r = b.mms().registro;
            Material g = b.mms().cfg.gasMateriale;
            var w = Bukkit.getWorld("world");
            // Adds 101 cells on a grid 10 wide (x = i % 10, z = i / 10), then one far away at x
            // 5000. That makes 102 additions against a cap of 100, so the two oldest, at (0,0) and
            // (1,0), drop out.
            for (int i = 0; i <= 100; i++) {
                Block k = w.getBlockAt(i % 10, -20, i / 10);
                k.setType(g, false);
                r.aggiungi(k, Registro.GAS);
            }
            Block lontano = w.getBlockAt(5000, -20, 0);
            lontano.setType(g, false);
            r.aggiungi(lontano, Registro.GAS);
            assertEquals(100, r.totale());
            assertNull(r.tipo(w.getBlockAt(0, -20, 0)));
            assertNull(r.tipo(w.getBlockAt(1, -20, 0)));
            // The cell at (2,0) and the far cell become stone after they were registered, so their
            // entries no longer match the world.
            w.getBlockAt(2, -20, 0).setType(Material.STONE, false);
            lontano.setType(Material.STONE, false);
            b.fa("tick 1");
            // Pruning runs over the following ticks. After 20 ticks the changed cell at (2,0) is
            // gone, leaving a total of 99, while the far cell at x 5000 keeps its GAS entry even
            // though it is now stone.
            r.avviaPotatura();
            b.fa("tick 20");
            assertEquals(99, r.totale());
            assertNull(r.tipo(w.getBlockAt(2, -20, 0)));
            assertEquals(Registro.GAS, r.tipo(lontano));
        }
    }

    @Test
    void iFileRovinatiOTroncatiSiSaltanoAllAvvio() throws Exception {
        // Three damaged files: an unclosed YAML list, a list cut off mid-entry, and a leftover
        // .nuovo file. Only the -3 and -4 entries of the truncated file are read, hence 2 blocks,
        // with -4 read as LAVA.
        Banco.scrivi(dir, "registro/world%3A0%3A0.yml", "blocchi:\n  world: [1,-20,1,G\n");
        Banco.scrivi(dir, "registro/world%3A-1%3A0.yml", "blocchi:\n  world:\n  - -3,-20,1,G\n  - -4,-20,1,L\n  - -5,-2");
        Banco.scrivi(dir, "registro/world%3A1%3A0.yml.nuovo", "blocchi:\n  world:\n  - 600,-20,1,G\n");
        try (var b = Banco.avvia(dir, "registry.enabled", true)) {
            Banco.vede(b.uscita, "registry: 2 blocks");
            assertEquals(Character.valueOf(Registro.LAVA), b.mms().registro.tipo(Bukkit.getWorld("world").getBlockAt(-4, -20, 1)));
        }
    }

    @Test
    void ilVecchioRegistroUnicoSiConverteInFilePerRegione() throws Exception {
        // Old single-file layout: two valid blocks, an unreadable "rotto" entry, a da-pulire entry
        // at x 600, and one gas pocket.
        String vecchio = "blocchi:\n  world:\n  - 1,-20,1,G\n  - -1,-20,1,P\n  - rotto\nda-pulire:\n  world:\n  - 600,-20,1,A\n"
                + "gas:\n- mondo: world\n  origine: 1,-20,1\n  celle: ['1,-20,1']\n";
        Banco.scrivi(dir, "registro.yml", vecchio);
        try (var b = Banco.avvia(dir, "registry.enabled", true)) {
            Banco.vede(b.uscita, "registry: 2 blocks");
            Banco.vede(b.uscita, "1 gas pockets restored");
        }
        Path mms = dir.resolve("plugins/MMS");
        // Conversion splits cells by 512-block region: x 1 goes to 0:0, x -1 to -1:0, and x 600
        // (floor(600/512) = 1) to 1:0, which receives the da-pulire entry. Pockets get a file of
        // their own.
        assertEquals(List.of("%23gas.yml", "world%3A-1%3A0.yml", "world%3A0%3A0.yml", "world%3A1%3A0.yml"), file(mms.resolve("registro")));
        assertEquals(List.of("600,-20,1,A"), YamlConfiguration.loadConfiguration(mms.resolve("registro/world%3A1%3A0.yml").toFile())
                .getStringList("da-pulire.world"));
        assertFalse(Files.exists(mms.resolve("registro.yml")));
        // The old file is moved away, and its untouched text is kept in a folder whose name starts
        // with backup-.
        Path backup = file(mms).stream().filter(n -> n.startsWith("backup-")).map(mms::resolve).findFirst().orElseThrow();
        assertEquals(vecchio, Files.readString(backup.resolve("registro.yml")));
        // con la cartella gia' piena non si converte di nuovo
        Banco.scrivi(dir, "registro.yml", vecchio);
        // converti returns false when the registro folder already holds files, even though
        // registro.yml exists again.
        assertFalse(Registro.converti(mms.toFile(), Logger.getAnonymousLogger()));
    }

    @Test
    void leVociDelFileSiRileggonoEQuelleIlleggibiliSiSaltano() throws Exception {
        var y = new YamlConfiguration();
        // testo writes world a:b with two blocks and an empty da-pulire list, which is left out of
        // the text. The extreme coordinates -600, 2047 and 70000 must survive the round trip
        // through Regole's packed cell.
        y.loadFromString(Registro.testo("a:b", List.of("1,-64,-3,G", "-600,2047,70000,A"), List.of()));
        // Replaces world w with bad entries: three fields, a two-letter type, a non-number and an
        // empty type. Only the padded " 4 , 5 , 6 ,L" is read, with its spaces trimmed.
        y.set("blocchi.w", List.of("1,2,3", "1,2,3,GG", "x,2,3,G", "1,2,3,", " 4 , 5 , 6 ,L"));
        List<String> letti = new ArrayList<>();
        Registro.leggi(y.getConfigurationSection("blocchi"), (m, c, t) -> letti.add(m + " " + Regole.voce(c, t)));
        assertEquals(List.of("a:b 1,-64,-3,G", "a:b -600,2047,70000,A", "w 4,5,6,L"), letti);
        assertFalse(y.contains("da-pulire"));
        // Regions are 512 blocks, using floor division: floor(-1/512) = -1 and floor(1030/512) =
        // 2; likewise 511 gives 0 and -512 gives -1.
        assertEquals("world:-1:2", Registro.regione("world", -1, 1030));
        assertEquals("w:0:-1", Registro.regione("w", 511, -512));
        // mondoDi drops the last two colon-separated parts, so a world name that contains ':' is
        // kept whole; SACCHE passes through unchanged.
        assertEquals("a:b", Registro.mondoDi("a:b:3:-2"));
        assertEquals(Registro.SACCHE, Registro.mondoDi(Registro.SACCHE));
    }

    @Test
    void lArchivioScriveCancellaEConservaIlNomeDelleChiavi() throws Exception {
        // Keys chosen to test file naming: one with ':', "con", and one with a non-ASCII letter,
        // '/' and '%'.
        Map<String, String> dati = new HashMap<>(Map.of("world:0:0", "a: 1\n", "con", "b: 2\n", "é/50%", "c: 3\n"));
        var s = new Archivio.Sorgente() {
            public Object istantanea(String n) { return dati.get(n); }
            // Throws for the value "boom", so that a key whose text cannot be produced can be
            // checked.
            public String testo(Object x) { if (x.equals("boom")) throw new IllegalStateException(); return (String) x; }
        };
        Tempi tempi = new Tempi(Logger.getAnonymousLogger(), "t", () -> 0, System::currentTimeMillis);
        var a = new Archivio(Logger.getAnonymousLogger(), dir.toFile(), s, tempi, "prova");
        // Marks every key; salvaOra then writes each snapshot to nomeFile(key) + ".yml".
        dati.keySet().forEach(a::segna);
        a.salvaOra();
        // Expected escaped names: ':' becomes %3A, "con" has its first letter escaped, é becomes
        // its UTF-8 bytes, and '/' and '%' are encoded. chiaveDelFile maps each name back to its
        // key.
        assertEquals(List.of("%63on.yml", "%C3%A9%2F50%25.yml", "world%3A0%3A0.yml"), file(dir));
        for (String k : dati.keySet()) {
            assertEquals(dati.get(k), Files.readString(dir.resolve(Archivio.nomeFile(k) + ".yml")));
            assertEquals(k, Archivio.chiaveDelFile(Archivio.nomeFile(k)));
        }
        // A half-written .nuovo leftover for "con".
        Files.writeString(dir.resolve("%63on.yml.nuovo"), "mezzo");
        dati.remove("world:0:0");
        dati.put("rotto", "boom");
        // world:0:0 now snapshots to null, so its file is deleted. rotto throws in testo, so
        // nothing is written and it stays pending, which inAttesa reports as 1. rimuovi("con")
        // removes both its file and the leftover.
        List.of("world:0:0", "rotto").forEach(a::segna);
        a.rimuovi("con");
        a.chiudi();
        assertEquals(List.of("%C3%A9%2F50%25.yml"), file(dir));
        assertEquals(1, a.inAttesa());
    }

    @Test
    void unaCancellazioneCadutaNonTogliIlSalvataggioSegnatoDopo() throws Exception {
        Map<String, String> dati = new HashMap<>();
        var s = new Archivio.Sorgente() {
            public Object istantanea(String n) { return dati.get(n); }
            public String testo(Object x) { return (String) x; }
        };
        Tempi tempi = new Tempi(Logger.getAnonymousLogger(), "t", () -> 0, System::currentTimeMillis);
        var a = new Archivio(Logger.getAnonymousLogger(), dir.toFile(), s, tempi, "prova");
        Path f = dir.resolve("r.yml");
        // r.yml is made a non-empty directory, so deleting it fails.
        Files.createDirectories(f.resolve("pieno")); // una cartella piena: la cancellazione cade
        // With no data for r, this save attempts a deletion, which fails.
        a.segna("r");
        a.salvaOra();
        dati.put("r", "a: 1\n");
        // r is marked again after the failed deletion; once the directory is gone, the next save
        // must still write the new text.
        a.segna("r");
        Files.delete(f.resolve("pieno"));
        Files.delete(f);
        a.salvaOra();
        assertEquals("a: 1\n", Files.readString(f));
        a.chiudi();
    }

    @Test
    void lIndiceTrovaLeAreePerCellaAncheNegative() {
        // World, centre x and z, and radius.
        final class Area { String w; int x, z, r; Area(String w, int x, int z, int r) { this.w = w; this.x = x; this.z = z; this.r = r; } }
        var i = new Indice<Area>(a -> a.w, a -> a.x, a -> a.z, a -> a.r);
        Area media = new Area("w", 20, 20, 10), meno = new Area("w", -1, -1, -5), grande = new Area("w", 0, 0, 500),
                altrove = new Area("v", 0, 0, 0), senza = new Area(null, 0, 0, 0);
        // The area with a null world is not indexed, leaving four areas.
        for (Area a : List.of(media, meno, grande, altrove, senza)) i.aggiungi(a);
        assertEquals(4, i.aree());
        // Cells are 16 blocks wide. media, at 20 with radius 10, spans 10..30, which is cells
        // 0..1, so x 31 (cell 1) finds it. altrove, with radius 0, sits only in cell 0: x 15 finds
        // it, x 16 does not.
        assertEquals(List.of(media, grande), i.candidati("w", 31, 31));
        // meno, despite its negative radius, is found in cell -1,-1, where both -16 and -1 fall.
        assertEquals(List.of(meno, grande), i.candidati("w", -16, -1));
        assertEquals(List.of(altrove), i.candidati("v", 15, 0));
        assertEquals(List.of(), i.candidati("v", 16, 0));
        // Moving media to x 100 and adding it again re-indexes it: it leaves cell 1 and now spans
        // 90..110, where x 105 finds it.
        media.x = 100;
        i.aggiungi(media);
        assertEquals(List.of(grande), i.candidati("w", 31, 31));
        assertEquals(List.of(media, grande), i.candidati("w", 105, 20));
        // After togli, the area is no longer returned from any cell.
        i.togli(grande);
        i.togli(altrove);
        assertEquals(List.of(media), i.candidati("w", 105, 20));
        assertEquals(List.of(), i.candidati("v", 0, 0));
    }
}
