// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();

    public void registerEvents(Listener listener, Plugin plugin) { listeners.put(listener, plugin); }

    /** Calls each @EventHandler method whose one parameter takes this event. */
    public void callEvent(Event event) {
        for (Listener l : List.copyOf(listeners.keySet())) for (Method m : l.getClass().getMethods()) {
            if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1 || !m.getParameterTypes()[0].isInstance(event)) continue;
            try { m.invoke(l, event); } catch (ReflectiveOperationException e) { throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e); }
        }
    }

    /** Reads plugin.yml from the class path, creates its main class and gives it pluginsFolder/name as its data folder. */
    public JavaPlugin loadPlugin(File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = PluginManager.class.getResourceAsStream("/plugin.yml")) { description = new Yaml().load(in); }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(pluginsFolder, (String) description.get("name")), description);
        return plugin;
    }
    public void enablePlugin(JavaPlugin plugin) { plugin.onEnable(); }
    /** As on a server, the plug-in's tasks and listeners go with it. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
        Bukkit.getScheduler().cancelTasks(plugin);
        listeners.values().removeIf(plugin::equals);
    }
}
