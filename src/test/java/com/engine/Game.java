package com.engine;

import com.garvivik.ArcherSaga.ArcherSaga;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import host.AdServer;
import host.Start;
import org.robolectric.Robolectric;

/**
 * Test helper: starts ArcherSaga as Android does, with or without the ad server stand-in, and
 * keeps the lines that the native game prints.
 */
public final class Game {
	public final ArcherSaga activity;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private Game(boolean server) throws Exception {
		// The ad server state must be set before the activity is built, since start-up reads from
		// it.
		if (server)
			AdServer.start();
		else
			AdServer.stop();
		final PrintStream console = System.out;
		// Copies every byte to the buffer for told() and still prints it; autoflush pushes each
		// println through.
		System.setOut(new PrintStream(new java.io.OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				console.write(b);
			}
		}, true));
		activity = Robolectric.buildActivity(ArcherSaga.class).setup().get();
		// Let start-up work finish before the test acts.
		settle();
	}

	public static Game start(boolean server) throws Exception {
		return new Game(server);
	}

	/** Restarts the ad server stand-in on a new root that holds house.zip and these files: path, text, path, text... */
	public static void serve(String... files) throws Exception {
		AdServer.stop();
		File root = Files.createTempDirectory("adserver").toFile();
		String zip = "cfg.adconfig.example/android/ads/res/house.zip";
		new File(root, zip).getParentFile().mkdirs();
		Files.copy(new File("stubs/adserver/" + zip).toPath(), new File(root, zip).toPath());
		// files must hold path and text pairs; an odd count fails on the last missing text.
		for (int i = 0; i < files.length; i += 2) {
			new File(root, files[i]).getParentFile().mkdirs();
			Files.write(new File(root, files[i]).toPath(), files[i + 1].getBytes());
		}
		// The root is passed through a system property and cleared after start, so it does not
		// stay set for later starts.
		System.setProperty("adserver.root", root.getPath());
		AdServer.start();
		System.clearProperty("adserver.root");
	}

	public static void settle() throws InterruptedException {
		Start.settle();
	}

	/** What the game was told so far, one "game: ..." line a call. */
	public synchronized String told() {
		return out.toString();
	}

	public AdMgr admgr() {
		return activity.admgr;
	}
}
