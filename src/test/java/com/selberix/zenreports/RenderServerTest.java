/*
 * Tests the non-queuing server, which renders a three-field request (XML, stylesheet, PDF) before
 * it replies. Because of that, each PDF can be checked as soon as the reply arrives, with no
 * polling. Most tests start the server as a separate process through ServerProcess. The
 * dead-worker test runs RenderServer.run on a thread in this JVM so it can reach the pool
 * directly. The last test calls the static path converter with no server at all.
 */
package com.selberix.zenreports;

import static com.selberix.zenreports.ServerProcess.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RenderServerTest {

	@Test
	public void fopRendersEachRequestBeforeAnswering() throws Exception {
		try (ServerProcess server = new ServerProcess("RenderServer", "-render", "FOP", "-numthreads", "1",
				"-fop-config-file", FOP_CONFIG); Socket socket = connect(server.port)) {
			assertEquals("A\r\n", send(socket, fields(XML, XSLT, server.file("a.pdf").getPath()), 3));
			// The reply arrives only after rendering, so the file must already be complete here.
			assertTrue(isPdf(server.file("a.pdf")));
			assertEquals("A\r\n", send(socket, fields(XML, XSLT, server.file("b.pdf").getPath()), 3));
			assertTrue(isPdf(server.file("b.pdf")));
		}
	}

	@Test
	public void xepCleanupRebuildsFormatterAndPoolThatKeepServing() throws Exception {
		try (ServerProcess server = new ServerProcess("RenderServer", "-loglevel", "4", "-numthreads", "1",
				"-howoftenclean", "200", "-numbeforeclean", "0")) {
			assertEquals("A\r\n", server.request(XML, XSLT, server.file("a.pdf").getPath()));
			assertTrue(isPdf(server.file("a.pdf")));
			// each rebuilt pool starts a new worker, which logs that it is ready
			waitUntil(() -> server.read("renderserver.log.0").split(" is ready").length > 2);
			assertEquals("A\r\n", server.request(XML, XSLT, server.file("b.pdf").getPath()));
			assertTrue(isPdf(server.file("b.pdf")));
		}
	}

	@Test
	public void pingNamesTheRenderPortAndXEndsEitherProgram() throws Exception {
		for (String program : new String[] { "RenderServer", "QueuingRenderServer" }) {
			try (ServerProcess server = new ServerProcess(program, "-render", "FOP")) {
				// The ping reply is the render port followed by ",1\n", and ping reads exactly
				// that many bytes.
				assertEquals(server.port + ",1\n", server.ping("are you there"));
				// "X" is answered like any other ping, and the process must then end by itself
				// with exit code 0.
				assertEquals(server.port + ",1\n", server.ping("X"));
				assertTrue(server.process.waitFor(WAIT_MS, TimeUnit.MILLISECONDS));
				assertEquals(0, server.process.exitValue());
			}
		}
	}

	@Test
	public void missingXsltIsAnsweredBadLengthClosedAndTheNextRequestRendered() throws Exception {
		try (ServerProcess server = new ServerProcess("RenderServer", "-render", "FOP", "-numthreads", "1")) {
			// A missing stylesheet is still answered "A\r\n"; the failure shows only in the log.
			assertEquals("A\r\n", server.request(XML, server.file("missing.xsl").getPath(), server.file("a.pdf").getPath()));
			try (Socket socket = connect(server.port)) {
				// Five seconds instead of the thirty set by connect, so a connection left open
				// fails the test quickly with a timeout.
				socket.setSoTimeout(5000);
				// The field length "ab" is not a number; send returns "" only when the server
				// closes the stream before sending any byte.
				assertEquals("", send(socket, "ab,x", 3)); // closed, not left hanging
			}
			assertEquals("A\r\n", server.request(XML, XSLT, server.file("b.pdf").getPath()));
			assertTrue(isPdf(server.file("b.pdf")));
			String log = server.read("renderserver.log.0");
			assertTrue(log.contains("<level>SEVERE</level>") && log.contains("missing.xsl"));
		}
	}

	@Test(timeout = 2 * WAIT_MS)
	public void deadWorkerIsReplacedUnderItsNameAndServesTheNextRequest() throws Exception {
		int port = freePort();
		File home = Files.createTempDirectory("zenreports").toFile();
		RenderServer server = new RenderServer();
		// The server runs in this JVM so its pool can be reached; the thread is a daemon so it
		// cannot keep the JVM alive, and its exceptions are dropped.
		Thread main = new Thread(() -> {
			try {
				server.run(new String[] { "-render", "FOP", "-numthreads", "1", "-port", "" + port });
			} catch (Exception ex) {
			}
		});
		main.setDaemon(true);
		main.start();
		// go() takes the port once the pool is made and named
		waitUntil(() -> RenderServer.getPortNumber() == port);
		AbstractThread worker = server.pool.getWorker();
		Thread.UncaughtExceptionHandler handler = worker.getUncaughtExceptionHandler();
		worker.interrupt();
		worker.join(WAIT_MS);

		handler.uncaughtException(worker, new Error("worker died"));

		// The replacement is taken from the idle list, where a new worker waits for work.
		AbstractThread replacement = (AbstractThread) server.pool.idle.get(0);
		assertEquals("Worker1", replacement.getName());
		// WAITING means the replacement is blocked, waiting for work, before the request is sent.
		waitUntil(() -> replacement.getState() == Thread.State.WAITING);
		try (Socket socket = connect(port)) {
			assertEquals("A\r\n", send(socket, fields(XML, XSLT, new File(home, "a.pdf").getPath()), 3));
		}
		assertTrue(isPdf(new File(home, "a.pdf")));
	}

	@Test
	public void helpPrintsTheOptionsAndExits() throws Exception {
		for (String program : new String[] { "RenderServer", "QueuingRenderServer" }) {
			// The -h run gets no ports or home folder, because it must only print the options and
			// exit.
			Process process = new ProcessBuilder(java("com.selberix.zenreports." + program, "-h"))
					.redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes());
			assertTrue(process.waitFor(WAIT_MS, TimeUnit.MILLISECONDS));
			assertEquals(0, process.exitValue());
			assertTrue(output.contains("-render <FOP|XEP>") && output.contains("-pingport nnnn"));
		}
	}

	@Test
	public void convertToVMSTurnsAVMSFileSpecificationIntoAPath() {
		// Example: the device "DKA0:" becomes "/DKA0", each dot-separated name in the brackets
		// becomes a path segment, and the file name is kept as is.
		assertEquals("/DKA0/REPORTS/Q1/SALES.PDF", FOPRenderThread.convertToVMS("DKA0:[REPORTS.Q1]SALES.PDF"));
	}
}
