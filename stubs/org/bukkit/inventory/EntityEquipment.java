// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.inventory;

import org.bukkit.Material;

public class EntityEquipment {
    private ItemStack mainHand;

    /** An empty hand holds air. */
    public ItemStack getItemInMainHand() { return mainHand == null ? new ItemStack(Material.AIR, 0) : mainHand; }
    public void setItemInMainHand(ItemStack item) { mainHand = item; }
}
