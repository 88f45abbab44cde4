package com.engine;

import com.garvivik.ArcherSaga.ArcherSaga;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
		if (server)
			AdServer.start();
		else
			AdServer.stop();
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				console.write(b);
			}
		}, true));
		activity = Robolectric.buildActivity(ArcherSaga.class).setup().get();
		settle();
	}

	public static Game start(boolean server) throws Exception {
		return new Game(server);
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
