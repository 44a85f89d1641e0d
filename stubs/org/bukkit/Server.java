// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server's part: worlds, players who join and leave, chunks loaded around them, and ticks. */
public class Server {
    final Map<String, World> worlds = new LinkedHashMap<>();
    /** Everyone who has joined, online or not. */
    final Map<UUID, Player> players = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();

    public PluginManager getPluginManager() { return pluginManager; }

    public World createWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    /** A returning name keeps its UUID, as an account does. */
    public Player join(String name, Location at) {
        Player p = players.values().stream().filter(o -> o.getName().equals(name)).findFirst().orElseGet(() -> new Player(name, at));
        players.put(p.getUniqueId(), p);
        p.setOnline(true);
        p.teleport(at);
        at.getWorld().add(p);
        updateChunks();
        return p;
    }

    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.setOnline(false);
        p.getWorld().entities.remove(p.getUniqueId());
        updateChunks();
    }

    public void tick() {
        updateChunks();
        scheduler.tick();
    }

    /** A chunk is loaded while an online player in its world is within 2 chunks of it. */
    public void updateChunks() {
        for (World w : worlds.values()) {
            Set<World.Pos> before = w.loadedChunks;
            w.loadedChunks = new HashSet<>();
            List<Chunk> loaded = new ArrayList<>();
            for (Player p : players.values()) {
                if (!p.isOnline() || p.getWorld() != w) continue;
                int cx = p.getLocation().getBlockX() >> 4, cz = p.getLocation().getBlockZ() >> 4;
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    World.Pos k = new World.Pos(cx + dx, 0, cz + dz);
                    if (w.loadedChunks.add(k) && !before.contains(k)) loaded.add(w.getChunkAt(cx + dx, cz + dz));
                }
            }
            for (Chunk c : loaded) pluginManager.callEvent(new ChunkLoadEvent(c));
        }
    }
}
