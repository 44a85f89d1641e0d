/*
 * Adds per-player courier visuals to the plugin's commands, reaching into the plugin object by
 * reflection. install resolves the data folder, loads the UUID-to-choice map from
 * couriers.properties, and registers the plugin as the /courier executor with a proxy tab
 * completer. onCommand routes /courier to handleCourier, which records and saves a choice, and
 * /send to handleSend, which builds a Shipment using the sender's chosen type. ensureVisual later
 * spawns the entity from the shipment's stored visualType and variant. CHOICES and choicesFile are
 * static and shared by every call, so install must run before choices can be persisted.
 */
package nl.elviren.birdcourier;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Per-player courier visuals for BirdCourier:
 *  - /courier stores a per-player shipment visual choice, including chicken and ghast;
 *  - /send uses that choice instead of the global config entity type;
 *  - the visual's main hand is set through its equipment's setItemInMainHand() when available.
 */
public final class CourierChoicePatch {
    /**
     * Lower-case names a player may pick, in the order shown in usage text and tab completions.
     * storageType upper-cases all of them except ghast and baby_chicken, and the result must name
     * an EntityType constant.
     */
    private static final List<String> ALLOWED = List.of("allay", "bat", "bee", "blaze", "chicken", "baby_chicken", "ghast", "parrot", "vex");
    /**
     * Keyed by player UUID. Values are always members of ALLOWED, because both handleCourier and
     * loadChoices filter on it. This is a plain HashMap with no synchronization.
     */
    private static final Map<UUID, String> CHOICES = new HashMap<>();
    /**
     * Stays null until install gets past the data folder. While it is null, loadChoices and
     * saveChoices return at once, so choices live only in memory.
     */
    private static Path choicesFile;

    private CourierChoicePatch() {}

    public static void install(Object plugin) {
        try {
            Path dir = ((File) call(plugin, "getDataFolder")).toPath();
            Files.createDirectories(dir);
            choicesFile = dir.resolve("couriers.properties");
            // Choices are loaded before the command is wired, so the first /courier or /send
            // already sees saved entries.
            loadChoices();
            // If getCommand returns null, nothing is registered, but the loaded choices still take
            // effect for /send.
            Object command = call(plugin, "getCommand", new Class<?>[]{String.class}, "courier");
            if (command != null) {
                ClassLoader cl = CourierChoicePatch.class.getClassLoader();
                Class<?> executorType = Class.forName("org.bukkit.command.CommandExecutor", false, cl);
                // The plugin object itself is passed as the executor, so invoke throws if its
                // class does not implement CommandExecutor. The catch below then logs that
                // failure.
                call(command, "setExecutor", new Class<?>[]{executorType}, plugin);
                Class<?> tabType = Class.forName("org.bukkit.command.TabCompleter", false, cl);
                // The handler answers only onTabComplete. Every other method called on the proxy
                // returns null.
                Object completer = Proxy.newProxyInstance(cl, new Class<?>[]{tabType}, (proxy, method, args) -> {
                    if (!"onTabComplete".equals(method.getName())) return null;
                    // The fourth argument of onTabComplete is the argument array. For example,
                    // "/courier b" gives ["b"], which yields bat, bee, blaze and baby_chicken in
                    // ALLOWED order.
                    String[] words = args != null && args.length >= 4 && args[3] instanceof String[] a ? a : new String[0];
                    // Completions are offered only while the first argument is typed. Any other
                    // word count gets an empty list.
                    if (words.length != 1) return List.of();
                    String prefix = words[0].toLowerCase(Locale.ROOT);
                    return ALLOWED.stream().filter(v -> v.startsWith(prefix)).toList();
                });
                call(command, "setTabCompleter", new Class<?>[]{tabType}, completer);
            }
        } catch (Throwable t) {
            // Any failure, including missing Bukkit classes, is logged here. choicesFile may
            // already be set by then.
            log(plugin, "Could not initialise /courier", t);
        }
    }

