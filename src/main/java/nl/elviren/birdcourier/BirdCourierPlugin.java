/*
 * Runs a courier service in which each shipment carries an item stack from a sender to a recipient
 * and moves a little every server tick. tickAll visits the shipments in rotating order.
 * tickShipment then picks one of several modes: a straight virtual move through unloaded chunks, a
 * trip to a portal when the player is in another world, re-entry at the edge of the loaded region,
 * or grid A* routing that followRoute plays back in loaded chunks. A shared per-tick budget limits
 * how many path searches can start. The shipments map is the one shared state: delivery, loss and
 * player quits remove or flip its entries, and saveShipments writes the whole map atomically to a
 * tab-separated file that loadShipments reads on enable. Visual entities are transient and carry a
 * scoreboard tag holding their shipment id.
 */
package nl.elviren.birdcourier;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Delivers items to players with a flying courier. In loaded chunks the courier
 * follows weighted A* routes; through unloaded chunks it moves straight towards
 * its destination. Active shipments are ticked round-robin and the number of
 * path calculations per tick is budgeted.
 */
public final class BirdCourierPlugin extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Insertion-ordered and keyed by shipment id. Its iteration order sets both the round-robin
     * order in tickAll and the order of lines in the save file.
     */
    private final Map<Long, Shipment> shipments = new LinkedHashMap<>();
    /**
     * loadShipments raises this to one past the largest persisted id, so new ids never collide
     * with reloaded shipments.
     */
    private final AtomicLong nextId = new AtomicLong(1);
    private BukkitTask tickTask, saveTask;
    private File saveFile;
    /**
     * Reset to zero at the start of every tickAll and raised by acquirePathfindingBudget, so the
     * limit applies per server tick.
     */
    private int pathfindsThisTick;
    /**
     * Index into the tick's snapshot list that is ticked first. It moves by one each tick, so a
     * different shipment gets first claim on the pathfinding budget each time.
     */
    private int shipmentTickCursor;

    /**
     * The order matters. Config defaults and saveFile must exist before loading. Tagged entities
     * from a previous run are cleared before loading, because reloaded shipments have no visual id
     * and could not remove them later. The timers start last, so tickAll never sees a half-loaded
     * map.
     */
    @Override public void onEnable() {
        saveDefaultConfig();
        saveFile = new File(getDataFolder(), "shipments.tsv");
        // getCommand returns null for a command missing from the plugin descriptor; requireNonNull
        // makes enabling fail at once instead of at first use.
        Objects.requireNonNull(getCommand("send")).setExecutor(this);
        Objects.requireNonNull(getCommand("birdcourier")).setExecutor(this);
        CourierChoicePatch.install(this);
        getServer().getPluginManager().registerEvents(this, this);
        cleanupAllTaggedVisuals();
        loadShipments();
        startTasks();
        getLogger().info("BirdCourier 1.1.3 enabled with " + shipments.size() + " active shipment(s).");
    }
    /**
     * The timers are cancelled before the final save so no tick changes the map during it. Visuals
     * are removed because entity ids are not persisted and would be orphaned after a restart.
     */
    @Override public void onDisable() {
        if (tickTask != null) tickTask.cancel();
        if (saveTask != null) saveTask.cancel();
        for (Shipment s : shipments.values()) removeVisual(s);
        saveShipments();
    }

    /**
     * Existing timers are cancelled first, so calling this again never stacks duplicate tasks. The
     * autosave period comes from config but is clamped to at least 20 ticks; a configured 5
     * becomes 20.
     */
    private void startTasks() {
        if (tickTask != null) tickTask.cancel();
        if (saveTask != null) saveTask.cancel();
        tickTask = Bukkit.getScheduler().runTaskTimer(this, this::tickAll, 1L, 1L);
        long saveEvery = Math.max(20L, getConfig().getLong("persistence.autosave-interval-ticks", 100L));
        saveTask = Bukkit.getScheduler().runTaskTimer(this, this::saveShipments, saveEvery, saveEvery);
    }

    /**
     * Both registered commands arrive here and are handed to CourierChoicePatch.onCommand, whose
     * result goes straight back to the server.
     */
    @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return CourierChoicePatch.onCommand(this, sender, cmd, label, args);
    }

    @EventHandler public void onChunkLoad(ChunkLoadEvent event) {
        CleanupPatch.onChunkLoad(this, event);
    }
    private Long taggedShipmentId(Entity entity) {
        for (String tag : entity.getScoreboardTags()) {
            if (!tag.startsWith("birdcourier-shipment:")) continue;
            try { return Long.parseLong(tag.substring("birdcourier-shipment:".length())); }
            catch (NumberFormatException ignored) { return null; }
        }
        return null;
    }

    /**
     * Loops over a copy because lose removes entries from shipments while iterating. When a
     * recipient leaves, their outbound shipments turn back at once. When a sender leaves, their
     * returning shipments are lost because nobody is left to return to. Outbound shipments from a
     * quitting sender are left alone and keep heading to the recipient.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        for (Shipment s : List.copyOf(shipments.values())) {
            if (s.state == State.TO_TARGET && s.recipient.equals(id)) {
                // waitTicks is reset so the return leg gets a full unreachable timeout. The visual
                // is removed and is spawned again by ensureVisual once the shipment ticks in a
                // loaded chunk.
                s.state = State.RETURNING; s.waitTicks = 0; removeVisual(s);
                Player sender = Bukkit.getPlayer(s.sender); if (sender != null) sender.sendMessage(msg("returned"));
            } else if (s.state == State.RETURNING && s.sender.equals(id)) lose(s);
        }
    }

    /**
     * Works on a snapshot because deliver and lose remove entries mid-loop. With three shipments
     * and cursor 1, the order is 1, 2, 0 and the next tick starts at 2. The cursor is reset to 0
     * if the list has shrunk below it.
     */
    private void tickAll() {
        pathfindsThisTick = 0;
        List<Shipment> active = new ArrayList<>(shipments.values());
        if (active.isEmpty()) return;
        if (shipmentTickCursor >= active.size()) shipmentTickCursor = 0;
        for (int i = 0; i < active.size(); i++) tickShipment(active.get((shipmentTickCursor + i) % active.size()));
        shipmentTickCursor = (shipmentTickCursor + 1) % Math.max(1, active.size());
    }
    /**
     * Each call that returns true uses one unit. The maximum is re-read every call and is at least
     * 1. Once the budget is spent, callers keep following their old route, wander, or wait instead
     * of searching.
     */
    private boolean acquirePathfindingBudget() {
        int maximum = Math.max(1, getConfig().getInt("flight.maximum-pathfinds-per-tick", 1));
        if (pathfindsThisTick >= maximum) return false;
        pathfindsThisTick++;
        return true;
    }

    /**
     * Resolves the current destination player, then branches. A different world goes to
     * handleDimensionChange. An unloaded chunk moves the coordinates only. A virtual courier near
     * the goal re-enters through an arrival route. Otherwise it flies loaded-chunk routes that are
     * re-planned every few ticks.
     */
    private void tickShipment(Shipment s) {
        Player destination = Bukkit.getPlayer(s.state == State.RETURNING ? s.sender : s.recipient);
        // A missing destination ends a returning shipment. An outbound one flips to returning and
        // targets the sender in the same tick, who is told; it is lost if the sender is offline too.
        if (destination == null || !destination.isOnline()) {
            if (s.state != State.TO_TARGET) { lose(s); return; }
            s.state = State.RETURNING; s.waitTicks = 0; removeVisual(s);
            destination = Bukkit.getPlayer(s.sender); if (destination == null || !destination.isOnline()) { lose(s); return; }
            destination.sendMessage(msg("returned"));
        }
        // The goal is one block above the player's feet, roughly body height.
        Location goal = destination.getLocation().add(0, 1, 0);
        if (!goal.getWorld().getUID().equals(s.worldId)) { handleDimensionChange(s, destination, goal); return; }
        World world = Bukkit.getWorld(s.worldId); if (world == null) { lose(s); return; }
        Location current = s.location(world);
        // Per-tick speed is blocks per second divided by 20, with a floor of 0.05. The default 8
        // gives 0.4 blocks per tick, and unloaded travel at the default multiplier of 3 gives 1.2.
        double speed = Math.max(0.05, getConfig().getDouble("flight.speed-blocks-per-second", 8.0) / 20.0);
        // Shifting right by four gives the chunk coordinate with floor semantics, so block -1 maps
        // to chunk -1, not 0.
        boolean chunkLoaded = world.isChunkLoaded(current.getBlockX() >> 4, current.getBlockZ() >> 4);
        if (!chunkLoaded) {
            // No entity exists in an unloaded chunk, so the shipment is just coordinates.
            // wasVirtual records that it must later re-enter through the arrival logic.
            removeVisual(s); s.wasVirtual = true; Location beforeMove = current.clone();
            moveStraight(s, current, goal, speed * virtualSpeedMultiplier());
            Location afterMove = s.location(world);
            // When the move reaches the destination's trigger range or sweeps past the goal, the
            // shipment is placed on the border of the goal's chunk and its route state is cleared,
            // so the next tick plans from a loaded cell.
            if (shouldEnterDestinationRegion(beforeMove, afterMove, goal, world)) {
                Location arrival = chooseArrivalBoundary(goal); s.x = arrival.getX(); s.y = arrival.getY(); s.z = arrival.getZ();
                s.route.clear(); s.routeIndex = 0; s.pathAge = 0; s.pathRetryCooldown = 0; return;
            }
            // On crossing into a loaded chunk the stale route is dropped. wasVirtual stays true,
            // so the arrival branch decides how it becomes visible.
            if (world.isChunkLoaded((int)Math.floor(s.x) >> 4, (int)Math.floor(s.z) >> 4)) { s.route.clear(); s.routeIndex = 0; }
            return;
        }
        // Delivery is checked before any visual is spawned, so a courier already beside the player
        // delivers without appearing.
        if (canDeliverAtSameLevel(current, destination)) { deliver(s, destination, current); return; }
        if (s.wasVirtual) {
            int routeRadius = Math.max(8, getConfig().getInt("flight.route-search-radius", 48));
            // The trigger is at least the route radius and defaults to 1.5 times it, for example
            // 72 blocks with a radius of 48.
            double arrivalTrigger = Math.max(routeRadius, getConfig().getDouble("flight.virtual-arrival-trigger-distance", routeRadius * 1.5));
            if (current.distanceSquared(goal) <= arrivalTrigger * arrivalTrigger) {
                // Without budget the virtual courier simply waits this tick. The arrival route
                // starts at a loaded-region edge and ends at the goal, so the shipment jumps to
                // that edge and flies inward from there.
                if (!acquirePathfindingBudget()) return; List<Vec3> arrivalRoute = findArrivalRoute(world, goal, current);
                if (arrivalRoute != null && !arrivalRoute.isEmpty()) {
                    Vec3 entry = arrivalRoute.get(0); s.x = entry.x(); s.y = entry.y(); s.z = entry.z();
                    s.route = arrivalRoute; s.routeIndex = 0; s.pathAge = 0; s.waitTicks = 0; s.wasVirtual = false;
                    ensureVisual(s, world, s.location(world)); followRoute(s, world, speed); return;
                }
                // Fallback when no arrival route exists: appear at the nearest free cell within 6
                // blocks and drift toward the goal by random neighbour steps.
                Location visible = nearestFreeLocation(world, current, 6);
                if (visible != null) {
                    s.x = visible.getX(); s.y = visible.getY(); s.z = visible.getZ(); s.wasVirtual = false; s.route.clear(); s.routeIndex = 0; s.pathAge = 0; s.pathRetryCooldown = 0;
                    ensureVisual(s, world, visible); randomReachableMovement(s, world, visible, goal, speed); return;
                }
                // With no free cell nearby it stays invisible and keeps moving straight.
                removeVisual(s); moveStraight(s, current, goal, speed * virtualSpeedMultiplier()); return;
            }
        }
        ensureVisual(s, world, current);
        // pathAge counts ticks since the last search. A route is re-planned when it is empty, used
        // up, or older than path-recalculate-ticks (default 10), which follows a moving player.
        s.pathAge++;
        if (s.pathRetryCooldown > 0) s.pathRetryCooldown--;
        boolean needRoute = s.route.isEmpty() || s.routeIndex >= s.route.size() || s.pathAge >= Math.max(1, getConfig().getInt("flight.path-recalculate-ticks", 10));
        if (needRoute) {
            // Far goals are approached in stages. Beyond local-approach-distance (default 36 for
            // radius 48, minimum 8), the search targets a point at most local-stage-distance along
            // the straight line, kept inside loaded chunks.
            int routeRadius = Math.max(8, getConfig().getInt("flight.route-search-radius", 48)); double localApproach = Math.max(8.0, getConfig().getDouble("flight.local-approach-distance", routeRadius * 0.75));
            boolean closeEnoughForFinalRoute = current.distanceSquared(goal) <= localApproach * localApproach; Location routeGoal = closeEnoughForFinalRoute ? goal : chooseLocalStage(world, current, goal, routeRadius);
            // A null stage means no free loaded point lies toward the goal, for example when the
            // next chunk is unloaded, so the courier turns virtual and flies straight.
            if (routeGoal == null) { removeVisual(s); s.wasVirtual = true; moveStraight(s, current, goal, speed * virtualSpeedMultiplier()); s.route.clear(); s.routeIndex = 0; s.pathAge = 0; return; }
            // During the retry cooldown, or on the next line when budget is spent, the courier
            // still moves this tick: along its old route if any remains, otherwise by a
            // goal-biased random step.
            if (s.pathRetryCooldown > 0) { if (!s.route.isEmpty() && s.routeIndex < s.route.size()) followRoute(s, world, speed); else randomReachableMovement(s, world, current, goal, speed); return; }
            if (!acquirePathfindingBudget()) { if (!s.route.isEmpty() && s.routeIndex < s.route.size()) followRoute(s, world, speed); else randomReachableMovement(s, world, current, goal, speed); return; }
            List<Vec3> route = findLocalRoute(world, current, routeGoal); s.wasVirtual = false; s.pathAge = 0;
            if (route == null || route.isEmpty()) {
                // After a failed search the next attempt waits retry-interval-ticks (default 20),
                // and waitTicks grows by those ticks, so it counts ticks spent unreachable.
                s.pathRetryCooldown = Math.max(1, getConfig().getInt("unreachable.retry-interval-ticks", 20)); s.waitTicks += s.pathRetryCooldown; randomReachableMovement(s, world, current, goal, speed);
                int maxWait = Math.max(1, getConfig().getInt("unreachable.wait-seconds", 20)) * 20;
                // waitTicks is compared with wait-seconds × 20 (400 by default). Reaching it turns
                // an outbound shipment back and tells the sender; a returning one is lost.
                if (s.waitTicks >= maxWait) { if (s.state == State.TO_TARGET) { s.state = State.RETURNING; s.waitTicks = 0; s.pathRetryCooldown = 0; s.route.clear(); s.routeIndex = 0; Player sender = Bukkit.getPlayer(s.sender); if (sender != null) sender.sendMessage(msg("returned")); } else lose(s); }
                return;
            }
            // A successful search clears waitTicks, so only consecutive failures count toward
            // giving up.
            s.route = route; s.routeIndex = 0; s.waitTicks = 0;
        }
        followRoute(s, world, speed);
    }
    /**
     * Only possible while the goal's chunk is loaded. It returns true if the new position is
     * within the trigger distance, or if the segment from before to after passes within the
     * delivery distance (at least 2) of the goal. The closest point comes from projecting onto the
     * segment with t clamped to 0..1. Example: before (0,0,0), after (10,0,0), goal (5,1,0) gives
     * t = 0.5, closest (5,0,0), distance 1, so true.
     */
    private boolean shouldEnterDestinationRegion(Location before, Location after, Location goal, World world) {
        if (!world.isChunkLoaded(goal.getBlockX() >> 4, goal.getBlockZ() >> 4)) return false;
        int routeRadius = Math.max(8, getConfig().getInt("flight.route-search-radius", 48));
        double trigger = Math.max(routeRadius, getConfig().getDouble("flight.virtual-arrival-trigger-distance", routeRadius * 1.5));
        if (after.distanceSquared(goal) <= trigger * trigger) return true;
        Vector segment = after.toVector().subtract(before.toVector());
        // A zero-length move has no segment to project onto, and this also avoids dividing by
        // zero.
        double lengthSquared = segment.lengthSquared(); if (lengthSquared < 1e-9) return false;
        Vector towardGoal = goal.toVector().subtract(before.toVector());
        double t = Math.max(0.0, Math.min(1.0, towardGoal.dot(segment) / lengthSquared));
        Vector closest = before.toVector().add(segment.multiply(t));
        double crossingDistance = Math.max(2.0, getConfig().getDouble("flight.delivery-distance", 2.0));
        return closest.distanceSquared(goal.toVector()) <= crossingDistance * crossingDistance;
    }

    /**
     * Steers toward a Nether portal in the current world while the destination is elsewhere. The
     * portal cache is tied to the destination world and reset when that world changes. Whenever
     * portals are disabled, none is found, the portal chunk is unloaded, or no stage or route
     * exists, the shipment jumps straight to the other world.
     */
    private void handleDimensionChange(Shipment s, Player destination, Location goal) {
        World currentWorld = Bukkit.getWorld(s.worldId); if (currentWorld == null) { transitionToDimension(s, goal); return; }
        UUID destinationWorld = goal.getWorld().getUID();
        if (!destinationWorld.equals(s.portalDestinationWorld)) {
            s.portalDestinationWorld = destinationWorld; s.portalZ = Integer.MIN_VALUE; s.portalY = Integer.MIN_VALUE; s.portalX = Integer.MIN_VALUE;
            s.portalSearchDone = false; s.route.clear(); s.routeIndex = 0; s.pathAge = 0;
        }
        if (getConfig().getBoolean("portals.enabled", true)) {
            if (!s.portalSearchDone) {
                // portalSearchDone is set even when nothing is found, so the large scan runs once
                // per destination world, not every tick.
                Location found = findNearbyPortal(currentWorld, s.location(currentWorld), Math.max(1, getConfig().getInt("portals.search-radius", 100))); s.portalSearchDone = true;
                if (found != null) { s.portalX = found.getBlockX(); s.portalY = found.getBlockY(); s.portalZ = found.getBlockZ(); }
            }
            Location portal = s.portalLocation(currentWorld);
            if (portal != null && currentWorld.isChunkLoaded(portal.getBlockX() >> 4, portal.getBlockZ() >> 4)) {
                Location current = s.location(currentWorld); double enterDistance = Math.max(0.5, getConfig().getDouble("portals.enter-distance", 3.0));
                // Within enter-distance (default 3, minimum 0.5) of the portal block centre, the
                // courier shows smoke and switches worlds.
                if (current.distanceSquared(portal) <= enterDistance * enterDistance) {
                    currentWorld.spawnParticle(Particle.SMOKE, portal, 12, 0.25, 0.35, 0.25, 0.01); transitionToDimension(s, goal); return;
                }
                // If the courier's own chunk is unloaded, it moves virtually toward the portal
                // with no visual.
                if (!currentWorld.isChunkLoaded(current.getBlockX() >> 4, current.getBlockZ() >> 4)) { removeVisual(s); moveStraight(s, current, portal, Math.max(0.05, getConfig().getDouble("flight.speed-blocks-per-second", 8.0) / 20.0) * virtualSpeedMultiplier()); return; }
                ensureVisual(s, currentWorld, current); s.pathAge++;
                if (s.route.isEmpty() || s.routeIndex >= s.route.size() || s.pathAge >= Math.max(1, getConfig().getInt("flight.path-recalculate-ticks", 10))) {
                    int radius = Math.max(8, getConfig().getInt("flight.route-search-radius", 48)); double approach = Math.max(8.0, getConfig().getDouble("flight.local-approach-distance", radius * 0.75)); boolean finalLeg = current.distanceSquared(portal) <= approach * approach; Location stage = finalLeg ? portal : chooseLocalStage(currentWorld, current, portal, radius); if (stage == null) { transitionToDimension(s, goal); return; }
                    // Without budget it holds still this tick. A failed route search counts as
                    // unreachable and triggers the direct world switch.
                    if (!acquirePathfindingBudget()) return; List<Vec3> route = findLocalRoute(currentWorld, current, stage); if (route == null || route.isEmpty()) { transitionToDimension(s, goal); return; } s.route = route; s.routeIndex = 0; s.pathAge = 0;
                }
                followRoute(s, currentWorld, Math.max(0.05, getConfig().getDouble("flight.speed-blocks-per-second", 8.0) / 20.0)); return;
            }
        }
        transitionToDimension(s, goal);
    }
    /**
     * Places the shipment on the edge of the goal's chunk in the destination world and marks it
     * virtual, so later ticks there use the arrival logic. The portal cache is cleared for any
     * later world change.
     */
    private void transitionToDimension(Shipment s, Location goal) {
        removeVisual(s); s.worldId = goal.getWorld().getUID(); Location arrival = chooseArrivalBoundary(goal); s.x = arrival.getX(); s.y = arrival.getY(); s.z = arrival.getZ(); s.route.clear(); s.routeIndex = 0; s.pathAge = 0; s.wasVirtual = true; s.portalDestinationWorld = null; s.portalZ = Integer.MIN_VALUE; s.portalY = Integer.MIN_VALUE; s.portalX = Integer.MIN_VALUE; s.portalSearchDone = false;
    }
    /**
     * Builds 64 candidates at goal height along the four borders of the goal's chunk; corners
     * appear twice. The first free one wins. Example: goal block (37, 70, -5) is in chunk (2, -1),
     * so the first candidate is (32.5, y, -15.5). The fallback raises the goal by up to 5 blocks,
     * keeping two blocks below max height.
     */
    private Location chooseArrivalBoundary(Location goal) {
        World w = goal.getWorld(); int cx = goal.getBlockX() >> 4, cz = goal.getBlockZ() >> 4; List<Location> candidates = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            candidates.add(new Location(w, cx*16+0.5, goal.getY(), cz*16+i+0.5)); candidates.add(new Location(w, cx*16+15.5, goal.getY(), cz*16+i+0.5));
            candidates.add(new Location(w, cx*16+i+0.5, goal.getY(), cz*16+0.5)); candidates.add(new Location(w, cx*16+i+0.5, goal.getY(), cz*16+15.5));
        }
        for (Location c : candidates) if (isFree(w, c)) return c;
        return goal.clone().add(0, Math.min(5, Math.max(0, w.getMaxHeight() - goal.getBlockY() - 2)), 0);
    }

    /**
     * Walks from current toward goal in 2-block steps, up to the smallest of the stage distance
     * (default 28, minimum 8), radius minus 4 (minimum 6) and the remaining distance. It stops at
     * the first unloaded chunk and keeps the farthest step with a free air cell. It returns null
     * when no step qualifies and the goal itself when already there.
     */
    private Location chooseLocalStage(World world, Location current, Location goal, int routeRadius) {
        Vector direction = goal.toVector().subtract(current.toVector()); double distance = direction.length(); if (distance < 1e-6) return goal.clone(); direction.normalize(); double configured = Math.max(8.0, getConfig().getDouble("flight.local-stage-distance", 28.0)); double maximum = Math.min(configured, Math.max(6.0, routeRadius - 4.0)); maximum = Math.min(maximum, distance); Location best = null;
        for (double step = 2.0; step <= maximum + 0.001; step += 2.0) {
            Location candidate = current.clone().add(direction.clone().multiply(step)); int chunkX = candidate.getBlockX() >> 4; int chunkZ = candidate.getBlockZ() >> 4; if (!world.isChunkLoaded(chunkX, chunkZ)) break; Location adjusted = choosePreferredAirPosition(world, candidate); if (adjusted != null) best = adjusted;
        }
        return best;
    }
    /**
     * Prefers a cell preferred blocks above the ground found within max(12, preferred + 8) below.
     * It tries the wanted height, then alternates 1 to 8 below and above. Without ground, it
     * searches up to 12 blocks around the candidate height, above first. Cells at minimum height
     * or within one of max height are never returned.
     */
    private Location choosePreferredAirPosition(World world, Location candidate) {
        int preferred = Math.max(0, getConfig().getInt("flight.preferred-height-above-ground", 5)); int x = candidate.getBlockX(); int z = candidate.getBlockZ(); int baseY = Math.max(world.getMinHeight()+1, Math.min(world.getMaxHeight()-2, candidate.getBlockY())); int floor = findFloor(world, x, baseY, z, Math.max(12, preferred + 8));
        if (floor != Integer.MIN_VALUE) { int wantedY = Math.min(world.getMaxHeight()-2, floor + preferred); for (int delta = 0; delta <= 8; delta++) for (int y : delta == 0 ? new int[]{wantedY} : new int[]{wantedY-delta, wantedY+delta}) { if (y <= world.getMinHeight() || y >= world.getMaxHeight()-1) continue; Location location = new Location(world, x+0.5, y+0.5, z+0.5); if (isFree(world, location)) return location; } }
        for (int delta = 0; delta <= 12; delta++) for (int y : delta == 0 ? new int[]{baseY} : new int[]{baseY+delta, baseY-delta}) { if (y <= world.getMinHeight() || y >= world.getMaxHeight()-1) continue; Location location = new Location(world, x+0.5, y+0.5, z+0.5); if (isFree(world, location)) return location; }
        return null;
    }

    /**
     * Weighted A* on the block grid with 26-neighbour moves, limited to a cube of the route radius
     * around the start, to loaded chunks, and to a node budget. The heuristic is Euclidean
     * distance times a weight of at least 1 (default 1.35), trading shortest paths for fewer
     * expanded nodes.
     */
    private List<Vec3> findLocalRoute(World world, Location start, Location goal) {
        record LocalNode(GridPos p, double g, double f) {}
        int radius = Math.max(8, getConfig().getInt("flight.route-search-radius", 48)); int maxNodes = Math.max(1000, getConfig().getInt("flight.maximum-path-nodes", 35000));
        GridPos from = GridPos.of(start), to = GridPos.of(goal); PriorityQueue<LocalNode> open = new PriorityQueue<>(Comparator.comparingDouble(LocalNode::f)); Map<GridPos, Double> cost = new HashMap<>(); Map<GridPos, GridPos> prev = new HashMap<>(); double heuristicWeight = Math.max(1.0, getConfig().getDouble("flight.weighted-a-star", 1.35));
        open.add(new LocalNode(from, 0, from.distance(to)*heuristicWeight)); cost.put(from, 0.0); GridPos best = from; double bestDistance = from.distance(to); int visited = 0;
        while (!open.isEmpty() && visited++ < maxNodes) {
            // Entries whose g no longer matches the best known cost are stale duplicates from a
            // later improvement and are skipped instead of removed from the queue.
            LocalNode n = open.poll(); if (n.g() != cost.getOrDefault(n.p(), Double.MAX_VALUE)) continue; double distanceToGoal = n.p().distance(to);
            if (distanceToGoal < bestDistance) { bestDistance = distanceToGoal; best = n.p(); }
            // Stopping within 1.5 blocks accepts the goal cell, its face neighbours (1) and edge
            // diagonals (about 1.41), but not corner diagonals (about 1.73), and only at or below
            // the goal cell's level: a cell above it is too high above the feet to deliver from.
            if (distanceToGoal <= 1.5 && n.p().y <= to.y) return reverse(prev, n.p(), world);
            for (GridPos q : n.p().neighbors()) {
                if (Math.abs(q.x-from.x) > radius || Math.abs(q.y-from.y) > radius || Math.abs(q.z-from.z) > radius) continue;
                if (q.y < world.getMinHeight()+1 || q.y >= world.getMaxHeight()-1 || !world.isChunkLoaded(q.x >> 4, q.z >> 4) || !passable(world, q) || !transitionClear(world, n.p(), q)) continue;
                double ng = n.g() + movementCost(world, q, goal);
                if (ng < cost.getOrDefault(q, Double.MAX_VALUE)) { cost.put(q, ng); prev.put(q, n.p()); open.add(new LocalNode(q, ng, ng + q.distance(to)*heuristicWeight)); }
            }
        }
        // When the node budget runs out, a partial route to the closest cell is still used if it
        // gains more than half a block. Example: start 20 from the goal, best 12, so the courier
        // flies to that cell.
        if (!best.equals(from) && bestDistance + 0.5 < from.distance(to)) return reverse(prev, best, world);
        return null;
    }

    // Searches outward from the destination for the loaded-region edge closest to the courier's virtual position.
    private List<Vec3> findArrivalRoute(World world, Location destination, Location virtualPosition) {
        // Searches from the destination, ordered by path cost plus 0.01 times the squared distance
        // to the virtual position, scaled by the weight, which pulls expansion toward the
        // courier's side. Each boundary cell scores squared distance to the courier plus 0.2 times
        // its path cost. A score of 9 or less, about 3 blocks away, ends the search early.
        record ArrivalNode(GridPos p, double g, double f) {}
        int radius = Math.max(8, getConfig().getInt("flight.route-search-radius", 48)); int maxNodes = Math.max(1000, getConfig().getInt("flight.maximum-path-nodes", 35000));
        GridPos from = GridPos.of(destination); PriorityQueue<ArrivalNode> open = new PriorityQueue<>(Comparator.comparingDouble(ArrivalNode::f)); Map<GridPos, Double> cost = new HashMap<>(); Map<GridPos, GridPos> prev = new HashMap<>(); double heuristicWeight = Math.max(1.0, getConfig().getDouble("flight.weighted-a-star", 1.35));
        open.add(new ArrivalNode(from, 0, 0)); cost.put(from, 0.0); GridPos best = null; double bestScore = Double.MAX_VALUE; int visited = 0;
        while (!open.isEmpty() && visited++ < maxNodes) {
            ArrivalNode n = open.poll(); if (n.g() != cost.getOrDefault(n.p(), Double.MAX_VALUE)) continue; GridPos p = n.p();
            if (isLoadedRegionBoundary(world, p)) { Location candidate = new Location(world, p.x+0.5, p.y+0.5, p.z+0.5); double score = candidate.distanceSquared(virtualPosition) + n.g() * 0.2; if (score < bestScore) { bestScore = score; best = p; } if (score <= 9.0) break; }
            for (GridPos q : p.neighbors()) {
                if (Math.abs(q.x-from.x) > radius || Math.abs(q.y-from.y) > radius || Math.abs(q.z-from.z) > radius) continue;
                if (q.y < world.getMinHeight()+1 || q.y >= world.getMaxHeight()-1 || !world.isChunkLoaded(q.x >> 4, q.z >> 4) || !passable(world, q) || !transitionClear(world, p, q)) continue;
                double ng = n.g() + movementCost(world, q, destination);
                if (ng < cost.getOrDefault(q, Double.MAX_VALUE)) { cost.put(q, ng); prev.put(q, p); double heuristic = new Location(world, q.x+0.5, q.y+0.5, q.z+0.5).distanceSquared(virtualPosition) * 0.01; open.add(new ArrivalNode(q, ng, ng + heuristic * heuristicWeight)); }
            }
        }
        // reverse yields destination-to-boundary order; reversing again makes the list start at
        // the boundary, where the courier appears, and end at the destination.
        if (best == null) return null; List<Vec3> outward = reverse(prev, best, world); Collections.reverse(outward); return outward;
    }
    /**
     * Only the four side chunks of the cell's chunk are checked; diagonal chunks do not make a
     * cell a boundary.
     */
    private boolean isLoadedRegionBoundary(World world, GridPos p) { int cx = p.x >> 4, cz = p.z >> 4; return !world.isChunkLoaded(cx+1, cz) || !world.isChunkLoaded(cx-1, cz) || !world.isChunkLoaded(cx, cz+1) || !world.isChunkLoaded(cx, cz-1); }
    /**
     * Each step costs 1, plus a water or lava surcharge (defaults 6 and 20, negatives clamped to
     * 0). Outside direct-approach-distance (default 10) from the goal, it adds 0.15 per block of
     * deviation from the preferred height above ground. Example: floor 60, preferred 5, cell y 70
     * gives |10 - 5| × 0.15 = 0.75. Without ground within preferred + 8, no height term applies.
     */
    private double movementCost(World world, GridPos p, Location goal) {
        Material m = world.getBlockAt(p.x,p.y,p.z).getType(); double cost = 1; if (m == Material.WATER) cost += Math.max(0, getConfig().getDouble("flight.water-cost", 6)); if (m == Material.LAVA) cost += Math.max(0, getConfig().getDouble("flight.lava-cost", 20));
        double approach = getConfig().getDouble("flight.direct-approach-distance", 10.0); if (new Location(world,p.x+.5,p.y+.5,p.z+.5).distanceSquared(goal) > approach*approach) { int preferred = Math.max(0, getConfig().getInt("flight.preferred-height-above-ground",5)); int floor = findFloor(world, p.x, p.y, p.z, preferred+8); if (floor != Integer.MIN_VALUE) cost += Math.abs((p.y-floor)-preferred) * 0.15; }
        return cost;
    }
    // Returns Integer.MIN_VALUE when no solid block lies within range below y.
    private int findFloor(World world, int x, int y, int z, int range) {
        // The block at y itself is never checked; the scan starts one below.
        for (int yy=y-1; yy>=Math.max(world.getMinHeight(), y-range); yy--) { if (world.getBlockAt(x,yy,z).getType().isSolid()) return yy; }
        return Integer.MIN_VALUE;
    }
    // A diagonal move is only clear if every intermediate axis-aligned cell is passable.
    private boolean transitionClear(World world, GridPos from, GridPos to) {
        // Single-axis moves need no extra check. For a move like (+1,+1,0), the mask loop tests
        // (+1,0,0) and (0,+1,0). For a corner move (+1,+1,+1), it tests all six partial moves,
        // skipping the empty subset, the full move, and axes that do not change.
        int dx=Integer.signum(to.x-from.x), dy=Integer.signum(to.y-from.y), dz=Integer.signum(to.z-from.z); int changed=(dx!=0?1:0)+(dy!=0?1:0)+(dz!=0?1:0); if (changed<=1) return true;
        for (int mask=1;mask<8;mask++) { int sx=(mask&1)!=0?dx:0,sy=(mask&2)!=0?dy:0,sz=(mask&4)!=0?dz:0; if ((sx!=0||sy!=0||sz!=0)&&!(sx==dx&&sy==dy&&sz==dz)&&(sx==0||dx!=0)&&(sy==0||dy!=0)&&(sz==0||dz!=0)&&!passable(world,new GridPos(from.x+sx,from.y+sy,from.z+sz))) return false; }
        return true;
    }

    /**
     * A cell counts as open only if it and the block above it are non-solid, giving the courier
     * two blocks of height. Fluids are non-solid, so water and lava are passable and priced by
     * movementCost.
     */
    private boolean passable(World w, GridPos p) { Block feet=w.getBlockAt(p.x,p.y,p.z), head=w.getBlockAt(p.x,p.y+1,p.z); return !feet.getType().isSolid() && !head.getType().isSolid(); }

    private boolean isFree(World w, Location l) { return passable(w,GridPos.of(l)); }
    /**
     * The waypoint advances once the courier is within 0.35 blocks of it. The step is the speed,
     * capped at the remaining distance so it never overshoots. A blocked step, often caused by
     * sitting off-centre near a corner, first tries to re-centre in the current cell. If that
     * fails too, the route is dropped and a short retry cooldown (default 4 ticks) starts.
     */
    private void followRoute(Shipment s, World world, double speed) {
        if (s.routeIndex >= s.route.size()) return; Location current=s.location(world), next=s.route.get(s.routeIndex).location(world);
        if (current.distanceSquared(next) < .35*.35) { s.routeIndex++; return; }
        Vector direction = next.toVector().subtract(current.toVector()); if (direction.lengthSquared() <= 1.0E-9) return; direction.normalize().multiply(Math.min(speed, Math.sqrt(current.distanceSquared(next))));
        Location candidate = current.clone().add(direction); if (!movementSegmentClear(world, current, candidate)) {
            GridPos cell = GridPos.of(current); Location centre = new Location(world, cell.x + .5, cell.y + .5, cell.z + .5);
            if (current.distanceSquared(centre) > .08 * .08) {
                Vector centreStep = centre.toVector().subtract(current.toVector()); if (centreStep.lengthSquared() > 1.0E-9) { centreStep.normalize().multiply(Math.min(speed, Math.sqrt(current.distanceSquared(centre)))); Location centredCandidate = current.clone().add(centreStep); if (movementSegmentClear(world, current, centredCandidate)) { moveVisualAndState(s, world, centredCandidate); return; } }
            }
            s.route.clear(); s.routeIndex=0; s.pathAge=0; s.pathRetryCooldown=Math.max(1,getConfig().getInt("flight.blocked-retry-delay-ticks",4)); return;
        }
        moveVisualAndState(s, world, candidate);
    }
    /**
     * Samples the segment every 0.1 blocks; a 0.4-block step gives 4 samples. Each sampled cell
     * must be loaded and passable, and each change of cell must pass transitionClear, so a step
     * cannot slip diagonally between two solid blocks.
     */
    private boolean movementSegmentClear(World world, Location from, Location to) {
        double distance=Math.sqrt(from.distanceSquared(to));
        int samples=Math.max(1,(int)Math.ceil(distance/0.1));
        GridPos previous=GridPos.of(from);
        for(int i=1;i<=samples;i++){
            double t=(double)i/samples;
            Location sample=new Location(world,
                    from.getX()+(to.getX()-from.getX())*t,
                    from.getY()+(to.getY()-from.getY())*t,
                    from.getZ()+(to.getZ()-from.getZ())*t);
            GridPos cell=GridPos.of(sample);
            if(!world.isChunkLoaded(cell.x>>4,cell.z>>4))return false;
            if(!passable(world,cell))return false;
            if(!cell.equals(previous)&&!transitionClear(world,previous,cell))return false;
            previous=cell;
        }
        return true;
    }
    /**
     * Ignores terrain entirely and updates only the stored coordinates, moving min(speed,
     * remaining distance) so it never passes the goal.
     */
    private void moveStraight(Shipment s, Location current, Location goal, double speed) { Vector d=goal.toVector().subtract(current.toVector()); double remaining=d.length(); if(remaining<=1.0E-9) return; if(remaining>speed) d.multiply(speed/remaining); s.x+=d.getX(); s.y+=d.getY(); s.z+=d.getZ(); }
    /**
     * Checks hollow cube shells of growing Chebyshev radius, skipping the inside already tested.
     * The fractional offset of around is kept. Radius 6 means up to 13³ cells.
     */
    private Location nearestFreeLocation(World world, Location around, int radius) { if (isFree(world, around)) return around.clone(); for(int r=1;r<=radius;r++) for(int dx=-r;dx<=r;dx++) for(int dy=-r;dy<=r;dy++) for(int dz=-r;dz<=r;dz++) { if(Math.max(Math.max(Math.abs(dx),Math.abs(dy)),Math.abs(dz))!=r)continue; Location candidate=around.clone().add(dx,dy,dz); if(world.isChunkLoaded(candidate.getBlockX()>>4,candidate.getBlockZ()>>4)&&isFree(world,candidate))return candidate; } return null; }
    /**
     * Ranks passable, reachable neighbour cells by distance to the goal plus random jitter of 0 to
     * 2. The courier usually drifts goalward but can sidestep obstacles. It moves at 65% speed
     * toward the chosen cell centre and stays put when no neighbour qualifies.
     */
    private void randomReachableMovement(Shipment s, World world, Location current, Location goal, double speed) {
        GridPos from=GridPos.of(current); List<GridPos> options=new ArrayList<>(); for (GridPos q : from.neighbors()) { if(!world.isChunkLoaded(q.x>>4,q.z>>4)||q.y<world.getMinHeight()+1||q.y>=world.getMaxHeight()-1) continue; if(passable(world,q)&&transitionClear(world,from,q)) options.add(q); }
        if (options.isEmpty()) return; options.sort(Comparator.comparingDouble(q -> q.distance(GridPos.of(goal)) + ThreadLocalRandom.current().nextDouble(0,2)));
        GridPos chosen=options.get(0); Location target=new Location(world,chosen.x+.5,chosen.y+.5,chosen.z+.5); Vector d=target.toVector().subtract(current.toVector()); if(d.lengthSquared()>0) d.normalize().multiply(speed*.65); moveVisualAndState(s,world,current.clone().add(d));
    }
    private void orbit(Shipment s, Location current, double speed) { double r=getConfig().getDouble("unreachable.orbit-radius",2.5), a=(System.nanoTime()/1_000_000_000.0)%(Math.PI*2); Location n=current.clone().add(Math.cos(a)*Math.min(speed,r),0,Math.sin(a)*Math.min(speed,r)); moveVisualAndState(s,current.getWorld(),n); }
    private void moveVisualAndState(Shipment s, World world, Location next) {
        // The step is measured from the stored coordinates, not the entity, so it also covers
        // jumps made while virtual.
        Vector actualStep=new Vector(next.getX()-s.x,next.getY()-s.y,next.getZ()-s.z);
        Vector facing=smoothedFacing(s,world,next,actualStep);
        if(facing.lengthSquared()>1.0E-9){
            double horizontal=Math.sqrt(facing.getX()*facing.getX()+facing.getZ()*facing.getZ());
            // Minecraft yaw 0 faces +Z, so atan2(-x, z) maps facing (0,0,1) to 0 and (1,0,0) to
            // -90. Pitch is negative when climbing, and the 1e-6 floor keeps straight-up motion
            // defined.
            next.setYaw((float)Math.toDegrees(Math.atan2(-facing.getX(),facing.getZ())));
            next.setPitch((float)Math.toDegrees(-Math.atan2(facing.getY(),Math.max(1.0E-6,horizontal))));
        }
        rememberStep(s,actualStep);
        s.x=next.getX();s.y=next.getY();s.z=next.getZ();
        // The virtual coordinates are always updated; the entity is teleported only if it still
        // resolves.
        Entity e=entity(s);if(e!=null)e.teleport(next);
    }
    // Averages recent steps, the current step and the next two route legs to smooth the courier's heading.
    private Vector smoothedFacing(Shipment s, World world, Location next, Vector actualStep) {
        // Every contribution is a unit vector with equal weight: up to two remembered steps, the
        // current step, and two route legs measured from next. With all five present, each counts
        // one fifth. If nothing contributes, the raw step is returned.
        double sumX=0,sumY=0,sumZ=0;int count=0;
        for(Vec3 previous:s.recentSteps){
            Vector v=new Vector(previous.x,previous.y,previous.z);
            if(v.lengthSquared()<=1.0E-9)continue;
            v.normalize();
            sumX+=v.getX();sumY+=v.getY();sumZ+=v.getZ();count++;
        }
        if(actualStep.lengthSquared()>1.0E-9){
            Vector v=actualStep.clone().normalize();
            sumX+=v.getX();sumY+=v.getY();sumZ+=v.getZ();count++;
        }
        Location cursor=next;
        for(int i=0;i<2;i++){
            int index=s.routeIndex+i;
            if(index>=s.route.size())break;
            Location future=s.route.get(index).location(world);
            Vector v=future.toVector().subtract(cursor.toVector());
            if(v.lengthSquared()>1.0E-9){
                v.normalize();
                sumX+=v.getX();sumY+=v.getY();sumZ+=v.getZ();count++;
            }
            cursor=future;
        }
        return count==0?actualStep:new Vector(sumX/count,sumY/count,sumZ/count);
    }
    /**
     * Keeps only the two latest normalised steps. Zero steps are ignored, so hovering does not
     * erase the heading.
     */
    private void rememberStep(Shipment s, Vector step) {
        if(step.lengthSquared()<=1.0E-9)return;
        Vector normalized=step.clone().normalize();
        s.recentSteps.addLast(new Vec3(normalized.getX(),normalized.getY(),normalized.getZ()));
        while(s.recentSteps.size()>2)s.recentSteps.removeFirst();
    }
    private void ensureVisual(Shipment s, World world, Location at) { CourierChoicePatch.ensureVisual(this, s, world, at); }
    /**
     * Clamped to at least 0.1, so unloaded travel never stalls.
     */
    private double virtualSpeedMultiplier() { return Math.max(.1, getConfig().getDouble("flight.unloaded-speed-multiplier", 3.0)); }
    private String chooseVisualVariant(String visualType) { if (!"PARROT".equalsIgnoreCase(visualType)) return ""; String[] variants = {"RED","BLUE","GREEN","CYAN","GRAY"}; return variants[ThreadLocalRandom.current().nextInt(variants.length)]; }
    @SuppressWarnings({"rawtypes","unchecked"}) private void applyVisualVariant(Entity entity, String variantName) {
        if (variantName == null || variantName.isBlank()) return;
        try { Method getter = entity.getClass().getMethod("getVariant"); Class<?> variantClass = getter.getReturnType(); if (!variantClass.isEnum()) return; Object variant = Enum.valueOf((Class<? extends Enum>) variantClass.asSubclass(Enum.class), variantName); Method setter = entity.getClass().getMethod("setVariant", variantClass); setter.invoke(entity, variant); }
        catch (ReflectiveOperationException ignored) {}
    }
    private EntityType parseFlyingType(String raw) {
        EntityType t; try { t = EntityType.valueOf(raw.toUpperCase(Locale.ROOT)); } catch (Exception e) { return EntityType.PARROT; }
        return Set.of(EntityType.PARROT,EntityType.BAT,EntityType.ALLAY,EntityType.BEE,EntityType.BLAZE,EntityType.GHAST,EntityType.PHANTOM,EntityType.VEX).contains(t) ? t : EntityType.PARROT;
    }

    /**
     * Returns null when no visual has been recorded or Bukkit cannot find the entity.
     */
    private Entity entity(Shipment s) { return s.visualId == null ? null : Bukkit.getEntity(s.visualId); }
    private String shipmentTag(long id) { return "birdcourier-shipment:" + id; }
    /**
     * Besides the tracked entity, every loaded world is scanned for entities carrying this
     * shipment's tag, removing copies not referenced by visualId. The remembered steps are cleared
     * so heading smoothing starts fresh on respawn.
     */
    private void removeVisual(Shipment s) {
        Entity e=entity(s); if(e!=null) e.remove(); String tag = shipmentTag(s.id);
        for(World world : Bukkit.getWorlds()) for(Entity candidate : world.getEntities()) if(candidate.getScoreboardTags().contains(tag)) candidate.remove(); s.visualId=null; s.recentSteps.clear();
    }
    private void cleanupAllTaggedVisuals() {
        CleanupPatch.cleanupAll(this);
    }
    /**
     * Horizontal distance to the player's feet must be within delivery-distance (default 2,
     * minimum 0.1). The height above the feet must lie between -0.5 and 2.25 by default, so a
     * courier at the goal height of feet + 1 qualifies.
     */
    private boolean canDeliverAtSameLevel(Location bird, Player target) {
        Location player=target.getLocation();
        if(bird.getWorld()==null||player.getWorld()==null||!bird.getWorld().getUID().equals(player.getWorld().getUID()))return false;
        double dx=bird.getX()-player.getX(), dz=bird.getZ()-player.getZ();
        double maximum=Math.max(.1,getConfig().getDouble("flight.delivery-distance",2.0));
        if(dx*dx+dz*dz>maximum*maximum)return false;
        double relativeY=bird.getY()-player.getY();
        double minimum=getConfig().getDouble("flight.delivery-min-relative-y",-.5);
        double maximumY=getConfig().getDouble("flight.delivery-max-relative-y",2.25);
        return relativeY >= minimum && relativeY <= maximumY;
    }
    private void deliver(Shipment s, Player target, Location at) {
        // A copy of the payload is dropped and tossed toward the player's eyes at 0.3 blocks per
        // tick.
        removeVisual(s); at.getWorld().spawnParticle(Particle.SMOKE,at,16,.35,.35,.35,.02); Item dropped=at.getWorld().dropItem(at,s.payload.clone()); dropped.setVelocity(target.getEyeLocation().toVector().subtract(at.toVector()).normalize().multiply(.3));
        // The sender's name falls back to "someone" when the server has no name for that id.
        target.sendMessage(msg("delivered").replace("{player}", Optional.ofNullable(Bukkit.getOfflinePlayer(s.sender).getName()).orElse("someone")).replace("{amount}", Integer.toString(s.payload.getAmount())).replace("{item}", readableItemName(s.payload)));
        // Removing and saving at once keeps a delivered shipment from being restored from an older
        // save file.
        shipments.remove(s.id); saveShipments();
    }
    /**
     * The payload is not dropped or returned here. The shipment is removed, the sender is told if
     * online, and the file is saved at once.
     */
    private void lose(Shipment s) { removeVisual(s); shipments.remove(s.id); Player p=Bukkit.getPlayer(s.sender); if(p!=null)p.sendMessage(msg("lost")); saveShipments(); }
    /**
     * Scans square rings of growing radius around the origin column. Each ring does the rows at z
     * ± r across its full width, then the columns at x ± r without the corners, checking each
     * column's whole vertical range and skipping unloaded chunks. Radius 100 can mean 201 × 201
     * columns.
     */
    private Location findNearbyPortal(World w, Location origin, int radius) {
        int ox=origin.getBlockX(), oy=origin.getBlockY(), oz=origin.getBlockZ(); int minY=Math.max(w.getMinHeight(),oy-radius), maxY=Math.min(w.getMaxHeight()-1,oy+radius);
        for(int r=0;r<=radius;r++){ for(int x=ox-r;x<=ox+r;x++){ Location found=portalInColumn(w,x,minY,maxY,oz-r); if(found!=null)return found; if(r>0){found=portalInColumn(w,x,minY,maxY,oz+r); if(found!=null)return found;}} for(int z=oz-r+1;z<=oz+r-1;z++){ Location found=portalInColumn(w,ox-r,minY,maxY,z); if(found!=null)return found; if(r>0){found=portalInColumn(w,ox+r,minY,maxY,z); if(found!=null)return found;}}}
        return null;
    }
    private Location portalInColumn(World w,int x,int minY,int maxY,int z){ if(!w.isChunkLoaded(x>>4,z>>4))return null; for(int y=minY;y<=maxY;y++) if(w.getBlockAt(x,y,z).getType()==Material.NETHER_PORTAL) return new Location(w,x+.5,y+.5,z+.5); return null; }
    private String readableItemName(ItemStack item) {
        // Example: DIAMOND_SWORD becomes "Diamond Sword"; the first letter after each space is
        // upper-cased.
        String raw = item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder result = new StringBuilder(raw.length());
        boolean upper = true;
        for (char c : raw.toCharArray()) {
            if (upper && Character.isLetter(c)) {
                result.append(Character.toUpperCase(c));
                upper = false;
            } else {
                result.append(c);
                if (c == ' ') upper = true;
            }
        }
        return result.toString();
    }
    /**
     * A missing message key falls back to the key itself, so players see "lost" instead of
     * nothing.
     */
    private String msg(String key) { return getConfig().getString("messages."+key, key); }
    /**
     * Only id, parties, world, position, state, payload and visual type and variant are persisted.
     * The route, visual id, counters and portal cache all start fresh after a reload.
     */
    static final class Shipment {
        final long id; final UUID sender, recipient; final ItemStack payload; UUID worldId; double x,y,z; State state; UUID visualId; List<Vec3> route=new ArrayList<>(); final Deque<Vec3> recentSteps=new ArrayDeque<>(2); int routeIndex,pathAge,waitTicks,pathRetryCooldown; boolean wasVirtual; final String visualType,visualVariant;
        /**
         * Integer.MIN_VALUE marks an empty portal cache; portalLocation checks only portalX.
         */
        UUID portalDestinationWorld; int portalX=Integer.MIN_VALUE,portalY=Integer.MIN_VALUE,portalZ=Integer.MIN_VALUE; boolean portalSearchDone;
        Shipment(long id,UUID sender,UUID recipient,ItemStack payload,UUID worldId,double x,double y,double z,State state,String visualType,String visualVariant){this.id=id;this.sender=sender;this.recipient=recipient;this.payload=payload;this.worldId=worldId;this.x=x;this.y=y;this.z=z;this.state=state;this.visualType=visualType;this.visualVariant=visualVariant;}
        Location location(World w){return new Location(w,x,y,z);} Location portalLocation(World w){return portalX==Integer.MIN_VALUE?null:new Location(w,portalX+.5,portalY+.5,portalZ+.5);}
        /**
         * Eleven tab-separated fields: id, sender, recipient, world, x, y, z, state, payload as
         * unpadded URL-safe Base64, visual type, variant. The payload is field 8 even though the
         * constructor takes it before the world.
         */
        String serialize(){return id+"\t"+sender+"\t"+recipient+"\t"+worldId+"\t"+x+"\t"+y+"\t"+z+"\t"+state+"\t"+Base64.getUrlEncoder().withoutPadding().encodeToString(payload.serializeAsBytes())+"\t"+visualType+"\t"+visualVariant;}
        /**
         * A limit of -1 keeps trailing empty fields. Lines with fewer than 11 fields default to
         * PARROT, and a parrot with a blank variant gets RED. A bad number, UUID, state or Base64
         * throws, and loadShipments catches it per line.
         */
        static Shipment parse(String l){String[] p=l.split("\\t",-1); String type=p.length>9&&!p[9].isBlank()?p[9]:"PARROT", v=p.length>10?p[10]:""; if("PARROT".equals(type)&&v.isBlank())v="RED"; return new Shipment(Long.parseLong(p[0]),UUID.fromString(p[1]),UUID.fromString(p[2]),ItemStack.deserializeBytes(Base64.getUrlDecoder().decode(p[8])),UUID.fromString(p[3]),Double.parseDouble(p[4]),Double.parseDouble(p[5]),Double.parseDouble(p[6]),State.valueOf(p[7]),type,v);}
    }
    enum State{TO_TARGET,RETURNING}
    record Vec3(double x,double y,double z){Location location(World w){return new Location(w,x,y,z);}}
    /**
     * Cells use block coordinates, which floor negatives; neighbors returns all 26 surrounding
     * cells.
     */
    record GridPos(int x,int y,int z){static GridPos of(Location l){return new GridPos(l.getBlockX(),l.getBlockY(),l.getBlockZ());}double distance(GridPos o){double dx=x-o.x,dy=y-o.y,dz=z-o.z;return Math.sqrt(dx*dx+dy*dy+dz*dz);}List<GridPos>neighbors(){ArrayList<GridPos>n=new ArrayList<>();for(int dx=-1;dx<=1;dx++)for(int dy=-1;dy<=1;dy++)for(int dz=-1;dz<=1;dz++)if(dx!=0||dy!=0||dz!=0)n.add(new GridPos(x+dx,y+dy,z+dz));return n;}}
    private static double square(double d){return d*d;}
    /**
     * Follows prev links from end back to the search origin, which has no entry, as cell centres,
     * then reverses them. The origin cell is therefore the first waypoint.
     */
    private static List<Vec3> reverse(Map<GridPos,GridPos>prev,GridPos end,World w){ArrayList<Vec3>out=new ArrayList<>();for(GridPos p=end;p!=null;p=prev.get(p))out.add(new Vec3(p.x+.5,p.y+.5,p.z+.5));Collections.reverse(out);return out;}

    private void saveShipments() {
        // Writing a temporary file and atomically moving it over the old one means the file is
        // always complete. Any failure, including a filesystem that rejects ATOMIC_MOVE, is logged
        // and leaves the previous file in place.
        try { getDataFolder().mkdirs(); Path tmp=Path.of(saveFile+".tmp"); StringBuilder b=new StringBuilder("# BirdCourier 1.1.3\n"); for(Shipment s:shipments.values()) b.append(s.serialize()).append('\n'); Files.writeString(tmp,b.toString(),StandardCharsets.UTF_8); Files.move(tmp,saveFile.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE); }
        catch(Exception e){getLogger().log(Level.SEVERE,"Could not save shipments",e);}
    }
    private void loadShipments() {
        shipments.clear(); if(!saveFile.exists())return;
        // Blank and # lines, including the save header, are skipped. The inner try skips only the
        // bad line with a warning, and nextId ends one past the largest id read.
        try { for(String line:Files.readAllLines(saveFile.toPath(),StandardCharsets.UTF_8)){line=line.trim();if(line.isEmpty()||line.startsWith("#"))continue;try{Shipment s=Shipment.parse(line);shipments.put(s.id,s);nextId.set(Math.max(nextId.get(),s.id+1));}catch(Exception e){getLogger().warning("Skipped invalid shipment: "+e.getMessage());}} }
        catch(Exception e){getLogger().log(Level.SEVERE,"Could not load shipments",e);}
    }
}
