package it.f66.mms;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.NumberConversions;

/**
 * Le torce (i materiali di {@code torce-materiali}):
 * <ol>
 *   <li>sotto quota la posa è annullata e la torcia consumata, con particella,
 *       suono e avviso; nelle zone libere la posa passa;</li>
 *   <li>rimozione pigra: i chunk caricati vicino a un giocatore vanno in coda e,
 *       se contengono una variante, vengono scansionati a budget (cellePerTick)
 *       fino alla quota massima, togliendo le torce fuori dalle zone libere.
 *       I chunk controllati si segnano con un'impronta di materiali e quota.</li>
 * </ol>
 */
final class Torce implements Listener {

    private final Mms plugin;
    private final List<BlockData> varianti = new ArrayList<>();
    /**
     * Each queued chunk is an {x, z} pair, and its world sits at the same position in mondiCoda,
     * so the two deques must always be pushed and polled together.
     */
    private final ArrayDeque<long[]> coda = new ArrayDeque<>();
    /**
     * Keys "world:x:z" of the chunks waiting in coda, so a chunk loaded twice is queued only once.
     */
    private final Set<String> inCoda = new HashSet<>();
    /**
     * When the queue holds this many chunks, new ones are dropped unmarked and get another chance
     * on their next load.
     */
    private static final int CODA_MASSIMA = 2000;

    /** Chunk in via di scansione: il suo snapshot e la porzione già controllata. */
    private World mondo;
    private ChunkSnapshot foto;
    /**
     * Linear cell index into the snapshot: 256 cells per layer, counted from yMin. yMin and yMax
     * are both inclusive.
     */
    private int cursore;
    private int yMin;
    private int yMax;

    Torce(Mms plugin) {
        this.plugin = plugin;
        ricarica();
    }

    /** Un valore vero/falso nel testo di uno stato, come "false" in "[facing=north,lit=false]". */
    private static final Pattern SI_NO = Pattern.compile("(?<==)(true|false)(?=[,\\]])");

    /**
     * Ricostruisce le varianti di blockdata (ogni orientamento e ogni valore delle proprieta'
     * vero/falso, come lit, hanging o waterlogged) dai materiali configurati.
     */
    void ricarica() {
        // Cleared first so a reload replaces the variants instead of adding to them.
        varianti.clear();
        for (Material m : plugin.cfg.torceMateriali) {
            BlockData base = m.createBlockData();
            if (base instanceof Directional dir) {
                for (BlockFace faccia : dir.getFaces()) {
                    // A fresh BlockData for each face, because setFacing changes the object;
                    // reusing one would leave every entry with the last face.
                    Directional d = (Directional) m.createBlockData();
                    d.setFacing(faccia);
                    varianti.add(d);
                }
            } else {
                varianti.add(base);
            }
        }
        // The list grows while it is read, so each variant added here has its other true/false
        // properties flipped too, and every combination ends up in it.
        for (int i = 0; i < varianti.size(); i++) {
            String stato = varianti.get(i).getAsString(false);
            for (Matcher si = SI_NO.matcher(stato); si.find(); ) {
                String girato = stato.substring(stato.indexOf('['), si.start())
                        + !Boolean.parseBoolean(si.group()) + stato.substring(si.end());
                BlockData d = varianti.get(i).getMaterial().createBlockData(girato);
                if (!varianti.contains(d)) {
                    varianti.add(d);
                }
            }
        }
    }

