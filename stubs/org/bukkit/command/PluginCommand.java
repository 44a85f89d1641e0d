// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.command;

import java.util.List;

/** A command from plugin.yml, handed to the executor and tab completer that the plug-in sets. */
public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) { super(name); }

    public void setExecutor(CommandExecutor e) { executor = e; }
    public void setTabCompleter(TabCompleter c) { completer = c; }
    public boolean execute(CommandSender sender, String label, String[] args) { return executor != null && executor.onCommand(sender, this, label, args); }
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> offered = completer == null ? null : completer.onTabComplete(sender, this, label, args);
        return offered == null ? List.of() : offered;
    }
}
