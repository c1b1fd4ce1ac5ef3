// Stand-in for the "Dio" plug-in: its areas (spheres or boxes, protected or not) and its pauses, in
// memory; the host sets the areas. MMS reaches it by reflection only.
package dio;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Dio extends JavaPlugin {
    /** Sfera attorno a (x1, y1, z1) se raggio >= 0, altrimenti la scatola fra i due angoli. */
    private record Area(String mondo, double x1, double y1, double z1, double x2, double y2, double z2,
                        double raggio, boolean protetta) {
        boolean contiene(Location l) {
            if (l.getWorld() == null || !l.getWorld().getName().equals(mondo)) return false;
            if (raggio >= 0) {
                double dx = l.getX() - x1, dy = l.getY() - y1, dz = l.getZ() - z1;
                return dx * dx + dy * dy + dz * dz <= raggio * raggio;
            }
            int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();
            return x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2)
                    && z >= Math.min(z1, z2) && z <= Math.max(z1, z2);
        }
    }

    private final Map<String, Area> aree = new LinkedHashMap<>();
    private final Map<UUID, Set<String>> pause = new LinkedHashMap<>();

    public void sfera(String nome, String mondo, double x, double y, double z, double raggio, boolean protetta) {
        aree.put(nome, new Area(mondo, x, y, z, x, y, z, raggio, protetta));
    }

    public void scatola(String nome, String mondo, int x1, int y1, int z1, int x2, int y2, int z2, boolean protetta) {
        aree.put(nome, new Area(mondo, x1, y1, z1, x2, y2, z2, -1, protetta));
    }

    public boolean rimuovi(String nome) {
        return aree.remove(nome) != null;
    }

    /** Vero dentro un'area protetta. */
    public boolean zonaProtetta(Location l) {
        return aree.values().stream().anyMatch(a -> a.protetta() && a.contiene(l));
    }

    /** Vero dentro un'area qualsiasi. */
    public boolean areaDio(Location l) {
        return aree.values().stream().anyMatch(a -> a.contiene(l));
    }

    public void pausa(UUID giocatore, String fonte, boolean pausa) {
        Set<String> fonti = pause.computeIfAbsent(giocatore, k -> new TreeSet<>());
        if (pausa) fonti.add(fonte); else fonti.remove(fonte);
        Player p = Bukkit.getPlayer(giocatore);
        Bukkit.getServer().print("[dio] " + (p != null ? p.getName() : giocatore) + (pausa ? " paused by " : " resumed by ")
                + fonte + " (pauses: " + fonti + ")");
    }

    public void pausa(UUID giocatore, boolean pausa) {
        pausa(giocatore, "?", pausa);
    }

    /** Chi tiene in pausa il giocatore (vuoto: nessuno). */
    public Set<String> pause(UUID giocatore) {
        return pause.getOrDefault(giocatore, Set.of());
    }
}
