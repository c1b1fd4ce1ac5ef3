package it.f66.mms;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Le luci del Sepolto: le luci vicine al giocatore diventano blu o si spengono a ondate,
 * le luci posate durante l'incontro a volte non tengono, e a fine incontro le luci del
 * mondo tornano com'erano.
 */
final class SepoltoLuci implements Listener {

	/** Una luce tracciata: com'era prima del primo cambiamento e a che livello sta. */
	static final class Luce {
		final BlockData prima;

		/** Livello voluto: 0 = com'era, 1 = blu, 2 = spenta. */
		int livello;

		/** Posata dal giocatore: a fine incontro non va rimessa. */
		boolean sua;

		Luce(BlockData prima) {
			this.prima = prima;
		}
	}

	/**
	 * Versione blu (fiamma d'anima) di torce, lanterne, falò e fuoco. I materiali che
	 * la versione del server non conosce si saltano.
	 */
	private static final Map<Material, Material> BLU = new EnumMap<>(Material.class);

	static {
		blu("TORCH", "SOUL_TORCH");
		blu("WALL_TORCH", "SOUL_WALL_TORCH");
		blu("COPPER_TORCH", "SOUL_TORCH");
		blu("COPPER_WALL_TORCH", "SOUL_WALL_TORCH");
		blu("LANTERN", "SOUL_LANTERN");
		blu("CAMPFIRE", "SOUL_CAMPFIRE");
		blu("FIRE", "SOUL_FIRE");
		for (Material m : Material.values()) {
			// Every non-legacy copper lantern variant maps to the same soul lantern.
			if (!m.isLegacy() && m.name().endsWith("COPPER_LANTERN")) blu(m.name(), "SOUL_LANTERN");
		}
	}

	private static void blu(String nome, String nomeBlu) {
		Material da = Material.getMaterial(nome);
		Material a = Material.getMaterial(nomeBlu);
		// A pair is added only when both names exist in this server's Material enum.
		if (da != null && a != null) BLU.put(da, a);
	}

	private final Mms plugin;
	private final Sepolto sepolto;

	SepoltoLuci(Mms plugin, Sepolto sepolto) {
		this.plugin = plugin;
		this.sepolto = sepolto;
	}

	/** Versione blu di questo blocco, se esiste, altrimenti null. */
	static BlockData blu(BlockData originale) {
		Material m = BLU.get(originale.getMaterial());
		if (m == null) return null;
		// porta con sé orientamento/appeso del blocco originale (torcia a muro verso quella parete)
		String asString = originale.getAsString(true);
		int i = asString.indexOf('[');
		// Fire states are never copied onto soul fire, which always gets its default data.
		if (i >= 0 && m != Material.SOUL_FIRE) {
			try {
				return m.createBlockData(asString.substring(i));
			} catch (IllegalArgumentException ignored) {
				// stati sconosciuti a questa versione: usa il default
			}
		}
		return m.createBlockData();
	}

	/** Versione spenta (non accesa, zucca normale se era una zucca-lanterna, altrimenti aria). */
	static BlockData spenta(BlockData originale) {
		// Only the lit flag changes on the clone. Other states such as facing stay, and the
		// original data is untouched.
		if (originale instanceof Lightable lit) {
			Lightable clone = (Lightable) lit.clone();
			clone.setLit(false);
			return clone;
		}
		if (originale.getMaterial() == Material.JACK_O_LANTERN) {
			BlockData spenta = Material.CARVED_PUMPKIN.createBlockData();
			if (spenta instanceof Directional dz
					&& originale instanceof Directional dl) {
				dz.setFacing(dl.getFacing());
			}
			return spenta;
		}
		return Material.AIR.createBlockData();
	}

	/** Fiamma viva (fuoco o fuoco d'anima). */
	private static boolean fuoco(BlockData originale) {
		return originale.getMaterial() == Material.FIRE || originale.getMaterial() == Material.SOUL_FIRE;
	}

