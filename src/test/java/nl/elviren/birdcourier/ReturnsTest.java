/*
 * Checks that an undeliverable courier brings the stack back to its sender, who gets the same
 * message a recipient would, and that it is lost when the sender is gone too. Causes covered are a
 * recipient who quits, one offline after a restart, and one walled in.
 */
package nl.elviren.birdcourier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.host.ConsoleHost;
import org.junit.jupiter.api.Test;

class ReturnsTest extends HostTest {
    static final String SENT = "Your courier flies off to Bob.", RETURNED = "Your courier could not deliver and is flying back to you.",
            BACK = "A courier from Alice brought you 3 Diamond.", LOST = "Your courier and its item were lost.";

    @Test void recipientWhoLeavesTurnsTheCourierBack() {
        sendDiamonds("world 20 64 5");
        Player alice = Bukkit.getPlayerExact("Alice");
        // Bob's quit tells Alice at once, before any further tick.
        run("tick 10", "quit Bob");
        assertEquals(RETURNED, last(alice));
        tickUntil(() -> alice.messages.size() == 3, 200);
        assertEquals(List.of(SENT, RETURNED, BACK), alice.messages);
        assertItemBeside(alice, Material.DIAMOND, 3);
    }

    @Test void recipientGoneAfterARestartTurnsTheCourierBack() throws Exception {
        sendDiamonds("world 20 64 5");
        run("tick 5");
        host.stop();
        host = new ConsoleHost(dir.toFile());
        Player alice = join("Alice", "world 0.5 64 0.5");
        // After the restart only Alice is online, and one tick is enough to turn the courier back.
        run("tick");
        assertEquals(List.of(RETURNED), alice.messages);
        tickUntil(() -> alice.messages.size() == 2, 200);
        assertEquals(BACK, last(alice));
    }

    @Test void returningCourierIsLostWithoutItsSender() {
        sendDiamonds("world 20 64 5");
        Player alice = Bukkit.getPlayerExact("Alice");
        run("tick 5", "quit Bob");
        // Quit fires its event while Alice is still online, so she is told of the loss.
        run("quit Alice");
        assertEquals(List.of(SENT, RETURNED, LOST), alice.messages);

        // This time Alice leaves first and Bob later, so the courier turns back to a sender who is
        // offline and is lost without a message.
        run("join Alice world 0.5 64 0.5", "join Bob world 20 64 5", "give Alice diamond 3", "as Alice /send Bob", "tick 5", "quit Alice", "tick 5", "quit Bob", "tick");
        assertEquals(List.of(SENT, RETURNED, LOST, SENT), alice.messages, "an offline sender is not told");
        run("join Alice world 0.5 64 0.5", "as Alice /birdcourier");
        assertEquals("BirdCourier: 0 active shipment(s).", last(alice));
        assertTrue(items().isEmpty() && couriers().isEmpty());
    }

    @Test void unreachableRecipientTurnsTheCourierBackAfterWaitSeconds() throws Exception {
        config("wait-seconds", 3);
        config("maximum-path-nodes", 1000);
        // Bob stands in a one-wide, two-high air cell at x=20, z=0 inside a stone block.
        run("fill world 19 64 -1 21 67 1 stone", "fill world 20 64 0 20 65 0 air");
        sendDiamonds("world 20.5 64 0.5");
        Player alice = Bukkit.getPlayerExact("Alice");
        int ticks = tickUntil(() -> alice.messages.size() == 3, 600);
        assertEquals(List.of(SENT, RETURNED, BACK), alice.messages);
        // With a 3-second wait the whole trip there and back ends well under 300 ticks.
        assertTrue(ticks < 300, "waited " + ticks + " ticks, not 60 retries of 20");
        assertItemBeside(alice, Material.DIAMOND, 3);
    }
}
