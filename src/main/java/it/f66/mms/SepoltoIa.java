package it.f66.mms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Guida del "Sepolto": lo porta verso il bersaglio, prova un varco quando si blocca
 * e, se non basta, scava (o salta, nel limbo).
 */
final class SepoltoIa {

	private static final class Stato {
		double x, y, z;        // dove eravamo l'ultima volta che ci siamo mossi
		int fermo;             // tick senza muoversi
		int prossimoRicalcolo;
		int prossimoScavo;     // conto alla rovescia del prossimo blocco da rompere
		boolean varcoProvato;
		double distVarco;      // distanza dal bersaglio a cui lo abbiamo tentato
	}

	private final Mms plugin;
	private final Sepolto sepolto;
	private BukkitTask task;
	private final Map<UUID, Stato> stati = new HashMap<>();

	SepoltoIa(Mms plugin, Sepolto sepolto) {
		this.plugin = plugin;
		this.sepolto = sepolto;
	}

	private double velocitaGuida(Sepolto.Incontro inc) {
		return inc.limbo ? plugin.cfg.limboVelocita : inc.velocita;
	}

	void avvia() {
		if (task != null) return;
		task = Bukkit.getScheduler().runTaskTimer(plugin,
				plugin.tempi.misura("sepolto-ia", this::tick), 1L, 1L);
	}

	void ferma() {
		if (task != null) { task.cancel(); task = null; }
		stati.clear();
	}

	private void tick() {
		boolean attivi = false;
		// A copy, so the encounter map can change during the loop without breaking the iteration.
		for (Sepolto.Incontro inc : new ArrayList<>(sepolto.incontri.values())) {
			Mob mob = sepolto.mobDi(inc);
			if (mob == null) continue;
			Player giocatore = Bukkit.getPlayer(inc.giocatore);
			if (giocatore == null || !giocatore.isOnline()
					|| !mob.getWorld().equals(giocatore.getWorld())) continue;
			attivi = true;
			// A mob without AI still counts as active, so the task keeps running.
			if (!mob.hasAI()) continue; // fermo a prescindere da chi lo ha messo in pausa
			try {
				guida(giocatore, inc, mob);
			} catch (RuntimeException e) {
				// un errore qui non deve fermare la guida degli altri incontri
				plugin.getLogger().warning(Lang.t(null, "console.errore-ia", "errore", e));
				e.printStackTrace();
			}
		}
		// Also clears all state; avvia can start the task again later.
		if (!attivi) ferma(); // non lavoriamo se non c'e nessuno da inseguire
	}

