/*
 * Checks each phase-1 apparition that /mms avv summons for Caio inside the cave built by
 * SepoltoTest.cava: where it appears, what it shows and plays, and the rule by which it leaves.
 * Time passes only through "tick N" commands. The apparition is found as the one valid zombie in
 * "world". Caio's facing is set with look, where yaw 90 turns him west, away from figures that
 * appear to the east. svanita bundles the output that every vanishing produces.
 */
package it.f66.mms;

import static it.f66.mms.Banco.vede;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Le apparizioni della fase 1: ognuna compare con /mms avv e se ne va secondo la sua regola. */
class SepoltoApparizioniTest {

    @TempDir Path dir;
    /**
     * Set by cava so the helpers can reach them without arguments.
     */
    Banco b;
    Player caio;

    private Banco cava(Object... cfg) throws Exception {
        b = SepoltoTest.cava(dir, cfg);
        caio = b.giocatore("Caio");
        return b;
    }

    private static World mondo() { return Bukkit.getWorld("world"); }

    /** La figura (lo zombie del config) ancora nel mondo, o null. */
    private static Mob figura() {
        // Removed entities are no longer valid, so once the figure has vanished this returns null.
        return (Mob) mondo().getEntities().stream().filter(e -> e instanceof Zombie && e.isValid()).findFirst().orElse(null);
    }

    private double distanza(Mob m) { return m.getLocation().distance(caio.getLocation()); }

    /** Gira Caio verso il punto. */
    private void guarda(Location l) {
        // Yaw comes from atan2(-dx, dz) in degrees: 0 faces +z, and a target due east (dx > 0, dz
        // = 0) gives -90.
        Vector v = l.toVector().subtract(caio.getLocation().toVector());
        b.fa("look Caio " + Math.toDegrees(Math.atan2(-v.getX(), v.getZ())) + " 0");
    }

    private static void svanita(List<String> out) {
        // Smoke particles, the warden dig sound and the zombie's removal together mark a
        // vanishing.
        vede(out, "[particle Caio] large_smoke");
        vede(out, "[sound Caio] entity.warden.dig");
        vede(out, "removed zombie");
    }

    @Test
    void occhiSvanisconoGuardatiOVicini() throws Exception {
        try (var b = cava()) {
            var out = b.fa("/mms avv Caio eyes");
            vede(out, "[actionbar Caio] Something watches you from the dark");
            Mob m = figura();
            assertFalse(m.hasAI());
            assertTrue(m.getLocation().getX() > 9, "in front of him, to the east");
            // While looked at, it survives 8 ticks and is gone within the next 4.
            assertTrue(b.fa("tick 8").stream().noneMatch(r -> r.contains("removed")));
            svanita(b.fa("tick 4"));
            assertNull(figura());
            // Facing west, away from it, Caio leaves it in place for 100 ticks.
            b.fa("/mms avv Caio eyes", "look Caio 90 0", "tick 100");
            m = figura();
            assertNotNull(m, "not looked at, it stays");
            Location l = m.getLocation();
            // Standing 4 blocks short of it on x is close enough for it to vanish within 2 ticks.
            b.fa("tp Caio " + (l.getX() - 4) + " -30 " + l.getZ());
            svanita(b.fa("tick 2"));
        }
    }

    @Test
    void sguardoFuoriVistaFinoAlMassimoOGuardato() throws Exception {
        try (var b = cava()) {
            vede(b.fa("/mms avv Caio glimpse"), "[actionbar Caio] Something moved at the edge of sight");
            Mob m = figura();
            // Checked with the plugin's own sight test and cosine threshold.
            assertFalse(b.mms().sepolto.vede(caio, m.getEyeLocation(), b.mms().cfg.cosVisuale), "spawned out of sight");
            // Unseen, it lasts beyond 195 ticks and is gone by 205.
            b.fa("tick 195");
            assertTrue(m.isValid(), "unseen, it waits");
            svanita(b.fa("tick 10"));
            b.fa("/mms avv Caio glimpse");
            m = figura();
            b.fa("tick 20");
            // Looked at after 20 ticks, it is gone within 12.
            guarda(m.getLocation());
            assertTrue(m.isValid());
            svanita(b.fa("tick 12"));
        }
    }

