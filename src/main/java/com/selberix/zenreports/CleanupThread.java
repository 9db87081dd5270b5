/*
 * Background thread that wakes every howoftenclean milliseconds and acts only while the
 * render-thread counter reads zero. Once enough files have been rendered it runs the formatter's
 * cleanup. After enough cleanups it builds a fresh FormatterImpl and has the owning server
 * recreate its render threads with it. It works against whichever server constructed it, using
 * that server's static counters and trigger threshold.
 */
package com.selberix.zenreports;

import com.renderx.xep.FormatterImpl;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public class CleanupThread extends Thread {
	private long howoftenclean;
	private FormatterImpl xep;
	private int poolSize;
	private String threadtype;
	private BlockingQueue queueFileNameTuples;
	private int cleancount;
	QueuingRenderServer queuingRenderServer;
	RenderServer renderServer;
	Properties options;
	/**
	 * Defaults to the queuing server's counters; the RenderServer constructor replaces both.
	 */
	private AtomicInteger renderThreadCount = QueuingRenderServer.renderThreadCount;
	private AtomicInteger renderedFileCount = QueuingRenderServer.renderedFileCount;
	
	CleanupThread(QueuingRenderServer queuingRenderServer, Properties options, long howoftenclean, FormatterImpl xep, int poolSize, String threadtype, BlockingQueue queueFileNameTuples) {
		this.howoftenclean = howoftenclean;
		this.xep = xep;
		this.poolSize = poolSize;
		this.threadtype = threadtype;
		this.queueFileNameTuples = queueFileNameTuples;
		cleancount = 0;
		this.queuingRenderServer = queuingRenderServer;
		this.options = options;
	}

	CleanupThread(RenderServer renderServer, Properties options, long howoftenclean, FormatterImpl xep, int poolSize, String threadtype) {
		// Delegates with no queuing server and no queue, then swaps in RenderServer's counters.
		this(null, options, howoftenclean, xep, poolSize, threadtype, null);
		this.renderServer = renderServer;
		renderThreadCount = RenderServer.renderThreadCount;
		renderedFileCount = RenderServer.renderedFileCount;
	}

	private long getNumberOfFilesThatTriggersClean() {
		return renderServer != null ? RenderServer.getNumberOfFilesThatTriggersClean() : QueuingRenderServer.getNumberOfFilesThatTriggersClean();
	}
	
	public void run() {
		try {
			while (true) {
				sleep(howoftenclean);

				//only clean while no render is in progress
				synchronized (renderThreadCount) {
					if (renderThreadCount.get() == 0) {
						QueuingRenderServer.getLogger().log(Level.FINE,"cleaning XEP caches");
						// Strictly greater: with a threshold of 100, a count of 101 since the last
						// reset triggers cleanup, and the count restarts at 0.
						if (renderedFileCount.get() > getNumberOfFilesThatTriggersClean()) {
							renderedFileCount.set(0);
							cleancount++;
							QueuingRenderServer.getLogger().log(Level.FINE,"calling xep.cleanup()");
							xep.cleanup();
						}
						// The same threshold bounds cleancount: with 100, the 101st cleanup
						// replaces the formatter. cleancount resets even when building the new
						// formatter throws.
						if (cleancount > getNumberOfFilesThatTriggersClean()) {
							try{
								xep = new FormatterImpl(options);
								QueuingRenderServer.getLogger().log(Level.FINE,"destroy and recreate xep");
								if (renderServer != null) {
									renderServer.recreateFormatterImpl(poolSize, threadtype, xep);
								} else {
									queuingRenderServer.recreateFormatterImpl(poolSize, threadtype, xep, queueFileNameTuples);
								}
							} catch (Exception ex) {
								QueuingRenderServer.getLogger().log(Level.SEVERE,"Exception in cleanup thread",ex);
							}
							cleancount = 0;
						}
					}
				}
			}
		} catch (InterruptedException ex) {
			// An interrupt during sleep ends the thread.
			return;
		}
	}
}
