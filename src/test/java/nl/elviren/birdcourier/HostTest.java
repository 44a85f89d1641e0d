/*
 * Shared base for the tests: each gets a fresh data directory and a console host started on it,
 * and drives it through console lines such as join, give, tick and player commands. Helpers read
 * back players, entities, dropped items and data files, capture console output and plug-in log
 * messages, and advance ticks until a condition holds.
 */
package nl.elviren.birdcourier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.host.ConsoleHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in on the console host, as a server owner and players would. */
abstract class HostTest {
    /**
     * A new empty directory for each test; restarts inside one test reuse it.
     */
    @TempDir Path dir;
    ConsoleHost host;
    /**
     * Messages from the BirdCourier logger during the test; tests clear it before a restart.
     */
    final List<String> log = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    /**
     * The handler goes on before the host is made, so the enable message is caught.
     */
    @BeforeEach void start() throws Exception {
        Logger.getLogger("BirdCourier").addHandler(logHandler);
        host = new ConsoleHost(dir.toFile());
    }

    /**
     * The logger is shared, so the handler is removed to keep later tests from feeding this list.
     */
    @AfterEach void stopLogging() { Logger.getLogger("BirdCourier").removeHandler(logHandler); }

    void run(String... lines) { for (String line : lines) host.run(line); }

    /** What the console prints while the lines run. */
    String out(String... lines) {
        // System.out is swapped for the run and restored in finally, even if a line throws.
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try { run(lines); } finally { System.setOut(old); }
        return bytes.toString();
    }

    Player join(String name, String where) {
        run("join " + name + " " + where);
        // Null if no online player has that name.
        return Bukkit.getPlayerExact(name);
    }

    /** Alice at the origin sends Bob, standing at bobAt, 3 diamonds. */
    Player sendDiamonds(String bobAt) {
        join("Alice", "world 0.5 64 0.5");
        Player bob = join("Bob", bobAt);
        run("give Alice diamond 3", "as Alice /send Bob");
        return bob;
    }

    Path data(String file) { return dir.resolve("plugins/BirdCourier/" + file); }

    /** Sets one key in config.yml, then reloads it as a server owner would. */
    void config(String key, Object value) throws IOException {
        String text = Files.readString(data("config.yml"));
        // (?m) makes ^ and $ match at each line; the first line with the key keeps its indent and
        // key and gets the new value, so "  wait-seconds: old" becomes "  wait-seconds: 3".
        Files.writeString(data("config.yml"), text.replaceFirst("(?m)^(\\s*" + key + ":).*$", "$1 " + value));
        run("/birdcourier reload");
    }

    List<Entity> entities() {
        List<Entity> all = new ArrayList<>();
        for (var world : Bukkit.getWorlds()) all.addAll(world.getEntities());
        return all;
    }

    /**
     * Only the exact birdcourier tag counts, so an entity with just a shipment tag is not a
     * courier.
     */
    List<Entity> couriers() { return entities().stream().filter(e -> e.getScoreboardTags().contains("birdcourier")).toList(); }

    List<Item> items() { return entities().stream().filter(e -> e instanceof Item).map(e -> (Item) e).toList(); }

    /**
     * Height is left out, so an item beside a player standing in a pit still counts.
     */
    static double horizontalDistance(Location a, Location b) { return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ()); }

    /** The one dropped item is the stack that was sent, lying beside the player in their world. */
    void assertItemBeside(Player p, Material type, int amount) {
        assertEquals(1, items().size());
        Item item = items().get(0);
        assertEquals(type, item.getItemStack().getType());
        assertEquals(amount, item.getItemStack().getAmount());
        assertEquals(p.getWorld(), item.getWorld());
        assertTrue(horizontalDistance(item.getLocation(), p.getLocation()) <= 2.5, "beside " + p.getName());
    }

    /** Runs ticks until done holds and gives their number; fails after max. */
    int tickUntil(BooleanSupplier done, int max) {
        // The condition is checked before each tick, so an already true one returns 0, and at most
        // max ticks run with max+1 checks.
        for (int ticks = 0; ticks <= max; ticks++) {
            if (done.getAsBoolean()) return ticks;
            run("tick");
        }
        // fail throws, so this return only gives the method its int type.
        return fail("not done within " + max + " ticks");
    }

    static String last(Player p) { return p.messages.isEmpty() ? null : p.messages.get(p.messages.size() - 1); }
}
