/*
 * Tests the Sepolto encounter rules against a simulated server driven through Banco. Every test
 * builds the same underground cave with cava, sends command strings through b.fa, lets time pass
 * with "tick" commands, and checks the returned output lines and the blocks, mobs and effects left
 * in the world. The helpers read the plugin's live state: the Sepolto instance, Caio's current
 * Incontro and its mob. Tests use this to read phases and counters, or to force trick weights
 * directly. Each test opens its Banco in try-with-resources, so the server is closed when the test
 * ends.
 */
package it.f66.mms;

import static it.f66.mms.Banco.c;
import static it.f66.mms.Banco.vede;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.f66.mms.api.CacciaLimboFinitaEvent;

/** Le regole del Sepolto: quando parte, le fasi, la chiusura, gli avvenimenti, la caccia, l'isolamento, le luci, i trucchi e il limbo. */
class SepoltoTest {

    /**
     * JUnit supplies a fresh temporary directory for each test, and avvia passes it to Banco as
     * its working directory.
     */
    @TempDir Path dir;
    /**
     * Set by avvia, so that the instance helpers below can reach the running plugin without taking
     * it as a parameter.
     */
    Banco b;
    Player caio;

    /** Una grotta 41x3x41 a y -30 e Caio al centro che guarda a est; niente incontri spontanei se il config non li chiede. */
    static Banco cava(Path dir, Object... cfg) throws Exception {
        // The defaults turn off the random roll, torches and frequent tricks, so that nothing
        // happens unless a test starts it or asks for it in the config.
        List<Object> tutto = new ArrayList<>(List.of("buried.chance", 0.0, "torches.enabled", false,
                "buried.phase-2.tricks-every-seconds", 600));
        // The caller's key/value pairs are added after the defaults, so a test can name the same
        // key again, as the cycle tests do with buried.chance.
        tutto.addAll(List.of(cfg));
        Banco b = Banco.avvia(dir, tutto.toArray());
        // The fill empties y -30 to -28 across x and z -20..20, which gives the 41x3x41 space.
        // Caio stands on its floor at the centre.
        b.fa("join Caio op", "fill -20 -30 -20 20 -28 20 AIR", "tp Caio 0.5 -30 0.5", "look Caio -90 0", "tick 1");
        return b;
    }

    /**
     * Stores both b and caio in fields, which sep, inc and the tests read. It returns b so the
     * test can own it in try-with-resources.
     */
    private Banco avvia(Object... cfg) throws Exception {
        b = cava(dir, cfg);
        caio = b.giocatore("Caio");
        return b;
    }

    private Sepolto sep() { return b.mms().sepolto; }
    /**
     * Null when Caio has no open encounter. Many assertions use this null as the sign that an
     * encounter never opened or has closed.
     */
    private Sepolto.Incontro inc() { return sep().incontro(caio); }
    private static World mondo() { return Bukkit.getWorld("world"); }
    private static Block blocco(int x, int y, int z) { return mondo().getBlockAt(x, y, z); }

    /**
     * Only valid zombies count, so a removed figure or mob is not found again. It returns null
     * when none is left.
     */
    private static Mob zombie() {
        return (Mob) mondo().getEntities().stream().filter(e -> e instanceof Zombie && e.isValid()).findFirst().orElse(null);
    }

    /**
     * The two lines every encounter close is expected to print: a chat line to Caio and his resume
     * on the Dio side.
     */
    private static void dissolto(List<String> out) {
        vede(out, "[chat Caio] The presence fades... for now.");
        vede(out, "[dio] Caio resumed by mms");
    }

