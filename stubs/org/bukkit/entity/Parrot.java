// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

public class Parrot extends Mob {
    public enum Variant { RED, BLUE, GREEN, CYAN, GRAY }

    private Variant variant = Variant.RED;

    public Parrot(Location at) { super(EntityType.PARROT, at); }

    public Variant getVariant() { return variant; }
    public void setVariant(Variant v) { variant = v; }
}
