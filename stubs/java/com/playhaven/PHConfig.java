package com.playhaven;

/**
 * Stand-in for the PlayHaven SDK (no content service here): the app's credentials, which a
 * content request needs before it can load.
 */
public class PHConfig {
	public static String token;
	public static String secret;

	private PHConfig() {
	}
}
