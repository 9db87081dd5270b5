/*
 * Each test gets one running server, on ports that no other test uses. The constructor finds two
 * free ports, starts the program with its home folder set, and blocks until the program's output
 * announces the render port. The static helpers build requests in the length-prefixed field
 * format, connect with retries, write bytes and read fixed-length replies, and poll a condition.
 * All waits share the WAIT_MS bound. close ends the process.
 */
package com.selberix.zenreports;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts one of the programs as a user would: its own java process on the
 * test class path, on free ports, with its home in a temporary folder.
 */
class ServerProcess implements AutoCloseable {
	/**
	 * The single bound used for polling, connect retries, socket read timeouts and thread joins.
	 */
	static final long WAIT_MS = 30000;
	/**
	 * Absolute paths, because they are passed as file names to another process.
	 */
	static final String XML = resource("report.xml");
	static final String XSLT = resource("report.xsl");
	static final String FOP_CONFIG = resource("fop.xconf");

	final File home;
	final int port;
	final int pingPort;
	final Process process;

	ServerProcess(String program, String... options) throws Exception {
		// Setting user.home to this folder keeps each server's logs apart, and read() and file()
		// look there.
		home = Files.createTempDirectory("zenreports").toFile();
		port = freePort();
		pingPort = freePort();
		List command = java("-Duser.home=" + home, "com.selberix.zenreports." + program,
				"-port", "" + port, "-pingport", "" + pingPort);
		command.addAll(Arrays.asList(options));
		process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(home, "out.txt")).start();
		try {
			waitUntil(() -> read("out.txt").contains("Listening on port " + port));
		} catch (Throwable ex) {
			close();
			throw ex;
		}
	}

	/** A java command on the test class path. */
	static List java(String... args) {
		// The same java binary and class path as the running tests, so the child finds the program
		// classes and test resources.
		List command = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		return command;
	}

	static String resource(String name) {
		return new File("src/test/resources", name).getAbsolutePath();
	}

	static int freePort() throws Exception {
		// Port 0 lets the system choose a port; the socket is closed on return, so the server can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The request's fields in the wire format: byte count, comma, name. */
	static String fields(String... names) {
		String request = "";
		for (String name : names) {
			// Example: fields("ab", "c.xsl") gives "2,ab5,c.xsl"; the count is in bytes of the
			// default charset, not in characters.
			request += name.getBytes().length + "," + name;
		}
		return request;
	}

	static boolean isPdf(File f) throws Exception {
		// Only the "%PDF" header is checked, not whether the document is complete.
		return f.exists() && new String(Files.readAllBytes(f.toPath())).startsWith("%PDF");
	}

	File file(String name) {
		return new File(home, name);
	}

	String read(String name) throws Exception {
		File f = file(name);
		// A file that does not exist yet reads as "", so waitUntil conditions stay false instead
		// of throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	static Socket connect(int port) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MS;
		// Retries every 100 ms, because the server may not be accepting connections yet; after
		// WAIT_MS the last exception is rethrown.
		while (true) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				// A read timeout, so a server that never replies fails the test instead of
				// blocking it.
				socket.setSoTimeout((int) WAIT_MS);
				return socket;
			} catch (Exception ex) {
				if (System.currentTimeMillis() > end) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Sends the bytes and reads a reply of the given length. */
	static String send(Socket socket, String bytes, int replyLength) throws Exception {
		socket.getOutputStream().write(bytes.getBytes());
		socket.getOutputStream().flush();
		InputStream in = socket.getInputStream();
		String reply = "";
		// Reads byte by byte and stops early at end of stream, so a closed connection gives a
		// shorter reply, such as "" when nothing was sent.
		while (reply.length() < replyLength) {
			int c = in.read();
			if (c < 0) {
				break;
			}
			reply += (char) c;
		}
		return reply;
	}

	String request(String... names) throws Exception {
		try (Socket socket = connect(port)) {
			return send(socket, fields(names), 3);
		}
	}

	String ping(String message) throws Exception {
		try (Socket socket = connect(pingPort)) {
			// The reply is the port digits plus three bytes, e.g. 8 bytes for port 50123.
			return send(socket, message, ("" + port).length() + 3);
		}
	}

	/**
	 * Unlike Supplier, holds may throw checked exceptions, which file reads need.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 100 ms and fails with AssertionError after WAIT_MS, so a condition that never
	 * holds fails the test.
	 */
	static void waitUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(100);
		}
	}

	public void close() throws Exception {
		process.destroy();
		// Waiting for the end ensures no server is still running when the next test starts.
		process.waitFor();
	}
}