    @Test
    void statuaAvanzaSoloNonVista() throws Exception {
        try (var b = cava()) {
            vede(b.fa("/mms avv Caio statue"), "[actionbar Caio] It stands still. It watches.");
            Mob m = figura();
            Location prima = m.getLocation();
            // While looked at for 40 ticks, it neither moves nor plays a step sound.
            assertFalse(Banco.c(b.fa("tick 40"), "block.stone.step"));
            assertEquals(prima, m.getLocation(), "seen, it does not move");
            double d0 = distanza(m);
            // With Caio turned away for 110 ticks, it steps closer with stone steps and soul
            // particles. The distance falls by more than a block but stays above 7.
            var out = b.fa("look Caio 90 0", "tick 110");
            vede(out, "[sound Caio] block.stone.step 0.8 0.5");
            vede(out, "[particle Caio] soul 25");
            double d = distanza(m);
            assertTrue(m.isValid());
            assertTrue(d < d0 - 1 && d > 7, "closer, but not within the vanishing distance: " + d0 + " -> " + d);
            // Once Caio faces east again, no steps are heard.
            assertFalse(Banco.c(b.fa("look Caio -90 0", "tick 30"), "block.stone.step"));
        }
    }

    @Test
    void spalleAspettaOSvanisceGuardata() throws Exception {
        try (var b = cava()) {
            var out = b.fa("/mms avv Caio behind");
            vede(out, "[sound Caio] block.stone.step 0.6 0.6");
            vede(out, "[actionbar Caio] Someone is right behind you");
            Mob m = figura();
            // Two blocks behind Caio, at x -1.5.
            assertEquals(-1.5, m.getLocation().getX(), 0.01, "two blocks behind him");
            // It stays 55 ticks close by without vanishing, then leaves by tick 61.
            b.fa("tick 55");
            assertTrue(m.isValid(), "so close, yet it does not vanish for nearness");
            svanita(b.fa("tick 6"));
            // Turning to face it makes it vanish within 12 ticks.
            b.fa("/mms avv Caio behind", "look Caio 90 0");
            svanita(b.fa("tick 12"));
        }
    }

    @Test
    void comparsaLoRaggiungeEColpisce() throws Exception {
        // 1.5 magic damage, an 8-second limit (160 ticks), and a spawn 6..8 blocks away.
        try (var b = cava("buried.phase-1.extra.damage", 1.5, "buried.attack-damage-type", "magic",
                "buried.phase-1.extra.max-seconds", 8, "buried.phase-1.min-radius", 6, "buried.phase-1.max-radius", 8)) {
            vede(b.fa("/mms avv Caio extra"), "[actionbar Caio] Something is coming for you");
            Mob m = figura();
            assertTrue(m.hasAI(), "a real mob, not a still figure");
            double d0 = distanza(m);
            var out = b.fa("tick 150");
            // In 150 ticks it closes to under 2.5 blocks and lands 2 to 8 hits. Health ends at 20
            // minus 1.5 per hit, so 4 hits leave 14.
            assertTrue(distanza(m) < Math.min(d0, 2.5));
            vede(out, "[damage Caio] magic 1.5");
            long colpi = out.stream().filter(r -> r.startsWith("[damage Caio] magic 1.5")).count();
            assertTrue(colpi >= 2 && colpi <= 8, "at most one hit a second: " + colpi);
            assertEquals(20 - 1.5 * colpi, caio.getHealth(), 1e-6);
            assertTrue(m.isValid());
            // These 15 more ticks pass the 160-tick limit.
            svanita(b.fa("tick 15"));
        }
    }

