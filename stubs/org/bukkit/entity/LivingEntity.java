// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Entity {
    private final EntityEquipment equipment;

    public LivingEntity(EntityType type, Location at, EntityEquipment equipment) { super(type, at); this.equipment = equipment; }

    public EntityEquipment getEquipment() { return equipment; }
}
