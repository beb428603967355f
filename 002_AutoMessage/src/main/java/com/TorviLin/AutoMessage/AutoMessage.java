/*
 * Periodically broadcasts chat messages read from a key=value config file for a Bukkit server. On
 * enable it builds the config path and calls load. load parses the msg, prefix, interval, random
 * and log-to-console lines, optionally shuffles the messages, confirms to the sender and restarts
 * the repeating task. If the file cannot be opened, load writes a default file and loads again.
 * The repeating task broadcasts the message at the shared currentMessage index, then advances and
 * wraps it, and /automsgreload reruns load for senders holding automsg.reload.
 */
package com.TorviLin.AutoMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AutoMessage extends JavaPlugin{
    static final Logger log = Logger.getLogger("Minecraft");
    /**
     * Holds the raw msg= values in broadcast order; load clears and refills it, and shuffling
     * reorders it in place.
     */
    ArrayList<String> messages = new ArrayList<String>();
    String mFile;
    /**
     * Index of the next message to broadcast, shared by the scheduled task and broadcast; it wraps
     * back to 0 after the last message.
     */
    int currentMessage = 0;
    /**
     * Measured in server ticks: load multiplies the configured seconds by 20, so interval=45
     * becomes 900 ticks.
     */
    long interval;
    String prefix;
    boolean random;
    boolean logToConsole;

    @Override
    public void onEnable(){
        if(getServer().getPluginManager().isPluginEnabled(this)){
            log.info("[AutoMessage] AutoMessage Enabled!");
        }else{
            log.info("[AutoMessage] AutoMessage Disabled!");
        }

        // The IOException handler in load strips "config.yml" from this same string to recreate
        // the data folder.
        mFile = this.getDataFolder() + File.separator + "config.yml";
        load(getServer().getConsoleSender());
    }

    public void broadcast(){

        // "$n" separates a single message into several chat lines
        String[] lines = messages.get(currentMessage).split("\\$n");
        // Splitting happens before parseMessages because that method turns every "$" into "§",
        // which would destroy the "$n" delimiter. For example, "&aHello$n$bWorld!" becomes
        // "&aHello" and "$bWorld!", and each line gets the prefix, so both chat lines carry the
        // tag.
        for (int i = 0 ; i < lines.length ; i++) {
            lines[i] = parseMessages(prefix + lines[i]);
        }

        for (int lineIndex = 0 ; lineIndex < lines.length ; lineIndex++) {
            // With logToConsole off, lines go only to the players online right now; otherwise the
            // server-wide broadcast is used.
            if (!logToConsole){
                for(Player p:getServer().getOnlinePlayers()){
                    p.sendMessage(lines[lineIndex]);
                }
            }else{
                getServer().broadcastMessage(lines[lineIndex]);
            }
        }

    }

    public void startSchedulers(){
        // Cancelling every task of this plugin first keeps a reload from stacking a second
        // repeating broadcaster.
        getServer().getScheduler().cancelTasks(this);

        // The synchronous task first runs after 60 ticks, then repeats every interval ticks.
        getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {


                public void run() {
                    // With no messages loaded, each tick does nothing and leaves the index as it
                    // is.
                    if(messages.isEmpty()){
                        return;
                    }
                    // A reload may leave fewer messages than the index expects.
                    if(currentMessage >= messages.size()){
                        currentMessage = 0;
                    }
                    broadcast();
                    currentMessage++;
                    // Reaching the end starts a new cycle; with random set, the list is reshuffled
                    // so each cycle plays in a new order.
                    if(currentMessage >= messages.size()){
                        currentMessage = 0;
                        if(random){
                            Collections.shuffle(messages);
                        }

                    }

                }
            }, 60L, interval);
        }


        @Override
        public void onDisable(){
            log.info("[AutoMessage] Is disabled.");
        }

        public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args)
        {
            String commandName = command.getName().toLowerCase();




            // Only the reload command is handled, and true is always returned so Bukkit never
            // prints the usage text.
            if(commandName.equalsIgnoreCase("automsgreload")){
                reload(sender);
            }


            return true;
        }


        /**
         * Both "&" and "$" become "§", Minecraft's formatting-code marker. Every occurrence is
         * replaced, including ones not meant as codes.
         */
        public String parseMessages(String message){
            message = message.replace("&", "§");
            message = message.replace("$", "§");
            return message;
        }



        public void load(CommandSender sender){
            // Clearing first makes a reload replace the messages rather than append to them.
            messages.clear();
            try {
                Scanner scanner = new Scanner(new FileInputStream(mFile), "UTF-8");
                try {
                    while (scanner.hasNextLine())
                        {
                            // The limit of 2 lets a value itself contain "=". eSplit[1] is read
                            // only when a known key matches, so "#" lines and unknown keys are
                            // skipped. Keys match case-insensitively.
                            String[] eSplit = scanner.nextLine().split("=", 2);

                            if(eSplit[0].equalsIgnoreCase("msg")){

                                messages.add(eSplit[1]);

                            }if(eSplit[0].equalsIgnoreCase("prefix")){

                                prefix = eSplit[1] + " ";

                            }if(eSplit[0].equalsIgnoreCase("interval")){

                                interval =  (Integer.parseInt(eSplit[1]) * 20);

                            }if(eSplit[0].equalsIgnoreCase("random")){

                                random = Boolean.parseBoolean(eSplit[1]);

                            }if(eSplit[0].equalsIgnoreCase("log-to-console")){

                                logToConsole = Boolean.parseBoolean(eSplit[1]);
                            }

                        }

                    } finally {
                          // Because this runs in finally, the shuffle, the confirmation and the
                          // scheduler restart still happen if parsing stops part-way, using
                          // whatever was read so far.
                          scanner.close();
                          if(random){
                              Collections.shuffle(messages);
                          }
                          sender.sendMessage(parseMessages(prefix + "&aConfig has been reloaded!"));
                          startSchedulers();
                    }

                } catch (IOException e) {

                    try {

                        // Creates the plugin's data folder, which may not exist on a first run,
                        // before the default file is written.
                        new File(mFile.replace("config.yml", "")).mkdirs();
                        FileOutputStream out = new FileOutputStream(mFile);
                        PrintStream p =  new PrintStream( out );

                        p.println ("# -----------------------------------------------------");
                        p.println ("# AutoMessage Configuration File");
                        p.println ("# -----------------------------------------------------");
                        p.println ("# Configuration: To reload this config do /automsgreload");
                        p.println ("#    interval - The time in between each broadcast in seconds");
                        p.println ("#    prefix - The tag shown before a broadcast");
                        p.println ("#    random - Decide whether the messages should be randomized on reloads (true or false)");
                        p.println ("# -----------------------------------------------------");
                        p.println ("interval=45");
                        p.println ("prefix=&f[&4AutoMsg&f]");
                        p.println ("random=true");
                        p.println ("log-to-console=true");
                        p.println ("# -----------------------------------------------------");
                        p.println ("# Messages:");
                        p.println ("#    Messages must start with msg=");
                        p.println ("#    Messages are fully configurable with color codes by prefixing either with & or $  Example: &aHello $bWorld!");
                        p.println ("#    Messages can be placed on seperate lines by using the $n delimiter  Example: &aHello$n$bWorld!");
                        p.println ("# -----------------------------------------------------");
                        p.println ("msg=&1First&f message in the loaded messages!");
                        p.println ("msg=&2Second&f message in the loaded messages!");
                        p.println ("msg=&3Third&f message in the loaded messages!");

                        p.close();
                        // The defaults just written are read at once.
                        load(sender);


                    } catch (IOException e1) {
                        // When writing fails, no messages are loaded and no broadcast task is
                        // started.
                        log.severe("Error writing file!");
                    }

                }

            }

            public void noPerms(CommandSender sender){
                sender.sendMessage(ChatColor.RED + "You do not have permission for this command.");
            }

            public void reload(CommandSender sender)
            {

                // Senders without automsg.reload get the red refusal instead, and the
                // configuration stays as it was.
                if(sender.hasPermission("automsg.reload")){
                    load(sender);
                }else{
                    noPerms(sender);
                }
            }
        }