    @Test
    void perchePartiONo() throws Exception {
        // The nether is excluded so that the last case below can check the "not followed" reason.
        try (var b = avvia("general.excluded-worlds", List.of("world_nether"))) {
            vede(b.fa("/mmp Caio"), "/mms arm monster: would start");
            // At y 64 the sky light reaches 15, so the same position counts as indoors and no roll
            // is made.
            var out = b.fa("tp Caio 0.5 64 0.5", "/mmp Caio");
            vede(out, "- indoors: sky light 15");
            vede(out, "No roll: indoors.");
            // Each row holds a setup command, the expected /mmp diagnosis line, the refusal reason
            // shared by /mms arm and /mms avv, and the command that undoes the setup.
            Object[][] casi = {
                {"dio area d world 0 -30 0 5", "- safe zone: Dio", "protected zone Dio", "dio remove d"},
                {"region add r world -5 -35 -5 5 -25 5", "- safe zone: WorldGuard:r", "protected zone WorldGuard:r", "region remove r"},
                {"gamemode Caio creative", "- player: not followed or not in play", "the player is not in play", "gamemode Caio survival"},
                {"tp Caio 0.5 35 0.5 world_nether", "- player: not followed", "the player is not followed here", "tp Caio 0.5 -30 0.5 world"}};
            // Caio is put back at the cave centre before every row, so a row is never affected by
            // the previous row's position.
            for (Object[] k : casi) {
                out = b.fa("tp Caio 0.5 -30 0.5", (String) k[0], "/mmp Caio", "/mms avv Caio eyes");
                vede(out, (String) k[1]);
                vede(out, "/mms arm monster: no, " + k[2]);
                vede(out, "Event eyes for Caio did not start: " + k[2]);
                assertNull(inc(), (String) k[0]);
                b.fa((String) k[3]);
            }
            // The area is rebuilt with and without the unprotected flag at Caio's spot, so
            // motivoZona is checked directly and not through a command.
            Location l = caio.getLocation();
            b.fa("dio area d world 0 -30 0 5 unprotected");
            assertNull(b.mms().motivoZona(l, true), "an unprotected Dio area stops nothing");
            b.fa("dio area d world 0 -30 0 5");
            assertEquals("protected zone Dio", b.mms().motivoZona(l, true));
            // A false second argument makes motivoZona ignore Dio areas, even when the area is
            // protected.
            assertNull(b.mms().motivoZona(l, false), "hazards do not look at Dio areas");
            // Once the area is removed, a forced eyes event opens an encounter, and /mmp reports
            // it as his own, in phase 1.
            vede(b.fa("dio remove d", "/mms avv Caio eyes", "/mmp Caio"), "- encounter: his own, phase 1");
            // Arming the monster while an encounter is open closes it, so the expected output is
            // the usual close.
            dissolto(b.fa("/mms arma mostro Caio"));
            assertNull(inc(), "arming the monster during an encounter recalls it");
        }
    }

    @Test
    void cicloApreDaSoloColCooldownEChiudeAlMassimo() throws Exception {
        // chance 1.0 with a roll every 2 seconds opens an encounter almost at once. The extra
        // phase-1 event is disabled.
        try (var b = avvia("buried.chance", 1.0, "buried.try-every-seconds", 2, "buried.cooldown-seconds", 30,
                "buried.max-duration-seconds", 60, "buried.phase-1.weights.extra", 0)) {
            assertNull(inc());
            // 60 ticks is 3 seconds, which is enough for at least one roll at 2-second spacing.
            vede(b.fa("tick 60"), "[dio] Caio paused by mms");
            // forzato is false because the roll opened this encounter and no command did.
            assertFalse(inc().forzato);
            vede(b.fa("/mms info Caio"), "buried 2");
            // Recalling starts the 30 s cooldown. 200 ticks is only 10 s of it, so no new roll may
            // open yet.
            b.fa("/mms ritira Caio", "tick 200");
            assertNull(inc(), "the cooldown holds it back");
            vede(b.fa("/mmp Caio"), "- cooldown: ");
            // 500 more ticks bring the total to 35 s, past the 30 s cooldown, so a roll opens it
            // again.
            b.fa("tick 500");
            assertNotNull(inc(), "after the cooldown it comes back");
            // Creative mode takes Caio out of play, which closes the encounter. The 31 s of ticks
            // that follow would be enough for a new roll after the cooldown, yet none may open.
            b.fa("gamemode Caio creative", "tick 620");
            assertNull(inc(), "not in play: closed, and no new roll");
            b.fa("gamemode Caio survival", "tick 40");
            Sepolto.Incontro aperto = inc();
            // The wait is the encounter's remaining seconds in ticks plus a 2-second margin. With
            // secondi at 3 it is (60-3)*20+40 = 1180 ticks.
            dissolto(b.fa("tick " + ((60 - aperto.secondi) * 20 + 40)));
            assertTrue(aperto.chiuso && aperto.secondi == 60, "a natural encounter ends at its maximum duration");
        }
    }

    @Test
    void cicloNonApreInZonaProtettaNeFuoriMiniera() throws Exception {
        // A roll every second at full chance: only the zone and mine checks can stop an encounter
        // from opening.
        try (var b = avvia("buried.chance", 1.0, "buried.try-every-seconds", 1)) {
            var out = b.fa("dio area d world 0 -30 0 8", "tick 100");
            assertFalse(c(out, "[dio] Caio paused"), "no encounter opened in a protected zone");
            assertFalse(c(out, "The presence fades"));
            vede(b.fa("/mms info Caio"), "buried ready");
            // una stanza di assi, non una casa: /mmp dice "miniera" no, e il ciclo non apre
            out = b.fa("dio remove d", "fill -3 -31 -3 3 -27 3 OAK_PLANKS", "fill -2 -30 -2 2 -28 2 AIR", "tick 100", "/mmp Caio");
            vede(out, "No roll: mine.");
            assertFalse(c(out, "[dio] Caio paused"), "no encounter opened outside the mine");
        }
    }