	/**
	 * Luci candidate vicino al giocatore, dalla più lontana alla più vicina: escluse
	 * quelle già spente e quelle in zona protetta.
	 */
	private List<Block> accese(Player p, int raggio) {
		Impostazioni cfg = plugin.cfg;
		List<Block> trovate = new ArrayList<>();
		Block centro = p.getLocation().getBlock();
		World mondo = centro.getWorld();
		// The zone lookup over the whole box runs at most once, and only when a candidate light is
		// found. When the box is free, each light is checked only with soloDio.
		Boolean libero = null; // calcolato in ritardo, e una volta sola
		for (int x = -raggio; x <= raggio; x++) {
			// The height stays at five blocks above and below, whatever the radius.
			for (int y = -5; y <= 5; y++) {
				for (int z = -raggio; z <= raggio; z++) {
					int ax = centro.getX() + x;
					int ay = centro.getY() + y;
					int az = centro.getZ() + z;
					// The type is read by coordinates first, so a Block is fetched only for the
					// configured light materials.
					if (!cfg.f1LuciMateriali.contains(mondo.getType(ax, ay, az))) continue;
					Block b = mondo.getBlockAt(ax, ay, az);
					if (b.getBlockData() instanceof Lightable lit && !lit.isLit()) continue;
					if (libero == null) {
						libero = plugin.zone.cuboLibero(centro.getWorld(),
								centro.getX() - raggio, centro.getY() - 5, centro.getZ() - raggio,
								centro.getX() + raggio, centro.getY() + 5, centro.getZ() + raggio);
					}
					Location l = b.getLocation();
					if ((libero ? plugin.zone.soloDio(l) : plugin.zone.sicura(l)) != null) continue;
					trovate.add(b);
				}
			}
		}
		// The arguments are reversed so the list runs from farthest to nearest, and the quota in
		// ondata is used up on the far lights first.
		trovate.sort((a, c) -> Double.compare(c.getLocation().distanceSquared(p.getLocation()),
				a.getLocation().distanceSquared(p.getLocation())));
		return trovate;
	}

	/** Una ondata di luci. Torna true se almeno una luce cambia. */
	boolean ondata(Player p, Sepolto.Incontro s, int atto) {
		Impostazioni cfg = plugin.cfg;
		List<Block> luci = accese(p, cfg.f1LuciRaggio);
		luci.removeAll(s.tenute); // le luci tenute non si toccano
		int quota = Regole.quotaLuci(atto, luci.size());
		int scatenate = 0;
		boolean qualcunaSpenta = false;
		for (Block b : luci) {
			if (scatenate >= quota) break;
			Luce luce = s.luci.get(b);
			// For a tracked light, blue and off states are derived from the state recorded before
			// its first change, not from the block as it is now.
			BlockData originale = (luce == null ? b.getBlockData() : luce.prima);
			int vecchio = luce == null ? 0 : luce.livello;
			int nuovo = Regole.livelloLuce(vecchio, blu(originale) != null, atto);
			// A light that does not change is not counted toward the quota, so the loop moves on
			// to a nearer light.
			if (nuovo == vecchio) continue; // niente da cambiare: non tracciarla a vuoto
			if (luce == null) {
				luce = new Luce(originale);
				s.luci.put(b, luce);
			}
			luce.livello = nuovo;
			qualcunaSpenta |= nuovo >= 2;
			Luce traccia = luce;
			// una luce dopo l'altra, a passi di luciPassoTick
			long ritardo = (long) scatenate * cfg.luciPassoTick;
			// The extra tick keeps even the first light off the current tick. With luciPassoTick
			// 4, the third light fires at 2*4+1 = 9 ticks.
			Bukkit.getScheduler().runTaskLater(plugin, () -> cambia(s, b, traccia), ritardo + 1L);
			scatenate++;
		}
		if (scatenate > 0) sepolto.barraGruppo(p, s, qualcunaSpenta ? "preavvisi.sepolto-luci" : "preavvisi.sepolto-luci-blu");
		return scatenate > 0;
	}

	/** Spegne subito tutte le luci in un raggio e mezzo; torna quante ne ha spente. */
	int blackout(Player p, Sepolto.Incontro s) {
		Impostazioni cfg = plugin.cfg;
		// Integer division: a radius of 8 gives 12, and a radius of 5 gives 7.
		List<Block> tutte = accese(p, cfg.f1LuciRaggio + cfg.f1LuciRaggio / 2);
		int spente = 0;
		for (Block b : tutte) {
			// An existing entry keeps its original state. A new one records the block as it is
			// now.
			Luce luce = s.luci.computeIfAbsent(b, k -> {
				Luce l = new Luce(b.getBlockData());
				l.sua = s.tenute.contains(b); // non sta a noi rimetterla
				return l;
			});
			luce.livello = 2;
			b.setBlockData(spenta(luce.prima), false);
			spente++;
		}
		return spente;
	}

