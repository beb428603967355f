// Stand-in for the Bukkit server API and for the server itself, which is not rebuilt here: a
// console program that loads the one plug-in jar named on its command line, advances the
// scheduler 20 ticks a second and runs the console lines typed between ticks.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PrintStream out;
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler;
    private final List<Player> players = new ArrayList<>();
    private final CommandSender console;
    private JavaPlugin plugin;
    private Set<String> commands;

    public Server(PrintStream out, File pluginsFolder) {
        this.out = out;
        this.pluginsFolder = pluginsFolder;
        scheduler = new BukkitScheduler(out);
        // The console holds every permission.
        console = new CommandSender() {
            public void sendMessage(String message) {
                out.println(message);
            }

            public boolean hasPermission(String permission) {
                return true;
            }
        };
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(System.out, new File("plugins"));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) lines.add(in.nextLine());
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.currentTimeMillis() + 50; ; next += 50) {
            String line;
            while ((line = lines.poll(next - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (!server.dispatch(line)) return;
            }
            server.scheduler.tick();
        }
    }

    // Creates the main class that the plug-in's plugin.yml names, and enables it.
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        commands = ((Map<String, Object>) description.get("commands")).keySet();
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, (String) description.get("name")));
        pluginManager.enablePlugin(plugin);
    }

    // Runs one console line: "join NAME", "NAME: /command", a command, or "stop", which
    // disables the plug-in and answers false.
    public boolean dispatch(String line) {
        CommandSender sender = console;
        for (Player player : players) {
            if (line.startsWith(player.getName() + ": ")) {
                sender = player;
                line = line.substring(player.getName().length() + 2);
            }
        }
        String[] words = line.trim().split(" +");
        String label = words[0].replaceFirst("^/", "");
        if (sender == console && label.equals("stop")) {
            pluginManager.disablePlugin(plugin);
            return false;
        }
        if (sender == console && label.equals("join") && words.length == 2) {
            players.add(new Player(words[1], out));
        } else if (commands.contains(label)) {
            try {
                // A command that answers false is sent its usage.
                if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))) {
                    sender.sendMessage("Usage: /" + label);
                }
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        } else {
            sender.sendMessage("Unknown command");
        }
        return true;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<Player> getOnlinePlayers() {
        return players;
    }

    // Reaches the console and every online player.
    public void broadcastMessage(String message) {
        out.println(message);
        for (Player player : players) player.sendMessage(message);
    }
}
