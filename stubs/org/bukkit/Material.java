// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), OBSIDIAN(true),
    WATER(false), LAVA(false), NETHER_PORTAL(false),
    DIAMOND(false), DIAMOND_SWORD(false), APPLE(false);

    private final boolean solid;
    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }
    public boolean isAir() { return this == AIR; }
}