    @Test
    void blackoutAssaltoFeritaERitorno() throws Exception {
        // Blackout gets no silence and no wait. A damage threshold of 1 lets a single hit wound
        // the mob, and it returns after 2 s.
        try (var b = avvia("buried.phase-1.blackout.silence-seconds", 0, "buried.phase-1.blackout.wait-seconds", 0,
                "buried.phase-2.damage-threshold", 1, "buried.phase-2.return-seconds", 2)) {
            // After one second, the blackout has already stopped Caio's sounds.
            vede(b.fa("/mms avv Caio blackout", "tick 20"), "[sound Caio] stop");
            var out = b.fa("tick 40");
            vede(out, "[actionbar Caio] Everything goes dark. It is coming.");
            assertTrue(caio.getPotionEffect(PotionEffectType.DARKNESS).getDuration() > 100);
            assertEquals(Sepolto.FASE_ASSALTO, inc().fase);
            Mob m = sep().mobDi(inc());
            assertNotNull(m);
            // In phase 2, phase-1 events are refused with the phase as the reason.
            for (String e : new String[] {"eyes", "blackout"})
                vede(b.fa("/mms avv Caio " + e), "did not start: the encounter is in phase 2");
            b.fa("tick 40");
            Location l = m.getLocation();
            // Caio is placed one block east of the mob and turned to yaw 90, towards it, so that
            // his hit lands on it.
            out = b.fa("tp Caio " + (l.getX() + 1) + " " + l.getY() + " " + l.getZ(), "look Caio 90 0", "hit Caio");
            vede(out, "[chat Caio] Wounded, it sinks into the rock. It will be back.");
            assertNull(sep().mobDi(inc()));
            assertEquals(1, inc().rientri);
            // 60 ticks is 3 s, more than the 2 s return, so a new mob with a different UUID must
            // be out by now.
            b.fa("tick 60");
            Mob nuovo = sep().mobDi(inc());
            assertNotNull(nuovo, "it comes back");
            assertNotEquals(m.getUniqueId(), nuovo.getUniqueId());
            assertFalse(m.isValid());
        }
    }

    @Test
    void chiusuraDellIncontro() throws Exception {
        // A 1 s grace. The 80-tick wait in each case is 4 s, well past it.
        try (var b = avvia("buried.grace-seconds", 1)) {
            String[][] casi = {
                {"region add r world -5 -35 -5 5 -25 5", "region remove r"},
                {"dio area d world 0 -30 0 5", "dio remove d"},
                {"gamemode Caio creative", "gamemode Caio survival"},
                {"tp Caio 0.5 0 0.5;tp Caio 0.5 30 0.5;tp Caio 0.5 60 0.5;tp Caio 0.5 64 0.5", "tp Caio 0.5 -30 0.5"}};
            for (String[] k : casi) {
                b.fa("/mms avv Caio glimpse");
                Mob m = zombie();
                // Some setups are several commands joined with ';', so both halves of a row are
                // split before they run.
                b.fa(k[0].split(";"));
                dissolto(b.fa("tick 80"));
                assertNull(inc(), k[0]);
                assertFalse(m.isValid(), k[0]);
                b.fa(k[1].split(";"));
            }
            // Leaving the server must also close the encounter and remove the figure, and not just
            // leave the encounter map untouched.
            b.fa("/mms avv Caio glimpse", "quit Caio", "tick 40");
            assertTrue(sep().incontri.isEmpty(), "he left: closed");
            assertNull(zombie());
        }
    }

    @Test
    void figuraColpitaSparisceEFaScattareLAssalto() throws Exception {
        try (var b = avvia()) {
            b.fa("/mms avv Caio behind");
            Mob m = zombie();
            double salute = m.getHealth();
            // Damage applied straight through the API must not change the figure's health, and
            // must not remove it either.
            m.damage(5);
            assertTrue(m.isValid());
            assertEquals(salute, m.getHealth(), "a figure takes no damage");
            // Hitting the figure removes it and starts the assault with a real mob, the same
            // result the blackout gives.
            vede(b.fa("look Caio 90 0", "hit Caio"), "[actionbar Caio] Everything goes dark. It is coming.");
            assertFalse(m.isValid());
            assertEquals(Sepolto.FASE_ASSALTO, inc().fase);
            assertNotNull(sep().mobDi(inc()));
        }
    }

    @Test
    void allArrestoTogliTutto() throws Exception {
        try (var b = avvia()) {
            // The lantern stands 5 blocks from Caio. The blackout that follows the arming must
            // clear it, and shutting down must put it back.
            b.fa("fill 5 -30 0 5 -30 0 LANTERN", "/mms arma assalto Caio", "break Caio 0 -31 0");
            Mob m = sep().mobDi(inc());
            assertNotNull(m);
            assertEquals(Material.AIR, blocco(5, -30, 0).getType(), "the blackout put the light out");
            // Closing Banco here, before try-with-resources does, shows that shutdown removes the
            // mob and restores the lights.
            b.close();
            assertFalse(m.isValid());
            assertEquals(Material.LANTERN, blocco(5, -30, 0).getType());
        }
    }

