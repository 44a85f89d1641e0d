// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Entity {
    private final EntityEquipment equipment;

    public LivingEntity(UUID id, EntityType type, Location at, EntityEquipment equipment) { super(id, type, at); this.equipment = equipment; }

    public EntityEquipment getEquipment() { return equipment; }
}
