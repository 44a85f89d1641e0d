/*
 * Follows couriers in flight: a plain delivery, routing around a wall to a recipient who moves,
 * coming down to a recipient below, leaving and re-entering loaded chunks, and crossing to another
 * world with or without a portal. Each trip ends in assertDelivered.
 */
package nl.elviren.birdcourier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class FlightTest extends HostTest {
    /** The 3 diamonds lie beside the recipient, who was told so, and no courier is left. */
    void assertDelivered(Player bob) {
        assertEquals(List.of("A courier from Alice brought you 3 Diamond."), bob.messages);
        assertItemBeside(bob, Material.DIAMOND, 3);
        assertTrue(couriers().isEmpty());
    }

    @Test void courierFliesToTheRecipientAndDropsTheItem() {
        Player bob = sendDiamonds("world 20 64 5");
        run("tick");
        Entity courier = couriers().get(0);
        // The first shipment gets id 1, so its courier carries birdcourier-shipment:1 besides the
        // birdcourier tag.
        assertTrue(courier.getScoreboardTags().contains("birdcourier-shipment:1"));
        assertEquals(Material.DIAMOND, ((LivingEntity) courier).getEquipment().getItemInMainHand().getType());
        tickUntil(() -> !bob.messages.isEmpty(), 200);
        assertDelivered(bob);
    }

    @Test void routesGoAroundBlocksAndFollowAMovingRecipient() {
        // A stone wall at x=10, from y 64 to 80 and z -32 to 47, lies between Alice and Bob.
        run("fill world 10 64 -32 10 80 47 stone");
        Player bob = sendDiamonds("world 20 64 5");
        tickUntil(() -> {
            for (Entity c : couriers()) {
                Location l = c.getLocation();
                // Checked every tick for every courier: the block it is in is never solid.
                assertFalse(c.getWorld().getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()).getType().isSolid(), "inside the wall");
                // Once a courier is past the wall Bob moves to z=30; repeating the teleport on
                // later ticks changes nothing.
                if (l.getX() > 11) run("tp Bob world 20 64 30");
            }
            return !bob.messages.isEmpty();
        }, 400);
        assertEquals(30, bob.getLocation().getZ());
        assertDelivered(bob);
    }

    @Test void courierComingDownOntoTheRecipientDelivers() {
        // Alice stands on a ten-block stone column; the air cut at x=6 below ground level is a pit
        // for the second trip.
        run("fill world 0 64 0 0 73 0 stone", "fill world 6 62 0 6 63 0 air");
        join("Alice", "world 0.5 74 0.5");
        Player bob = join("Bob", "world 6 64 0");
        run("give Alice diamond 3", "as Alice /send Bob");
        tickUntil(() -> !bob.messages.isEmpty(), 150);
        assertDelivered(bob);
        run("tp Bob world 6.5 62 0.5", "give Alice diamond 3", "as Alice /send Bob");
        bob.messages.clear();
        // The first drop is removed before any tick, so the later check finds only the second one.
        items().get(0).remove();
        tickUntil(() -> !bob.messages.isEmpty(), 150);
        assertDelivered(bob);
    }

    @Test void longTripsCrossUnloadedChunksAsCoordinatesAndReenterAtTheLoadedEdge() {
        // Bob at x=400 is in chunk 25, so chunks 23 to 27 load around him and -2 to 2 around
        // Alice, with unloaded chunks between.
        Player bob = sendDiamonds("world 400 64 30");
        run("tick");
        // The courier vanishes in the unloaded gap while the shipment stays counted.
        tickUntil(() -> couriers().isEmpty(), 300);
        run("as Bob /birdcourier");
        assertEquals("BirdCourier: 1 active shipment(s).", last(bob));
        bob.messages.clear();
        tickUntil(() -> !couriers().isEmpty(), 400);
        // Chunk 23 covers x 368 to 383, the loaded column nearest Alice.
        assertTrue(couriers().get(0).getLocation().getX() < 23 * 16 + 16, "appears in the loaded region's outer chunk");
        tickUntil(() -> !bob.messages.isEmpty(), 300);
        assertDelivered(bob);
    }

    @Test void courierReachesAnotherWorldStraightAcross() {
        Player bob = sendDiamonds("world_nether 50 64 50");
        // With no portal the courier is in world_nether within two ticks.
        run("tick 2");
        assertEquals("world_nether", couriers().get(0).getWorld().getName());
        tickUntil(() -> !bob.messages.isEmpty(), 200);
        assertDelivered(bob);
    }

    @Test void courierUsesANearbyPortalUnlessPortalsAreDisabled() throws Exception {
        run("fill world 12 64 3 12 66 4 nether_portal");
        Player bob = sendDiamonds("world_nether 50 64 50");
        run("tick 10");
        Entity courier = couriers().get(0);
        assertEquals("world", courier.getWorld().getName(), "flies to the portal first");
        tickUntil(() -> couriers().isEmpty() || !couriers().get(0).getWorld().getName().equals("world"), 100);
        // The courier held from before is within about 3 blocks, 9.5 squared, of the portal
        // block's centre.
        assertTrue(courier.getLocation().distanceSquared(new Location(courier.getWorld(), 12.5, 64.5, 3.5)) <= 9.5, "enters at the portal");
        tickUntil(() -> !bob.messages.isEmpty(), 200);
        assertDelivered(bob);

        // This sets the first enabled key in config.yml; with it false the same send goes straight
        // across.
        config("enabled", false);
        run("give Alice diamond 3", "as Alice /send Bob", "tick 2");
        assertEquals("world_nether", couriers().get(0).getWorld().getName());
    }
}