	/** Fa lampeggiare la luce verso il suo nuovo stato, poi suono e particelle. */
	private void cambia(Sepolto.Incontro s, Block b, Luce luce) {
		if (s.chiuso || !caricato(b)) return;
		// The identity check stops an old task once the light has been untracked or tracked again
		// under a new Luce.
		if (s.luci.get(b) != luce || b.getType().isAir()) return; // sparita o sostituita
		BlockData verso = (luce.livello >= 2 ? spenta(luce.prima) : blu(luce.prima));
		if (verso == null) {
			// nessuna versione blu: resta com'è
			return;
		}
		// Total flicker budget is 10 to 24 ticks.
		int tempo = 10 + ThreadLocalRandom.current().nextInt(15);
		// The flicker starts from the block's current data, which may already be the blue version.
		lampeggia(s, b, b.getBlockData(), verso, tempo, 2, 6, () -> {
			boolean spento = luce.livello >= 2;
			if (spento) b.setBlockData(spenta(luce.prima), false); // lo spegnimento stabile avviene a lampeggio finito
			b.getWorld().playSound(b.getLocation(),
					spento ? Sound.BLOCK_FIRE_EXTINGUISH : Sound.BLOCK_FIRE_AMBIENT, SoundCategory.HOSTILE, spento ? 0.8f : 1f, spento ? 0.6f : 0.5f);
			Avvisi.particella(b.getWorld(), spento ? Particle.SMOKE : Particle.SOUL,
					b.getLocation().add(0.5, 0.6, 0.5), spento ? 10 : 4, 0.2, null);
		});
	}

	/** Scheduler a catena: ogni passo aspetta fra minTick e maxTick; si ferma se il blocco cambia. */
	private void lampeggia(Sepolto.Incontro s, Block b, BlockData come, BlockData verso,
			int rimasti, int minTick, int maxTick, Runnable fineVerso) {
		// These are single-cell arrays so the repeating lambda can update its own state.
		int[] trascorsi = { 0 };
		boolean[] mostraVerso = { false };
		Material[] ultimo = { come.getMaterial() };
		Runnable[] passo = new Runnable[1];
		passo[0] = () -> {
			if (s.chiuso || !caricato(b)) return;
			// Compared with the material written last, so any outside change to the block ends the
			// chain.
			if (b.getType() != ultimo[0]) return; // toccata/sostituita/rotta: niente scritture fantasma
			// rimasti is a tick budget, not a step count. With 20 ticks and waits of 2 to 6, the
			// chain takes about 4 to 10 flips before the final write.
			if (trascorsi[0] >= rimasti) {
				b.setBlockData(verso, false);
				if (fineVerso != null) fineVerso.run();
				return;
			}
			mostraVerso[0] = !mostraVerso[0];
			b.setBlockData(mostraVerso[0] ? verso : come, false);
			ultimo[0] = (mostraVerso[0] ? verso : come).getMaterial();
			// If maxTick is not above minTick, the bound becomes 1 and every wait is exactly
			// minTick.
			int attesa = minTick + ThreadLocalRandom.current().nextInt(Math.max(1, maxTick - minTick + 1));
			trascorsi[0] += attesa;
			Bukkit.getScheduler().runTaskLater(plugin, passo[0], attesa);
		};
		// The first flip happens right away, in the caller's tick.
		passo[0].run();
	}

	static boolean caricato(Block b) {
		// The arithmetic shift gives chunk coordinates for negatives too: x = -1 is in chunk -1.
		return b.getWorld().isChunkLoaded(b.getX() >> 4, b.getZ() >> 4);
	}

