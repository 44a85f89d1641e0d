// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** A dropped item stack; it is not moved by physics here. */
public class Item extends Entity {
    private final ItemStack stack;
    private Vector velocity = new Vector(0, 0, 0);

    public Item(Location at, ItemStack stack) { super(UUID.randomUUID(), EntityType.ITEM, at); this.stack = stack; }

    public ItemStack getItemStack() { return stack; }
    public void setVelocity(Vector v) { velocity = v; }
}
