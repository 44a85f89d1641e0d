// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

public class Bat extends Mob {
    private boolean awake;

    public Bat(Location at) { super(EntityType.BAT, at); }

    public void setAwake(boolean b) { awake = b; }
}