	private void guida(Player giocatore, Sepolto.Incontro inc, Mob mob) {
		Impostazioni cfg = plugin.cfg;
		// State is keyed by the player's UUID, one per encounter.
		Stato st = stati.computeIfAbsent(inc.giocatore, k -> new Stato());

		// in acqua lo spingiamo direttamente verso il bersaglio
		if (cfg.sepoltoSpintaAcqua > 0 && mob.isInWater()
				&& (inc.limbo || st.fermo < cfg.iaBloccato)
				&& spingiInAcqua(giocatore, inc, mob, st)) {
			return;
		}

		// nel limbo decide lo stato dei backrooms: 1 cerca, 2 insegue
		if (inc.limbo) {
			int segnale = plugin.backrooms.stato(giocatore, mob);
			if (segnale == BackroomsPonte.NASCOSTO) { cerca(giocatore, inc, mob, st); return; }
			if (segnale == BackroomsPonte.VISTO) {
				if (mob.getTarget() != null) mob.setTarget(null);
				// a portata lo butta fuori e lo attacca
				if (mob.getLocation().distanceSquared(giocatore.getLocation()) <= 2.3 * 2.3) {
					plugin.backrooms.butta(giocatore);
					mob.attack(giocatore);
					st.prossimoRicalcolo = 0;
					return;
				}
				// Counts down once per tick and issues a new path only on reaching 0; setting it
				// to 0 above forces a recalculation on the very next tick.
				if (--st.prossimoRicalcolo > 0) return;
				st.prossimoRicalcolo = cfg.iaRicalcolo;
				mob.getPathfinder().moveTo(centro(giocatore.getLocation()), velocitaGuida(inc));
				return;
			}
		}

		Player bersaglio = sepolto.bersaglio(inc, giocatore);
		taglia(bersaglio, inc, mob);
		// il target lo teniamo: il movimento lo guidiamo noi
		if (mob.getTarget() != bersaglio) mob.setTarget(bersaglio);

		Location loc = mob.getLocation();
		// Only horizontal movement counts here, so a mob bobbing in place still builds up fermo;
		// st.y is updated only by the water push.
		double mossa = Math.hypot(loc.getX() - st.x, loc.getZ() - st.z);
		if (mossa > 0.08) {
			st.x = loc.getX(); st.z = loc.getZ(); st.fermo = 0;
			// si e avvicinato rispetto al varco tentato: si puo riprovare
			if (st.varcoProvato && loc.distance(bersaglio.getLocation()) < st.distVarco - 1.0) {
				st.varcoProvato = false;
			}
		} else {
			st.fermo++;
		}

		// bloccato: prima un varco, poi salto o scavo
		if (st.fermo >= cfg.iaBloccato) {
			if (!st.varcoProvato) {
				// una volta sola, finche non si avvicina
				st.varcoProvato = true;
				st.distVarco = loc.distance(bersaglio.getLocation());
				if (varco(mob, bersaglio, inc)) {
					st.fermo = 0;
					st.distVarco = loc.distance(bersaglio.getLocation());
					// Holds off the normal recalculation for 20 ticks so the move toward the gap
					// is not overwritten on the next tick.
					st.prossimoRicalcolo = 20;
					return;
				}
			}
			if (inc.limbo) {
				// nel limbo non scava: salta
				sepolto.trucchi.salto(bersaglio, inc);
				st.fermo = 0;
			} else {
				scava(bersaglio, inc, mob, st);
			}
			return;
		}

		if (--st.prossimoRicalcolo > 0) return;
		st.prossimoRicalcolo = cfg.iaRicalcolo;
		switch (inc.andatura) {
			case Impostazioni.AND_GIRA -> { // si aggira di lato, a distanza
				Vector verso = bersaglio.getLocation().toVector().subtract(loc.toVector()).setY(0);
				// When the target is straight above or below, +X is used so normalize never
				// divides by zero.
				if (verso.lengthSquared() < 1e-6) verso = new Vector(1, 0, 0);
				verso.normalize();
				Vector lato = new Vector(-verso.getZ(), 0, verso.getX()).multiply(4.0);
				// Aims 4 blocks short of the target and 4 to its side, e.g. mob at x=0, target at
				// x=10 on the same z gives x=6, z+4.
				Location v = bersaglio.getLocation().clone().subtract(verso.multiply(4.0)).add(lato);
				mob.getPathfinder().moveTo(centro(v), velocitaGuida(inc));
			}
			case Impostazioni.AND_FERMO -> { // sta fermo a fissarti
				mob.getPathfinder().stopPathfinding();
				mob.lookAt(bersaglio);
			}
			default -> mob.getPathfinder().moveTo(centro(bersaglio.getLocation()), velocitaGuida(inc));
		}
	}

	/**
	 * Senza segnale vaga lento attorno all'ultimo punto visto (o a dove si trova),
	 * senza bersaglio.
	 */
	private void cerca(Player giocatore, Sepolto.Incontro inc, Mob mob, Stato st) {
		if (mob.getTarget() != null) mob.setTarget(null);
		if (--st.prossimoRicalcolo > 0) return;
		// A new wander point is chosen every 60 ticks.
		st.prossimoRicalcolo = 60;
		Location centro = plugin.backrooms.ultimoVisto(giocatore);
		// If caso() is in [0,1), each offset is a whole number from -4 to 4 blocks.
		Location meta = (centro != null && centro.getWorld() == mob.getWorld() ? centro : mob.getLocation())
				.clone().add(Math.floor(Mms.caso() * 9) - 4, 0,
						Math.floor(Mms.caso() * 9) - 4);
		mob.getPathfinder().moveTo(centro(meta), velocitaGuida(inc) * 0.7);
	}

