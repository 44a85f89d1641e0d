// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

/** A mob that grows up, such as a chicken or a happy ghast. */
public class Ageable extends Mob {
    private boolean adult = true, ageLock;

    public Ageable(EntityType type, Location at) { super(type, at); }

    public boolean isAdult() { return adult; }
    public void setBaby() { adult = false; }
    public void setAdult() { adult = true; }
    public void setAgeLock(boolean b) { ageLock = b; }
}
