// Stand-in for the Paper API: World, a flat world generated lazily per chunk, with its blocks, light, chunk
// loading around the players, entities, sounds, particles, explosions and rules.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.StandInBlockStates;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    /** Chunks loaded around each player (and kept loaded). */
    private static final int VISTA = 6;

    private final String name;
    private final Environment env;
    private final UUID uid;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Block, StandInBlockStates.Tile> tiles = new HashMap<>();
    /** The chunk read last (most reads fall in the same chunk). */
    private Chunk ultimo;

    public World(String name, Environment env) {
        this.name = name;
        this.env = env;
        // The id comes from the name, so a world of the same name always gets the same id; Paper
        // reads a random id stored with the world.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return env; }
    public int getMinHeight() { return env == Environment.NORMAL ? -64 : 0; }
    public int getMaxHeight() { return env == Environment.NORMAL ? 320 : 256; }
    /**
     * This is fixed at 6 here; Paper returns the view distance configured for the world.
     */
    public int getViewDistance() { return VISTA; }
    /**
     * This is fixed at NORMAL here; Paper returns the difficulty set for the world.
     */
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }

    /** The rules keep their defaults (nothing changes them here). */
    public <T> T getGameRuleValue(GameRule<T> rule) { return rule.getDefault(); }

    /** The flat generation: what stands at height y before anyone changed it. */
    Material generato(int y) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        return switch (env) {
            case NORMAL -> y == -64 ? Material.BEDROCK : y < 0 ? Material.DEEPSLATE : y < 60 ? Material.STONE
                    : y < 63 ? Material.DIRT : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
            case NETHER -> y == 0 || y == 127 ? Material.BEDROCK : y < 127 && (y < 30 || y > 40) ? Material.NETHERRACK : Material.AIR;
            default -> Material.AIR;
        };
    }

    // ----- chunks -----

    public boolean isChunkLoaded(int cx, int cz) {
        Chunk c = chunks.get(chiave(cx, cz));
        return c != null && c.caricato;
    }

    /** Loads the chunk (generating it the first time) and fires ChunkLoadEvent. */
    public Chunk getChunkAt(int cx, int cz) {
        Chunk c = ultimo;
        if (c != null && c.caricato && c.getX() == cx && c.getZ() == cz) return c;
        c = chunks.get(chiave(cx, cz));
        boolean nuovo = c == null;
        if (nuovo) {
            c = new Chunk(this, cx, cz);
            chunks.put(chiave(cx, cz), c);
        }
        if (!c.caricato) {
            c.caricato = true;
            evento(new ChunkLoadEvent(c, nuovo));
        }
        return ultimo = c;
    }

    private static long chiave(int cx, int cz) { return (long) cx << 32 | (cz & 0xFFFFFFFFL); }

    // ----- blocks -----

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getType(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        return getChunkAt(x >> 4, z >> 4).tipo(x & 15, y, z & 15);
    }

    public BlockData getBlockData(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR.createBlockData();
        return getChunkAt(x >> 4, z >> 4).dati(x & 15, y, z & 15);
    }

    /** Outside the height of the world nothing changes. */
    public void setBlockData(int x, int y, int z, BlockData d) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        Chunk c = getChunkAt(x >> 4, z >> 4);
        if (c.tipo(x & 15, y, z & 15) != d.getMaterial()) tiles.remove(new Block(this, x, y, z));
        // No physics update reaches the block or its neighbours here; in Paper, setBlockData
        // applies physics.
        c.metti(x & 15, y, z & 15, d);
    }

    /** The y of the highest block that is not air. */
    public int getHighestBlockYAt(int x, int z) {
        // Any block that is not air counts here, torches and flowers included; Paper's default
        // uses the MOTION_BLOCKING height map, which skips blocks that neither block movement nor
        // hold fluid.
        int y = getMaxHeight() - 1;
        while (y > getMinHeight() && getType(x, y, z).isAir()) y--;
        return y;
    }

    /** Stand-in helper: the block entity data of a tile block (created on demand), or null. */
    public StandInBlockStates.Tile tile(Block b, boolean crea) {
        if (!crea || !StandInBlockStates.tile(b.getType())) return tiles.get(b);
        return tiles.computeIfAbsent(b, k -> new StandInBlockStates.Tile());
    }

    /** Stand-in helper: replaces the block entity data (BlockState.update). */
    public void setTile(Block b, StandInBlockStates.Tile t) { tiles.put(b, t); }

    /** Stand-in helper: 15 where no solid block is above (none in the nether), else 0. */
    public int skyLight(int x, int y, int z) {
        if (env != Environment.NORMAL) return 0;
        if (y >= getMaxHeight()) return 15;
        return y > getChunkAt(x >> 4, z >> 4).alto[(z & 15) << 4 | (x & 15)] ? 15 : 0;
    }

    /** Stand-in helper: the strongest light source nearby, less one per block of distance (walls ignored). */
    public int blockLight(int x, int y, int z) {
        int luce = 0;
        for (int cx = (x >> 4) - 1; cx <= (x >> 4) + 1; cx++) {
            for (int cz = (z >> 4) - 1; cz <= (z >> 4) + 1; cz++) {
                Chunk c = chunks.get(chiave(cx, cz));
                if (c == null) continue;
                for (int i : c.luci) {
                    int lx = i & 15, lz = i >> 4 & 15, ly = (i >> 8) + getMinHeight();
                    int d = Math.abs((cx << 4 | lx) - x) + Math.abs(ly - y) + Math.abs((cz << 4 | lz) - z);
                    if (d >= 15) continue;
                    BlockData bd = c.dati(lx, ly, lz);
                    if (bd instanceof Lightable l && !l.isLit()) continue;
                    luce = Math.max(luce, bd.getMaterial().getLightEmission() - d);
                }
            }
        }
        return Math.max(0, luce);
    }

    /** The first block along the ray that is not air (nor a fluid with NEVER, nor passable when asked). */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluids, boolean ignorePassableBlocks) {
        Vector d = direction.clone().normalize();
        double px = start.getX(), py = start.getY(), pz = start.getZ();
        int bx = (int) Math.floor(px), by = (int) Math.floor(py), bz = (int) Math.floor(pz);
        int sx = (int) Math.signum(d.getX()), sy = (int) Math.signum(d.getY()), sz = (int) Math.signum(d.getZ());
        double tx = bordo(px, d.getX()), ty = bordo(py, d.getY()), tz = bordo(pz, d.getZ());
        double dx = Math.abs(1 / d.getX()), dy = Math.abs(1 / d.getY()), dz = Math.abs(1 / d.getZ());
        double t = 0;
        BlockFace faccia = null;
        while (t <= maxDistance) {
            Block b = getBlockAt(bx, by, bz);
            Material m = b.getType();
            boolean fluido = b.isLiquid();
            // Each block that is not air is hit as a full cube, so the empty parts of slabs,
            // stairs or fences stop the ray, while Paper traces the real block shapes; SOURCE_ONLY
            // also stops at flowing fluid here, the same as ALWAYS.
            boolean colpito = !m.isAir() && (fluido ? fluids != FluidCollisionMode.NEVER : !(ignorePassableBlocks && b.isPassable()));
            if (colpito) {
                return new RayTraceResult(new Vector(px + d.getX() * t, py + d.getY() * t, pz + d.getZ() * t), b, faccia);
            }
            if (tx <= ty && tx <= tz) {
                t = tx; tx += dx; bx += sx; faccia = sx > 0 ? BlockFace.WEST : BlockFace.EAST;
            } else if (ty <= tz) {
                t = ty; ty += dy; by += sy; faccia = sy > 0 ? BlockFace.DOWN : BlockFace.UP;
            } else {
                t = tz; tz += dz; bz += sz; faccia = sz > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
            }
        }
        return null;
    }

    /** Distance along the ray to the first block boundary on one axis. */
    private static double bordo(double p, double d) {
        if (d == 0) return Double.POSITIVE_INFINITY;
        double f = p - Math.floor(p);
        return (d > 0 ? 1 - f : f) / Math.abs(d);
    }

    // ----- entities -----

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> l = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) l.add(p);
        return l;
    }

    /** Stand-in helper: the entity is now in this world (spawned, joined or teleported here). */
    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }

    /** Stand-in helper: the entity has left this world; printed when it is gone for good. */
    public void removeEntity(Entity e) {
        if (entities.remove(e) && !e.isValid()) {
            print("[entity " + name + "] removed " + e.getType().getKey().getKey() + " #" + e.getEntityId());
        }
    }

    public Collection<Entity> getNearbyEntities(Location l, double dx, double dy, double dz) {
        return getNearbyEntities(BoundingBox.of(l, dx, dy, dz), null);
    }

    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filtro) {
        List<Entity> l = new ArrayList<>();
        for (Entity e : entities) if (e.getBoundingBox().overlaps(box) && (filtro == null || filtro.test(e))) l.add(e);
        return l;
    }

    public Collection<LivingEntity> getNearbyLivingEntities(Location l, double dx, double dy, double dz) {
        List<LivingEntity> v = new ArrayList<>();
        for (Entity e : getNearbyEntities(l, dx, dy, dz)) if (e instanceof LivingEntity le) v.add(le);
        return v;
    }

    public <T extends Entity> T spawn(Location at, Class<T> tipo) { return spawn(at, tipo, CreatureSpawnEvent.SpawnReason.CUSTOM, null); }

    /** Created through its (Location) constructor; the consumer runs before it enters the world. */
    public <T extends Entity> T spawn(Location at, Class<T> tipo, CreatureSpawnEvent.SpawnReason motivo, Consumer<? super T> prima) {
        Location l = at.clone();
        l.setWorld(this);
        T e;
        try {
            e = tipo.getConstructor(Location.class).newInstance(l);
        } catch (ReflectiveOperationException x) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + tipo.getName(), x);
        }
        e.setEntitySpawnReason(motivo);
        if (prima != null) prima.accept(e);
        if (e instanceof LivingEntity le && !(e instanceof Player)) {
            CreatureSpawnEvent ev = new CreatureSpawnEvent(le, motivo);
            evento(ev);
            if (ev.isCancelled()) {
                e.remove();
                return e;
            }
        }
        return nato(e);
    }

    /**
     * No spawn event is fired on this path; Paper fires ItemSpawnEvent for the items that dropItem
     * adds.
     */
    private <T extends Entity> T nato(T e) {
        addEntity(e);
        Location l = e.getLocation();
        print(String.format(Locale.ROOT, "[entity %s] spawned %s #%d %.1f %.1f %.1f", name, e.getType().getKey().getKey(),
                e.getEntityId(), l.getX(), l.getY(), l.getZ()));
        return e;
    }

    public FallingBlock spawnFallingBlock(Location at, BlockData dati) {
        FallingBlock f = new FallingBlock(qui(at));
        f.setBlockData(dati);
        return nato(f);
    }

    public Item dropItem(Location at, ItemStack item) {
        Item i = new Item(qui(at));
        i.setItemStack(item);
        return nato(i);
    }

    /** Dropped with a small random offset, as a broken block's item. */
    public Item dropItemNaturally(Location at, ItemStack item) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return dropItem(at.clone().add(r.nextDouble(-0.25, 0.25), r.nextDouble(-0.25, 0.25), r.nextDouble(-0.25, 0.25)), item);
    }

    public LightningStrike strikeLightningEffect(Location at) { return nato(new LightningStrike(qui(at))); }

    private Location qui(Location at) {
        Location l = at.clone();
        l.setWorld(this);
        return l;
    }

    /** Breaks the blocks within the power as radius (BlockExplodeEvent first), sets fire, hurts living entities. */
    public boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        Block centro = getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ());
        int raggio = (int) Math.ceil(power);
        List<Block> rotti = new ArrayList<>();
        for (int x = -raggio; x <= raggio; x++) for (int y = -raggio; y <= raggio; y++) for (int z = -raggio; z <= raggio; z++) {
            // Blocks are chosen inside a sphere with the power as radius and a hardness from 0 up
            // to 50; Paper casts rays and weighs each block's blast resistance instead.
            if (x * x + y * y + z * z > power * power) continue;
            Block b = centro.getRelative(x, y, z);
            Material m = b.getType();
            if (breakBlocks && !m.isAir() && !b.isLiquid() && m.getHardness() >= 0 && m.getHardness() < 50) rotti.add(b);
        }
        spawnParticle(Particle.EXPLOSION_EMITTER, at, 1, 0, 0, 0, 0, null);
        playSound(at, Sound.ENTITY_GENERIC_EXPLODE, SoundCategory.BLOCKS, 4f, 0.7f);
        BlockExplodeEvent ev = new BlockExplodeEvent(centro, rotti, 1f / Math.max(1f, power));
        evento(ev);
        if (!ev.isCancelled()) {
            for (Block b : ev.blockList()) {
                Material d = b.getBlockData().getPlacementMaterial();
                b.setType(Material.AIR, false);
                if (d.isItem() && r.nextFloat() < ev.getYield()) dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(d));
            }
        }
        if (setFire) {
            for (int x = -raggio; x <= raggio; x++) for (int y = -raggio; y <= raggio; y++) for (int z = -raggio; z <= raggio; z++) {
                Block b = centro.getRelative(x, y, z);
                if (b.getType().isAir() && b.getRelative(BlockFace.DOWN).getType().isSolid() && r.nextInt(3) == 0) b.setType(Material.FIRE);
            }
        }
        double portata = power * 2;
        for (Entity e : getNearbyEntities(at, portata, portata, portata)) {
            double d = e.getLocation().distance(at) / portata;
            if (d > 1 || !(e instanceof LivingEntity le)) continue;
            // Every living entity in range is treated as fully exposed; Paper scales the impact by
            // how much of the entity the blast can see.
            double colpo = 1 - d;
            le.damage((colpo * colpo + colpo) / 2 * 7 * portata + 1,
                    DamageSource.builder(DamageType.EXPLOSION).build());
        }
        // This gives true even when the BlockExplodeEvent was cancelled, whereas Paper returns
        // false in that case.
        return true;
    }

    // ----- sounds and particles -----

    public void playSound(Location at, Sound s, float volume, float pitch) { playSound(at, s, SoundCategory.MASTER, volume, pitch); }

    /** Heard by the players of this world within 16 blocks (times the volume when louder). */
    public void playSound(Location at, Sound s, SoundCategory category, float volume, float pitch) {
        double portata = 16 * Math.max(1, volume);
        for (Player p : getPlayers()) {
            if (p.getLocation().distanceSquared(at) <= portata * portata) p.playSound(at, s, category, volume, pitch);
        }
    }

    /** The data must be of the particle's type (none for most). */
    public <T> void spawnParticle(Particle p, Location at, int count, double ox, double oy, double oz, double speed, T data) {
        if (data != null && !p.getDataType().isInstance(data)) {
            throw new IllegalArgumentException("data (" + data.getClass() + ") should be " + p.getDataType());
        }
        print(String.format(Locale.ROOT, "[particle %s] %s %d %.1f %.1f %.1f", name, p.getKey().getKey(), count,
                at.getX(), at.getY(), at.getZ()));
    }

    // ----- ticks -----

    /** One tick: the chunks around the players load, the others unload (their blocks are kept); then the
     *  entities tick. */
    public void tick() {
        List<long[]> vicini = new ArrayList<>();
        for (Player p : getPlayers()) {
            int px = p.getLocation().getBlockX() >> 4, pz = p.getLocation().getBlockZ() >> 4;
            vicini.add(new long[] {px, pz});
            for (int cx = px - VISTA; cx <= px + VISTA; cx++) for (int cz = pz - VISTA; cz <= pz + VISTA; cz++) getChunkAt(cx, cz);
        }
        for (Chunk c : chunks.values()) {
            if (!c.caricato) continue;
            boolean visto = false;
            for (long[] v : vicini) visto |= Math.abs(c.getX() - v[0]) <= VISTA && Math.abs(c.getZ() - v[1]) <= VISTA;
            c.caricato = visto;
        }
        for (Entity e : new ArrayList<>(entities)) if (e.isValid()) e.tick();
    }

    private static void evento(Event e) {
        if (Bukkit.getServer() != null) Bukkit.getPluginManager().callEvent(e);
    }

    private static void print(String riga) {
        if (Bukkit.getServer() != null) Bukkit.getServer().print(riga);
    }

    @Override public String toString() { return "World{" + name + "}"; }
}
