package com.selberix.zenreports;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Simple worker thread pool
 */

public class ThreadPool {

	List idle; // initPool fills this with workers

	ThreadPool() throws Exception {

	}

	public void initPool(int poolSize, String threadtype, Object formatterImpl) {

		if (idle != null) {
			for (Iterator<AbstractThread> iter = idle.iterator(); iter.hasNext();) {
				AbstractThread thread = iter.next();
				thread.interrupt();
			}
			idle.clear();
		}
		idle = new LinkedList();
		for (int i = 0; i < poolSize; i++) {
			AbstractThread thread = createThread(threadtype, formatterImpl);
			thread.setName("Worker" + (i + 1)); // start numbering at 1
		}
	}

	public AbstractThread createThread(String threadtype, Object formatterImpl) {
		AbstractThread thread = AbstractThread.open(this, threadtype,
				formatterImpl);
		thread.start();
		idle.add(thread);
		return thread;
	}

	/**
	 * Find an idle worker thread, if any. Could return null.
	 */
	AbstractThread getWorker() {
		AbstractThread worker = null;
		synchronized (idle) {
			if (idle.size() > 0) {
				worker = (AbstractThread) idle.remove(0);
			}
		}
		return (worker);
	}

	/**
	 * Called by the worker thread to return itself to the idle pool.
	 */
	void returnWorker(AbstractThread worker) {
		synchronized (idle) {
			idle.add(worker);
		}

	}

}
