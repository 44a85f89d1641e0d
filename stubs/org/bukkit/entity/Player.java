// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private boolean online;
    /** What the player has been told, oldest first. */
    public final List<String> messages = new ArrayList<>();

    /** The UUID comes from the name, as on a server in offline mode, so it is the same after a restart. */
    public Player(String name, Location at) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), EntityType.PLAYER, at, new PlayerInventory());
        this.name = name;
    }

    @Override public String getName() { return name; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean b) { online = b; }
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    public PlayerInventory getInventory() { return (PlayerInventory) getEquipment(); }
    @Override public void sendMessage(String text) { messages.add(text); System.out.println("[" + name + "] " + text); }
}
