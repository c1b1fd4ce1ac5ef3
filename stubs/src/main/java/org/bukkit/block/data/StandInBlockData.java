// Stand-in for the Paper API: the BlockData of every material, a proxy that implements the traits of the
// material (Directional, Orientable, Lightable, Openable, Rotatable, Bisected, Door, Gate) over its states.
package org.bukkit.block.data;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;

/**
 * Each material's traits and default states are worked out once from its name by modello and
 * cached; create copies those states into a fresh handler and wraps it in a proxy of BlockData
 * plus the traits, and invoke answers each interface method from the state map.
 */
public final class StandInBlockData implements InvocationHandler {
    private static final BlockFace[] ROTAZIONI = {BlockFace.SOUTH, BlockFace.SOUTH_SOUTH_WEST, BlockFace.SOUTH_WEST,
        BlockFace.WEST_SOUTH_WEST, BlockFace.WEST, BlockFace.WEST_NORTH_WEST, BlockFace.NORTH_WEST,
        BlockFace.NORTH_NORTH_WEST, BlockFace.NORTH, BlockFace.NORTH_NORTH_EAST, BlockFace.NORTH_EAST,
        BlockFace.EAST_NORTH_EAST, BlockFace.EAST, BlockFace.EAST_SOUTH_EAST, BlockFace.SOUTH_EAST, BlockFace.SOUTH_SOUTH_EAST};
    private static final Set<BlockFace> ORIZZONTALI = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);

    private static final Map<Material, StandInBlockData> MODELLI = new ConcurrentHashMap<>();

    private final Material material;
    private final TreeMap<String, String> stati;
    private final Class<?>[] tratti;

    private StandInBlockData(Material material, TreeMap<String, String> stati, Class<?>[] tratti) {
        this.material = material;
        this.stati = stati;
        this.tratti = tratti;
    }

    public static BlockData create(Material m) {
        StandInBlockData h = MODELLI.computeIfAbsent(m, StandInBlockData::modello);
        return new StandInBlockData(m, new TreeMap<>(h.stati), h.tratti).proxy();
    }

    private static StandInBlockData modello(Material m) {
        TreeMap<String, String> stati = new TreeMap<>();
        List<Class<?>> tratti = new ArrayList<>();
        String n = m.name();
        boolean porta = n.endsWith("_DOOR"), botola = n.endsWith("_TRAPDOOR"), cancello = n.endsWith("_FENCE_GATE");
        if (porta) tratti.add(Door.class);
        else if (cancello) tratti.add(Gate.class);
        else {
            if (botola || n.equals("BARREL")) tratti.add(Openable.class);
            if (botola || n.endsWith("_STAIRS") || n.matches("TALL_GRASS|LARGE_FERN")) tratti.add(Bisected.class);
            if (botola || n.equals("BARREL") || n.endsWith("_STAIRS") || direzionale(n)) tratti.add(Directional.class);
        }
        if (porta || botola || cancello || n.equals("BARREL")) stati.put("open", "false");
        if (tratti.contains(Door.class) || tratti.contains(Bisected.class)) stati.put("half", porta || !botola && !n.endsWith("_STAIRS") ? "lower" : "bottom");
        // Every six-way material but BARREL starts facing up here, whereas in the game DISPENSER,
        // DROPPER and PISTON default to north and OBSERVER to south.
        if (porta || cancello || tratti.contains(Directional.class)) stati.put("facing", n.equals("HOPPER") ? "down" : tutte(n) && !n.equals("BARREL") ? "up" : "north");
        if (n.matches(".*(_LOG|_WOOD|_STEM|_HYPHAE|CHAIN|BASALT|PILLAR|FROGLIGHT)|HAY_BLOCK|BONE_BLOCK|DEEPSLATE|INFESTED_DEEPSLATE")
                && !n.matches("PUMPKIN_STEM|MELON_STEM")) {
            tratti.add(Orientable.class);
            stati.put("axis", "y");
        }
        if (n.matches("REDSTONE_LAMP|REDSTONE_TORCH|REDSTONE_WALL_TORCH|REDSTONE_ORE|DEEPSLATE_REDSTONE_ORE|FURNACE|BLAST_FURNACE"
                + "|SMOKER|CAMPFIRE|SOUL_CAMPFIRE|.*CANDLE|.*CANDLE_CAKE|.*COPPER_BULB")) {
            tratti.add(Lightable.class);
            stati.put("lit", String.valueOf(n.matches("CAMPFIRE|SOUL_CAMPFIRE|REDSTONE_TORCH|REDSTONE_WALL_TORCH")));
        }
        if (n.matches(".*(_SIGN|_SKULL|_HEAD|_BANNER)") && !n.contains("_WALL_") && !n.equals("PISTON_HEAD")) {
            tratti.add(Rotatable.class);
            stati.put("rotation", "0");
        }
        return new StandInBlockData(m, stati, tratti.toArray(new Class<?>[0]));
    }

    /** The states given in "[k=v,...]" over the defaults; an unknown state is an IllegalArgumentException. */
    public static BlockData create(Material m, String data) {
        BlockData bd = create(m);
        int i = data.indexOf('[');
        if (i < 0) return bd;
        if (!data.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + data);
        StandInBlockData h = of(bd);
        for (String coppia : data.substring(i + 1, data.length() - 1).split(",")) {
            if (coppia.isBlank()) continue;
            String[] kv = coppia.split("=", 2);
            String k = kv[0].trim(), v = kv.length < 2 ? "" : kv[1].trim().toLowerCase(Locale.ROOT);
            String ammessi = switch (k) {
                case "facing" -> h.facce().toString().toLowerCase(Locale.ROOT).replaceAll("[\\[\\] ]", "").replace(',', '|');
                case "axis" -> "x|y|z";
                case "lit", "open" -> "true|false";
                case "rotation" -> "[0-9]|1[0-5]";
                case "half" -> h.stati.get("half").matches("upper|lower") ? "upper|lower" : "top|bottom";
                default -> null;
            };
            if (!h.stati.containsKey(k) || !v.matches(ammessi)) throw new IllegalArgumentException("Could not parse data: " + data);
            h.stati.put(k, v);
        }
        return bd;
    }

    private static boolean direzionale(String n) {
        return n.matches(".*(WALL_TORCH|_WALL_SIGN|_WALL_HANGING_SIGN|_BED|_WALL_HEAD|_WALL_SKULL|_WALL_BANNER|_GLAZED_TERRACOTTA"
                + "|ANVIL|_BUTTON|SHULKER_BOX)|CARVED_PUMPKIN|JACK_O_LANTERN|CHEST|TRAPPED_CHEST|ENDER_CHEST|FURNACE|BLAST_FURNACE"
                + "|SMOKER|CAMPFIRE|SOUL_CAMPFIRE|LADDER|HOPPER|LECTERN|OBSERVER|DISPENSER|DROPPER|PISTON|STICKY_PISTON|END_ROD"
                + "|LIGHTNING_ROD|STONECUTTER|GRINDSTONE|LOOM|REPEATER|COMPARATOR|LEVER|TRIPWIRE_HOOK|BELL|CHISELED_BOOKSHELF"
                + "|DECORATED_POT|AMETHYST_CLUSTER|LARGE_AMETHYST_BUD");
    }

    /** Facing any of the six faces. */
    private static boolean tutte(String n) {
        return n.matches("BARREL|END_ROD|LIGHTNING_ROD|OBSERVER|DISPENSER|DROPPER|PISTON|STICKY_PISTON|AMETHYST_CLUSTER"
                + "|LARGE_AMETHYST_BUD|.*SHULKER_BOX");
    }

    private static StandInBlockData of(BlockData bd) { return (StandInBlockData) Proxy.getInvocationHandler(bd); }

    private BlockData proxy() {
        Class<?>[] tipi = new Class<?>[tratti.length + 1];
        tipi[0] = BlockData.class;
        System.arraycopy(tratti, 0, tipi, 1, tratti.length);
        return (BlockData) Proxy.newProxyInstance(BlockData.class.getClassLoader(), tipi, this);
    }

    private Set<BlockFace> facce() {
        String n = material.name();
        if (n.equals("HOPPER")) {
            Set<BlockFace> s = EnumSet.copyOf(ORIZZONTALI);
            s.add(BlockFace.DOWN);
            return s;
        }
        if (!tutte(n)) return EnumSet.copyOf(ORIZZONTALI);
        Set<BlockFace> s = EnumSet.copyOf(ORIZZONTALI);
        s.add(BlockFace.UP);
        s.add(BlockFace.DOWN);
        return s;
    }

    private String asString() {
        StringBuilder s = new StringBuilder(material.getKey().toString());
        if (!stati.isEmpty()) {
            StringBuilder v = new StringBuilder();
            for (Map.Entry<String, String> e : stati.entrySet()) v.append(v.length() == 0 ? "" : ",").append(e.getKey()).append('=').append(e.getValue());
            s.append('[').append(v).append(']');
        }
        return s.toString();
    }

    private Material posa() {
        String n = material.name();
        String p = n.replace("_WALL_", "_").replace("WALL_TORCH", "TORCH");
        return switch (n) {
            case "WATER" -> Material.WATER_BUCKET;
            case "LAVA" -> Material.LAVA_BUCKET;
            case "CAVE_VINES", "CAVE_VINES_PLANT" -> Material.GLOW_BERRIES;
            case "REDSTONE_WIRE" -> Material.REDSTONE;
            case "TRIPWIRE" -> Material.STRING;
            case "WATER_CAULDRON", "LAVA_CAULDRON" -> Material.CAULDRON;
            // A block with no item of its own, such as FIRE, gives its own material here, where
            // Paper gives AIR.
            default -> n.endsWith("CANDLE_CAKE") ? Material.CAKE : Material.valueOf(p);
        };
    }

    private boolean sostenuto(Block b) {
        String n = material.name();
        if (material.isAir() || n.equals("WATER") || n.equals("LAVA")) return true;
        if (n.contains("WALL_") || n.equals("LADDER")) {
            BlockFace f = BlockFace.valueOf(stati.get("facing").toUpperCase(Locale.ROOT));
            return b.getRelative(f.getOppositeFace()).getType().isSolid();
        }
        boolean sotto = b.getRelative(BlockFace.DOWN).getType().isSolid(), sopra = b.getRelative(BlockFace.UP).getType().isSolid();
        if (n.endsWith("LANTERN") && !n.equals("JACK_O_LANTERN") && !n.equals("SEA_LANTERN")) return sotto || sopra;
        if (n.endsWith("HANGING_SIGN")) return sopra;
        // Any other non-solid block counts as supported by whatever solid block is below, so a
        // flower on stone passes here, though the game needs soil.
        return material.isSolid() && !n.endsWith("_DOOR") && !n.endsWith("_CARPET") || sotto;
    }

    @Override
    public Object invoke(Object self, Method m, Object[] a) {
        switch (m.getName()) {
            case "getMaterial": return material;
            // hideUnspecified is ignored: every modelled state is listed, and states the game has
            // but this stub does not model, such as waterlogged, never appear.
            case "getAsString": return asString();
            case "getPlacementMaterial": return posa();
            case "isSupported": return sostenuto((Block) a[0]);
            case "clone": return new StandInBlockData(material, new TreeMap<>(stati), tratti).proxy();
            case "getFacing": return BlockFace.valueOf(stati.get("facing").toUpperCase(Locale.ROOT));
            case "getFaces": return facce();
            case "setFacing":
                if (!facce().contains((BlockFace) a[0])) throw new IllegalArgumentException("Invalid face, only " + facce() + " are allowed for this BlockData");
                stati.put("facing", ((BlockFace) a[0]).name().toLowerCase(Locale.ROOT));
                return null;
            case "getAxis": return Axis.valueOf(stati.get("axis").toUpperCase(Locale.ROOT));
            case "isLit": return Boolean.parseBoolean(stati.get("lit"));
            case "setLit": stati.put("lit", a[0].toString()); return null;
            case "isOpen": return Boolean.parseBoolean(stati.get("open"));
            case "setOpen": stati.put("open", a[0].toString()); return null;
            case "setRotation":
                int i = List.of(ROTAZIONI).indexOf((BlockFace) a[0]);
                if (i < 0) throw new IllegalArgumentException("Illegal rotation " + a[0]);
                stati.put("rotation", String.valueOf(i));
                return null;
            case "getHalf": return stati.get("half").matches("upper|top") ? Bisected.Half.TOP : Bisected.Half.BOTTOM;
            case "equals": return a[0] instanceof BlockData o && Proxy.isProxyClass(o.getClass())
                    && Proxy.getInvocationHandler(o) instanceof StandInBlockData h && h.material == material && h.stati.equals(stati);
            case "hashCode": return material.hashCode() * 31 + stati.hashCode();
            case "toString": return "BlockData{" + asString() + "}";
            // Any interface method without a case here throws, where Paper's block data answers
            // it.
            default: throw new UnsupportedOperationException(m.getName());
        }
    }
}
