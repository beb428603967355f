// Stand-in for the Bukkit server API: the chat colours the plug-ins use, as '§' and their code.
package org.bukkit;

public enum ChatColor {
    RED;

    @Override
    public String toString() {
        return "§c";
    }
}
