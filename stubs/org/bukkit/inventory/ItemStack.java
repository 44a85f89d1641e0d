// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;

import org.bukkit.Material;

public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    @Override public ItemStack clone() {
        try { return (ItemStack) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    /** This stand-in's own byte form: the material's name and the amount. */
    public byte[] serializeAsBytes() { return (type.name() + " " + amount).getBytes(StandardCharsets.UTF_8); }
    public static ItemStack deserializeBytes(byte[] bytes) {
        String[] parts = new String(bytes, StandardCharsets.UTF_8).split(" ");
        return new ItemStack(Material.valueOf(parts[0]), Integer.parseInt(parts[1]));
    }
}
