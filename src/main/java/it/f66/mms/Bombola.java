package it.f66.mms;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.TooltipDisplay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * L'ossigeno come oggetto: la BOMBOLA è una pozione marcata con le
 * ricariche residue nel serbatoio. Si crea con vetro e un materiale
 * «cuore», si ricarica con l'oro (solo a mano, non col Crafter) e si
 * beve per recuperare aria. Un libro ne spiega l'uso. Disattivabile in blocco.
 */
final class Bombola implements Listener {

    static final String ZITTO = "ricetta-ok";

    private final Mms plugin;
    private final NamespacedKey chiaveCraft;
    private final NamespacedKey chiaveRicarica;
    private final NamespacedKey serbatoioKey;
    private final NamespacedKey pienaKey;
    /**
     * This is true only between registra() and ritira(). It decides whether daiLibro makes the
     * recipe discoverable.
     */
    private boolean ricetteMesse;

    Bombola(Mms plugin) {
        this.plugin = plugin;
        this.chiaveCraft = new NamespacedKey(plugin, "bombola");
        this.chiaveRicarica = new NamespacedKey(plugin, "bombola-ricarica");
        this.serbatoioKey = new NamespacedKey(plugin, "bombola-serbatoio");
        this.pienaKey = new NamespacedKey(plugin, "bombola-piena");
    }

    /* ---------- l'oggetto ---------- */

    /** Una bombola piena o vuota, con le ricariche rimaste. */
    ItemStack crea(boolean piena, int ricariche) {
        ItemStack it = new ItemStack(Material.POTION);
        PotionMeta pm = (PotionMeta) it.getItemMeta();
        // A null base type leaves the potion with no base potion effect.
        pm.setBasePotionType(null); // niente effetti: è ossigeno, non pozioni
        pm.setColor(piena ? Color.fromRGB(0x66D9FF) : Color.fromRGB(0x5A646E));
        pm.displayName(Avvisi.testo(Lang.t(null, piena ? "bombola.nome" : "bombola.nome-vuota")));
        List<Component> lore = new ArrayList<>();
        for (String r : Lang.righe(null, piena ? "bombola.lore" : "bombola.lore-vuota",
                "ricariche", ricariche, "aria", Math.round(plugin.cfg.bombolaAria))) {
            lore.add(Avvisi.testo(r));
        }
        pm.lore(lore);
        PersistentDataContainer dc = pm.getPersistentDataContainer();
        // A negative count is stored as 0.
        dc.set(serbatoioKey, PersistentDataType.INTEGER, Math.max(0, ricariche));
        // The flag is stored as a byte: 1 means full and 0 means empty.
        dc.set(pienaKey, PersistentDataType.BYTE, (byte) (piena ? 1 : 0));
        it.setItemMeta(pm);
        // nasconde dal tooltip la riga del contenuto della pozione
        it.setData(DataComponentTypes.TOOLTIP_DISPLAY, TooltipDisplay.tooltipDisplay()
                .addHiddenComponents(DataComponentTypes.POTION_CONTENTS).build());
        return it;
    }

    /** E' una nostra bombola? (identifica per la chiave del serbatoio). */
    boolean mia(ItemStack it) {
        if (it == null || it.getType() != Material.POTION) return false;
        ItemMeta meta = it.getItemMeta();
        // Only the tank key identifies a bottle. The full flag is optional, and piena() reads a
        // missing flag as empty.
        return meta != null && meta.getPersistentDataContainer()
                .has(serbatoioKey, PersistentDataType.INTEGER);
    }

    private int serbatoio(ItemStack it) {
        ItemMeta meta = it.getItemMeta();
        // A missing tank value reads as 0 recharges.
        return meta == null ? 0 : meta.getPersistentDataContainer()
                .getOrDefault(serbatoioKey, PersistentDataType.INTEGER, 0);
    }

    private boolean piena(ItemStack it) {
        ItemMeta meta = it.getItemMeta();
        return meta != null && meta.getPersistentDataContainer()
                .getOrDefault(pienaKey, PersistentDataType.BYTE, (byte) 0) == 1;
    }

    /* ---------- le ricette ---------- */

