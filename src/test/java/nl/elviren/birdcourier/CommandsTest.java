/*
 * Drives the /send, /courier and /birdcourier commands as players and the console would, checking
 * the exact replies, the saved courier choice, tab completion and how reload rereads config.yml.
 * Each test reads player message lists and plug-in data files after commands and ticks.
 */
package nl.elviren.birdcourier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.host.ConsoleHost;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CommandsTest extends HostTest {
    static final String USAGE = "Usage: /courier <allay|bat|bee|blaze|chicken|baby_chicken|ghast|parrot|vex>";

    @Test void enableWritesConfigRegistersCommandsAndStartsTimers() {
        assertTrue(Files.exists(data("config.yml")));
        // The handler is attached before enable, so the enable line is the whole log so far; no
        // shipments exist yet.
        assertEquals(List.of("BirdCourier 1.1.3 enabled with 0 active shipment(s)."), log);
        Player alice = join("Alice", "world 0.5 64 0.5");
        run("as Alice /send", "as Alice /courier", "as Alice /birdcourier");
        assertEquals(List.of("Usage: /send <player>", USAGE, "BirdCourier: 0 active shipment(s)."), alice.messages);
        // The autosave runs at 100 ticks even with nothing to save, so 99 ticks leave no file.
        run("tick 99");
        assertFalse(Files.exists(data("shipments.tsv")));
        run("tick");
        assertTrue(Files.exists(data("shipments.tsv")), "autosave after 100 ticks");
    }

    @Test void sendGivesTheHeldStackToACourier() {
        sendDiamonds("world 10 64 5");
        Player alice = Bukkit.getPlayerExact("Alice");
        assertEquals("Your courier flies off to Bob.", last(alice));
        assertTrue(alice.getInventory().getItemInMainHand().getType().isAir());
        // The courier is looked for after one tick; the send itself already emptied Alice's hand.
        run("tick");
        Entity courier = couriers().get(0);
        assertEquals(EntityType.PARROT, courier.getType());
        ItemStack held = ((LivingEntity) courier).getEquipment().getItemInMainHand();
        assertEquals(Material.DIAMOND, held.getType());
        assertEquals(3, held.getAmount());
    }

    @Test void sendRefusalsKeepTheItem() {
        Player alice = join("Alice", "world 0.5 64 0.5");
        join("Bob", "world 10 64 5");
        // A console /send prints nothing at all, unlike a console /courier.
        assertEquals("", out("/send Bob"), "the console is not answered");
        // Each command yields one reply, in order: two usage errors, unknown player, self, empty
        // hand, then after the diamonds arrive Bob's quit makes him unknown again.
        run("as Alice /send", "as Alice /send Bob Carol", "as Alice /send Nobody", "as Alice /send Alice", "as Alice /send Bob",
                "give Alice diamond 2", "quit Bob", "as Alice /send Bob", "as Alice /birdcourier");
        assertEquals(List.of("Usage: /send <player>", "Usage: /send <player>", "That player is not online.", "You cannot send an item to yourself.",
                "Hold the item you want to send in your main hand.", "That player is not online.", "BirdCourier: 0 active shipment(s)."), alice.messages);
        // No refusal took the two diamonds.
        assertEquals(2, alice.getInventory().getItemInMainHand().getAmount());
    }

    @Test void courierChoiceIsKeptAndUsedByTheNextSend() throws Exception {
        Player alice = join("Alice", "world 0.5 64 0.5");
        // The capitalised Ghast is accepted, stored as ghast and shown as Ghastling.
        run("as Alice /courier Ghast");
        assertEquals("Courier set to Ghastling.", last(alice));
        assertTrue(Files.readString(data("couriers.properties")).contains(alice.getUniqueId() + "=ghast"));
        // A new host over the same directory acts as a restart; the choice comes back from
        // couriers.properties.
        host.stop();
        host = new ConsoleHost(dir.toFile());
        sendDiamonds("world 10 64 5");
        run("tick");
        Entity courier = couriers().get(0);
        assertEquals(EntityType.HAPPY_GHAST, courier.getType());
        assertFalse(((Ageable) courier).isAdult(), "a baby happy ghast");
    }

    @Test void courierRefusalsAndCompletion() {
        Player alice = join("Alice", "world 0.5 64 0.5");
        assertEquals("[console] This command can only be used by a player.\n", out("/courier bat"));
        run("as Alice /courier bat bee", "as Alice /courier dragon");
        assertEquals(List.of(USAGE, "Unknown courier type. Allowed: allay, bat, bee, blaze, chicken, baby_chicken, ghast, parrot, vex"), alice.messages);
        // Completion keeps the list's order and filters by prefix; a second argument gets nothing.
        assertEquals("[tab] bat bee blaze baby_chicken\n", out("tab Alice /courier b"));
        assertEquals("[tab] \n", out("tab Alice /courier bat b"));
    }

    @Test void birdcourierCountsAndReloadRereadsConfigAndRestartsTimers() throws Exception {
        sendDiamonds("world 40 64 5");
        Player alice = Bukkit.getPlayerExact("Alice");
        run("as Alice /birdcourier");
        assertEquals("BirdCourier: 1 active shipment(s).", last(alice));
        // The edited message is written without a reload; the config call below reloads, so the
        // message and the 20-tick autosave take effect together.
        String text = Files.readString(data("config.yml")).replace("Your courier flies off to {player}.", "Off to {player}!");
        Files.writeString(data("config.yml"), text);
        config("autosave-interval-ticks", 20);
        run("give Alice apple 1", "as Alice /send Bob");
        assertEquals("Off to Bob!", last(alice));
        // The send already saved the file; deleting it shows when the restarted timer next writes.
        Files.delete(data("shipments.tsv"));
        run("tick 19");
        assertFalse(Files.exists(data("shipments.tsv")));
        run("tick");
        assertTrue(Files.exists(data("shipments.tsv")), "autosave every 20 ticks after reload");
    }
}
