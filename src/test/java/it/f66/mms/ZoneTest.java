/*
 * Checks zone queries: the plug-in's own spherical zones, WorldGuard regions read through the
 * mms-torce flags, areas of a plug-in named Dio, and the home scan with its cache. Zona and
 * Casa.Cache are tested directly. The other tests start Banco in the temp directory, shape the
 * world, regions and areas with scripted lines, then query the Zone and Casa objects of the
 * running plug-in. DioRotto and DioVecchio are JavaPlugin subclasses that take Dio's place: one
 * throws, and one lacks the main query.
 */
package it.f66.mms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZoneTest {
    @TempDir Path dir;

    private static Location qui(double x, double y, double z) { return new Location(Bukkit.getWorld("world"), x, y, z); }

    @Test void zonaSferaECubo() {
        World w = new World("world", World.Environment.NORMAL), altro = new World("world_nether", World.Environment.NETHER);
        // The sphere is centred on the block centre (0.5, 0.5, 0.5) and its edge counts. The point
        // at x 3.5 is exactly 3 away and inside. The point at x -2.6 is 3.1 away and outside.
        var z = new Zone.Zona("A", "world", 0, 0, 0, 3);
        // la sfera sta attorno al centro del blocco
        assertTrue(z.contiene(new Location(w, 3.5, 0.5, 0.5)));
        assertFalse(z.contiene(new Location(w, -2.6, 0.5, 0.5)));
        assertFalse(z.contiene(new Location(altro, 0.5, 0.5, 0.5)));
        // A radius of 0 still holds the centre point itself.
        assertTrue(new Zone.Zona("P", "world", 0, 0, 0, 0).contiene(new Location(w, 0.5, 0.5, 0.5)));
        // The results match the distance from the centre to the nearest point of the box. Box x
        // 3..5 at y=z=0 comes about 2.6 from the centre, within 3. Box 4..5 comes about 3.6,
        // outside. The negative side mirrors this.
        assertTrue(z.tocca("world", 3, 0, 0, 5, 0, 0));
        assertFalse(z.tocca("world", 4, 0, 0, 5, 0, 0));
        assertTrue(z.tocca("world", -3, 0, 0, -2, 0, 0));
        assertFalse(z.tocca("world", -4, 0, 0, -3, 0, 0));
        assertFalse(z.tocca("world_nether", -1, -1, -1, 1, 1, 1));
        var punto = new Zone.Zona("P", "world", 0, 0, 0, 0);
        // Box 0..1 holds the centre of a radius-0 zone; box 1..2 is 0.5 away from it.
        assertTrue(punto.tocca("world", 0, 0, 0, 1, 1, 1));
        assertFalse(punto.tocca("world", 1, 0, 0, 2, 1, 1));
    }

    @Test void comandiDelleZone() throws Exception {
        try (var b = Banco.avvia(dir)) {
            // The console gets only the usage line for add. Bob's lines check the name rule, a
            // radius of 0 and a non-number, the zone alias, a name clash that ignores case, and
            // remove matching base to Base. Base sits around 0 64 0.
            var out = b.fa("/mms zona add X 3", "join Bob op", "Bob: /mms zona add bad! 3", "Bob: /mms zona add Base 0",
                    "Bob: /mms zona add Base due", "Bob: /mms zone add Base 5", "Bob: /mms zona add BASE 2", "/mms zona list",
                    "/mms zona remove nope", "/mms zona", "/mms zone remove base", "/mms zona elenco");
            Banco.vede(out, "[console] Use: /mms zone add <name> <radius>");
            Banco.vede(out, "[chat Bob] Name: 1-32 letters, digits, _ or -.");
            Banco.vede(out, "[chat Bob] '0' is not a valid number.");
            Banco.vede(out, "[chat Bob] 'due' is not a valid number.");
            Banco.vede(out, "[chat Bob] Zone Base added: radius 5 around 0 64 0.");
            Banco.vede(out, "[chat Bob] Zone BASE already exists.");
            Banco.vede(out, "[console] Base world 0 64 0 r5");
            Banco.vede(out, "[console] No zone named nope.");
            Banco.vede(out, "[console] Zone base removed.");
            Banco.vede(out, "[console] No zones.");
        }
    }

    @Test void zoneSalvateERiletteAlRiavvio() throws Exception {
        // due nomi che differiscono solo per le maiuscole: resta l'ultimo letto
        Banco.scrivi(dir, "zone.yml", "zone:\n  Cava: {mondo: world, x: 1, y: 2, z: 3, raggio: 4}\n"
                + "  CAVA: {mondo: world, x: 5, y: 6, z: 7, raggio: 8}\n  Vuota: {}\n");
        try (var b = Banco.avvia(dir)) {
            var out = b.fa("/mms zona list");
            // CAVA replaced Cava. Vuota has no fields and loads with an empty world and zeros,
            // hence the double space.
            assertEquals(List.of("[console] CAVA world 5 6 7 r8", "[console] Vuota  0 0 0 r0"), out);
            b.fa("join Bob op", "Bob: /mms zona add Nuova 2", "/mms zona remove vuota");
        }
        // After the restart, Nuova is back and Vuota, removed by its lowercase name, stays gone.
        try (var b = Banco.avvia(dir)) {
            assertEquals(List.of("[console] CAVA world 5 6 7 r8", "[console] Nuova world 0 64 0 r2"), b.fa("/mms zona list"));
        }
    }

    @Test void regioniWorldGuardConESenzaFlag() throws Exception {
        try (var b = Banco.avvia(dir)) {
            // A has no flag, L sets mms-torce-allow and N sets mms-torce-deny. zonaWg names a
            // region unless allow is set, and gives null outside every region.
            b.fa("region add A world 0 0 0 10 10 10", "region add L world 20 0 0 30 10 10 mms-torce-allow",
                    "region add N world 40 0 0 50 10 10 mms-torce-deny");
            Zone z = b.mms().zone;
            assertEquals("WorldGuard:A", z.zonaWg(qui(5, 5, 5)));
            assertNull(z.zonaWg(qui(25, 5, 5)));
            assertEquals("WorldGuard:N", z.zonaWg(qui(45, 5, 5)));
            assertNull(z.zonaWg(qui(15, 5, 5)));
            // un cubo libero solo se non tocca nessuna regione, qualunque flag abbia
            World w = Bukkit.getWorld("world");
            assertTrue(z.cuboLibero(w, 11, 0, 0, 19, 5, 5));
            // Corners given high to low still span x 5..15 and reach A.
            assertFalse(z.cuboLibero(w, 15, 0, 0, 5, 5, 5));
            // Touching L at x 20 is enough, even though L allows.
            assertFalse(z.cuboLibero(w, 11, 0, 0, 20, 5, 5));
            // le zone del plugin vengono prima di WorldGuard
            z.zone.put("casa", new Zone.Zona("Casa", "world", 5, 5, 5, 2));
            assertEquals("Casa", z.zonaMms(qui(5, 5, 5)));
            // (1,1,1) lies about 7.8 from Casa's centre (5.5, 5.5, 5.5), beyond its radius 2, so
            // the reason comes from A.
            assertEquals("protected zone WorldGuard:A", b.mms().motivoZona(qui(1, 1, 1), false));
        }
        // An explicit flag decides whatever the count: true means not protected, false means
        // protected. With no flag, a count above 0 protects: (null, 1) is true and (null, 0) is
        // false.
        assertTrue(Regole.protettaWg(null, 1));
        assertFalse(Regole.protettaWg(null, 0));
        assertFalse(Regole.protettaWg(true, 3));
        assertTrue(Regole.protettaWg(false, 0));
    }

    @Test void areeDioSoloConLaDomandaGiusta() throws Exception {
        try (var b = Banco.avvia(dir)) {
            b.fa("dio area P world 0 0 0 3", "dio area U world 20 0 0 3 unprotected");
            Zone z = b.mms().zone;
            assertTrue(z.dioCollegato());
            // sicura reports the protected area P as Dio. zonaMms ignores Dio areas, and the
            // unprotected area U gives null.
            assertEquals("Dio", z.sicura(qui(1, 0, 0)));
            assertNull(z.zonaMms(qui(1, 0, 0)));
            assertNull(z.sicura(qui(20, 0, 0)));
            // le torce restano libere in ogni area di Dio, anche non protetta
            assertTrue(z.torceLibere(qui(1, 0, 0)));
            assertTrue(z.torceLibere(qui(20, 0, 0)));
            // x 10 lies outside both P and U.
            assertFalse(z.torceLibere(qui(10, 0, 0)));
        }
    }

    /** Un plug-in Dio che si rompe a ogni domanda. */
    public static class DioRotto extends JavaPlugin {
        public boolean zonaProtetta(Location l) { throw new IllegalStateException("rotto"); }

        public boolean areaDio(Location l) { throw new IllegalStateException("rotto"); }
    }

    /** Un plug-in Dio vecchio, senza la domanda principale. */
    public static class DioVecchio extends JavaPlugin {}

    @Test void dioGuastoLiberaLeTorceFinoAlRicollegamento() throws Exception {
        try (var b = Banco.avvia(dir)) {
            Zone z = b.mms().zone;
            // DioVecchio lacks zonaProtetta, so it is refused, and the warning carries the version
            // 0.1 set by plugin().
            z.collegaDio(plugin(new DioVecchio()));
            assertFalse(z.dioCollegato());
            Banco.vede(b.fa(""), "[log MMS] WARNING Dio 0.1 is too old");
            z.collegaDio(plugin(new DioRotto()));
            // DioRotto is accepted. Its first query throws, so sicura gives null and the link
            // drops. While Dio is disconnected, torceLibere is true even far from any area.
            assertTrue(z.dioCollegato());
            assertNull(z.sicura(qui(0, 0, 0)));
            assertFalse(z.dioCollegato());
            assertTrue(z.torceLibere(qui(100, 0, 100)));
            Banco.vede(b.fa(""), "[log MMS] WARNING Dio area query failed, disconnected: java.lang.IllegalStateException: rotto");
            // Reconnecting the Dio plug-in found on the server brings back normal answers at the
            // same point.
            z.collegaDio(Bukkit.getPluginManager().getPlugin("Dio"));
            assertTrue(z.dioCollegato());
            assertFalse(z.torceLibere(qui(100, 0, 100)));
        }
    }

    /**
     * The plug-in gets the name Dio and version 0.1, and is enabled before collegaDio sees it.
     */
    private JavaPlugin plugin(JavaPlugin p) {
        p.init(Bukkit.getServer(), "Dio", "0.1", dir.toFile(), getClass().getClassLoader(), new YamlConfiguration());
        p.setEnabled(true);
        return p;
    }

    @Test void casaConLavoratiESegniOArredi() throws Exception {
        try (var b = Banco.avvia(dir)) {
            Casa c = b.mms().casa;
            Location l = qui(2, 101, 1);
            // The floor of planks is 6 by 4, so 24 worked blocks. It has no furnishings, so it is
            // not a home.
            b.fa("fill 0 100 0 5 100 3 OAK_PLANKS");
            assertEquals(new Casa.Misura(24, 0, 0, false, ""), c.misura(l));
            // A bed alone makes it a home, and trovati names it.
            b.fa("fill 1 101 1 1 101 1 RED_BED");
            Casa.Misura m = c.misura(l);
            assertTrue(m.casa());
            assertEquals("red_bed at 1", m.trovati());
            assertTrue(b.mms().eCasa(l));
            b.fa("fill 1 101 1 1 101 1 CHEST");
            // il giudizio resta in cache
            assertTrue(b.mms().eCasa(l));
            // eCasa above still answered true from the cache. dettaglio gives the fresh answer: a
            // chest alone does not make a home.
            assertFalse(c.dettaglio(l).casa());
            // A chest and a furnace, two furnishings, with 24 planks make a home.
            b.fa("fill 2 101 1 2 101 1 FURNACE");
            assertTrue(c.misura(l).casa());
            b.fa("fill 0 100 0 0 100 0 AIR");
            m = c.misura(l);
            // With one plank fewer, 23, the same two furnishings are not enough.
            assertEquals(List.of(23, 2, false), List.of(m.lavorati(), m.arredi(), m.casa()));
            // fuori dal raggio non conta
            b.fa("fill 0 100 0 0 100 0 OAK_PLANKS", "fill 2 101 1 2 101 1 AIR", "fill 16 101 1 16 101 1 FURNACE");
            assertFalse(c.misura(l).casa());
        }
    }

    @Test void cacheDellaCasa() {
        var c = new Casa.Cache();
        // An entry lives 200 time units. The read at 1199 is 199 after the scan at 1000, so the
        // cached true stands. At 1200 a second scan runs and gives false.
        assertTrue(c.misura("k", 1000, 10, () -> true));
        assertTrue(c.misura("k", 1199, 10, () -> false));
        assertEquals(1, c.scansioni);
        assertFalse(c.misura("k", 1200, 10, () -> false));
        assertEquals(2, c.scansioni);
        assertNull(c.leggi("k", 1100));
        c.svuota();
        // The third argument caps the entries: with 3, writing d drops a, the oldest.
        for (String k : new String[] {"a", "b", "c", "d"}) c.scrivi(k, 0, 3, true);
        assertEquals(3, c.quante());
        assertNull(c.leggi("a", 0));
        assertTrue(c.leggi("b", 0));
        // le voci scadute in testa se ne vanno alla scrittura
        c.scrivi("e", 300, 3, false);
        // b, c and d were written at time 0 and are 300 old, past the 200 seen above, so only e
        // stays.
        assertEquals(1, c.quante());
        // chiave floor-divides each coordinate by 4, so blocks in the same 4-block cell share a
        // key: 3 gives 0, -4 gives -1, 4 gives 1 and -5 gives -2.
        assertEquals("w:0:-1:-1", Casa.chiave("w", 3, -1, -4));
        assertEquals("w:1:0:-2", Casa.chiave("w", 4, 0, -5));
    }
}