    void registra() {
        // Old recipes are removed first because adding a recipe whose key is already registered
        // fails. This also makes re-registering work after a config change.
        ritira();
        Impostazioni cfg = plugin.cfg;
        if (!cfg.bombola) return;
        // The crafted bottle is built once here from cfg.bombolaRicariche. A later config change
        // needs registra() again.
        ShapedRecipe crea = new ShapedRecipe(chiaveCraft, crea(true, cfg.bombolaRicariche));
        crea.shape(" V ", "VCV", " V ");
        crea.setIngredient('V', cfg.bombolaVetro);
        crea.setIngredient('C', cfg.bombolaCuore);
        Bukkit.addRecipe(crea);

        // This result is only a placeholder. onPrepara replaces it with one computed from the
        // bottle in the grid.
        ShapelessRecipe ricarica = new ShapelessRecipe(chiaveRicarica, crea(true, 0));
        ricarica.addIngredient(new RecipeChoice.MaterialChoice(Material.POTION)); // qualsiasi pozione: il controllo è in onPrepara
        ricarica.addIngredient(cfg.bombolaOro);
        Bukkit.addRecipe(ricarica);
        ricetteMesse = true;
    }

    void ritira() {
        Bukkit.removeRecipe(chiaveCraft);
        Bukkit.removeRecipe(chiaveRicarica);
        ricetteMesse = false;
    }

    /** Se il giocatore è all'aperto: nel Nether secondo Rilevamento,
     *  altrove secondo la luce del cielo. */
    private boolean allAperto(Player p) {
        if (Rilevamento.nether(p.getWorld())) {
            return plugin.ril.apertoNether(p.getEyeLocation().getBlock(), true);
        }
        // Outside the Nether, the sky light at the feet must reach cfg.luceCieloMinima.
        return p.getLocation().getBlock().getLightFromSky() >= plugin.cfg.luceCieloMinima;
    }

    /* ---------- uso sui blocchi ---------- */

    /** La bombola è una pozione: usata su terra o calderoni ne cambierebbe
     *  il blocco come una pozione d'acqua. Lo impediamo. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onUsaSuBlocco(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) return;
        ItemStack in = e.getItem();
        if (in == null || in.getType() != Material.POTION || !mia(in)) return;
        Material tipo = e.getClickedBlock().getType();
        if (tipo == Material.DIRT || tipo == Material.COARSE_DIRT || tipo == Material.ROOTED_DIRT
                || tipo == Material.CAULDRON || tipo == Material.WATER_CAULDRON) {
            // Only the item use is denied. Interaction with the block itself still goes ahead.
            e.setUseItemInHand(Event.Result.DENY);
        }
    }

    /* ---------- il craft ---------- */