    /**
     * Dispatches by command name, ignoring case. Any other command treats a single "reload"
     * argument as a reload request and otherwise reports the shipment count. It always returns
     * true, so Bukkit never prints the usage text.
     */
    public static boolean onCommand(Object plugin, Object sender, Object command, String label, String[] args) {
        try {
            String name = String.valueOf(call(command, "getName"));
            if ("courier".equalsIgnoreCase(name)) return handleCourier(plugin, sender, args);
            if ("send".equalsIgnoreCase(name)) return handleSend(plugin, sender, args);
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                call(plugin, "reloadConfig");
                // startTasks is the plugin's zero-argument private method, found by name. It runs
                // only after reloadConfig has returned.
                invokePrivate(plugin, "startTasks");
                send(sender, "BirdCourier reloaded.");
            } else {
                Object shipments = getField(plugin, "shipments");
                int size = ((Map<?, ?>) shipments).size();
                send(sender, "BirdCourier: " + size + " active shipment(s).");
            }
            return true;
        } catch (Throwable t) {
            // The log text is the exception's simple name, plus its message when it has one. The
            // sender gets no reply on failure.
            log(plugin, "Command failed: " + t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage()), t);
            return true;
        }
    }

    /**
     * Checks run in order: the sender must be a player, there must be exactly one argument, and it
     * must be allowed. For example, "/courier Ghast" stores "ghast" and replies "Courier set to
     * Ghastling.".
     */
    private static boolean handleCourier(Object plugin, Object sender, String[] args) throws Exception {
        Class<?> playerType = classFor("org.bukkit.entity.Player");
        if (!playerType.isInstance(sender)) { send(sender, "This command can only be used by a player."); return true; }
        if (args.length != 1) { send(sender, "Usage: /courier <" + String.join("|", ALLOWED) + ">"); return true; }
        String choice = args[0].toLowerCase(Locale.ROOT);
        if (!ALLOWED.contains(choice)) { send(sender, "Unknown courier type. Allowed: " + String.join(", ", ALLOWED)); return true; }
        UUID playerId = (UUID) call(sender, "getUniqueId");
        // A new choice overwrites the old one, and saveChoices rewrites the whole map each time.
        CHOICES.put(playerId, choice);
        saveChoices();
        send(sender, "Courier set to " + displayChoice(choice) + ".");
        return true;
    }

    private static boolean handleSend(Object plugin, Object sender, String[] args) throws Exception {
        Class<?> playerType = classFor("org.bukkit.entity.Player");
        // A non-player sender gets true with no message.
        if (!playerType.isInstance(sender)) return true;
        if (args.length != 1) { send(sender, msg(plugin, "target-required")); return true; }
        Object target = callStatic("org.bukkit.Bukkit", "getPlayerExact", new Class<?>[]{String.class}, args[0]);
        // getPlayerExact matches the full name only. A null or offline target stops the send
        // before anything is taken from the sender.
        if (target == null || !(Boolean) call(target, "isOnline")) { send(sender, msg(plugin, "target-offline")); return true; }
        UUID fromId = (UUID) call(sender, "getUniqueId");
        UUID targetId = (UUID) call(target, "getUniqueId");
        if (targetId.equals(fromId)) { send(sender, msg(plugin, "cannot-send-self")); return true; }
        Object inventory = call(sender, "getInventory");
        Object held = call(inventory, "getItemInMainHand");
        if (!validItem(held)) { send(sender, msg(plugin, "empty-hand")); return true; }
        // The clone gives the shipment its own copy, because the hand slot is cleared further
        // down.
        Object payload = call(held, "clone");
        AtomicLong nextId = (AtomicLong) getField(plugin, "nextId");
        // The counter object is shared with the plugin, so ids stay unique across both code paths.
        long id = nextId.getAndIncrement();
        Object start = call(sender, "getEyeLocation");
        // Location.add changes start in place, raising it 0.4 blocks above the eyes, and later
        // reads see the raised value.
        call(start, "add", new Class<?>[]{double.class, double.class, double.class}, 0.0D, 0.4D, 0.0D);
        Object world = call(start, "getWorld");
        UUID worldId = (UUID) call(world, "getUID");
        String choice = CHOICES.get(fromId);
        // Without a stored choice, the config's visual.entity-type is used, defaulting to PARROT.
        // For example, "GHAST" becomes "ghast" and is stored as HAPPY_GHAST, while an unlisted
        // value falls back to "parrot".
        if (choice == null) {
            Object config = call(plugin, "getConfig");
            choice = String.valueOf(call(config, "getString", new Class<?>[]{String.class, String.class}, "visual.entity-type", "PARROT")).toLowerCase(Locale.ROOT);
            if (!ALLOWED.contains(choice)) choice = "parrot";
        }
        String visualType = storageType(choice);
        // Parrots get a variant from the plugin's chooseVisualVariant. baby_chicken gets "BABY",
        // and every other type gets an empty string, which ensureVisual skips.
        String variant = "PARROT".equals(visualType)
                ? String.valueOf(invokePrivate(plugin, "chooseVisualVariant", new Class<?>[]{String.class}, visualType))
                : ("baby_chicken".equals(choice) ? "BABY" : "");
        Class<?> shipmentClass = nested(plugin.getClass(), "Shipment");
        Class<?> stateClass = nested(plugin.getClass(), "State");
        // New shipments always start in TO_TARGET.
        Object state = Enum.valueOf(stateClass.asSubclass(Enum.class), "TO_TARGET");
        // The constructor is picked only by its eleven-parameter count. The argument order below
        // must match it: id, sender, target, payload, world, x, y, z, state, type, variant.
        Constructor<?> ctor = Arrays.stream(shipmentClass.getDeclaredConstructors()).filter(c -> c.getParameterCount() == 11).findFirst().orElseThrow();
        ctor.setAccessible(true);
        Object shipment = ctor.newInstance(id, fromId, targetId, payload, worldId,
                ((Number) call(start, "getX")).doubleValue(), ((Number) call(start, "getY")).doubleValue(), ((Number) call(start, "getZ")).doubleValue(),
                state, visualType, variant);
        Map<Long, Object> shipments = (Map<Long, Object>) getField(plugin, "shipments");
        shipments.put(id, shipment);
        // The shipment is put in the map and saved before the held item is removed from the
        // sender.
        invokePrivate(plugin, "saveShipments");
        setMainHand(inventory, null);
        // "{player}" in the sent message is replaced with the target's name.
        send(sender, msg(plugin, "sent").replace("{player}", String.valueOf(call(target, "getName"))));
        return true;
    }

    /**
     * Does nothing while the recorded visual entity still exists and is valid. Otherwise it spawns
     * and configures a new entity. Any failure is logged and leaves visualId unchanged.
     */
    public static void ensureVisual(Object plugin, Object shipment, Object world, Object at) {
        try {
            UUID current = (UUID) getField(shipment, "visualId");
            if (current != null) {
                Object existing = callStatic("org.bukkit.Bukkit", "getEntity", new Class<?>[]{UUID.class}, current);
                if (existing != null && (Boolean) call(existing, "isValid")) return;
            }
            String visualType = String.valueOf(getField(shipment, "visualType"));
            // Enum.valueOf throws for a name that is not an EntityType constant, which ends in the
            // log below.
            Object entityType = enumValue("org.bukkit.entity.EntityType", visualType);
            Object entity = call(world, "spawnEntity", new Class<?>[]{classFor("org.bukkit.Location"), classFor("org.bukkit.entity.EntityType")}, at, entityType);
            call(entity, "setInvulnerable", new Class<?>[]{boolean.class}, true);
            Object config = call(plugin, "getConfig");
            boolean silent = (Boolean) call(config, "getBoolean", new Class<?>[]{String.class, boolean.class}, "visual.silent", false);
            call(entity, "setSilent", new Class<?>[]{boolean.class}, silent);
            call(entity, "setGravity", new Class<?>[]{boolean.class}, false);
            // With persistent set to false, the entity is not kept when its chunk is saved, and a
            // later ensureVisual call spawns a replacement.
            call(entity, "setPersistent", new Class<?>[]{boolean.class}, false);
            // safeCall swallows missing or failing methods, so optional setters on some entity
            // types do not abort setup.
            if (isInstance("org.bukkit.entity.Mob", entity)) safeCall(entity, "setAI", new Class<?>[]{boolean.class}, false);
            if ("BAT".equalsIgnoreCase(visualType)) safeCall(entity, "setAwake", new Class<?>[]{boolean.class}, true);
            // A chicken becomes a baby or an adult depending on the stored variant, and its age is
            // locked so it stays that way.
            if ("CHICKEN".equalsIgnoreCase(visualType)) {
                if ("BABY".equalsIgnoreCase(String.valueOf(getField(shipment, "visualVariant")))) safeCall(entity, "setBaby"); else safeCall(entity, "setAdult");
                safeCall(entity, "setAgeLock", new Class<?>[]{boolean.class}, true);
            }
            // The happy ghast is always made a baby with its age locked, which matches the
            // "Ghastling" name shown by /courier.
            if ("HAPPY_GHAST".equalsIgnoreCase(visualType)) {
                safeCall(entity, "setBaby"); safeCall(entity, "setAgeLock", new Class<?>[]{boolean.class}, true);
            }
            String variant = String.valueOf(getField(shipment, "visualVariant"));
            // Any non-blank variant, including "BABY", is passed to the plugin's
            // applyVisualVariant.
            if (!variant.isBlank()) invokePrivate(plugin, "applyVisualVariant", new Class<?>[]{classFor("org.bukkit.entity.Entity"), String.class}, entity, variant);
            Object payload = getField(shipment, "payload");
            equipHeldItem(entity, payload);
            // Two tags mark the entity as a courier and link it to its shipment id. For example,
            // the second tag reads "birdcourier-shipment:7".
            call(entity, "addScoreboardTag", new Class<?>[]{String.class}, "birdcourier");
            long id = ((Number) getField(shipment, "id")).longValue();
            call(entity, "addScoreboardTag", new Class<?>[]{String.class}, "birdcourier-shipment:" + id);
            // visualId is recorded only after every earlier step has succeeded.
            setField(shipment, "visualId", call(entity, "getUniqueId"));
        } catch (Throwable t) {
            log(plugin, "Could not create courier visual", t);
        }
    }

    /**
     * Gives the entity a clone of the payload in its main hand, so it never shares the shipment's
     * item. If there is no equipment, no payload or no one-argument setItemInMainHand, it does
     * nothing, and all errors are ignored.
     */
    private static void equipHeldItem(Object entity, Object payload) {
        try {
            Object equipment = call(entity, "getEquipment");
            if (equipment == null || payload == null) return;
            Object copy = call(payload, "clone");
            Method setter = Arrays.stream(equipment.getClass().getMethods()).filter(m -> m.getName().equals("setItemInMainHand") && m.getParameterCount() == 1).findFirst().orElse(null);
            if (setter != null) setter.invoke(equipment, copy);
        } catch (Throwable ignored) { }
    }

    /**
     * For example, "ghast" becomes HAPPY_GHAST, "baby_chicken" becomes CHICKEN, and "vex" becomes
     * VEX.
     */
    private static String storageType(String choice) {
        if ("ghast".equals(choice)) return "HAPPY_GHAST";
        if ("baby_chicken".equals(choice)) return "CHICKEN";
        return choice.toUpperCase(Locale.ROOT);
    }

    /**
     * Assumes a non-empty choice, because of charAt(0). For example, "bee" becomes "Bee".
     */
    private static String displayChoice(String choice) {
        if ("ghast".equals(choice)) return "Ghastling";
        if ("baby_chicken".equals(choice)) return "Baby Chicken";
        return Character.toUpperCase(choice.charAt(0)) + choice.substring(1);
    }

    private static void loadChoices() {
        // The map is cleared first, so a missing file leaves no stale entries.
        CHOICES.clear();
        if (choicesFile == null || !Files.exists(choicesFile)) return;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(choicesFile, StandardCharsets.UTF_8)) {
            p.load(r);
            for (String k : p.stringPropertyNames()) {
                String v = p.getProperty(k, "").toLowerCase(Locale.ROOT);
                // Values are lower-cased and kept only if allowed. A key that is not a UUID throws
                // into the empty catch, which ends the loop and keeps only the entries read before
                // it.
                if (ALLOWED.contains(v)) CHOICES.put(UUID.fromString(k), v);
            }
        } catch (Exception ignored) { }
    }
    private static void saveChoices() {
        if (choicesFile == null) return;
        Properties p = new Properties(); CHOICES.forEach((k, v) -> p.setProperty(k.toString(), v));
        // The map is written to a .tmp file and then atomically moved over the real one, so the
        // file is replaced as a whole. Failures are ignored and the in-memory map stays as it is.
        try { Path tmp = Path.of(choicesFile + ".tmp"); try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) { p.store(w, "BirdCourier per-player courier choices"); } Files.move(tmp, choicesFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (Exception ignored) { }
    }
    /**
     * Reads message text through the plugin's private msg(String).
     */
    private static String msg(Object plugin, String key) throws Exception { return String.valueOf(invokePrivate(plugin, "msg", new Class<?>[]{String.class}, key)); }
    private static void send(Object sender, String text) { try { call(sender, "sendMessage", new Class<?>[]{String.class}, text); } catch (Throwable ignored) { } }
    /**
     * A usable item is non-null, is not air, and has a positive amount.
     */
    private static boolean validItem(Object item) throws Exception { if (item == null) return false; Object type = call(item, "getType"); return !(Boolean) call(type, "isAir") && ((Number) call(item, "getAmount")).intValue() > 0; }
    /**
     * Passing null clears the hand. Unlike equipHeldItem, this throws when no setter is found.
     */
    private static void setMainHand(Object inv, Object item) throws Exception { Method m = Arrays.stream(inv.getClass().getMethods()).filter(x -> x.getName().equals("setItemInMainHand") && x.getParameterCount() == 1).findFirst().orElseThrow(); m.invoke(inv, item); }
    /**
     * Finds a member class of the plugin by simple name, and throws NoSuchElementException when
     * there is none.
     */
    private static Class<?> nested(Class<?> owner, String simple) { return Arrays.stream(owner.getDeclaredClasses()).filter(c -> c.getSimpleName().equals(simple)).findFirst().orElseThrow(); }
    private static Object enumValue(String className, String value) throws Exception { Class<?> c = classFor(className); return Enum.valueOf(c.asSubclass(Enum.class), value); }
    private static boolean isInstance(String className, Object o) throws Exception { return classFor(className).isInstance(o); }
    private static Class<?> classFor(String n) throws ClassNotFoundException { return Class.forName(n, false, CourierChoicePatch.class.getClassLoader()); }
    /**
     * Walks up the superclasses until a declared field with that name is found.
     */
    private static Object getField(Object o, String n) throws Exception { Class<?> c = o.getClass(); while (c != null) { try { Field f = c.getDeclaredField(n); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); } } throw new NoSuchFieldException(n); }
    private static void setField(Object o, String n, Object v) throws Exception { Class<?> c = o.getClass(); while (c != null) { try { Field f = c.getDeclaredField(n); f.setAccessible(true); f.set(o, v); return; } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); } } throw new NoSuchFieldException(n); }
    private static Object invokePrivate(Object o, String n, Object... args) throws Exception { return invokePrivate(o, n, new Class<?>[0], args); }
    private static Object invokePrivate(Object o, String n, Class<?>[] types, Object... args) throws Exception { Method m = findMethod(o.getClass(), n, types); m.setAccessible(true); return m.invoke(o, args); }
    private static Object call(Object o, String n, Object... args) throws Exception { return call(o, n, new Class<?>[0], args); }
    private static Object call(Object o, String n, Class<?>[] types, Object... args) throws Exception { Method m = findMethod(o.getClass(), n, types); m.setAccessible(true); return m.invoke(o, args); }
    /**
     * Returns null instead of throwing for any failure, including a method that does not exist.
     */
    private static Object safeCall(Object o, String n, Object... args) { try { return call(o, n, new Class<?>[0], args); } catch (Throwable ignored) { return null; } }
    private static Object safeCall(Object o, String n, Class<?>[] types, Object... args) { try { return call(o, n, types, args); } catch (Throwable ignored) { return null; } }
    private static Object callStatic(String cn, String n, Class<?>[] types, Object... args) throws Exception { Class<?> c = classFor(cn); Method m = findMethod(c, n, types); m.setAccessible(true); return m.invoke(null, args); }
    /**
     * Searches each class up the hierarchy, first its declared methods and then the public methods
     * of the interfaces it directly implements. The search uses the given type array, not the
     * runtime argument types, so calls with no types array match only zero-parameter methods.
     */
    private static Method findMethod(Class<?> c, String n, Class<?>[] types) throws NoSuchMethodException { for (Class<?> k = c; k != null; k = k.getSuperclass()) { for (Method m : k.getDeclaredMethods()) { if (m.getName().equals(n) && compatible(m.getParameterTypes(), types)) return m; } for (Class<?> i : k.getInterfaces()) { for (Method m : i.getMethods()) { if (m.getName().equals(n) && compatible(m.getParameterTypes(), types)) return m; } } } throw new NoSuchMethodException(c.getName() + "." + n); }
    /**
     * Each parameter must accept the given type after boxing. For example, a double parameter and
     * double.class both map to Double and match.
     */
    private static boolean compatible(Class<?>[] a, Class<?>[] b) { if (a.length != b.length) return false; for (int i = 0; i < a.length; i++) { if (!wrap(a[i]).isAssignableFrom(wrap(b[i]))) return false; } return true; }
    /**
     * Only int, long, double, boolean and float are boxed. Other primitives are returned
     * unchanged.
     */
    private static Class<?> wrap(Class<?> c) { if (!c.isPrimitive()) return c; if (c == int.class) return Integer.class; if (c == long.class) return Long.class; if (c == double.class) return Double.class; if (c == boolean.class) return Boolean.class; if (c == float.class) return Float.class; return c; }
    /**
     * Logs at WARNING through the plugin's logger, and ignores any failure while logging.
     */
    private static void log(Object plugin, String msg, Throwable t) { try { Object l = call(plugin, "getLogger"); call(l, "log", new Class<?>[]{Level.class, String.class, Throwable.class}, Level.WARNING, msg, t); } catch (Throwable ignored) { } }
}