    @Test
    void avvenimentiScelti() throws Exception {
        // Every timing is set to 1 s, so events follow each other quickly during the 10 s tick.
        List<Object> cfg = new ArrayList<>(List.of("buried.phase-1.timings.first-after-seconds", 1, "buried.phase-1.timings.short", 1,
                "buried.phase-1.timings.medium", 1, "buried.phase-1.timings.long", 1));
        // Every event weight is set to 0 except creeper and hit, which get 1. This limits the
        // draws that can happen after the forced sounds event.
        for (String n : Impostazioni.AVV_NOMI) cfg.addAll(List.of("buried.phase-1.weights." + n, n.equals("creeper") || n.equals("hit") ? 1 : 0));
        try (var b = avvia(cfg.toArray())) {
            vede(b.fa("/mms avv Caio nonsense"), "Use: /mms event <player> <event> [act]. Events: ");
            // The open cave holds no place where the chest event fits, so it refuses.
            vede(b.fa("/mms avv Caio chest"), "Event chest for Caio did not start: no fitting place for it here");
            // The Italian name occhi is accepted and reported as the eyes event.
            vede(b.fa("/mms avv Caio occhi"), "Event eyes started for Caio.");
            // The recall clears the eyes encounter, so the next encounter's storia starts with
            // sounds.
            b.fa("/mms ritira Caio", "/mms avv Caio sounds");
            var out = b.fa("tick 200");
            vede(out, "[sound Caio] entity.creeper.primed");
            // Hit has weight 1 but must not appear this early, because it belongs to the third
            // act.
            assertFalse(c(out, "Something struck you"), "the hit belongs to the third act");
            List<String> storia = inc().storia;
            assertEquals(1, storia.stream().filter(s -> s.endsWith("s creeper")).count(), "once, as its repeats allow");
            // At least four entries, and each one is sounds or creeper, since they are the only
            // events with any weight.
            assertTrue(storia.size() >= 4 && storia.stream().allMatch(s -> s.endsWith("s sounds") || s.endsWith("s creeper")), storia.toString());
        }
    }

