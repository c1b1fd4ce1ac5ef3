// Stand-in for the Backrooms plug-in: registers the BackroomsApi service; the hiding state of each
// player is set by the host.
package backrooms;

import com.f66.backrooms.api.BackroomsApi;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class Backrooms extends JavaPlugin implements BackroomsApi {
    private final Map<UUID, Integer> stati = new HashMap<>();
    private final Map<UUID, Location> visti = new HashMap<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(BackroomsApi.class, this, this, ServicePriority.Normal);
    }

    /** Dall'host: 0 nessuno, 1 nascosto (visto l'ultima volta qui), 2 visto. */
    public void imposta(Player p, int stato) {
        if (stato == 0) stati.remove(p.getUniqueId()); else stati.put(p.getUniqueId(), stato);
        if (stato != 0) visti.put(p.getUniqueId(), p.getLocation());
    }

    @Override
    public int hidingState(Player p, Entity cercatore) {
        return stati.getOrDefault(p.getUniqueId(), 0);
    }

    @Override
    public void ejectFromHiding(Player p) {
        imposta(p, 0);
        getServer().print("[backrooms] " + p.getName() + " ejected from hiding");
    }

    @Override
    public Location lastSeen(Player p) {
        return hidingState(p, null) == 2 ? p.getLocation() : visti.get(p.getUniqueId());
    }

    @Override
    public void notice(Player p, Component... righe) {
        for (Component r : righe) getServer().print("[backrooms " + p.getName() + "] " + PlainTextComponentSerializer.plainText().serialize(r));
    }
}
