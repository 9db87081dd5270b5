/*
 * Runs the queuing server as its own process, sends requests whose length-prefixed fields name an
 * XML file, a stylesheet, a PDF and a lock file, and checks each reply and the files that appear
 * later. The three-byte reply "A\r\n" arrives before rendering, so each test polls for the lock
 * file with waitUntil and only then checks the PDF. The last test builds the communication and
 * render pools in this JVM, around the queue the comm pool owns. It kills a render worker and
 * checks that the replacement still takes work from that queue.
 */
package com.selberix.zenreports;

import static com.selberix.zenreports.ServerProcess.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;

import org.apache.fop.apps.FopFactory;
import org.junit.Test;

public class QueuingRenderServerTest {

	@Test
	public void fopAnswersAtOnceThenRendersAndCreatesTheLockFile() throws Exception {
		try (ServerProcess server = new ServerProcess("QueuingRenderServer", "-render", "FOP",
				"-fop-config-file", FOP_CONFIG); Socket socket = connect(server.port)) {
			String first = fields(XML, XSLT, server.file("a.pdf").getPath(), server.file("a.lock").getPath());
			String second = fields(XML, XSLT, server.file("b.pdf").getPath(), server.file("b.lock").getPath());
			// send returns as soon as three bytes arrive, so this proves only that the first
			// request was accepted, not that it was rendered.
			assertEquals("A\r\n", send(socket, first, 3));
			// the second request comes in two pieces on the same connection
			socket.getOutputStream().write(second.substring(0, 20).getBytes());
			// The pause lets the first 20 bytes reach the server on their own, so it must keep a
			// partial request and join it with the rest that follows.
			Thread.sleep(300);
			assertEquals("A\r\n", send(socket, second.substring(20), 3));
			// Both requests are already answered, so only their lock files show that rendering
			// finished; PDFs are checked after both exist.
			waitUntil(() -> server.file("a.lock").exists() && server.file("b.lock").exists());
			assertTrue(isPdf(server.file("a.pdf")) && isPdf(server.file("b.pdf")));
		}
	}

	@Test
	public void xepCleanupRebuildsFormatterAndPoolThatKeepServingTheQueue() throws Exception {
		try (ServerProcess server = new ServerProcess("QueuingRenderServer", "-loglevel", "4",
				"-howoftenclean", "200", "-numbeforeclean", "0", "-numrenderthreads", "2")) {
			assertEquals("A\r\n", server.request(XML, XSLT, server.file("a.pdf").getPath(), server.file("a.lock").getPath()));
			// The server reports the cleanup only in its log, so the test polls the log file
			// before sending the second request to the rebuilt pool.
			waitUntil(() -> server.read("queuingrenderserver.log.0").contains("destroy and recreate xep"));
			assertEquals("A\r\n", server.request(XML, XSLT, server.file("b.pdf").getPath(), server.file("b.lock").getPath()));
			waitUntil(() -> server.file("b.lock").exists());
			assertTrue(isPdf(server.file("a.pdf")) && isPdf(server.file("b.pdf")));
			assertTrue(server.read("queuingrenderserver.log.0").contains("Formatting started"));
		}
	}

	@Test
	public void missingXmlIsLoggedAndAnsweredAndTheNextRequestRendered() throws Exception {
		try (ServerProcess server = new ServerProcess("QueuingRenderServer", "-numrenderthreads", "1")) {
			String missing = server.file("missing.xml").getPath();
			// A request naming a missing XML file is still answered "A\r\n", since the reply comes
			// before the file is read.
			assertEquals("A\r\n", server.request(missing, XSLT, server.file("a.pdf").getPath(), server.file("a.lock").getPath()));
			assertEquals("A\r\n", server.request(XML, XSLT, server.file("b.pdf").getPath(), server.file("b.lock").getPath()));
			waitUntil(() -> server.file("b.lock").exists());
			assertTrue(isPdf(server.file("b.pdf")));
			// No lock file for the failed request shows that the lock is written only after a
			// successful render.
			assertFalse(server.file("a.lock").exists());
			String log = server.read("queuingrenderserver.log.0");
			assertTrue(log.contains("<level>SEVERE</level>") && log.contains("missing.xml"));
		}
	}

	/**
	 * Twice WAIT_MS leaves room for the worker join and the lock-file wait, each bounded by
	 * WAIT_MS.
	 */
	@Test(timeout = 2 * WAIT_MS)
	public void deadRenderWorkerIsReplacedUnderItsNameAndTakesFromTheQueue() throws Exception {
		File home = Files.createTempDirectory("zenreports").toFile();
		CommThreadPool commPool = new CommThreadPool(1, 10);
		// The render pool is given the comm pool's own queue, so a tuple put here reaches
		// whichever render worker is alive.
		BlockingQueue queue = commPool.getQueueFileNameTuples();
		RenderThreadPool pool = new RenderThreadPool();
		pool.initPool(1, AbstractRenderThread.FOP, FopFactory.newInstance(), queue);
		AbstractRenderThread worker = pool.getWorker();
		Thread.UncaughtExceptionHandler handler = worker.getUncaughtExceptionHandler();
		// The worker is stopped and joined first, so only the replacement can take the tuple
		// queued below.
		worker.interrupt();
		worker.join(WAIT_MS);

		// The handler is called directly with an Error to act out the worker's death without
		// relying on a real crash.
		handler.uncaughtException(worker, new Error("worker died"));

		AbstractRenderThread replacement = pool.getWorker();
		// The replacement keeps the dead worker's name.
		assertEquals("Render Worker1", replacement.getName());
		assertTrue(replacement.isAlive());
		FileNameTuple tuple = new FileNameTuple();
		tuple.xmlfile = XML;
		tuple.xsltfile = XSLT;
		tuple.pdffile = new File(home, "a.pdf").getPath();
		tuple.lockfile = new File(home, "a.lock").getPath();
		// put places the tuple straight on the queue; the lock file appearing proves the
		// replacement took and rendered it.
		queue.put(tuple);
		waitUntil(() -> new File(home, "a.lock").exists());
		assertTrue(isPdf(new File(home, "a.pdf")));
	}
}
