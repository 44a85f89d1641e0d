// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running server. */
public final class Bukkit {
    private static Server server;
    private Bukkit() {}

    public static Server getServer() { return server; }
    public static void setServer(Server s) { server = s; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static List<World> getWorlds() { return new ArrayList<>(server.worlds.values()); }
    public static World getWorld(String name) { return server.worlds.get(name); }
    public static World getWorld(UUID id) {
        for (World w : server.worlds.values()) if (w.getUID().equals(id)) return w;
        return null;
    }
    public static Entity getEntity(UUID id) {
        for (World w : server.worlds.values()) { Entity e = w.entities.get(id); if (e != null) return e; }
        return null;
    }
    /** Online players only, as on a server. */
    public static Player getPlayer(UUID id) {
        Player p = server.players.get(id);
        return p != null && p.isOnline() ? p : null;
    }
    public static Player getPlayerExact(String name) {
        for (Player p : server.players.values()) if (p.isOnline() && p.getName().equals(name)) return p;
        return null;
    }
    /** Knows the name of everyone who has joined since the server started. */
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = server.players.get(id);
        return p != null ? p : () -> null;
    }
}
