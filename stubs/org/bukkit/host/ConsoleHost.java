// Console host: a stand-in for a Minecraft server that loads BirdCourier from plugin.yml and lets
// players use it through typed lines; not a real server.
package org.bukkit.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** Creates the worlds world and world_nether, then loads and enables the plug-in with its data folder in plugins/. */
public final class ConsoleHost {
    public final Server server = new Server();
    public final JavaPlugin plugin;
    private final CommandSender console = text -> System.out.println("[console] " + text);

    public ConsoleHost(File workDir) throws Exception {
        Bukkit.setServer(server);
        server.createWorld("world");
        server.createWorld("world_nether");
        plugin = server.getPluginManager().loadPlugin(new File(workDir, "plugins"));
        server.getPluginManager().enablePlugin(plugin);
    }

    /** Reads console lines from standard input until "stop" or its end, then disables the plug-in. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        ConsoleHost host = new ConsoleHost(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) host.run(line);
        host.stop();
    }

    public void stop() { server.getPluginManager().disablePlugin(plugin); }

    /** Runs one console line; a line that can't be run is reported on a line of its own. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> server.join(w[1], at(w, 2));
                case "tp" -> { player(w[1]).teleport(at(w, 2)); server.updateChunks(); }
                case "give" -> player(w[1]).getInventory().setItemInMainHand(new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), Integer.parseInt(w[3])));
                case "fill" -> fill(world(w[1]), w);
                case "summon" -> summon(w);
                case "as", "tab" -> command(player(w[1]), Arrays.copyOfRange(w, 2, w.length), w[0].equals("tab"));
                case "quit" -> server.quit(player(w[1]));
                // No time passes on its own here, unlike a real server, which ticks about twenty
                // times a second: scheduled tasks run only when this line is read, and with no
                // count given, one tick runs.
                case "tick" -> { for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) server.tick(); }
                case "entities" -> entities();
                default -> {
                    if (w[0].startsWith("/")) command(console, w, false);
                    else System.out.println("unknown line: " + line);
                }
            }
        } catch (NumberFormatException e) {
            System.out.println("bad number in: " + line);
        } catch (RuntimeException e) {
            System.out.println("cannot run: " + line + " (" + e.getMessage() + ")");
        }
    }

    private void command(CommandSender sender, String[] words, boolean tab) {
        String label = words[0].substring(1).toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = plugin.getCommand(label);
        if (command == null) sender.sendMessage("Unknown command: /" + label);
        else if (tab) System.out.println("[tab] " + String.join(" ", command.tabComplete(sender, label, args)));
        else command.execute(sender, label, args);
    }

    private void fill(World world, String[] w) {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(w[i + 2]);
        Material m = Material.valueOf(w[8].toUpperCase(Locale.ROOT));
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) world.setType(x, y, z, m);
    }

    private void summon(String[] w) {
        Entity e = world(w[1]).spawnEntity(at(new String[] {w[1], w[3], w[4], w[5]}, 0), EntityType.valueOf(w[2].toUpperCase(Locale.ROOT)));
        int i = 6;
        if (w.length > i && w[i].equals("noai")) { ((Mob) e).setAI(false); i++; }
        for (; i < w.length; i++) e.addScoreboardTag(w[i]);
        System.out.println("summoned " + e.getUniqueId());
    }

    /** One line an entity: id, type, world and position, tags, and what it holds or is. */
    private void entities() {
        for (World world : Bukkit.getWorlds()) for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            ItemStack held = e instanceof Item item ? item.getItemStack() : e instanceof LivingEntity living ? living.getEquipment().getItemInMainHand() : null;
            System.out.printf(Locale.ROOT, "%s %s %s %.2f %.2f %.2f tags=%s%s%n", e.getUniqueId(), e.getType(), world.getName(), l.getX(), l.getY(), l.getZ(), e.getScoreboardTags(),
                    held == null || held.getType().isAir() ? "" : (e instanceof Item ? " item=" : " holds=") + held.getType() + " x" + held.getAmount());
        }
    }

    private Location at(String[] w, int i) {
        return new Location(world(w[i]), Double.parseDouble(w[i + 1]), Double.parseDouble(w[i + 2]), Double.parseDouble(w[i + 3]));
    }
    private World world(String name) {
        World world = Bukkit.getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world named " + name);
        return world;
    }
    private Player player(String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no online player named " + name);
        return p;
    }
}
