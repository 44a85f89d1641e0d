/*
 * Checks the sweeps that remove leftover courier entities: a periodic one, one after chunks load,
 * and one at enable. Each test makes a shipment, summons extra entities, advances ticks and
 * compares the entity types left in all worlds.
 */
package nl.elviren.birdcourier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The periodic sweep starts once per class load, so the test of it comes first. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CleanupTest extends HostTest {
    /**
     * A set of type names, so the two parrots count once.
     */
    Set<String> left() { return Set.copyOf(entities().stream().map(Entity::getType).map(Enum::name).toList()); }

    @Test @Order(1) void sweepsRemoveLeftoversButKeepCurrentVisuals() throws Exception {
        config("chunk-load-delay-ticks", 1000);
        sendDiamonds("world 60 64 5");
        // Only the bee carries a shipment tag, and no shipment has its id 99; 99 ticks leave the
        // clock one tick before the periodic sweep.
        run("summon world parrot 5 70 5 noai", "summon world bat 6 70 5", "summon world zombie 8 70 5 noai", "summon world bee 7 70 5 birdcourier-shipment:99", "tick 99");
        assertEquals(Set.of("PLAYER", "PARROT", "BAT", "ZOMBIE", "BEE"), left());
        assertEquals(2, entities().stream().filter(e -> e.getType().name().equals("PARROT")).count());
        run("tick");
        assertEquals(Set.of("PLAYER", "PARROT", "BAT", "ZOMBIE"), left(), "periodic sweep at tick 100");
        assertEquals(1, couriers().size(), "the current courier stays");

        config("chunk-load-delay-ticks", 5);
        // Teleporting Bob loads new chunks, and with the delay now 5 their sweep removes the
        // tagged vex after 5 ticks.
        run("tp Bob world 300 64 300", "summon world vex 300 70 300 birdcourier", "tick 5");
        assertEquals(List.of(), entities().stream().filter(e -> e.getType().name().equals("VEX")).toList(), "first chunk sweep");
        run("summon world chicken 301 70 301 noai", "tick 19");
        assertEquals(Set.of("PLAYER", "PARROT", "BAT", "ZOMBIE", "CHICKEN"), left());
        run("tick");
        // The chicken outlasts 19 ticks after the first chunk sweep and is gone on the 20th.
        assertEquals(Set.of("PLAYER", "PARROT", "BAT", "ZOMBIE"), left(), "second chunk sweep 20 ticks later");
    }

    @Test @Order(2) void enableRemovesEveryTaggedEntity() throws Exception {
        sendDiamonds("world 60 64 5");
        run("tick", "summon world allay 5 70 5 birdcourier");
        host.stop();
        run("summon world allay 5 70 5 birdcourier-shipment:1", "summon world allay 6 70 5");
        PluginManager plugins = host.server.getPluginManager();
        // Enabling on the same server keeps the entities summoned while it was off, and the enable
        // removes both tagged allays but not the untagged one.
        plugins.enablePlugin(plugins.loadPlugin(dir.resolve("plugins").toFile()));
        assertEquals(Set.of("PLAYER", "ALLAY"), left());
        assertEquals(List.of(), couriers());
    }
}
