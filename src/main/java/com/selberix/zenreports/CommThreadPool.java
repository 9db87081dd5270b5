package com.selberix.zenreports;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class CommThreadPool
{
	private List idle;
	private BlockingQueue queueFileNameTuples;  //aynchronous queue 

 	CommThreadPool(int poolSize, int queueSize) throws Exception {
		idle = new LinkedList();
		queueFileNameTuples = new ArrayBlockingQueue(queueSize);  //creates async queue of specified size; shared with the CommThreads
	}
 	
 	//creates and starts the worker threads; called separately from the constructor
 	public void initPool(int poolSize) {
 		for (int j = 0; j < poolSize; j++) {
 			CommThread thread = new CommThread(this, queueFileNameTuples);
 			thread.setName("Comm Worker" + (j+1));
 			thread.start();
 			idle.add(thread); 
 		}
 	}
	
 	public BlockingQueue getQueueFileNameTuples() {
 		return queueFileNameTuples;
 	}
 	
	CommThread getWorker() {
		CommThread worker = null;
		synchronized(idle) {
			if (idle.size() > 0) {
				worker = (CommThread) idle.remove(0);
			}
		}
		return(worker);
	}

	void returnWorker(CommThread worker) {
		synchronized(idle) {
			idle.add(worker);
		}
	}
}
