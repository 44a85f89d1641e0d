// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