    @Test
    void colpoSpingeAvantiODiLato() throws Exception {
        try (var b = cava()) {
            vede(b.fa("/mms avv Caio hit"), "[actionbar Caio] Something struck you");
            // The hit costs one health point.
            assertEquals(19, caio.getHealth(), 1e-6);
            b.fa("tick 20");
            Location l = caio.getLocation();
            // Pushed east, the way he faces, while z stays at 0.5.
            assertTrue(l.getX() > 2.5 && Math.abs(l.getZ() - 0.5) < 0.01, "pushed forward, east: " + l);
            // The first apparition is withdrawn and the two blocks east of Caio at z 0 are walled
            // up; repeating the hit bends the push 45 degrees to the south-east.
            b.fa("/mms ritira Caio", "fill 1 -30 0 3 -29 0 STONE", "tp Caio 0.5 -30 0.5", "/mms avv Caio hit", "tick 20");
            l = caio.getLocation();
            assertTrue(l.getX() > 1.5 && l.getZ() > 1.5, "the wall ahead turns the push 45 degrees: " + l);
        }
    }

    @Test
    void spintaSicuraEvitaMuriVuotiELava() throws Exception {
        try (var b = cava()) {
            var app = b.mms().sepolto.apparizioni;
            // On open ground, the push is straight ahead, east (1,0).
            Vector v = app.spintaSicura(caio);
            assertEquals(1, v.getX(), 1e-9);
            assertEquals(0, v.getZ(), 1e-9);
            // 45 gradi a destra (sud-est) per il muro, poi a sinistra anche per il vuoto e la lava
            b.fa("fill 1 -30 0 3 -29 0 STONE");
            // With a wall ahead, the push goes south-east, with z above 0.7.
            assertTrue(app.spintaSicura(caio).getZ() > 0.7);
            // Removing two floor layers to the south-east turns that side into a drop, so the push
            // goes north-east.
            b.fa("fill 1 -31 1 3 -32 3 AIR");
            assertTrue(app.spintaSicura(caio).getZ() < -0.7, "a drop of two blocks is no ground");
            // With lava to the north-east, only straight aside is left, with x 0.
            b.fa("fill 1 -30 -1 3 -30 -3 LAVA");
            Vector lato = app.spintaSicura(caio);
            assertEquals(0, lato.getX(), 1e-9, "only straight aside is left");
            // Blocking both sides as well leaves no safe push, so the result is null.
            b.fa("fill 0 -30 1 0 -29 1 STONE", "fill 0 -30 -1 0 -29 -1 STONE");
            assertNull(app.spintaSicura(caio));
            // Restoring floor one block lower to the south-east makes that side acceptable again.
            b.fa("fill 1 -31 1 3 -31 3 AIR", "fill 1 -32 1 3 -32 3 STONE", "fill 1 -30 1 3 -29 3 AIR");
            assertTrue(app.spintaSicura(caio).getZ() > 0.7, "one step down is still safe");
        }
    }

    @Test
    void figuraNelCunicoloSpegneLaTorcia() throws Exception {
        try (var b = cava()) {
            // Caio is placed at x 17.5, facing west, with cracks 3.
            b.fa("tp Caio 17.5 -30 0.5", "/mms avv Caio cracks 3", "look Caio 90 0");
            var out = b.fa("tick 65");
            vede(out, "[actionbar Caio] A tunnel where there was none");
            Mob m = figura();
            assertNotNull(m, "something stands at the end of the tunnel");
            // A lit redstone torch stands one block north (z -1) of the figure.
            Block torcia = m.getLocation().getBlock().getRelative(0, 0, -1);
            assertEquals(Material.REDSTONE_TORCH, torcia.getType());
            assertTrue(torcia.getLightLevel() > 0);
            // Coming within 4 blocks makes the figure vanish; its torch goes with it and the light
            // level returns to 0.
            b.fa("tp Caio " + (m.getLocation().getX() - 4) + " -30 " + m.getLocation().getZ());
            svanita(b.fa("tick 2"));
            assertEquals(Material.AIR, torcia.getType());
            assertEquals(0, torcia.getLightLevel());
        }
    }
}
