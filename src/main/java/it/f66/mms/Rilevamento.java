/*
 * Measures how deep underground a position is and whether its surroundings look like a mine,
 * against thresholds read from plugin.cfg on every call. valuta takes the player's eye block and
 * finds a depth band: from Y and the rock overhead in the overworld, or from the solid thickness
 * overhead in the nether. Unless sky, a protected zone or a hopeless score cuts it short, it
 * samples configured offsets, may count lights, and scores the result through Regole.punteggio.
 * The other methods reuse the same band and thickness rules for single blocks, and flood-fill air
 * to size a passage.
 */
package it.f66.mms;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

final class Rilevamento {

    private final Mms plugin;

    Rilevamento(Mms plugin) {
        this.plugin = plugin;
    }

    /**
     * Only NORMAL and NETHER environments qualify, and only if the world's name is not in the
     * excluded list, so THE_END and CUSTOM always return false.
     */
    boolean mondoValido(World w) {
        World.Environment env = w.getEnvironment();
        return (env == World.Environment.NORMAL || env == World.Environment.NETHER)
                && !Regole.mondoEscluso(plugin.cfg.mondiEsclusi, w.getName());
    }

    /**
     * The arithmetic shift turns block coordinates into chunk coordinates and rounds negatives
     * down: x = -1 gives chunk -1, and x = 17 gives chunk 1.
     */
    static boolean caricato(World w, int x, int z) {
        return w.isChunkLoaded(x >> 4, z >> 4);
    }

    static boolean nether(World w) {
        return w.getEnvironment() == World.Environment.NETHER;
    }

    /**
     * quota holds Y in the overworld but overhead thickness in the nether. inMiniera is forced
     * false inside a soloDio zone, while pericoli keeps the raw threshold result.
     */
    record Esito(String zona, boolean vedeCielo, boolean nether,
                 int fascia, int quota, int roccia, int naturali, int lavorati, int solidi,
                 int luci, Regole.Punteggio punteggio, boolean inMiniera, boolean pericoli) {
    }

    Esito valuta(Location l) { return valuta(l, false); }

    Esito valuta(Location l, boolean forza) { return valuta(l, forza, false); }