    /** Il Crafter automatico non può produrre le bombole: i controlli
     *  stanno in onPrepara, che richiede un giocatore. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCrafter(CrafterCraftEvent e) {
        NamespacedKey id = e.getRecipe().getKey();
        if (chiaveCraft.equals(id) || chiaveRicarica.equals(id)) e.setCancelled(true);
    }

    /** Controlla entrambe le ricette: servono un giocatore e, se richiesto,
     *  il cielo aperto. Per la ricarica il risultato è calcolato dalla
     *  bombola nella griglia: deve essere vuota e con ricariche rimaste,
     *  e diventa piena con una ricarica in meno. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepara(PrepareItemCraftEvent e) {
        Recipe ric = e.getRecipe();
        // A missing recipe is not Keyed, so it is ignored.
        if (!(ric instanceof Keyed k)) return;
        boolean carica = chiaveCraft.equals(k.getKey());
        boolean ricarica = chiaveRicarica.equals(k.getKey());
        if (!carica && !ricarica) return;
        // Without a player viewing the grid, the result is cleared.
        Player p = e.getView().getPlayer() instanceof Player who ? who : null;
        if (p == null) {
            e.getInventory().setResult(null);
            return;
        }
        Impostazioni cfg = plugin.cfg;
        // al chiuso non si compone la bombola
        if (cfg.bombolaAperto && !allAperto(p)) {
            e.getInventory().setResult(null);
            plugin.avvisi.barra(p, Lang.t(p, "bombola.serve-cielo"));
            return;
        }
        if (carica) {
            // A new bottle keeps the result set by registra().
            return;
        }
        ItemStack trovata = null;
        // The refill recipe has a single potion ingredient, so the first potion found is the only
        // one.
        for (ItemStack it : e.getInventory().getMatrix()) {
            if (it != null && it.getType() == Material.POTION) {
                trovata = it;
                break;
            }
        }
        // Foreign potions, full bottles and bottles with 0 recharges are refused. For example, an
        // empty bottle with 3 recharges becomes a full bottle with 2.
        if (trovata == null || !mia(trovata) || piena(trovata) || serbatoio(trovata) <= 0) {
            e.getInventory().setResult(null);
            return;
        }
        e.getInventory().setResult(crea(true, serbatoio(trovata) - 1));
    }

    /* ---------- il consumo ---------- */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBeve(PlayerItemConsumeEvent e) {
        ItemStack bevuta = e.getItem();
        if (!mia(bevuta)) return;
        // The event is cancelled even when the feature is off, so a bottle is never drunk as an
        // ordinary potion.
        e.setCancelled(true); // il consumo normale non avviene: lo gestiamo qui
        Player p = e.getPlayer();
        if (!plugin.cfg.bombola) return;

        if (!piena(bevuta)) {
            p.sendMessage(Lang.c(p, "bombola.vuota"));
            return;
        }
        Minatore m = plugin.minatore(p);
        if (m == null) return;
        // Air is capped at 100, and drinking with full air does not use up the bottle.
        if (m.aria >= 100.0) {
            p.sendMessage(Lang.c(p, "bombola.aria-gia-piena"));
            return;
        }
        Impostazioni cfg = plugin.cfg;
        m.aria = Math.min(100.0, m.aria + cfg.bombolaAria);
        // toglie lentezza e nausea
        if (cfg.lentezza != null) p.removePotionEffect(cfg.lentezza);
        if (cfg.nausea != null) p.removePotionEffect(cfg.nausea);
        plugin.aria.ritocca(p, m);

        // The particles appear one block above the feet.
        Location luogo = p.getLocation().add(0, 1, 0);
        Avvisi.particella(p, cfg.bombolaParticella, luogo, 24, 0.4, null);
        if (cfg.bombolaSuono != null) p.playSound(p.getLocation(), cfg.bombolaSuono, 1f, 1.2f);

        // senza ricariche la bombola sparisce, altrimenti resta vuota
        int ric = serbatoio(bevuta);
        // The hand's stack is replaced by hand because consumption was cancelled. With 0 recharges
        // the bottle disappears; otherwise it stays empty with the same count. The total drinks
        // are therefore recharges + 1.
        p.getInventory().setItem(e.getHand(), ric <= 0 ? null : crea(false, ric));
        // This resyncs the client, which may otherwise still show the item as before.
        p.updateInventory();
        p.sendMessage(Lang.c(p, ric <= 0 ? "bombola.finita" : "bombola.bevuta",
                "aria", Math.round(m.aria), "ricariche", ric));
        // spiegazione alla prima bombola bevuta
        plugin.avvisi.primaVolta(p, "bombola");
    }

    /* ---------- il libro ---------- */

    /** Il libro scritto che spiega la bombola: ingredienti, ricariche e aria. */
    ItemStack libro(Player p) {
        ItemStack it = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) it.getItemMeta();
        meta.title(Lang.c(p, "bombola.libro-titolo"));
        meta.author(Lang.c(p, "bombola.libro-autore"));
        List<Component> pagine = new ArrayList<>();
        for (String rigaPagina : Lang.righe(p, "bombola.libro",
                "ricariche", plugin.cfg.bombolaRicariche,
                "usi", plugin.cfg.bombolaRicariche + 1,
                "aria", Math.round(plugin.cfg.bombolaAria),
                "vetro", nome(plugin.cfg.bombolaVetro),
                "cuore", nome(plugin.cfg.bombolaCuore),
                "oro", nome(plugin.cfg.bombolaOro))) {
            pagine.add(Avvisi.testo(rigaPagina));
        }
        meta.pages(pagine);
        it.setItemMeta(meta);
        return it;
    }

    /** Nome leggibile del materiale: la traduzione se c'è, altrimenti il nome in minuscolo. */
    private String nome(Material m) {
        if (m == null) return "?";
        String chiave = "materiali." + m.name().toLowerCase(Locale.ROOT);
        // Without a translation the raw name is used, for example "glass".
        return Avvisi.ha(chiave) ? Lang.t(null, chiave) : m.name().toLowerCase(Locale.ROOT);
    }

    /** Consegna il libro al giocatore e gli fa scoprire la ricetta. */
    void daiLibro(Player p) {
        if (!plugin.cfg.bombola) {
            p.sendMessage(Lang.c(p, "bombola.spenta"));
            return;
        }
        // ciò che non entra nell'inventario cade a terra
        for (ItemStack z : p.getInventory().addItem(libro(p)).values()) {
            p.getWorld().dropItem(p.getLocation(), z);
        }
        // The recipe is made discoverable only while it is registered.
        if (ricetteMesse) p.discoverRecipe(chiaveCraft);
        p.sendMessage(Lang.c(p, "bombola.libro-dato"));
    }
}
