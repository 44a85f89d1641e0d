// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID id;
    private final EntityType type;
    private Location location;
    private final Set<String> tags = new HashSet<>();
    private boolean valid = true, invulnerable, silent, gravity = true, persistent = true;

    public Entity(UUID id, EntityType type, Location at) { this.id = id; this.type = type; this.location = at.clone(); }

    public UUID getUniqueId() { return id; }
    public EntityType getType() { return type; }
    /** A copy, since callers change locations in place. */
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Always reports success in this stub, unlike Bukkit, whose teleport can return false, for
     * example when the teleport event is cancelled.
     */
    public boolean teleport(Location to) {
        if (valid && to.getWorld() != getWorld()) { getWorld().entities.remove(id); to.getWorld().entities.put(id, this); }
        location = to.clone();
        return true;
    }
    public void remove() { valid = false; getWorld().entities.remove(id); }
    public boolean isValid() { return valid; }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public void setSilent(boolean b) { silent = b; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean b) { gravity = b; }
    public void setPersistent(boolean b) { persistent = b; }
}
