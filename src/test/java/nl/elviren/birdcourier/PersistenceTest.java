/*
 * Checks shipments.tsv, one tab-separated line per shipment under a version header: saving on each
 * change, reloading after a restart, skipping bad lines, and saving where couriers are at disable.
 */
package nl.elviren.birdcourier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.host.ConsoleHost;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class PersistenceTest extends HostTest {
    List<String> savedLines() throws Exception { return Files.readAllLines(data("shipments.tsv")); }

    @Test void shipmentsAreSavedOnChangeAndDeliveredAfterARestart() throws Exception {
        sendDiamonds("world 20 64 5");
        // Read right after the send, with no tick, so the send itself saved.
        List<String> saved = savedLines();
        assertEquals("# BirdCourier 1.1.3", saved.get(0));
        assertTrue(saved.get(1).startsWith("1\t" + Bukkit.getPlayerExact("Alice").getUniqueId() + "\t"), saved.get(1));
        run("tick 5");
        host.stop();
        log.clear();
        // Same directory, so the restart loads the saved shipment.
        host = new ConsoleHost(dir.toFile());
        assertEquals(List.of("BirdCourier 1.1.3 enabled with 1 active shipment(s)."), log);
        run("join Alice world 0.5 64 0.5");
        Player bob = join("Bob", "world 20 64 5");
        tickUntil(() -> !bob.messages.isEmpty(), 200);
        assertEquals("A courier from Alice brought you 3 Diamond.", last(bob));
        // The delivered shipment's line is gone, leaving the header.
        assertEquals(List.of("# BirdCourier 1.1.3"), savedLines());
    }

    @Test void badLinesAreSkippedAndNewIdsContinuePastTheLargest() throws Exception {
        Player alice = join("Alice", "world 0.5 64 0.5");
        Player bob = join("Bob", "world 20 64 5");
        // URL-safe Base64 without padding of the serialized stack.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(new ItemStack(Material.APPLE, 2).serializeAsBytes());
        // Fields after the id: sender, recipient, world UID, x, y, z, state and payload.
        String common = alice.getUniqueId() + "\t" + bob.getUniqueId() + "\t" + Bukkit.getWorld("world").getUID() + "\t1.5\t66.5\t1.5\tTO_TARGET\t" + payload;
        host.stop();
        // The id-7 line adds a courier type and an empty last field, the blank line is passed over
        // without a log entry, id 9 is invalid, and id 3 ends at the payload.
        Files.write(data("shipments.tsv"), List.of("# BirdCourier 1.1.3", "7\t" + common + "\tBEE\t", "", "9\tnot-a-uuid", "3\t" + common));
        log.clear();
        host = new ConsoleHost(dir.toFile());
        assertEquals(List.of("Skipped invalid shipment: Invalid UUID string: not-a-uuid", "BirdCourier 1.1.3 enabled with 2 active shipment(s)."), log);
        run("join Alice world 0.5 64 0.5", "join Bob world 20 64 5", "tick");
        // Ids 7 and 3 spawn a bee and a parrot.
        assertEquals(List.of("BEE", "PARROT"), couriers().stream().map(e -> e.getType().name()).sorted().toList(), "a short line gets a parrot");
        run("give Alice diamond 3", "as Alice /send Bob");
        // Ids 7 and 3 loaded and 9 was skipped, so the next id is 7 + 1 = 8.
        assertTrue(savedLines().stream().anyMatch(l -> l.startsWith("8\t")), "the next id is 8");
    }

    @Test void disableStopsTimersRemovesVisualsAndSaves() throws Exception {
        sendDiamonds("world 40 64 5");
        run("tick 30");
        String x = String.valueOf(couriers().get(0).getLocation().getX());
        host.stop();
        assertTrue(couriers().isEmpty());
        String saved = savedLines().get(1);
        // Field 4 is x, after id, sender, recipient and world.
        assertEquals(x, saved.split("\t")[4], "saved where the courier is");
        // 200 ticks after stop change neither the file nor the world, so no timer is left running.
        run("tick 200");
        assertEquals(saved, savedLines().get(1));
        assertTrue(couriers().isEmpty() && items().isEmpty());
    }
}