    /**
     * breve shrinks the nether radius and, like forzaLuci, disables the low-score shortcut.
     * forzaLuci also always triggers the light scan.
     */
    Esito valuta(Location l, boolean forzaLuci, boolean breve) {
        Impostazioni cfg = plugin.cfg;
        long t0 = plugin.crono();
        World w = l.getWorld();

        Block occhio = l.getBlock();
        // Adds the standing eye height, so the head block is the one at eye level: l.getY() = 64.5
        // gives floor(66.12) = 66.
        Block testa = w.getBlockAt(occhio.getX(), (int) Math.floor(l.getY() + 1.62), occhio.getZ());

        boolean nether = nether(w);
        // With netherRaggio 3 a short check uses 1, and with 0 it stays 0.
        int raggio = breve ? Math.min(1, cfg.netherRaggio) : cfg.netherRaggio;
        int fascia;
        int quota;
        int roccia = 0;
        boolean cielo;
        if (nether) {
            // In the nether the overhead thickness serves as quota and roccia, and a thickness of
            // 0 counts as open sky.
            quota = spessoreNether(testa, raggio);
            roccia = quota;
            fascia = Regole.fasciaSpessore(quota, cfg.ne1, cfg.ne2, cfg.ne3);
            cielo = (quota == 0);
        } else {
            quota = occhio.getY();
            cielo = testa.getLightFromSky() >= 15;
            int fasciaTerra = Regole.fasciaY(quota, cfg.ow1, cfg.ow2, cfg.ow3);
            // Mountain rock is measured only below band 1, without full sky light, and with
            // montagna enabled. Otherwise roccia stays 0 and the band is the plain Y band.
            if ((fasciaTerra < 1) && !cielo && cfg.montagna) {
                roccia = spessoreMontagna(testa);
            }

            fascia = fasciaOverworld(testa, fasciaTerra, cielo, roccia, Casa.VOCE_GIOCATORE);
        }

        // Skips zone lookups and sampling when the band is below 1 and even the covered-sky plus
        // natural weights cannot reach soglia, for example 2 + 3 = 5 against a soglia of 6.
        boolean firmaSicuramenteBassa = (!forzaLuci && !breve)
                && fascia < 1
                && (cfg.pesi.cieloCoperto() + cfg.pesi.naturali()) < cfg.soglia;
        // An mms zone takes precedence, and soloDio is consulted only when there is none. soloDio
        // ends up true only when the soloDio lookup alone matched.
        String zonaProtetta = cielo || firmaSicuramenteBassa ? null : plugin.zone.zonaMms(l);
        String zona = (cielo || firmaSicuramenteBassa) ? null : (zonaProtetta != null ? zonaProtetta : plugin.zone.soloDio(l));
        boolean soloDio = zona != null && zonaProtetta == null;

        // Returns an empty score for a protected zone, open sky, the shortcut, or disabled
        // detection. A soloDio zone falls through, so pericoli can still be reported.
        if ((zona != null && !soloDio) || cielo || firmaSicuramenteBassa || !cfg.rilevamento) {
            Regole.Punteggio vuoto = new Regole.Punteggio(0, 0, 0, 0, 0, 0);
            plugin.crono("rilevamento-valuta", t0);
            return new Esito(zona, cielo, nether, fascia, quota, roccia, 0, 0, 0, 0, vuoto, false, false);
        }

        int nat = 0;
        int lav = 0;
        int sol = 0;
        int bx = testa.getX();
        int by = testa.getY();
        int bz = testa.getZ();
        // Each offset is relative to the head block, and columns in unloaded chunks are skipped,
        // so sol can be lower than the sample count. A solid block is checked as natural first,
        // then as worked; if it is neither, it adds only to sol.
        for (int[] c : cfg.campioni) {
            int cx = bx + c[0];
            int cy = by + c[1];
            int cz = bz + c[2];
            if (!caricato(w, cx, cz)) {
                continue;
            }
            Material m = w.getType(cx, cy, cz);
            if (!m.isSolid()) {
                continue;
            }
            sol++;
            if (cfg.naturali.contains(m)) {
                nat++;
            } else if (cfg.lavorati.contains(m)) {
                lav++;
            }
        }

        // Scores without lights first. The light scan runs only when this total lies in [soglia -
        // isteresi, soglia + luciMassimo): with soglia 10, isteresi 2 and luciMassimo 4, totals
        // from 8 to 13 scan, while 7 or 14 do not. A negative isteresi counts as 0.
        int approssimato = Regole.punteggio(false, false, fascia, nat, lav, sol, 0, cfg.pesi).totale();
        // le luci contano solo se possono spostare l'esito rispetto punteggio soglia
        boolean cercaLuci = forzaLuci || (approssimato - cfg.pesi.luciMassimo() < cfg.soglia
                && approssimato >= cfg.soglia - Math.max(0, cfg.isteresi));
        int luci = cercaLuci ? contaLuci(w, bx, by, bz, cfg.raggioLuci) : 0;
        Regole.Punteggio punteggio = Regole.punteggio(false, false, fascia, nat, lav, sol, luci, cfg.pesi);
        boolean inMiniera = punteggio.totale() >= cfg.soglia;

        plugin.crono("rilevamento-valuta", t0);
        return new Esito(zona, false, nether, fascia, quota, roccia, nat, lav, sol, luci,
                punteggio, inMiniera && !soloDio, inMiniera);
    }

