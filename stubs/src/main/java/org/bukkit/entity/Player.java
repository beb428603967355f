// Stand-in for the Bukkit server API: an online player. It holds no permission, and what it is
// sent is printed after its name.
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final PrintStream out;

    public Player(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        out.println(name + ": " + message);
    }

    public boolean hasPermission(String permission) {
        return false;
    }
}
