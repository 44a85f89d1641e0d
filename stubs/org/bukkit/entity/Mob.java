// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class Mob extends LivingEntity {
    private boolean ai = true;

    public Mob(EntityType type, Location at) { super(UUID.randomUUID(), type, at, new EntityEquipment()); }

    public boolean hasAI() { return ai; }
    public void setAI(boolean b) { ai = b; }
}