	/**
	 * In acqua lo spinge verso il bersaglio (nel limbo, se lo sta cercando, verso l'ultimo
	 * punto visto). Torna true se l'ha spinto
	 */
	private boolean spingiInAcqua(Player giocatore, Sepolto.Incontro inc, Mob mob, Stato st) {
		Location meta = null;
		if (inc.limbo && plugin.backrooms.stato(giocatore, mob) == BackroomsPonte.NASCOSTO) {
			meta = plugin.backrooms.ultimoVisto(giocatore);
		}
		if (meta == null || meta.getWorld() != mob.getWorld()) {
			meta = sepolto.bersaglio(inc, giocatore).getLocation();
		}
		if (meta.getWorld() != mob.getWorld()) return false;

		Vector spinta = spinta(mob.getLocation().toVector(),
				meta.toVector().add(new Vector(0, 0.3, 0)), plugin.cfg.sepoltoSpintaAcqua, Double.MAX_VALUE);
		if (spinta == null) return false;
		mob.setVelocity(spinta);
		mob.lookAt(meta);

		Location loc = mob.getLocation();
		// In water rising or sinking also counts as movement.
		boolean mosso = Math.hypot(loc.getX() - st.x, loc.getZ() - st.z) > 0.08
				|| Math.abs(loc.getY() - st.y) > 0.08;
		if (mosso) { st.x = loc.getX(); st.y = loc.getY(); st.z = loc.getZ(); st.fermo = 0; }
		else st.fermo++;
		return true;
	}

	/**
	 * La spinta da un punto all'altro, con modulo al massimo pari a forza. Torna null se
	 * la distanza e oltre maxDist o sotto 0,6
	 */
	static Vector spinta(Vector da, Vector a, double forza, double maxDist) {
		Vector spinta = a.clone().subtract(da);
		double dist = spinta.length();
		// Below 0.6 blocks there is no push, which keeps the mob from jittering on the spot and
		// avoids dividing by a near-zero length.
		if (dist > maxDist || dist < 0.6) return null;
		// The length is capped at forza, e.g. dist 5 with forza 0.4 gives 0.4, while dist 1 with
		// forza 2 gives 1.
		return spinta.multiply(Math.min(forza, dist) / dist);
	}

	private static Location centro(Location l) {
		return l.getBlock().getLocation().add(0.5, 0, 0.5);
	}

	/**
	 * Rimpicciolisce il mostro se il bersaglio sta basso e lo riporta grande quando si
	 * rialza, con un'attesa fra un cambio e l'altro.
	 */
	private void taglia(Player bersaglio, Sepolto.Incontro inc, Mob mob) {
		Impostazioni cfg = plugin.cfg;
		if (cfg.attrTaglia == null || Bukkit.getCurrentTick() < inc.tagliaDopo) return;
		boolean basso = sepolto.basso(bersaglio);
		if (basso == inc.piccolo) return;
		// lo rendiamo grande solo se sopra la testa c'e spazio
		if (!basso && !Sepolto.libera(mob.getLocation().getBlock().getRelative(0, 1, 0))) return;
		inc.piccolo = basso;
		// tagliaAttesa is in seconds and is turned into server ticks.
		inc.tagliaDopo = Bukkit.getCurrentTick() + cfg.tagliaAttesa * 20;
		sepolto.cambiaTaglia(mob, basso ? cfg.tagliaPiccola : 1.0, true);
		if (basso) sepolto.barraGruppo(bersaglio, inc, "preavvisi.sepolto-taglia");
	}

	/**
	 * Cerca, entro 3 blocchi in linea retta, un posto libero e con appoggio che lo porti
	 * piu vicino al bersaglio, e ci va. Torna false se non ne trova
	 */
	private boolean varco(Mob mob, Player bersaglio, Sepolto.Incontro inc) {
		Block da = mob.getLocation().getBlock(); // piedi
		// A spot counts only if it is more than half a block closer than where the mob stands now.
		double distAttuale = mob.getLocation().distance(bersaglio.getLocation()) - 0.5; // -0.5: deve avvicinarsi davvero
		Location miglior = null;
		// solo le quattro direzioni dritte
		for (int[] d : new int[][] { {1, 0}, {-1, 0}, {0, 1}, {0, -1} }) {
			for (int k = 1; k <= 3; k++) {
				for (int dy = -1; dy <= 1; dy++) {
					Block b = da.getRelative(d[0] * k, dy, d[1] * k);
					// A small mob fits through a single free block; full size needs the block
					// above free too.
					if (!Sepolto.libera(b) || (!inc.piccolo && !Sepolto.libera(b.getRelative(0, 1, 0)))) continue;
					if (!b.getRelative(0, -1, 0).getType().isSolid()) continue; // serve un appoggio
					Location c = b.getLocation().add(0.5, 0, 0.5);
					double dd = c.distance(bersaglio.getLocation());
					// Keeps the closest spot across every direction, not the first one found.
					if (dd < distAttuale) { distAttuale = dd; miglior = c; }
				}
			}
		}
		if (miglior == null) return false;
		mob.getPathfinder().moveTo(miglior, velocitaGuida(inc));
		return true;
	}