    // --- 1. posa rifiutata ---

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPosa(BlockPlaceEvent event) {
        Impostazioni cfg = plugin.cfg;
        Block messo = event.getBlockPlaced();
        if (!cfg.torce || !cfg.rilevamento || !cfg.torceMateriali.contains(messo.getType())) {
            return;
        }
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE && cfg.ignoraCreativa) {
            return;
        }
        // Placements whose fascia is below torceFascia are allowed.
        if (!plugin.ril.mondoValido(messo.getWorld()) || plugin.ril.fascia(messo) < cfg.torceFascia) {
            return;
        }
        // Nelle zone libere la torcia si posa.
        if (plugin.zone.torceLibere(messo.getLocation())) {
            return;
        }
        // Cancelled first, so the torch is never placed; the stack is then reduced by hand below.
        event.setCancelled(true);
        // La posa annullata consuma comunque una torcia dallo stack in mano.
        EquipmentSlot mano = event.getHand();
        ItemStack inMano = player.getInventory().getItem(mano);
        // Only when the slot still holds the placed item type. At zero the slot is emptied rather
        // than left with an empty stack.
        if (inMano != null && inMano.getType() == event.getItemInHand().getType()
                && inMano.getAmount() > 0) {
            inMano.setAmount(inMano.getAmount() - 1);
            player.getInventory().setItem(mano, inMano.getAmount() > 0 ? inMano : null);
        }
        Avvisi.particella(messo.getWorld(), cfg.torceParticella, messo.getLocation().add(0.5, 0.5, 0.5), 8, 0.1, null);
        if (cfg.torceSuono != null) {
            messo.getWorld().playSound(messo.getLocation().add(0.5, 0.5, 0.5), cfg.torceSuono, 0.8f, 1.2f);
        }
        // The action-bar notice shows only when primaVolta returns false.
        if (!plugin.avvisi.primaVolta(player, "torce")) {
            plugin.avvisi.barra(player, Lang.t(player, "eventi.torcia"));
        }
    }

    // --- 2. rimozione pigra sui chunk che si accendono ---

    /** Un chunk caricato a portata di un giocatore entra in coda per la rimozione pigra. */
    void chunkCaricato(Chunk chunk) {
        Impostazioni cfg = plugin.cfg;
        World mondo = chunk.getWorld();
        if (!cfg.torce || !cfg.rilevamento || !cfg.rimozionePigra || varianti.isEmpty() || Rilevamento.nether(mondo)
                || !plugin.ril.mondoValido(mondo)) {
            return;
        }
        // Solo i chunk entro il raggio di un giocatore.
        int raggio = Math.max(cfg.raggioChunk, mondo.getViewDistance() + 2);
        boolean vicino = false;
        int cx = chunk.getX(), cz = chunk.getZ();
        for (Player player : mondo.getPlayers()) {
            // floor then >> 4 turns block coordinates into chunk coordinates, also below zero: x =
            // -1 gives chunk -1. Each axis is checked on its own, so the area is a square.
            if (Math.abs((NumberConversions.floor(player.getX()) >> 4) - cx) <= raggio
                    && Math.abs((NumberConversions.floor(player.getZ()) >> 4) - cz) <= raggio) {
                vicino = true;
                break;
            }
        }
        if (!vicino || coda.size() >= CODA_MASSIMA) {
            return; // coda piena: il chunk si lascia stare
        }
        // Un chunk già controllato con l'impronta attuale non si riscansiona:
        // si rientra in coda solo quando quota o lista materiali sono cambiate.
        Integer fatto = chunk.getPersistentDataContainer().get(PULITO, PersistentDataType.INTEGER);
        if (fatto != null && fatto == impronta(mondo)) {
            return;
        }
        String chiave = mondo.getName() + ':' + chunk.getX() + ':' + chunk.getZ();
        if (inCoda.add(chiave)) {
            coda.add(new long[] { chunk.getX(), chunk.getZ() });
            // Pushed together with coda to keep the two deques aligned.
            mondiCoda.add(mondo);
        }
    }

    private final ArrayDeque<World> mondiCoda = new ArrayDeque<>();

    void mettiInCoda() {
        if (foto == null && coda.isEmpty()) {
            return;
        }
        plugin.budget.accoda("torce", plugin.tempi.misura("torce", this::lavora));
    }

    /** Quota massima (inclusa) fino a cui le torce vanno rimosse, secondo la fascia configurata. */
    private int quotaMassima(World mondo) {
        Impostazioni cfg = plugin.cfg;
        // Fascia 0 reaches the top of the world, and any value above 2 uses ow3.
        return switch (cfg.torceFascia) {
            case 0 -> mondo.getMaxHeight() - 1;
            case 1 -> cfg.ow1;
            case 2 -> cfg.ow2;
            default -> cfg.ow3;
        };
    }

    private void lavora() {
        Impostazioni cfg = plugin.cfg;
        if (!cfg.torce || !cfg.rilevamento || !cfg.rimozionePigra) {
            coda.clear();
            mondiCoda.clear();
            inCoda.clear();
            foto = null;
            return;
        }
        int celle = cfg.cellePerTick;
        int avviati = 0; // al massimo 4 chunk avviati per tick
        while (celle > 0) {
            if (foto != null) {
                // With yMin -64 and yMax 63 there are 128 layers and 32768 cells. At 4096 cells
                // per tick the chunk takes 8 ticks.
                int totale = (yMax - yMin + 1) * 256;
                int fine = Math.min(totale, cursore + celle);
                for (int i = cursore; i < fine; i++) {
                    // Cell 300 is layer yMin + 1, x = 2, z = 12.
                    int y = yMin + i / 256, x = i % 256 / 16, z = i % 16;
                    // The snapshot only picks out candidates, and togli checks the live block
                    // again.
                    if (plugin.cfg.torceMateriali.contains(foto.getBlockType(x, y, z))) {
                        togli(x, y, z);
                    }
                }
                celle -= fine - cursore;
                cursore = fine;
                if (cursore >= totale) {
                    // Scansione finita: il chunk si segna con l'impronta attuale, se nessuna torcia e' rimasta in una zona.
                    if (!saltate && mondo.isChunkLoaded(foto.getX(), foto.getZ())) {
                        pulito(mondo.getChunkAt(foto.getX(), foto.getZ()), mondo);
                    }
                    foto = null; // fatto: il prossimo chunk
                }
                // With cells left, the next chunk can start in the same tick. An unfinished scan
                // has used up every cell, so the loop ends.
                continue;
            }
            // Even with budget left, at most 4 chunks leave the queue per tick.
            if (coda.isEmpty() || avviati >= 4) {
                break;
            }
            long[] cella = coda.poll();
            World mondo = mondiCoda.poll();
            // Removed when polled, so the chunk can be queued again while or after it is scanned.
            inCoda.remove(mondo.getName() + ':' + cella[0] + ':' + cella[1]);
            if (!mondo.isChunkLoaded((int) cella[0], (int) cella[1])) {
                continue; // scaricato nel frattempo: non si ricarica
            }
            Chunk caricato = mondo.getChunkAt((int) cella[0], (int) cella[1]);
            avviati++;
            // Charged even for chunks that turn out to need no scan. celle may drop below zero,
            // which ends the loop.
            celle -= 256; // costo fisso per ogni chunk esaminato
            if (!contieneTorce(caricato)) {
                pulito(caricato, mondo);
                continue; // nessuna variante: già in ordine
            }
            // Snapshot without height map or biomes: only block types are read.
            foto = caricato.getChunkSnapshot(false, false, false);
            // togli and the final marking work on this world.
            this.mondo = mondo;
            cursore = 0;
            saltate = false;
            yMin = mondo.getMinHeight();
            yMax = Math.min(mondo.getMaxHeight() - 1, quotaMassima(mondo));
            // Such a chunk is left unmarked, so it is queued again when next loaded.
            if (yMax < yMin) {
                foto = null; // quota sotto il fondo del mondo: niente da cercare
            }
        }
    }

    /** L'impronta del lavoro fatto: lista materiali + quota. Cambia la misura, ritorna il lavoro. */
    private static final NamespacedKey PULITO = NamespacedKey.fromString("mms:torce");
    private boolean saltate;

    private void pulito(Chunk chunk, World mondo) {
        // The marker is kept in the chunk's persistent data, so it is saved with the chunk.
        chunk.getPersistentDataContainer().set(PULITO, PersistentDataType.INTEGER, impronta(mondo));
    }

    private int impronta(World mondo) {
        List<String> nomi = new ArrayList<>();
        for (Material m : plugin.cfg.torceMateriali) {
            nomi.add(m.name());
        }
        // Sorted so that the order of materials in the config does not change the value.
        // quotaMassima depends on the world height when torceFascia is 0.
        Collections.sort(nomi);
        return 31 * quotaMassima(mondo) + nomi.hashCode();
    }

    /** Controllo rapido, senza snapshot: il chunk contiene una delle varianti? */
    private boolean contieneTorce(Chunk chunk) {
        for (BlockData d : varianti) {
            // Only the exact block states listed in varianti match.
            if (chunk.contains(d)) {
                return true;
            }
        }
        return false;
    }

    private void togli(int x, int y, int z) {
        int cx = foto.getX(), cz = foto.getZ();
        if (!mondo.isChunkLoaded(cx, cz)) {
            return;
        }
        // Chunk coordinates << 4 give the chunk's first block: chunk -2 starts at block -32.
        Block blocco = mondo.getBlockAt((cx << 4) + x, y, (cz << 4) + z);
        if (!plugin.cfg.torceMateriali.contains(blocco.getType())) {
            return; // il blocco è cambiato dopo lo snapshot
        }
        if (plugin.zone.torceLibere(blocco.getLocation())) {
            saltate = true;
            return; // zona libera: la torcia resta
        }
        // Passing false means no physics, so neighbouring blocks are not updated by the removal.
        blocco.setType(Material.AIR, false);
    }

}
