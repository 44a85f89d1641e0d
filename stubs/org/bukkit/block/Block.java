// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public Material getType() { return world.typeAt(x, y, z); }
}
