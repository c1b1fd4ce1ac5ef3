package it.f66.mms;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Le aree in cui le torce restano sempre. Il sì arriva per tre strade: le zone
 * aggiunte a mano (salvate in {@code zone.yml}), le query del plugin Dio
 * (chiamate via reflection) e le regioni di WorldGuard.
 */
final class Zone {

    /** Un'area di pace: il centro in numeri interi, il raggio in blocchi. */
    record Zona(String nome, String mondo, int x, int y, int z, int raggio) {

        /** Vero se il cubo tocca la sfera della zona: distanza dal centro al punto più vicino del cubo. */
        boolean tocca(String mondoCubo, int x1, int y1, int z1, int x2, int y2, int z2) {
            if (!mondoCubo.equals(mondo)) {
                return false;
            }
            // Distance on each axis from the block centre to the cube, zero when inside. A centre
            // at x = 0 (0.5) and a cube spanning x 3..5 give dx = 2.5.
            double dx = Math.max(0, Math.max(x1 - (x + .5), x + .5 - x2));
            double dy = Math.max(0, Math.max(y1 - (y + .5), y + .5 - y2));
            double dz = Math.max(0, Math.max(z1 - (z + .5), z + .5 - z2));
            // A radius of 0 touches only a cube that contains the centre point.
            return dx * dx + dy * dy + dz * dz <= (double) raggio * raggio;
        }

        boolean contiene(Location punto) {
            // Worlds are compared by name.
            if (punto.getWorld() == null || !punto.getWorld().getName().equals(mondo)) {
                return false;
            }
            double dx = punto.getX() - (x + .5), dy = punto.getY() - (y + .5), dz = punto.getZ() - (z + .5);
            return dx * dx + dy * dy + dz * dz <= (double) raggio * raggio; // sfera attorno al centro
        }
    }

    private final Mms plugin;
    private final File file;
    /**
     * Keyed by lower-case name. Insertion order decides which zone zonaMms reports when several
     * contain a point.
     */
    final Map<String, Zona> zone = new LinkedHashMap<>();

    // Plugin Dio: nessuna sua classe nelle firme (potrebbe non esserci),
    // solo metodi cercati per nome via reflection.
    private Plugin dio;
    private Method zonaDio;
    /** Query facoltativa sulle aree in cui le torce sono libere. */
    private Method areaDio;
    /** Pausa per giocatore; null se il plugin non la offre. */
    private Method pausaDio;
    private boolean wg;
    /** Variante della pausa che riceve anche l'origine; null se assente. */
    private Method pausaDioFonte;

    Zone(Mms plugin) {
        this.plugin = plugin;
        file = new File(plugin.getDataFolder(), "zone.yml");
        // A missing file gives no zones.
        ConfigurationSection top = YamlConfiguration.loadConfiguration(file).getConfigurationSection("zone");
        if (top != null) {
            for (String nome : top.getKeys(false)) {
                ConfigurationSection s = top.getConfigurationSection(nome);
                if (s != null) {
                    // Names differing only by case collapse into one entry, and the last one read
                    // wins. Missing fields become "" and 0.
                    zone.put(nome.toLowerCase(Locale.ROOT), new Zona(nome, s.getString("mondo", ""),
                            s.getInt("x"), s.getInt("y"), s.getInt("z"), s.getInt("raggio")));
                }
            }
        }
    }

    void salva() {
        // Written from scratch, so zones removed from the map disappear from the file. Keys use
        // the original name.
        YamlConfiguration yml = new YamlConfiguration();
        for (Zona z : zone.values()) {
            String base = "zone." + z.nome();
            yml.set(base + ".mondo", z.mondo());
            yml.set(base + ".x", z.x());
            yml.set(base + ".y", z.y());
            yml.set(base + ".z", z.z());
            yml.set(base + ".raggio", z.raggio());
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            // On failure only a warning is logged; the map is unchanged.
            plugin.getLogger().warning(Lang.t(null, "console.zone-non-salvato", "errore", e.getMessage()));
        }
    }

    // --- plugin Dio: la query che serve, niente di più ---

