/*
 * Keeps a list of render threads. initPool interrupts and drops any earlier threads, then starts
 * poolSize new ones from AbstractRenderThread.open, each added to a fresh list. getWorker and
 * returnWorker take a thread from that list and put it back while holding the list's lock.
 */
package com.selberix.zenreports;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class RenderThreadPool {
    List idle = null;

    RenderThreadPool() throws Exception {
    }

    public void initPool(int poolSize,String threadtype,Object formatterImpl,BlockingQueue queueFileNameTuples) {
        // Null only on the first call; later calls come from a rebuild such as
        // recreateFormatterImpl.
        if (idle != null) {
            Iterator<AbstractRenderThread> iter = idle.iterator();
            while (iter.hasNext()) {
                AbstractRenderThread t = iter.next();
                t.interrupt();
            }
            idle.clear();
        }
        
        idle = new LinkedList();
        AbstractRenderThread renderThread;
        for (int i=0;i<poolSize;i++) {
        	renderThread = createThread(threadtype,formatterImpl,queueFileNameTuples);
        	// The name is set after createThread has already started the thread.
        	renderThread.setName("Render Worker" + (i+1));
        }
    }

    public AbstractRenderThread createThread(String threadtype,Object formatterImpl,BlockingQueue queueFileNameTuples) {
    	
        AbstractRenderThread thread = AbstractRenderThread.open(this,threadtype,formatterImpl,queueFileNameTuples);
        thread.start();
        idle.add(thread);
        return thread;
    }

    AbstractRenderThread getWorker() {
        AbstractRenderThread worker = null;

        synchronized (idle) {
            // Returns null when the list is empty.
            if (idle.size() > 0) {
                worker = (AbstractRenderThread) idle.remove(0);
            }
        }
        return worker;
    }

    void returnWorker(AbstractRenderThread worker) {
    	synchronized (idle) {
    		idle.add(worker);
    	}
    }
}
