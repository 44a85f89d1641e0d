// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.entity;

public enum EntityType {
    ALLAY, BAT, BEE, BLAZE, CHICKEN, GHAST, HAPPY_GHAST, PARROT, PHANTOM, VEX, ZOMBIE, ITEM, PLAYER
}
