/*
 * Holds a fixed set of started PingThreads, with idle ones kept in FIFO order. getWorker removes
 * the head, or returns null when all are busy, and returnWorker appends a worker back; both lock
 * the list.
 */
package com.selberix.zenreports;

import java.util.LinkedList;
import java.util.List;

public class PingThreadPool
{
	List idle;

	PingThreadPool()
	{
		idle = new LinkedList();
	}

 	public void initPool(int poolSize)
 	{
 		for (int j = 0; j < poolSize; j++)
 		{
 			PingThread thread = new PingThread(this);
 			thread.setName("Ping Worker" + (j+1));
 			thread.start();
 			idle.add(thread); 
 		}
 	}

	PingThread getWorker()
	{
		PingThread worker = null;
		synchronized(idle)
		{
			if (idle.size() > 0)
				worker = (PingThread) idle.remove(0);
		}
		return(worker);
	}

	void returnWorker(PingThread worker)
	{
		synchronized(idle)
		{
			idle.add(worker);
		}
	}
}