    @Test
    void iaInsegueEScavaQuandoEBloccato() throws Exception {
        // The mob counts as stuck after 5 ticks and digs a block in 2. Circling and standing still
        // are disabled, so the mob only charges.
        try (var b = avvia("buried.ai.stuck-ticks", 5, "buried.ai.dig-ticks", 2, "buried.ai.gait-weights.circle", 0,
                "buried.ai.gait-weights.still", 0)) {
            b.fa("/mms arma assalto Caio", "break Caio 0 -31 0", "tick 40");
            Mob m = sep().mobDi(inc());
            double d = m.getLocation().distance(caio.getLocation());
            b.fa("tick 40");
            assertTrue(m.getLocation().distance(caio.getLocation()) < d - 1, "it charges");
            // A stone wall two blocks high at x 5, with bedrock behind it at x 4. The mob's path
            // west towards Caio therefore has a breakable layer and then an unbreakable one.
            b.fa("fill 5 -30 -2 5 -29 2 STONE", "fill 4 -30 -2 4 -29 2 BEDROCK");
            m.teleport(new Location(mondo(), 6.5, -30, 0.5));
            // With zero speed the mob cannot go around the wall, so it is stuck and must dig.
            m.getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0);
            vede(b.fa("tick 60"), "[sound Caio] block.stone.break 0.9 0.6");
            assertEquals(Material.AIR, blocco(5, -30, 0).getType(), "first the block at its feet");
            assertEquals(Material.AIR, blocco(5, -29, 0).getType(), "then the one at its head");
            assertEquals(Material.BEDROCK, blocco(4, -30, 0).getType());
            // A chest, lava, and a Dio area of radius 2 at x 14 give the breakability checks below
            // their targets.
            b.fa("fill 8 -30 8 8 -30 8 CHEST", "fill 10 -30 8 10 -30 8 LAVA", "dio area d world 14 -31 8 2");
            Block[] blocchi = {blocco(7, -31, 8), blocco(4, -30, 0), blocco(8, -30, 8), blocco(10, -31, 8), blocco(14, -31, 8), blocco(12, -30, 8)};
            // Only the plain floor block at (7,-31,8) is expected to be breakable. Bedrock, the
            // chest, the block under the lava, the block in the Dio area and (12,-30,8) are all
            // expected to be refused.
            boolean[] rompibili = {true, false, false, false, false, false};
            for (int i = 0; i < blocchi.length; i++) assertEquals(rompibili[i], sep().ia.rompibile(blocchi[i]), blocchi[i].toString());
            Vector zero = new Vector();
            // spinta takes a start, a target, a step and a range. A target 0.5 away gives no push.
            assertNull(SepoltoIa.spinta(zero, new Vector(0.5, 0, 0), 1, 10), "too close to push");
            // At distance 5 the push is capped to the 0.4 step.
            assertEquals(0.4, SepoltoIa.spinta(zero, new Vector(5, 0, 0), 0.4, 10).length(), 1e-9);
            // With a step of 2 and a target 1 away, the push stops at the target and is 1 long.
            assertEquals(1, SepoltoIa.spinta(zero, new Vector(1, 0, 0), 2, 10).length(), 1e-9, "never past the target");
            // A target 20 away is outside the range of 10, so there is no push.
            assertNull(SepoltoIa.spinta(zero, new Vector(20, 0, 0), 0.4, 10), "too far");
        }
    }

    @Test
    void ogniAvvenimentoSiMostraELaScenaSiToglie() throws Exception {
        try (var b = avvia()) {
            // The stone wall and the chest give the chest and digging events somewhere to act.
            // Caio is walked west and back under ticks before the event checks.
            b.fa("fill 7 -30 -4 7 -28 4 STONE", "fill -3 -30 3 -3 -30 3 CHEST", "/mms avv Caio sounds",
                    "tp Caio -10.5 -30 0.5", "tick 20", "tp Caio -5.5 -30 0.5", "tick 20", "tp Caio 0.5 -30 0.5");
            // Each row holds an event name and one output line that must appear within 1.5 s of
            // forcing it.
            String[][] casi = {{"footsteps", "[actionbar Caio] Footsteps behind you"}, {"creeper", "[sound Caio] entity.creeper.primed"},
                {"dust", "[actionbar Caio] Dust falls from above"}, {"bats", "[actionbar Caio] Something scared the bats"},
                {"bottle", "spawned experience_bottle"}, {"signs", "[actionbar Caio] Something is here..."},
                {"chest", "[actionbar Caio] Something opened it"}, {"infection", "[actionbar Caio] The walls are alive"},
                {"frost", "[actionbar Caio] A deadly cold"}, {"darkness", "[actionbar Caio] The dark thickens"},
                {"breath", "[actionbar Caio] Breath on your neck"}, {"drips", "[actionbar Caio] It drips red"},
                {"cobwebs", "[actionbar Caio] Webs on your trail"}, {"digging", "[actionbar Caio] It digs toward you"},
                {"shriek", "[actionbar Caio] A shriek in the deep"}};
            for (String[] k : casi) {
                var out = b.fa("/mms avv Caio " + k[0], "tick 30");
                vede(out, "Event " + k[0] + " started for Caio.");
                vede(out, k[1]);
            }
            // The cobwebs event left webs somewhere in the cave, and the recall must remove every
            // one of them.
            assertTrue(ragnatele() > 0);
            b.fa("/mms ritira Caio");
            assertEquals(0, ragnatele(), "the scenery goes with the encounter");
        }
    }

    private static long ragnatele() {
        long n = 0;
        // Scans the whole cave, 41*41*3 = 5043 blocks, and counts cobwebs.
        for (int x = -20; x <= 20; x++) for (int z = -20; z <= 20; z++) for (int y = -30; y <= -28; y++)
            if (blocco(x, y, z).getType() == Material.COBWEB) n++;
        return n;
    }

    @Test
    void aTerraSiNascondeEPoiLoFinisce() throws Exception {
        // Caio can stay down for 3 s. Each 100-tick wait below is 5 s, past that limit.
        try (var b = avvia("buried.isolation.downed-seconds", 3)) {
            b.fa("/mms arma assalto Caio", "break Caio 0 -31 0", "tick 40");
            var chiave = NamespacedKey.fromString("assedio:a-terra");
            var dati = caio.getPersistentDataContainer();
            // Byte 2 on this key: the test's messages read it as being helped up, when the mob
            // hides and Caio survives.
            dati.set(chiave, PersistentDataType.BYTE, (byte) 2);
            b.fa("tick 100");
            assertNull(sep().mobDi(inc()), "down, it hides");
            assertFalse(caio.isDead(), "being helped up, he is spared");
            dati.remove(chiave);
            b.fa("tick 100");
            assertNotNull(sep().mobDi(inc()), "up again, it comes back");
            // Byte 1, left on past the downed limit, ends with his death to the Buried and closes
            // the encounter.
            dati.set(chiave, PersistentDataType.BYTE, (byte) 1);
            vede(b.fa("tick 100"), "[death Caio] Caio was taken by the Buried");
            assertNull(inc());
        }
    }

    @Test
    void aTerraInFase1EPoiLAssaltoSenzaPostoRiemergeLoStesso() throws Exception {
        try (var b = avvia("buried.phase-1.blackout.silence-seconds", 0, "buried.phase-1.blackout.wait-seconds", 0)) {
            var chiave = NamespacedKey.fromString("assedio:a-terra");
            // The monster is armed without the assault. Caio goes down and gets up during phase 1
            // before the blackout is forced.
            b.fa("/mms arma mostro Caio", "break Caio 0 -31 0", "tick 20");
            caio.getPersistentDataContainer().set(chiave, PersistentDataType.BYTE, (byte) 2);
            b.fa("tick 40");
            caio.getPersistentDataContainer().remove(chiave);
            // The cave is filled with stone except a 1x2 pocket for Caio, so the assault starts
            // with nowhere for the mob to appear.
            b.fa("tick 40", "fill -20 -30 -20 20 -28 20 STONE", "fill 0 -30 0 0 -29 0 AIR", "/mms avv Caio blackout", "tick 60");
            assertEquals(Sepolto.FASE_ASSALTO, inc().fase);
            assertNull(sep().mobDi(inc()), "no spot in the rock");
            // The cave is emptied again and 10 s pass, so the mob must come out.
            b.fa("fill -20 -30 -20 20 -28 20 AIR", "tick 200");
            assertNotNull(sep().mobDi(inc()), "with room again it comes out");
        }
    }

    @Test
    void compagniNelGruppo() throws Exception {
        try (var b = avvia()) {
            // Bob stands 3 blocks away, close enough to join the encounter as a companion and to
            // be paused like Caio.
            var out = b.fa("join Bob op", "tp Bob 3.5 -30 0.5", "/mms arma assalto Caio", "break Caio 0 -31 0", "tick 40");
            Player bob = b.giocatore("Bob");
            vede(out, "[dio] Bob paused by mms");
            assertEquals(Set.of(bob.getUniqueId()), inc().compagni);
            vede(b.fa("Bob: /home"), "[chat Bob] /home does not work now.");
            // Zeroing every trick weight but index 5 makes trucco pick that trick, which turns the
            // mob onto Bob.
            Arrays.fill(inc().pesiTrucchi, 0);
            inc().pesiTrucchi[5] = 1;
            sep().trucchi.trucco(caio, inc(), sep().mobDi(inc()), -1);
            vede(b.fa("tick 5"), "[actionbar Bob] It wants you now");
            assertEquals(bob, sep().mobDi(inc()).getTarget());
            // Bob is moved about 19 blocks away, which drops him from the group, and the mob's
            // target goes back to Caio.
            out = b.fa("tp Bob 0.5 -30 19.5", "tick 20");
            vede(out, "[dio] Bob resumed by mms");
            assertTrue(inc().compagni.isEmpty());
            b.fa("tick 5");
            assertEquals(caio, sep().mobDi(inc()).getTarget(), "back to him");
        }
    }

    @Test
    void unBalzoLoSeminaPerUnPo() throws Exception {
        // After a teleport, the mob comes back after 2 s. The 60-tick wait below is 3 s.
        try (var b = avvia("buried.isolation.return-after-teleport-seconds", 2)) {
            b.fa("tp Caio -19.5 -30 0.5", "look Caio 90 0", "/mms arma assalto Caio", "break Caio -20 -31 0", "tick 40");
            Mob m = sep().mobDi(inc());
            // Crossing 39 blocks in one teleport removes the mob at once.
            vede(b.fa("tp Caio 19.5 -30 0.5", "look Caio -90 0"), "removed zombie");
            assertFalse(m.isValid());
            // A protected Dio area at the new spot would close an encounter elsewhere, but not
            // during the return grace.
            b.fa("dio area d world 19 -30 0 4", "tick 60");
            assertNotNull(inc(), "during the grace a safe zone does not end it");
            assertNotNull(sep().mobDi(inc()), "it finds him again");
        }
    }

    @Test
    void isolamentoDuranteLIncontro() throws Exception {
        try (var b = avvia()) {
            // A zombie spawned before the encounter must be cleared when it opens, and a new
            // natural spawn must be removed as well.
            Zombie vecchio = mondo().spawn(new Location(mondo(), -10.5, -30, -10.5), Zombie.class, SpawnReason.NATURAL, null);
            caio.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 1000, 0));
            var out = b.fa("/mms avv Caio sounds", "Caio: /home", "tick 40");
            vede(out, "[dio] Caio paused by mms");
            vede(out, "[chat Caio] /home does not work now.");
            vede(out, "[chat Caio] Your night vision fades.");
            assertFalse(caio.hasPotionEffect(PotionEffectType.NIGHT_VISION));
            assertFalse(vecchio.isValid(), "the mobs around are swept away");
            Zombie nuovo = mondo().spawn(new Location(mondo(), -10.5, -30, -10.5), Zombie.class, SpawnReason.NATURAL, null);
            assertFalse(nuovo.isValid(), "no natural spawns near him");
            // With health set to 8, 4 lava damage is cancelled and fire resistance is given, so
            // health stays exactly 8.
            caio.setHealth(8);
            caio.damage(4, DamageSource.builder(DamageType.LAVA).build());
            assertEquals(8, caio.getHealth(), 1e-9);
            assertTrue(caio.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));
            // /home is blocked during the encounter, but /mms recipe is not.
            assertFalse(c(b.fa("Caio: /mms recipe"), "does not work now"));
        }
    }

    @Test
    void chiEsceDuranteLIncontroMuore() throws Exception {
        try (var b = avvia()) {
            // Quitting during an encounter is expected to kill him, and his death message is
            // logged.
            var out = b.fa("/mms avv Caio sounds", "quit Caio");
            vede(out, "[death Caio] Caio fled the Buried, and it waited");
        }
    }

    @Test
    void luciBluSpenteTenuteERimesse() throws Exception {
        // Lights can fail from the first act, and no placed light is ever allowed to hold by
        // chance.
        try (var b = avvia("buried.phase-1.lights.fails-from-act", 1, "buried.phase-1.lights.hold-chance", 0.0)) {
            int[][] luci = {{3, 3}, {-3, 3}, {3, -3}, {-3, -3}, {6, 0}};
            for (int[] l : luci) b.fa("fill " + l[0] + " -30 " + l[1] + " " + l[0] + " -30 " + l[1] + " LANTERN");
            vede(b.fa("/mms avv Caio lights 1", "tick 60"), "[actionbar Caio] The flames turn blue");
            // The lantern at (6,0) is 6 blocks away and the four corners about 4.24, so the
            // farthest turns blue first. Three of the five are blue after act 1.
            assertEquals(Material.SOUL_LANTERN, blocco(6, -30, 0).getType(), "the farthest first");
            long blu = List.of(luci).stream().filter(l -> blocco(l[0], -30, l[1]).getType() == Material.SOUL_LANTERN).count();
            assertEquals(3, blu);
            vede(b.fa("/mms avv Caio lights 3", "tick 80"), "[actionbar Caio] The lights die");
            for (int[] l : luci) assertEquals(Material.AIR, blocco(l[0], -30, l[1]).getType());
            b.fa("/mms ritira Caio");
            for (int[] l : luci) assertEquals(Material.LANTERN, blocco(l[0], -30, l[1]).getType());
            for (int[] l : luci) b.fa("fill " + l[0] + " -30 " + l[1] + " " + l[0] + " -30 " + l[1] + " AIR");
            // The four lanterns are placed in this order, and the expected outcomes below follow
            // that order: out, out, broken, held.
            var out = b.fa("/mms avv Caio sounds", "place Caio 1 -30 2 LANTERN", "place Caio 1 -30 -2 LANTERN",
                    "place Caio 2 -30 2 LANTERN", "place Caio 2 -30 -2 LANTERN", "tick 200");
            vede(out, "[actionbar Caio] The light will not hold");
            vede(out, "spawned item");
            assertEquals(Material.AIR, blocco(1, -30, 2).getType(), "goes out");
            assertEquals(Material.AIR, blocco(2, -30, 2).getType(), "the third one breaks");
            assertEquals(Material.LANTERN, blocco(2, -30, -2).getType(), "after three failures one holds");
            // Act 3 puts lights out, but a light that held is left alone.
            b.fa("/mms avv Caio lights 3", "tick 80");
            assertEquals(Material.LANTERN, blocco(2, -30, -2).getType(), "a held light is left alone");
            b.fa("/mms ritira Caio");
            // A failed light that Caio placed himself is not put back on recall, unlike the
            // lanterns placed by fill.
            assertEquals(Material.AIR, blocco(1, -30, 2).getType(), "his own failed light is not put back");
        }
    }

    @Test
    void trucchiDellAssalto() throws Exception {
        try (var b = avvia()) {
            b.fa("/mms arma assalto Caio", "break Caio 0 -31 0", "tick 40");
            Mob m = sep().mobDi(inc());
            var t = sep().trucchi;
            double[] pesi = inc().pesiTrucchi;
            // The mob is put 9 blocks west of Caio, who faces east. This fixes which side is
            // "behind him" and which is "ahead" for the wall and lava tricks.
            m.teleport(new Location(mondo(), -8.5, -30, 10.5));
            b.fa("tp Caio 0.5 -30 10.5", "look Caio -90 0");
            // The tricks to force, in order. Each one's output is kept at the same index, so
            // uscite.get(2) follows trick 0 and uscite.get(3) follows trick 5.
            int[] attesi = {4, 3, 0, 5, 2};
            List<List<String>> uscite = new ArrayList<>();
            for (int k : attesi) {
                Arrays.fill(pesi, 0);
                pesi[k] = 1;
                assertEquals(k, t.trucco(caio, inc(), m, -1));
                uscite.add(b.fa("tick 1"));
            }
            assertEquals(Material.COBBLESTONE, blocco(-2, -30, 10).getType(), "a wall behind him");
            assertEquals(Material.LAVA, blocco(2, -30, 10).getType(), "lava ahead of him, away from it");
            assertEquals(Material.LAVA, blocco(3, -30, 10).getType());
            vede(uscite.get(2), "[sound Caio] block.sculk_shrieker.shriek");
            assertTrue(caio.hasPotionEffect(PotionEffectType.DARKNESS));
            vede(uscite.get(3), "[actionbar Caio] Darkness falls");
            // After the forced tricks the mob has sunk. After 3 s the old mob is gone and a new
            // one has come up.
            assertNull(sep().mobDi(inc()), "the leap: it sinks");
            b.fa("tick 60");
            assertFalse(m.isValid());
            assertNotNull(sep().mobDi(inc()), "and comes up again");
            b.fa("/mms ritira Caio");
            assertEquals(Material.AIR, blocco(2, -30, 10).getType(), "the lava goes with the encounter");
        }
    }

    @Test
    void cacciaNelLimboFinisceConLEvento() throws Exception {
        // Silence and wait are 0 so that the hunt reaches the mob quickly. buried.damage 1 keeps
        // Caio alive through the hits.
        try (var b = avvia("buried.phase-1.blackout.silence-seconds", 0, "buried.phase-1.blackout.wait-seconds", 0, "buried.damage", 1)) {
            List<Integer> fine = new ArrayList<>();
            Bukkit.getPluginManager().registerEvent(CacciaLimboFinitaEvent.class, new Listener() {}, EventPriority.NORMAL,
                    (l, e) -> fine.add(((CacciaLimboFinitaEvent) e).getColpi()), b.mms(), false);
            // null means the hunt started. A second call while it runs returns the refusal reason.
            assertNull(b.mms().cacciaLimbo(caio, 5, 10));
            assertEquals("an encounter is already running", b.mms().cacciaLimbo(caio, 5, 10));
            var out = b.fa("tick 400");
            vede(out, "[backrooms Caio] The hunt is over.");
            assertNull(inc());
            long colpi = out.stream().filter(r -> r.startsWith("[damage Caio] mob_attack")).count();
            assertEquals(List.of((int) colpi), fine);
            b.mms().cacciaLimbo(caio, 5, 10);
            b.fa("tick 200");
            // fineCaccia with false closes the encounter. Since the final check expects a single
            // event, this end does not fire one.
            b.mms().fineCaccia(caio, false);
            assertNull(inc());
            b.mms().cacciaLimbo(caio, 5, 10);
            // Moving to another world also ends the hunt without an event.
            b.fa("tick 40", "tp Caio 0.5 35 0.5 world_nether");
            assertNull(inc(), "another world ends it");
            b.fa("tick 40");
            assertEquals(1, fine.size(), "only the natural end fires it");
        }
    }

    @Test
    void limboSecondoLeBackrooms() throws Exception {
        try (var b = avvia("buried.phase-1.blackout.silence-seconds", 0, "buried.phase-1.blackout.wait-seconds", 0, "buried.damage", 1,
                "buried.ai.gait-weights.circle", 0, "buried.ai.gait-weights.still", 0)) {
            // Circling and standing still are off, so once Caio is seen again the mob goes
            // straight for him.
            b.mms().cacciaLimbo(caio, 5, 60);
            var out = b.fa("backrooms hide Caio", "tick 240");
            Mob m = sep().mobDi(inc());
            assertNull(m.getTarget(), "hidden: it searches, with no target");
            assertFalse(c(out, "[damage Caio]"));
            // While Caio hides, the bridge reports NASCOSTO and the mob has no target. After he is
            // seen, it reports NESSUNO and attacks resume.
            assertEquals(BackroomsPonte.NASCOSTO, b.mms().backrooms.stato(caio, m));
            out = b.fa("backrooms seen Caio", "tick 80");
            vede(out, "[backrooms] Caio ejected from hiding");
            vede(out, "[damage Caio] mob_attack");
            assertEquals(BackroomsPonte.NESSUNO, b.mms().backrooms.stato(caio, m));
            var br = Bukkit.getPluginManager().getPlugin("Backrooms");
            // With the Backrooms plugin disabled, the bridge reports NESSUNO even after a "seen"
            // command.
            Bukkit.getPluginManager().disablePlugin(br);
            b.fa("backrooms seen Caio");
            assertEquals(BackroomsPonte.NESSUNO, b.mms().backrooms.stato(caio, m), "the service is gone");
            // Arming the monster now closes the hunt with the line about losing the trail in the
            // corridors.
            vede(b.fa("/mms arma mostro Caio"), "[chat Caio] It lost your trail in the corridors.");
        }
    }
}