    /**
     * Scans a cube of side 2r+1 around the head, skipping unloaded columns. It stops once the
     * count reaches luciMassimo / luce + 1, for example 4 with luciMassimo 6 and luce 2. luce is
     * clamped to 1 so the division never divides by zero.
     */
    private int contaLuci(World w, int cx, int cy, int cz, int r) {
        int obiettivo = plugin.cfg.pesi.luciMassimo() / Math.max(1, plugin.cfg.pesi.luce()) + 1;
        int luci = 0;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                if (!caricato(w, x, z)) {
                    continue;
                }
                for (int y = cy - r; y <= cy + r; y++) {
                    if (plugin.cfg.luciStabili.contains(w.getType(x, y, z))) {
                        luci++;
                        if (luci >= obiettivo) {
                            return luci;
                        }
                    }
                }
            }
        }
        return luci;
    }

    /**
     * Gives the same band as valuta for a lone block, using a nether radius of 0 and the
     * VOCE_BLOCCO home check, with no sampling.
     */
    int fascia(Block blocco) {
        Impostazioni cfg = plugin.cfg;
        if (nether(blocco.getWorld())) {
            int spess = spessoreNether(blocco, 0);
            return Regole.fasciaSpessore(spess, cfg.ne1, cfg.ne2, cfg.ne3);
        }
        boolean cielo = blocco.getLightFromSky() >= 15;
        int fasciaTerra = Regole.fasciaY(blocco.getY(), cfg.ow1, cfg.ow2, cfg.ow3);
        boolean potenziaMontagna = (fasciaTerra < 1) && !cielo && cfg.montagna;
        return fasciaOverworld(blocco, fasciaTerra, cielo, potenziaMontagna ? spessoreMontagna(blocco) : 0,
                Casa.VOCE_BLOCCO);
    }

    /**
     * senzaCasa computes the band without a home check and resets conta on each call, so casaConta
     * is meaningful only after it. conta is true only when mountain rock reached mo1, and eCasa
     * performs the deferred home lookup.
     */
    Regole.FasciaInDueTempi fasciaInDueTempi(Block blocco) {
        return new Regole.FasciaInDueTempi() {
            private boolean conta;

            @Override
            public int senzaCasa() {
                Impostazioni cfg = plugin.cfg;
                conta = false;
                if (nether(blocco.getWorld())) {
                    int spess = spessoreNether(blocco, 0);
                    return Regole.fasciaSpessore(spess, cfg.ne1, cfg.ne2, cfg.ne3);
                }
                boolean cielo = blocco.getLightFromSky() >= 15;
                int fasciaTerra = Regole.fasciaY(blocco.getY(), cfg.ow1, cfg.ow2, cfg.ow3);
                boolean potenziaMontagna = (fasciaTerra < 1) && !cielo && cfg.montagna;
                if (potenziaMontagna) {
                    int spess = spessoreMontagna(blocco);
                    if (spess < cfg.mo1) {
                        return 0;
                    }
                    conta = true;
                    // casa is passed as false here, because the home state is obtained separately
                    // through eCasa.
                    return Regole.fasciaOverworld(fasciaTerra, spess, cfg.mo1, cfg.mo2, cfg.mo3, false, false);
                }
                return fasciaTerra;
            }

            @Override
            public boolean casaConta() {
                return conta;
            }

            @Override
            public boolean eCasa() {
                return plugin.casa.eCasa(blocco.getLocation(), Casa.VOCE_MOB);
            }
        };
    }

    /**
     * With the mountain conditions met, a thickness below mo1 yields band 0, and the home lookup
     * happens only once the thickness reaches mo1. Otherwise the plain Y band is returned
     * unchanged.
     */
    private int fasciaOverworld(Block testa, int fasciaTerra, boolean cielo, int spess, String voce) {
        Impostazioni cfg = plugin.cfg;
        if ((fasciaTerra < 1) && !cielo && cfg.montagna) {
            if (spess < cfg.mo1) {
                return 0;
            }
            boolean casa = plugin.casa.eCasa(testa.getLocation(), voce);
            return Regole.fasciaOverworld(fasciaTerra, spess, cfg.mo1, cfg.mo2, cfg.mo3, false, casa);
        }
        return fasciaTerra;
    }

    /**
     * Scans upward from the block above the head: naturalness comes from the cfg.naturali list,
     * and anything non-passable blocks. Both are bounded by moSoffitto and moMassimo.
     */
    int spessoreMontagna(Block testa) {
        World w = testa.getWorld();
        int bx = testa.getX();
        int by = testa.getY();
        int bz = testa.getZ();
        return Regole.spessoreDaSoffitto(
                k -> plugin.cfg.naturali.contains(w.getType(bx, by + 1 + k, bz)),
                k -> !w.getBlockAt(bx, by + 1 + k, bz).isPassable(), plugin.cfg.moSoffitto, plugin.cfg.moMassimo);
    }

    /**
     * Dispatches by dimension, with the nether side using radius 0.
     */
    int spessore(Block testa) {
        return nether(testa.getWorld()) ? spessoreNether(testa, 0) : spessoreMontagna(testa);
    }

    /**
     * An open position short-circuits to 0. Unlike the mountain scan, solidity rather than
     * passability decides what blocks.
     */
    int spessoreNether(Block testa, int raggio) {
        if (apertoNether(testa, raggio)) {
            return 0;
        }
        Impostazioni cfg = plugin.cfg;
        World w = testa.getWorld();
        int bx = testa.getX();
        int by = testa.getY();
        int bz = testa.getZ();
        return Regole.spessoreDaSoffitto(
                k -> cfg.naturali.contains(w.getType(bx, by + 1 + k, bz)),
                k -> w.getType(bx, by + 1 + k, bz).isSolid(),
                cfg.netherAperta, cfg.netherMassimo);
    }

    /**
     * breve true checks the configured radius around the block, and false checks only its own
     * column.
     */
    boolean apertoNether(Block testa, boolean breve) {
        return apertoNether(testa, breve ? plugin.cfg.netherRaggio : 0);
    }

    /**
     * A neighbour in an unloaded chunk counts as solid, so it can never make the position look
     * open.
     */
    private boolean apertoNether(Block testa, int raggio) {
        World w = testa.getWorld();
        int bx = testa.getX();
        int by = testa.getY();
        int bz = testa.getZ();
        return Regole.apertoNether((dx, dy, dz) -> !caricato(w, bx + dx, bz + dz)
                        || w.getType(bx + dx, by + dy, bz + dz).isSolid(),
                raggio, plugin.cfg.netherAperta);
    }

    /**
     * Only the vertical offset is used, so the check stays in the given column, with a height
     * limit one above netherAperta.
     */
    boolean apertaNether(World w, int bx, int by, int bz) {
        return Regole.apertoNether((dx, dy, dz) -> w.getType(bx, by + dy, bz).isSolid(),
                0, plugin.cfg.netherAperta + 1);
    }

    /**
     * Decodes the packed cell and returns false outside the world's height range or in an unloaded
     * chunk. Air passes only if it is passable, not liquid, and not the configured gas material.
     */
    boolean ariaPassa(World w, long c) {
        int bx = Regole.x(c);
        int by = Regole.y(c);
        int bz = Regole.z(c);
        if (by < w.getMinHeight() || by >= w.getMaxHeight() || !caricato(w, bx, bz)) {
            return false;
        }
        Block b = w.getBlockAt(bx, by, bz);
        return b.isPassable() && !b.isLiquid() && b.getType() != plugin.cfg.gasMateriale;
    }

    /**
     * Flood-fills passable air within a cube of radius r around the head, with no exits, so the
     * fill is capped at the cube's volume (125 cells for r = 2). Returns the visited count and its
     * class from Regole.sezione.
     */
    int[] sezione(Block testa) {
        World w = testa.getWorld();
        int r = plugin.cfg.galleriaRaggio;
        int bx = testa.getX();
        int by = testa.getY();
        int bz = testa.getZ();
        int visitate = Regole.flood(Regole.cella(bx, by, bz), new Regole.Celle() {
            @Override
            public boolean passabile(long c) {
                return Math.abs(Regole.x(c) - bx) <= r && Math.abs(Regole.y(c) - by) <= r
                        && Math.abs(Regole.z(c) - bz) <= r && ariaPassa(w, c);
            }

            @Override
            public boolean uscita(long c) {
                return false;
            }
        }, (2 * r + 1) * (2 * r + 1) * (2 * r + 1)).visitate();
        return new int[]{visitate, Regole.sezione(visitate, plugin.cfg.strettaMassimo, plugin.cfg.largaMinimo)};
    }
}
