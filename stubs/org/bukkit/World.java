// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Parrot;
import org.bukkit.inventory.ItemStack;

/** A flat world: solid ground below y=64 and air above, apart from the blocks that were set. */
public class World {
    private final String name;
    /** From the name, so that it is the same after a restart, as a saved world's is. */
    private final UUID uid;
    private final Map<Pos, Material> blocks = new HashMap<>();
    /** Kept up to date by Server.updateChunks from where the online players stand. */
    Set<Pos> loadedChunks = new HashSet<>();
    public final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public World(String name) { this.name = name; this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public boolean isChunkLoaded(int cx, int cz) { return loadedChunks.contains(new Pos(cx, 0, cz)); }
    public Chunk getChunkAt(int cx, int cz) { return new Chunk(this, cx, cz); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(new Pos(x, y, z), y < 64 ? Material.STONE : Material.AIR);
    }
    public void setType(int x, int y, int z, Material m) { blocks.put(new Pos(x, y, z), m); }

    /** Copies, since callers remove entities while they loop. */
    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    public Entity spawnEntity(Location at, EntityType type) {
        Entity e = switch (type) {
            case PARROT -> new Parrot(at);
            case CHICKEN, HAPPY_GHAST -> new Ageable(type, at);
            case BAT -> new Bat(at);
            default -> new Mob(type, at);
        };
        return add(e);
    }
    public Item dropItem(Location at, ItemStack stack) { return add(new Item(at, stack)); }
    public <E extends Entity> E add(E e) { entities.put(e.getUniqueId(), e); return e; }

    /** Particles are only seen in a game client; nothing is drawn here. */
    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {}

    record Pos(int x, int y, int z) {}
}