	/**
	 * Si apre la strada: rompe il blocco davanti (e quello sopra se non e piccolo), oppure
	 * sopra o sotto di se se il bersaglio sta piu in alto o piu in basso.
	 */
	private void scava(Player bersaglio, Sepolto.Incontro inc, Mob mob, Stato st) {
		Impostazioni cfg = plugin.cfg;
		// At most one block is broken every iaScavo ticks.
		if (--st.prossimoScavo > 0) return;
		st.prossimoScavo = cfg.iaScavo;

		Location piedi = mob.getLocation();
		Vector verso = bersaglio.getLocation().toVector().subtract(piedi.toVector()).setY(0);
		if (verso.lengthSquared() < 1e-6) verso = piedi.getDirection().setY(0);
		if (verso.lengthSquared() < 1e-6) return;
		verso.normalize();
		// 0.9 along the heading usually falls in the neighbouring block.
		Block avanti = piedi.clone().add(verso.clone().multiply(0.9)).getBlock();
		int dislivello = bersaglio.getLocation().getBlockY() - piedi.getBlockY();

		// in ordine: davanti ai piedi, poi davanti alla testa, poi verso l'alto o il basso
		Block[] candidati = {
				avanti,
				inc.piccolo ? null : avanti.getRelative(0, 1, 0),
				dislivello > 1 ? piedi.getBlock().getRelative(0, 2, 0) : null,
				dislivello < -1 ? piedi.getBlock().getRelative(0, -1, 0) : null,
		};
		for (Block b : candidati) {
			// Only the first breakable candidate is broken on each call.
			if (b == null || !rompibile(b)) continue;
			rompi(b);
			st.varcoProvato = false; // ha aperto un'altra via: torniamo a tentare il varco
			return;
		}
	}

	boolean rompibile(Block b) {
		Impostazioni cfg = plugin.cfg;
		Material tipo = b.getType();
		if (b.isLiquid() || b.isPassable()) return false; // niente da scavare
		if (cfg.iaScavoEsclusi.contains(tipo)) return false;
		// A negative hardness means the block cannot be broken.
		if (tipo.getHardness() < 0) return false; // indistruttibile, come la bedrock
		if (b.getState(false) instanceof TileState) return false; // contenitori, forni e simili
		if (accantoAllaLava(b)) return false;
		return plugin.zone.sicura(b.getLocation()) == null; // niente scavi nelle zone sicure
	}

	private static boolean accantoAllaLava(Block b) {
		for (BlockFace f : new BlockFace[] {BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH,
				BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
			if (b.getRelative(f).getType() == Material.LAVA) return true;
		}
		return false;
	}

	private void rompi(Block b) {
		Impostazioni cfg = plugin.cfg;
		// si vede che sta scavando
		Avvisi.particella(b.getWorld(), cfg.iaParticella, b.getLocation().add(0.5, 0.5, 0.5),
				12, 0.3, b.getBlockData());
		if (cfg.iaSuono != null) {
			b.getWorld().playSound(b.getLocation(), cfg.iaSuono, SoundCategory.HOSTILE, 0.9f, 0.6f);
		}
		// Physics is off, so neighbouring blocks are not updated by this call.
		b.setType(Material.AIR, false);
		plugin.registro.togli(b);
	}

	/**
	 * The next guida call starts from a fresh state.
	 */
	void scorda(UUID id) {
		stati.remove(id);
	}
}
