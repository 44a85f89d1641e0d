/*
 * Removes leftover courier visual entities from a Bukkit server, reaching the server and plugin
 * API only through reflection. cleanupAll runs one sweep of every world and then starts a
 * repeating sweep. Each loaded chunk also gets two delayed sweeps of its own entities. For each
 * entity, inspectLoadedEntity reads its lowercased scoreboard tags and compares its UUID with the
 * visualId fields in the plugin's shipments map, keeping current visuals and removing tagged or
 * AI-disabled ones of configured types. Failures are caught and logged as warnings, never thrown
 * to callers.
 */
package nl.elviren.birdcourier;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public final class CleanupPatch {
    /**
     * Ensures the repeating sweep is started at most once per class load, however often cleanupAll
     * is called; compareAndSet makes the check and the set one atomic step.
     */
    private static final AtomicBoolean PERIODIC_STARTED = new AtomicBoolean(false);
    private CleanupPatch() {}

    /**
     * Schedules two sweeps of the chunk: the first after the configured delay, the second after
     * the delay plus at least 20 more ticks. With the default delay of 60 they run at ticks 60 and
     * 120; with a delay of 5, at ticks 5 and 25. The chunk is captured now and its loaded state is
     * checked again when each task runs.
     */
    public static void onChunkLoad(Object plugin, Object event) {
        try {
            Object chunk = call(event, "getChunk");
            long delay = cleanupDelayTicks(plugin);
            schedule(plugin, () -> cleanupChunk(plugin, chunk), delay);
            schedule(plugin, () -> cleanupChunk(plugin, chunk), delay + Math.max(20L, delay));
        } catch (Throwable t) {
            log(plugin, "Could not schedule BirdCourier cleanup for loaded chunk", t);
        }
    }

    /**
     * Looks up the scheduler and the Plugin interface on each call and invokes
     * runTaskLater(Plugin, Runnable, long) with the delay in server ticks; any reflection failure
     * goes to the caller.
     */
    private static void schedule(Object plugin, Runnable task, long delay) throws Exception {
        Object scheduler = callStatic("org.bukkit.Bukkit", "getScheduler");
        Class<?> pluginClass = Class.forName("org.bukkit.plugin.Plugin", false, CleanupPatch.class.getClassLoader());
        call(scheduler, "runTaskLater", new Class<?>[] { pluginClass, Runnable.class, long.class }, plugin, task, delay);
    }

    private static void cleanupChunk(Object plugin, Object chunk) {
        try {
            // Skips a chunk that was unloaded before the task ran; if reading isLoaded fails, the
            // error is ignored and the sweep goes ahead.
            try { Object loaded = call(chunk, "isLoaded"); if (loaded instanceof Boolean isLoaded && !isLoaded) return; } catch (Throwable ignored) {}
            Object entitiesRaw = call(chunk, "getEntities");
            // Runs in non-startup mode, so visuals of current shipments are kept.
            for (Object entity : asIterable(entitiesRaw)) inspectLoadedEntity(plugin, entity, false);
        } catch (Throwable t) {
            log(plugin, "Could not clean BirdCourier visuals in loaded chunk", t);
        }
    }

    /**
     * Runs one startup sweep at once, in which every tagged entity is removed, even a current
     * visual. Then it starts the non-startup sweep, whose first delay and period both equal the
     * configured interval (default 100 ticks, at least 20).
     */
    public static void cleanupAll(Object plugin) {
        sweepAll(plugin, true);
        if (PERIODIC_STARTED.compareAndSet(false, true)) {
            try {
                long interval = periodicIntervalTicks(plugin);
                Object scheduler = callStatic("org.bukkit.Bukkit", "getScheduler");
                Class<?> pluginClass = Class.forName("org.bukkit.plugin.Plugin", false, CleanupPatch.class.getClassLoader());
                Runnable task = () -> sweepAll(plugin, false);
                call(scheduler, "runTaskTimer", new Class<?>[] { pluginClass, Runnable.class, long.class, long.class }, plugin, task, interval, interval);
            } catch (Throwable t) { log(plugin, "Could not start periodic BirdCourier cleanup", t); }
        }
    }

    /**
     * Any exception from one world or entity reaches the outer catch and ends the rest of this
     * sweep, so later worlds are not visited until the next run.
     */
    private static void sweepAll(Object plugin, boolean startup) {
        try {
            Object worldsRaw = callStatic("org.bukkit.Bukkit", "getWorlds");
            for (Object world : asIterable(worldsRaw)) {
                Object entitiesRaw = call(world, "getEntities");
                for (Object entity : asIterable(entitiesRaw)) inspectLoadedEntity(plugin, entity, startup);
            }
        } catch (Throwable t) {
            log(plugin, "Could not clean BirdCourier visuals", t);
        }
    }

    /**
     * Handles both shapes Bukkit returns, a List for worlds and an array for chunks; anything
     * else, including null, yields an empty list.
     */
    private static Iterable<?> asIterable(Object raw) {
        if (raw instanceof Iterable<?>) return (Iterable<?>) raw;
        if (raw instanceof Object[]) return Arrays.asList((Object[]) raw);
        return List.of();
    }

    /**
     * Outside startup, an entity whose UUID is any current shipment's visualId is kept. A tagged
     * entity is removed unless, outside startup, its tag's shipment number maps to a shipment
     * whose visualId is this entity. An untagged entity is removed only if it has a configured
     * type, has AI disabled and the option is on (default true). Example: an untagged PARROT with
     * hasAI false and no matching shipment is removed in a periodic sweep.
     */
    private static void inspectLoadedEntity(Object plugin, Object entity, boolean startup) throws Exception {
        UUID entityId = (UUID) call(entity, "getUniqueId");
        Set<String> tags = lowerTags(entity);
        Long taggedShipmentId = shipmentId(tags);
        boolean tagged = isCourierTagged(tags);
        if (!startup && isAnyCurrentVisual(plugin, entityId)) return;
        if (tagged) {
            if (!startup && taggedShipmentId != null && isCurrentVisual(plugin, taggedShipmentId, entityId)) return;
            remove(entity); return;
        }
        if (!isConfiguredVisualType(plugin, entity)) return;
        if (removeAllAiDisabledConfiguredType(plugin) && hasAiDisabled(entity)) { remove(entity); return; }
    }

    /**
     * Lowercases with Locale.ROOT so tag matching is case-insensitive and does not depend on the
     * server locale; any error yields an empty set, so the entity counts as untagged.
     */
    private static Set<String> lowerTags(Object entity) {
        try {
            Object raw = call(entity, "getScoreboardTags");
            Set<String> tags = new HashSet<>();
            if (raw instanceof Iterable<?> iterable) for (Object tag : iterable) tags.add(String.valueOf(tag).toLowerCase(Locale.ROOT));
            return tags;
        } catch (Throwable ignored) { return Set.of(); }
    }

    /**
     * Reads the plugin's shipments field reflectively and scans every value; any error, such as a
     * missing field or a visualId that is not a UUID, returns false.
     */
    private static boolean isAnyCurrentVisual(Object plugin, UUID entityId) {
        try {
            Object map = getField(plugin, "shipments");
            Object values = call(map, "values");
            if (values instanceof Iterable<?> iterable) for (Object shipment : iterable) { UUID visual = (UUID) getField(shipment, "visualId"); if (entityId.equals(visual)) return true; }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * A missing shipment, a null visualId or any error means the entity is not the current visual.
     */
    private static boolean isCurrentVisual(Object plugin, long shipmentId, UUID entityId) {
        try { Object shipment = shipment(plugin, shipmentId); if (shipment == null) return false; UUID currentVisual = (UUID) getField(shipment, "visualId"); return currentVisual != null && currentVisual.equals(entityId); } catch (Throwable ignored) { return false; }
    }

    private static boolean isCourierTagged(Set<String> tags) {
        // Matches four exact marker tags or any of three prefixes; a prefixed tag counts even when
        // its suffix is not a number.
        for (String tag : tags) if (tag.equals("birdcourier") || tag.equals("bird_courier") || tag.equals("birdcourier-visual") || tag.equals("birdcourier_visual") || tag.startsWith("birdcourier-shipment:") || tag.startsWith("birdcourier_shipment:") || tag.startsWith("birdcourier:")) return true;
        return false;
    }

    private static Long shipmentId(Set<String> tags) {
        String[] prefixes = { "birdcourier-shipment:", "birdcourier_shipment:", "birdcourier:" };
        // Returns the first tag whose suffix parses as a long: "birdcourier:42" gives 42,
        // "birdcourier:-1" gives -1, and "birdcourier:abc" is skipped. Set order is unspecified,
        // so with several numeric tags, which one is used is not fixed.
        for (String tag : tags) for (String prefix : prefixes) if (tag.startsWith(prefix)) { try { return Long.parseLong(tag.substring(prefix.length())); } catch (NumberFormatException ignored) {} }
        return null;
    }

    private static Object shipment(Object plugin, long id) throws Exception {
        Object map = getField(plugin, "shipments");
        // Passes Object as the parameter type so the lookup matches Map.get's erased signature;
        // the id is boxed to a Long key.
        return call(map, "get", new Class<?>[] { Object.class }, id);
    }

    /**
     * Defaults to 60 ticks and never goes below 1.
     */
    private static long cleanupDelayTicks(Object plugin) { return configLong(plugin, "cleanup.chunk-load-delay-ticks", 60L, 1L); }
    private static long periodicIntervalTicks(Object plugin) { return configLong(plugin, "cleanup.periodic-interval-ticks", 100L, 20L); }
    /**
     * Reads getLong(key, def) and raises it to at least min, so a configured 0 gives a chunk delay
     * of 1 and a configured 5 gives an interval of 20. Any error returns def without that raise.
     */
    private static long configLong(Object plugin, String key, long def, long min) {
        try { Object config = call(plugin, "getConfig"); Number value = (Number) call(config, "getLong", new Class<?>[] { String.class, long.class }, key, def); return Math.max(min, value.longValue()); }
        catch (Throwable ignored) { return def; }
    }
    private static boolean removeAllAiDisabledConfiguredType(Object plugin) { return configBoolean(plugin, "cleanup.remove-all-ai-disabled-configured-type", true); }
    private static boolean removeConfiguredTypeWithAnyCourierFlag(Object plugin) { return configBoolean(plugin, "cleanup.remove-configured-type-with-any-courier-flag", true); }
    private static boolean cleanupUntaggedProfileEnabled(Object plugin) { return configBoolean(plugin, "cleanup.remove-untagged-courier-like-entities", true); }
    /**
     * Any error, including a non-Boolean result, returns def.
     */
    private static boolean configBoolean(Object plugin, String key, boolean def) {
        try { Object config = call(plugin, "getConfig"); return (Boolean) call(config, "getBoolean", new Class<?>[] { String.class, boolean.class }, key, def); }
        catch (Throwable ignored) { return def; }
    }
    /**
     * Compares the uppercased string form of getType with a fixed set; a type the server does not
     * have never matches.
     */
    private static boolean isConfiguredVisualType(Object plugin, Object entity) { try { String type = String.valueOf(call(entity, "getType")).toUpperCase(Locale.ROOT); return Set.of("PARROT", "BAT", "ALLAY", "BEE", "BLAZE", "CHICKEN", "HAPPY_GHAST", "VEX").contains(type); } catch (Throwable ignored) { return false; } }
    /**
     * Only an explicit false counts as disabled; an error or a non-Boolean result counts as
     * enabled, so the entity is kept.
     */
    private static boolean hasAiDisabled(Object entity) { try { Object hasAi = call(entity, "hasAI"); return hasAi instanceof Boolean ai && !ai; } catch (Throwable ignored) { return false; } }
    private static boolean hasGravityDisabled(Object entity) { try { Object gravity = call(entity, "hasGravity"); return gravity instanceof Boolean hasGravity && !hasGravity; } catch (Throwable ignored) { return false; } }
    private static boolean isInvulnerable(Object entity) { try { Object value = call(entity, "isInvulnerable"); return value instanceof Boolean invulnerable && invulnerable; } catch (Throwable ignored) { return false; } }
    private static boolean looksLikeCourierVisual(Object entity) { return isInvulnerable(entity) && hasGravityDisabled(entity) && hasAiDisabled(entity); }
    /**
     * Removal errors are swallowed so one entity cannot stop a sweep.
     */
    private static void remove(Object entity) { try { call(entity, "remove"); } catch (Throwable ignored) {} }
    /**
     * Searches up the class chain for the field, opening private ones; throws NoSuchFieldException
     * with the name if no class declares it.
     */
    private static Object getField(Object object, String name) throws Exception { Class<?> type = object.getClass(); while (type != null) { try { Field f = type.getDeclaredField(name); f.setAccessible(true); return f.get(object); } catch (NoSuchFieldException ignored) { type = type.getSuperclass(); } } throw new NoSuchFieldException(name); }
    private static Object call(Object object, String name, Object... args) throws Exception { return call(object, name, new Class<?>[0], args); }
    /**
     * The explicit parameter types pick the right overload; the shorter call form passes none and
     * so reaches only no-argument methods.
     */
    private static Object call(Object object, String name, Class<?>[] types, Object... args) throws Exception { Method method = findMethod(object.getClass(), name, types); method.setAccessible(true); return method.invoke(object, args); }
    /**
     * Loads the class through this class's loader without initializing it and invokes a
     * no-argument static method.
     */
    private static Object callStatic(String className, String name, Object... args) throws Exception { Class<?> type = Class.forName(className, false, CleanupPatch.class.getClassLoader()); Method method = findMethod(type, name, new Class<?>[0]); method.setAccessible(true); return method.invoke(null, args); }
    // Falls back to declared methods with assignable (boxed) parameter types, walking superclasses and interfaces.
    private static Method findMethod(Class<?> type, String name, Class<?>[] expected) throws NoSuchMethodException {
        // Tries an exact public match first, which also finds inherited public methods.
        try { return type.getMethod(name, expected); } catch (NoSuchMethodException ignored) {}
        // Methods match on name, parameter count and assignable boxed types; the first match in a
        // class wins, and interfaces are searched recursively before moving on to the superclass.
        Class<?> current = type; while (current != null) { for (Method method : current.getDeclaredMethods()) { if (!method.getName().equals(name) || method.getParameterCount() != expected.length) continue; Class<?>[] actual = method.getParameterTypes(); boolean ok = true; for (int i = 0; i < actual.length; i++) if (!wrap(actual[i]).isAssignableFrom(wrap(expected[i]))) { ok = false; break; } if (ok) return method; } for (Class<?> iface : current.getInterfaces()) { try { return findMethod(iface, name, expected); } catch (NoSuchMethodException ignored) {} } current = current.getSuperclass(); }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
    /**
     * Boxes only boolean, int and long, so a long.class type matches a Long parameter; other
     * primitives are returned unchanged.
     */
    private static Class<?> wrap(Class<?> c) { if (!c.isPrimitive()) return c; if (c == boolean.class) return Boolean.class; if (c == int.class) return Integer.class; if (c == long.class) return Long.class; return c; }
    /**
     * Logs at WARNING with the throwable through the plugin's getLogger; if logging itself fails,
     * the failure is dropped.
     */
    private static void log(Object plugin, String message, Throwable t) { try { Object logger = call(plugin, "getLogger"); call(logger, "log", new Class<?>[] { Level.class, String.class, Throwable.class }, Level.WARNING, message, t); } catch (Throwable ignored) {} }
}
