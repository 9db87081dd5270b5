package com.selberix.zenreports;

import com.renderx.xep.FormatterImpl;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;

public class CleanupThread extends Thread {
	private long howoftenclean;
	private FormatterImpl xep;
	private int poolSize;
	private String threadtype;
	private BlockingQueue queueFileNameTuples;
	private int cleancount;
	QueuingRenderServer queuingRenderServer;
	Properties options;
	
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
	
	public void run() {
		try {
			while (true) {
				sleep(howoftenclean);

				//only clean while no render is in progress
				synchronized (queuingRenderServer.renderThreadCount) {
					if (queuingRenderServer.renderThreadCount.get() == 0) {
						QueuingRenderServer.getLogger().log(Level.FINE,"cleaning XEP caches");
						if (queuingRenderServer.renderedFileCount.get() > queuingRenderServer.getNumberOfFilesThatTriggersClean()) {
							queuingRenderServer.renderedFileCount.set(0);
							cleancount++;
							QueuingRenderServer.getLogger().log(Level.FINE,"calling xep.cleanup()");
							xep.cleanup();
						}
						if (cleancount > QueuingRenderServer.getNumberOfFilesThatTriggersClean()) {
							try{
								xep = new FormatterImpl(options);
								QueuingRenderServer.getLogger().log(Level.FINE,"destroy and recreate xep");
								queuingRenderServer.recreateFormatterImpl(poolSize, threadtype, xep, queueFileNameTuples);
							} catch (Exception ex) {
								QueuingRenderServer.getLogger().log(Level.SEVERE,"Exception in cleanup thread",ex);
							}
							cleancount = 0;
						}
					}
				}
			}
		} catch (InterruptedException ex) {
			return;
		}
	}
}