	/** Una luce posata durante un incontro: a volte tiene, altrimenti si spegne o si rompe. */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onPosa(BlockPlaceEvent e) {
		Impostazioni cfg = plugin.cfg;
		Block b = e.getBlockPlaced();
		if (!cfg.f1LuciMateriali.contains(b.getType())) return;
		Player p = e.getPlayer();
		Sepolto.Incontro s = sepolto.incontroOCompagno(p);
		if (s == null || s.chiuso) return;
		int atto = sepolto.atto(s);
		if (atto < cfg.luciNonTieneAtto) return; // prima di quell'atto le luci tengono
		if (plugin.zone.sicura(b.getLocation()) != null) return; // in zona sicura non si interviene
		BlockData come = b.getBlockData();
		if (come instanceof Lightable lit && !lit.isLit()) return; // spenta di partenza: non riguarda il gioco

		// se qui c'era una luce del mondo tracciata, non va più rimessa: si restituisce il suo oggetto
		Luce preesistente = s.luci.get(b);
		// A player placing over a tracked world light takes over that spot. The old light gets its
		// item back, except fire.
		if (preesistente != null && !preesistente.sua) {
			s.luci.remove(b);
			Material mat = preesistente.prima.getPlacementMaterial();
			if (mat.isItem() && !fuoco(preesistente.prima)) {
				b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.3, 0.5), new ItemStack(mat));
			}
		}

		// le tenute che non sono più luci si dimenticano; si contano quelle vicine
		s.tenute.removeIf(t -> caricato(t) && !cfg.f1LuciMateriali.contains(t.getType()));
		double r2 = (double) cfg.f1LuciRaggio * cfg.f1LuciRaggio;
		int vicine = 0;
		for (Block t : s.tenute) {
			if (t.getWorld() == b.getWorld() && t.getLocation().distanceSquared(b.getLocation()) <= r2) vicine++;
		}
		// A success resets the failure streak. luciPosate is never reset here.
		if (Regole.luceTiene(Mms.caso(), cfg.luciTiene, s.luciFallite, cfg.luciTieneGaranzia, vicine, cfg.luciTieneVicine)) {
			s.luciFallite = 0;
			s.tenute.add(b); // tiene: le ondate non la toccano più
			return;
		}
		s.luciFallite++;
		s.luciPosate++;

		sepolto.barraGruppo(p, s, "preavvisi.sepolto-non-tiene");
		// The check is strict. With luciInsisteDopo 3, the fourth failed light breaks.
		if (s.luciPosate > cfg.luciInsisteDopo) {
			// troppe luci posate: questa si rompe dopo un po', se è ancora lì
			Bukkit.getScheduler().runTaskLater(plugin, () -> {
				// The break is skipped if the block changed in the meantime.
				if (s.chiuso || b.getType() != come.getMaterial()) return;
				b.getWorld().playSound(b.getLocation(), Sound.ENTITY_ITEM_BREAK, SoundCategory.HOSTILE, 0.8f, 0.6f);
				Avvisi.particella(b.getWorld(), Particle.SMOKE, b.getLocation().add(0.5, 0.5, 0.5), 10, 0.2, null);
				b.breakNaturally();
			}, cfg.luciInsisteTick);
			return;
		}
		// altrimenti lampeggia e si spegne
		Luce luce = new Luce(come);
		luce.livello = 2;
		// Marked as the player's own, so ripristina leaves it off.
		luce.sua = true;
		s.luci.put(b, luce);
		// durata in secondi, convertita in tick
		int durata = Regole.fraInt(cfg.luciNonTiene[0], cfg.luciNonTiene[1], Mms.caso()) * 20;
		Bukkit.getScheduler().runTaskLater(plugin, () -> {
			lampeggia(s, b, come, spenta(come), durata, 3, 12, () -> {
				b.getWorld().playSound(b.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, SoundCategory.HOSTILE, 0.8f, 0.6f);
				Avvisi.particella(b.getWorld(), Particle.SMOKE, b.getLocation().add(0.5, 0.6, 0.5), 10, 0.2, null);
			});
		}, 10);
	}

	/**
	 * Una luce tracciata è stata rotta: smette di essere tracciata e, se al suo posto
	 * non c'è più il blocco originale, lascia cadere il suo oggetto. Torna true se
	 * l'oggetto è stato lasciato cadere.
	 */
	boolean rotta(Block b) {
		// Only the first encounter that tracks this block is handled.
		for (Sepolto.Incontro s : sepolto.incontri.values()) {
			Luce luce = s.luci.remove(b);
			if (luce == null) continue;
			// Tracking is dropped but nothing is dropped, since the block still has the original
			// material.
			if (b.getType() == luce.prima.getMaterial()) return false; // è ancora la luce originale
			Material mat = luce.prima.getPlacementMaterial();
			if (mat.isItem() && !fuoco(luce.prima)) b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.3, 0.5), new ItemStack(mat));
			return true;
		}
		return false;
	}

	/** Fine incontro: le luci del mondo tornano com'erano, quelle posate dai giocatori restano. */
	void ripristina(Sepolto.Incontro s) {
		for (Map.Entry<Block, Luce> e : s.luci.entrySet()) {
			Block b = e.getKey();
			Luce luce = e.getValue();
			// le luci del mondo in chunk non caricati si rimettono al prossimo caricamento
			if (luce.sua || caricato(b)) {
				// A failing light must not stop the others or skip the clear below.
				try { rimetti(b, luce); } catch (RuntimeException ignored) {}
			} else {
				rimanda(new Rimandata(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ(), luce));
			}
		}
		s.luci.clear();
	}

	/** Una luce del mondo da rimettere quando il suo chunk si carica: coordinate e com'era. */
	private record Rimandata(UUID mondo, int x, int y, int z, Luce luce) {}

	/** Luci rimandate, per cella di chunk. */
	private final Map<Long, List<Rimandata>> rimandate = new HashMap<>();

	private void rimanda(Rimandata r) {
		// The key ignores the world, so lights in different worlds can share a list.
		rimandate.computeIfAbsent(Regole.cella(r.x() >> 4, 0, r.z() >> 4), k -> new ArrayList<>()).add(r);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onChunk(ChunkLoadEvent e) {
		if (rimandate.isEmpty()) return; // caso normale: niente da rimettere
		Chunk c = e.getChunk();
		long cella = Regole.cella(c.getX(), 0, c.getZ());
		List<Rimandata> quelle = rimandate.get(cella);
		if (quelle == null) return;
		World mondo = c.getWorld();
		// stessa cella, mondo diverso: quelle degli altri mondi restano
		List<Rimandata> suoi = new ArrayList<>();
		// add always returns true, so each light from this world is moved to suoi and removed from
		// the list.
		quelle.removeIf(r -> r.mondo().equals(mondo.getUID()) && suoi.add(r));
		if (quelle.isEmpty()) rimandate.remove(cella);
		if (suoi.isEmpty()) return;
		// si rimettono al tick successivo
		Bukkit.getScheduler().runTask(plugin, () -> {
			for (Rimandata r : suoi) {
				Block b = mondo.getBlockAt(r.x(), r.y(), r.z());
				// If the chunk unloaded again before this tick, the light is queued again.
				if (!caricato(b)) {
					rimanda(r);
					continue;
				}
				try { rimetti(b, r.luce()); } catch (RuntimeException ignored) {}
			}
		});
	}

	/** Fuoco che brucia da solo: d'anima, o su un blocco che brucia per sempre. */
	private static boolean eterno(Block b, BlockData prima) {
		return prima.getMaterial() == Material.SOUL_FIRE || Tag.INFINIBURN_OVERWORLD.isTagged(b.getRelative(0, -1, 0).getType());
	}

	private void rimetti(Block b, Luce luce) {
		if (!caricato(b) || luce.sua) return;
		// fuoco spento che da solo non brucerebbe: resta spento
		if (fuoco(luce.prima) && luce.livello >= 2 && !eterno(b, luce.prima)) return;
		// se al suo posto c'è altro, non si tocca
		Material ora = b.getType();
		BlockData blu = blu(luce.prima);
		// The light is restored only over air, the original, its off version or its blue version.
		boolean rimettibile = ora.isAir() || ora == luce.prima.getMaterial() || ora == spenta(luce.prima).getMaterial()
				|| (blu != null && ora == blu.getMaterial());
		if (!rimettibile) return;
		// senza appoggio non si rimette: via il blocco e l'oggetto a terra
		if (luce.prima.isSupported(b)) b.setBlockData(luce.prima, false);
		else if (ora.isAir() && luce.livello < 2) {
			// aria e mai spenta: nulla da rimettere né da restituire
		} else {
			// Without support the block is cleared, and its item is dropped when it is an item.
			b.setType(Material.AIR, false);
			Material mat = luce.prima.getPlacementMaterial();
			if (mat.isItem()) b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.3, 0.5), new ItemStack(mat));
		}
	}
}
