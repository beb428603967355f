// Stand-in for the Bukkit server API: knows which plug-ins are enabled.
package org.bukkit.plugin;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Set<JavaPlugin> enabled = new HashSet<>();

    public boolean isPluginEnabled(JavaPlugin plugin) {
        return enabled.contains(plugin);
    }

    // The plug-in counts as enabled while its onEnable runs.
    public void enablePlugin(JavaPlugin plugin) {
        enabled.add(plugin);
        plugin.onEnable();
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
        enabled.remove(plugin);
    }
}
