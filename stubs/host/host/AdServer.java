package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the ad servers that the code names under *.example and for the time server that
 * NetworkTimeRunnable asks (no machine here reaches them): a plain HTTP file server on this machine
 * that serves stubs/adserver/<host>/<path> and answers 404 for anything else, each answer with its
 * own Date header, which is all the time lookup reads. The JVM's plain HTTP is pointed at it
 * through the http.proxyHost and http.proxyPort settings, so the URLs in the code stay as written.
 */
public final class AdServer {
	private static ServerSocket server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		final File root = new File(System.getProperty("adserver.root", "stubs/adserver")).getCanonicalFile();
		final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket client = socket.accept();
					new Thread(() -> answer(client, root)).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "AdServer");
		accept.setDaemon(true);
		accept.start();
		server = socket;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
	}

	private static void answer(Socket client, File root) {
		try (Socket c = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			// The method is not read: a HEAD request gets the same answer as a GET, body included,
			// where HTTP sends no body for HEAD.
			String[] request = String.valueOf(in.readLine()).split(" ");
			String host = null;
			for (String h = in.readLine(); h != null && h.length() > 0; h = in.readLine())
				if (h.toLowerCase().startsWith("host:"))
					host = h.substring(5).trim();
			URI uri = URI.create(request.length > 1 ? request[1] : "/");
			if (uri.getHost() != null)
				host = uri.getHost();
			File file = new File(new File(root, String.valueOf(host)), String.valueOf(uri.getPath()));
			boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getPath());
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			OutputStream out = c.getOutputStream();
			out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nDate: "
					+ DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))
					+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
		} catch (IOException | IllegalArgumentException e) {
			// a broken request gets no answer
		}
	}

	public static synchronized void stop() throws IOException {
		if (server == null)
			return;
		server.close();
		server = null;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