    /**
     * Si collega al plugin Dio; null o disabilitato lascia tutto staccato.
     * Senza la query principale il plugin non si collega.
     */
    void collegaDio(Plugin trovato) {
        dioRotto = false;
        dio = null;
        zonaDio = null;
        areaDio = null;
        pausaDio = null;
        if (trovato == null || !trovato.isEnabled()) {
            return;
        }
        try {
            // Required. If it is absent, the outer catch leaves dio and zonaDio null, so Dio
            // counts as not connected.
            zonaDio = trovato.getClass().getMethod("zonaProtetta", Location.class);
            try {
                areaDio = trovato.getClass().getMethod("areaDio", Location.class);
            } catch (NoSuchMethodException vecchia) {
                // metodo facoltativo
            }
            try {
                try {
                    // The three-argument pausa is preferred, but only when the two-argument one
                    // exists too. Otherwise pausaDio stays null and pauses are skipped.
                    pausaDioFonte = trovato.getClass().getMethod("pausa", UUID.class, String.class, boolean.class);
                } catch (NoSuchMethodException senzaFonte) {
                    pausaDioFonte = null;
                }
                pausaDio = trovato.getClass().getMethod("pausa", UUID.class, boolean.class);
            } catch (NoSuchMethodException vecchia) {
                plugin.getLogger().warning(Lang.t(null, "console.dio-senza-pausa",
                        "versione", trovato.getPluginMeta().getVersion()));
            }
            dio = trovato;
            plugin.getLogger().info(Lang.t(null, "console.dio-collegato",
                    "versione", dio.getPluginMeta().getVersion()));
        } catch (NoSuchMethodException versioneVecchia) {
            plugin.getLogger().warning(Lang.t(null, "console.dio-vecchio",
                    "versione", trovato.getPluginMeta().getVersion()));
        }
    }

    void staccaDio() {
        dioRotto = false;
        dio = null;
        zonaDio = null;
        areaDio = null;
        pausaDio = null;
        pausaDioFonte = null;
    }

    /** Mette in pausa (o riprende) il giocatore nel plugin Dio, se la pausa è supportata. */
    void pausaDio(UUID giocatore, boolean pausa) {
        if (dio == null || pausaDio == null) {
            return;
        }
        try {
            if (pausaDioFonte != null) {
                // "mms" is passed as the origin.
                pausaDioFonte.invoke(dio, giocatore, "mms", pausa);
            } else {
                pausaDio.invoke(dio, giocatore, pausa);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Errors are not rethrown, and a warning is logged at most once a minute.
            if (avvisoOra()) {
                plugin.getLogger().warning(Lang.t(null, "console.dio-pausa-errore",
                        "errore", causa(e)));
            }
        }
    }

    /**
     * Connected means the main query is available. It becomes null after a failure.
     */
    boolean dioCollegato() { return zonaDio != null; }

    // --- WorldGuard ---

    /** Segna WorldGuard come collegato se il plugin c'è ed è attivo. */
    void collegaWg(Plugin trovato) {
        wg = trovato != null && trovato.isEnabled();
        if (!wg) {
            return;
        }
        // The message depends on whether registra obtained the flag.
        plugin.getLogger().info(Lang.t(null, Wg.haFlag() ? "console.wg-collegato" : "console.wg-collegato-senza-flag",
                "versione", trovato.getPluginMeta().getVersion()));
    }

    void staccaWg() {
        wg = false;
    }

    boolean wgCollegato() { return wg; }

    /** Etichetta della regione WorldGuard che protegge il punto, o null. Un errore di linking
        stacca WorldGuard; gli altri errori contano come protetto, con al massimo un avviso al minuto. */
    String zonaWg(Location punto) {
        if (!wg) {
            return null;
        }
        try {
            return Wg.regione(punto);
        } catch (RuntimeException | LinkageError rotto) {
            // A LinkageError turns WorldGuard off until collegaWg runs again, and the point counts
            // as unprotected.
            if (rotto instanceof LinkageError) {
                plugin.getLogger().warning(Lang.t(null, "console.wg-errore", "errore", rotto));
                wg = false;
                return null;
            }
            if (avvisoOra()) {
                plugin.getLogger().warning(Lang.t(null, "console.wg-errore", "errore", rotto));
            }
            return "WorldGuard"; // nel dubbio, protetto
        }
    }

    // --- le domande ---

    /** Vero dove le torce si possono posare e non vanno rimosse. */
    boolean torceLibere(Location punto) {
        if (sicura(punto) != null) {
            return true;
        }
        // Senza query d'area: libero solo se il plugin Dio si è guastato.
        if (areaDio == null) {
            // After a Dio failure this makes every point free. Before any failure, a missing area
            // query frees nothing extra.
            return dioRotto;
        }
        try {
            return (boolean) areaDio.invoke(dio, punto);
        } catch (ReflectiveOperationException | RuntimeException rotto) {
            // Logged without the one-minute limit. It happens once per connection, because areaDio
            // is cleared.
            plugin.getLogger().warning(Lang.t(null, "console.dio-zona-errore", "errore", causa(rotto)));
            areaDio = null;
            dioRotto = true;
            // The broken query answers free.
            return true;
        }
    }

    /**
     * Reset by collegaDio and staccaDio.
     */
    private boolean dioRotto;

    boolean inZonaMms(Location punto) {
        return zonaMms(punto) != null;
    }

    /** Vero se nessuna zona e nessuna regione WorldGuard tocca il cubo. */
    boolean cuboLibero(World mondo, int x1, int y1, int z1, int x2, int y2, int z2) {
        String nomeMondo = mondo.getName();
        for (Zona z : zone.values()) {
            // The corners are sorted so that tocca always gets min before max.
            if (z.tocca(nomeMondo, Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                    Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2))) {
                return false;
            }
        }
        if (!wg) {
            return true;
        }
        try {
            // Dio is not consulted for cubes.
            if (!Wg.nessunaRegione(mondo, x1, y1, z1, x2, y2, z2)) {
                return false;
            }
        } catch (RuntimeException | LinkageError rotto) {
            if (avvisoOra()) {
                plugin.getLogger().warning(Lang.t(null, "console.wg-errore", "errore", rotto));
            }
            return false; // nel dubbio, non libero
        }
        // Infine la regione si controlla al centro del cubo.
        return zonaWg(new Location(mondo, (x1 + x2) / 2.0, (y1 + y2) / 2.0, (z1 + z2) / 2.0)) == null;
    }

