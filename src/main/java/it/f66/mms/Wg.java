package it.f66.mms;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.FailedLoadRegionSet;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Tutto l'accesso a WorldGuard sta qui, così le sue classi servono solo
 * quando il plugin è presente.
 */
final class Wg {

    /**
     * Static access only; never instantiated.
     */
    private Wg() {
    }

    /** La flag di stato delle torce; registrata una volta, ripresa se c'è già. */
    private static StateFlag flag;

    /** Registra la flag con l'id dato, o riprende quella già registrata con lo stesso id. */
    static void registra(String id) {
        // If the id is already taken by a flag of another type, flag keeps its previous value and
        // haFlag may stay false.
        FlagRegistry registro = WorldGuard.getInstance().getFlagRegistry();
        try {
            StateFlag nuova = new StateFlag(id, false);
            registro.register(nuova);
            flag = nuova;
        } catch (FlagConflictException gia) {
            // Flag già registrata: si riusa quella esistente, se è una StateFlag.
            if (registro.get(id) instanceof StateFlag vecchia) {
                flag = vecchia;
            }
        }
    }

    /** Vero se la flag è stata registrata o ripresa. */
    static boolean haFlag() {
        return flag != null;
    }

    /** Vero se nessuna regione tocca quel cubo. */
    static boolean nessunaRegione(World mondo, int x1, int y1, int z1, int x2, int y2, int z2) {
        RegionManager gestore = WorldGuard.getInstance()
                .getPlatform()
                .getRegionContainer()
                .get(BukkitAdapter.adapt(mondo));
        if (gestore == null) {
            return true; // mondo senza regioni: il cubo è libero.
        }
        // A temporary region (second argument true) that is never added to the manager. The
        // corners are sorted, so min and max are valid in any order.
        ProtectedCuboidRegion scatola = new ProtectedCuboidRegion(
                "mms-controllo",
                true,
                BlockVector3.at(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2)),
                BlockVector3.at(Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)));
        // Any overlapping region counts, whatever its flags.
        return gestore.getApplicableRegions(scatola).size() == 0;
    }

    /** Etichetta della regione WorldGuard che protegge il punto; {@code null} se non è protetto. */
    static String regione(Location punto) {
        // A point without a world counts as unprotected.
        if (punto.getWorld() == null) {
            return null;
        }
        ApplicableRegionSet lista = WorldGuard.getInstance()
                .getPlatform()
                .getRegionContainer()
                .createQuery()
                .getApplicableRegions(BukkitAdapter.adapt(punto));
        if (lista instanceof FailedLoadRegionSet) {
            // Regioni non caricate: il punto si considera protetto.
            return "WorldGuard";
        }
        // Queried with no subject, so membership plays no part. Regole.protettaWg gets true for
        // ALLOW, false for DENY, and null when the flag is unset or missing.
        StateFlag.State stato = flag == null ? null : lista.queryState(null, new StateFlag[] { flag });
        if (!Regole.protettaWg(stato == null ? null : stato == StateFlag.State.ALLOW, lista.size())) {
            return null;
        }
        // L'etichetta porta l'id della prima regione.
        Iterator<ProtectedRegion> it = lista.iterator();
        // Which region comes first follows the set's iteration order. A set with no regions still
        // gets the bare label.
        return it.hasNext() ? "WorldGuard:" + it.next().getId() : "WorldGuard";
    }
}
