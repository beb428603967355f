/*
 * Reads a key=value config of broadcast messages, a prefix, an interval and a shuffle flag, then
 * broadcasts the messages one at a time on a repeating server task. onEnable sets the config path
 * and calls load, which refills the shared messages list and settings before startSchedulers
 * replaces any running task. The task walks currentLine through the list, wrapping to zero and
 * reshuffling when random is set. The automsgreload command reruns load for senders holding the
 * automsg.reload permission. If the file cannot be read, load writes a default config and calls
 * itself again.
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
import org.bukkit.plugin.java.JavaPlugin;

public class AutoMessage extends JavaPlugin{
	
	static final Logger log = Logger.getLogger("Minecraft");
	
	ArrayList<String> messages = new ArrayList<String>();
	
	String mFile;
	/**
	 * Index of the next message to send; load never resets it, so the task clamps it when a reload
	 * leaves the list shorter.
	 */
	int currentLine = 0;
	
	/**
	 * Ticks between broadcasts, set from seconds in load; for example interval=45 gives 900.
	 */
	long interval;
	String prefix;
	boolean random;
	
	public void onEnable() {
		if (getServer().getPluginManager().isPluginEnabled(this)) log.info("[AutoMessage] AutoMessage Enabled!");
		else log.info("[AutoMessage] AutoMessage Disabled!");
		
		mFile = getDataFolder() + File.separator + "config.yml";
		load(getServer().getConsoleSender());
	}
	
	public void startSchedulers() {
		// Cancels this plug-in's earlier task so each reload leaves only one broadcast running.
		getServer().getScheduler().cancelTasks(this);
		
		// The first broadcast comes after 60 ticks, then every interval ticks.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            public void run() {
            	if (messages.isEmpty()) return;
            	if (currentLine >= messages.size()) currentLine = 0;
            	
            	getServer().broadcastMessage(parseMessages(prefix + messages.get(currentLine)));
            	
            	currentLine++;
            	// After the last message the index wraps, and with random on the list is
            	// reshuffled so each pass uses a new order.
            	if (currentLine >= messages.size()) {
            		currentLine = 0;
            		if (random) Collections.shuffle(messages);
            	}
            }
          }, 60L, interval);
	}
	
	public void onDisable() {
		log.info("[AutoMessage] Is disabled.");
	}
	
	public boolean onCommand (CommandSender sender, Command command, String commandLabel, String[] args) {
		String commandName = command.getName().toLowerCase();
		
		if (commandName.equalsIgnoreCase("automsgreload")) {
			reload(sender);
		}
		
		// Returning true for every command keeps Bukkit from printing the usage text.
		return true;
	}
	
	public String parseMessages(String message) {
		// Both & and $ become the section-sign color marker, so "&aHi $bYou" turns into "§aHi
		// §bYou"; any literal & or $ in a message is changed too.
		message = message.replace("&","§");
		message = message.replace("$","§");
		return message;
	}
 
	public void load(CommandSender sender) {
		//Clear messages before reloading them
		messages.clear();
		
		//Load the config
		try {
			Scanner scanner = new Scanner(new FileInputStream(mFile), "UTF-8");
	 
			try {
				while (scanner.hasNextLine()) {
					String eLine = scanner.nextLine();
					// Lines starting with # match no key; a value is all after the first =.
					String[] eSplit = eLine.split("=", 2);
	 
					if (eSplit[0].equalsIgnoreCase("msg")) {
						messages.add(eSplit[1]);
					}
					if (eSplit[0].equalsIgnoreCase("prefix")) {
						// The trailing space separates the prefix from each message.
						prefix = eSplit[1] + " ";
					}
					if (eSplit[0].equalsIgnoreCase("interval")) {
						// seconds to ticks
						interval = Integer.parseInt(eSplit[1]) * 20;
					}
				    if (eSplit[0].equalsIgnoreCase("random")) {
				    	random = Boolean.parseBoolean(eSplit[1]);
				    }
				}
			} finally {
				// These steps sit in finally, so they run even when a config line makes parsing
				// throw.
				scanner.close();
				// The first shuffle happens at load; later ones happen in the task after each full
				// pass.
				if(random) Collections.shuffle(messages);
				sender.sendMessage(parseMessages(prefix + "&aConfig has been reloaded!"));
				startSchedulers();
			}
		}

		//Default config creation
		catch (IOException e) {
			try {
				// Stripping the file name leaves the data folder, which is created so the new file
				// can be written.
				new File(mFile.replace("config.yml", "")).mkdirs();
				FileOutputStream out = new FileOutputStream(mFile);
				PrintStream printer = new PrintStream(out);
		 
				printer.println("# -----------------------------------------------------");
				printer.println("# AutoMessage Configuration File");
				printer.println("# -----------------------------------------------------");
				printer.println("# Configuration: To reload this config do /automsgreload");
				printer.println("#    interval - The time in between each broadcast in seconds");
				printer.println("#    prefix - The tag shown before a broadcast");
				printer.println("#    random - Decide whether the messages should be randomized on reloads (true or false)");
				printer.println("# -----------------------------------------------------");								 
				printer.println("interval=45");
				printer.println("prefix=&f[&4AutoMsg&f]");
				printer.println("random=true");
				printer.println("# -----------------------------------------------------");
				printer.println("# Messages:");
				printer.println("#    Messages must start with msg=");
				printer.println("#    Messages are fully configurable with color codes by prefixing either with & or $  Example: &aHello $bWorld!");
				printer.println("# -----------------------------------------------------");
				printer.println("msg=&1First&f message in the loaded messages!");
				printer.println("msg=&2Second&f message in the loaded messages!");
				printer.println("msg=&3Third&f message in the loaded messages!");
		 
				printer.close();
				// Reading the new defaults also sends the reload notice and starts the task.
				load(sender);
			} catch (IOException e1) {
				log.severe("Error writing file!");
			} 
		}
	}
	
	public void noPerms(CommandSender sender) {
		sender.sendMessage(ChatColor.RED + "You do not have permission for this command.");
	}

	public void reload(CommandSender sender) {
		if(sender.hasPermission("automsg.reload")) load(sender);
		else noPerms(sender);	
	}
}
