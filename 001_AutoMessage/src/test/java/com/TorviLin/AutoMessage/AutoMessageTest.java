/*
 * Drives the AutoMessage plug-in through a scripted server whose console, player and error output
 * all land in one buffer. Each test writes a config, starts or reloads, advances ticks by hand and
 * compares what was printed. start must come before reload, dispatch or ticks, and output() drains
 * the buffer between checks.
 */
package com.TorviLin.AutoMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the plug-in in the stand-in server, loaded by its plugin.yml, with ticks advanced by hand.
public class AutoMessageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Stack traces from commands and tasks also print here, so an empty drain means nothing failed
	 * either.
	 */
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	Server server;

	File config() {
		// The server puts the data folder under the plug-in's plugin.yml name, so this path holds
		// only while that name is AutoMessage.
		return new File(folder.getRoot(), "AutoMessage/config.yml");
	}

	void write(String text) throws Exception {
		// Tests may write before start, when no folder exists yet.
		config().getParentFile().mkdirs();
		Files.writeString(config().toPath(), text);
	}

	// Reloads from this config; the answer is dropped.
	void reload(String config) throws Exception {
		write(config);
		server.dispatch("automsgreload");
		output();
	}

	// Starts the server; what its start printed is dropped.
	void start() throws Exception {
		// UTF-8 on both ends keeps '§' intact.
		server = new Server(new PrintStream(bytes, true, "UTF-8"), folder.getRoot());
		server.load(getClass().getClassLoader());
		output();
	}

	String output() {
		String text = bytes.toString(StandardCharsets.UTF_8);
		bytes.reset();
		return text;
	}

	void ticks(int count) {
		for (int i = 0; i < count; i++) server.getScheduler().tick();
	}

	@Test
	public void firstStartWritesTheDefaultConfig() throws Exception {
		start();
		String text = Files.readString(config().toPath());
		// The leading newline requires interval to start a line after some earlier content.
		assertTrue(text.contains("\ninterval=45\nprefix=&f[&4AutoMsg&f]\nrandom=true\n"));
		assertTrue(text.contains("\nmsg=&3Third&f message in the loaded messages!\n"));
	}

	@Test
	public void reloadReadsTheEditedConfigAndAnswers() throws Exception {
		start();
		write("interval=2\nprefix=&f[$4A=1]\nrandom=false\nmsg=&a2+2=4\n");
		server.dispatch("automsgreload");
		// The answer already uses the new prefix, with '&' and '$' codes both turned into '§'.
		assertEquals("§f[§4A=1] §aConfig has been reloaded!\n", output());
		ticks(60);
		assertEquals("§f[§4A=1] §a2+2=4\n", output());
		ticks(39);
		assertEquals("", output());
		// With interval=2 the first message comes within 60 ticks and then one every 40, so 39
		// further ticks are silent and the 40th sends.
		ticks(1);
		assertEquals("§f[§4A=1] §a2+2=4\n", output());
	}

	@Test
	public void broadcastsInTurnWithOneBroadcasterAfterReloads() throws Exception {
		write("interval=1\nprefix=[A]\nrandom=false\nmsg=one\nmsg=two\nmsg=three\n");
		start();
		ticks(59);
		assertEquals("", output());
		ticks(101);
		// With interval=1 messages fall on ticks 60, 80, …, 160: six lines, wrapping after
		// "three".
		assertEquals("[A] one\n[A] two\n[A] three\n[A] one\n[A] two\n[A] three\n", output());
		// Another plug-in's task outlives the reloads.
		int[] runs = {0};
		server.getScheduler().scheduleSyncRepeatingTask(new JavaPlugin() {}, () -> runs[0]++, 1, 1);
		reload("interval=1\nprefix=[A]\nrandom=true\nmsg=one\nmsg=two\nmsg=three\n");
		reload("interval=1\nprefix=[A]\nrandom=true\nmsg=one\nmsg=two\nmsg=three\n");
		ticks(160);
		// One broadcaster, each pass of a random order sending each message once.
		String[] lines = output().split("\n");
		assertEquals(6, lines.length);
		// Its period of 1 runs it every tick, so a count of 160 shows the reloads cancelled only
		// the plug-in's own tasks.
		assertEquals(160, runs[0]);
		for (int pass = 0; pass < 6; pass += 3) {
			String[] sorted = Arrays.copyOfRange(lines, pass, pass + 3);
			Arrays.sort(sorted);
			assertEquals("[[A] one, [A] three, [A] two]", Arrays.toString(sorted));
		}
	}

	@Test
	public void playerWithoutPermissionIsRefused() throws Exception {
		write("interval=1\nprefix=[A]\nrandom=false\nmsg=one\n");
		start();
		server.dispatch("join Steve");
		// The changed prefix would show if the refused command had reloaded anyway.
		write("interval=1\nprefix=[B]\nrandom=false\nmsg=two\n");
		server.dispatch("Steve: /automsgreload");
		assertEquals("Steve: §cYou do not have permission for this command.\n", output());
		ticks(60);
		assertEquals("[A] one\nSteve: [A] one\n", output());
	}

	@Test
	public void reloadToFewerOrNoMessagesGoesOn() throws Exception {
		write("interval=1\nprefix=[A]\nrandom=false\nmsg=one\nmsg=two\nmsg=three\n");
		start();
		ticks(80);
		reload("interval=1\nprefix=[A]\nrandom=false\nmsg=one\nmsg=two\n");
		ticks(80);
		// The shorter list starts again at "one", although "three" would have been next.
		assertEquals("[A] one\n[A] two\n", output());
		reload("interval=1\nprefix=[A]\nrandom=false\n");
		ticks(80);
		assertEquals("", output());
	}
}
