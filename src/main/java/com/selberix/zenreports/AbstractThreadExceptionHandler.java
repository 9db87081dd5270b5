/*
 * Replaces a thread that died from an uncaught throwable. It logs the throwable, asks whichever
 * pool it was built with for a new thread of the same type and formatter, and gives that thread
 * the dead one's name.
 */
package com.selberix.zenreports;

import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;

public class AbstractThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
	private RenderThreadPool pool;
	private ThreadPool threadPool;
	private String threadType;
	private Object formatterImpl;
	BlockingQueue queueFileNameTuples; 
	
	AbstractThreadExceptionHandler(RenderThreadPool pool, 
									String threadType, 
									Object formatterImpl, 
									BlockingQueue queueFileNameTuples) { 
		this.pool = pool;
		this.threadType = threadType;
		this.formatterImpl = formatterImpl;
		this.queueFileNameTuples = queueFileNameTuples;
	}

	/**
	 * With this constructor the queue stays null and uncaughtException uses threadPool.
	 */
	AbstractThreadExceptionHandler(ThreadPool threadPool, String threadType, Object formatterImpl) {
		this.threadPool = threadPool;
		this.threadType = threadType;
		this.formatterImpl = formatterImpl;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	public void uncaughtException(Thread t, Throwable e) {
		QueuingRenderServer.getLogger().log(Level.SEVERE,"Uncaught Exception:",e);		
		
		//recreate the thread and keep the thread name
		Thread thread = threadPool != null ? threadPool.createThread(threadType, formatterImpl) : pool.createThread(threadType, formatterImpl, queueFileNameTuples);
		thread.setName(t.getName());
	}

}