    private long ultimoAvviso;

    /** Al massimo un avviso al minuto. */
    private boolean avvisoOra() {
        // One timestamp covers all these warnings, so a WorldGuard warning silences a Dio one for
        // the same minute. It starts at 0, so the first warning always gets through.
        long adesso = System.currentTimeMillis();
        if (adesso - ultimoAvviso < 60_000L) {
            return false;
        }
        ultimoAvviso = adesso;
        return true;
    }

    /** La causa vera dietro un'InvocationTargetException, per il log. */
    private static Throwable causa(Throwable e) {
        return e instanceof InvocationTargetException ite && ite.getCause() != null
                ? ite.getCause() : e;
    }

    /** Nome della zona che contiene il punto, o l'etichetta WorldGuard; null se nessuna. */
    String zonaMms(Location punto) {
        // Manual zones are checked before WorldGuard, in map order.
        for (Zona z : zone.values()) {
            if (z.contiene(punto)) {
                return z.nome();
            }
        }
        return zonaWg(punto);
    }

    /** Etichetta di una zona, regione o area Dio che protegge il punto; null se nessuna. */
    String sicura(Location punto) {
        // Order: manual zones, then WorldGuard, then Dio.
        String nome = zonaMms(punto);
        if (nome != null) {
            return nome;
        }
        return soloDio(punto);
    }

    /** "Dio" se il plugin Dio protegge il punto, altrimenti null. */
    String soloDio(Location punto) {
        if (zonaDio == null) {
            return null;
        }
        try {
            // A null result fails unboxing inside the try and is handled as a broken plugin.
            return (Boolean) zonaDio.invoke(dio, punto) ? "Dio" : null;
        } catch (ReflectiveOperationException | RuntimeException rotto) {
            // Plugin guasto: si staccano le query e si ricorda il guasto.
            plugin.getLogger().warning(Lang.t(null, "console.dio-zona-errore", "errore", causa(rotto)));
            // With dioRotto set and areaDio null, torceLibere answers true everywhere until Dio is
            // connected again.
            zonaDio = null;
            areaDio = null;
            dioRotto = true;
            return null;
        }
    }
}
