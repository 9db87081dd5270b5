/*
 * Worker threads that take file-name tuples from a shared blocking queue, render each one through
 * a subclass's transform(), then create the tuple's lockfile to mark completion before handing
 * themselves back to the pool. open() picks the subclass from the type string and wires in the
 * pool, the formatter object, the queue and an uncaught-exception handler built from the same
 * arguments, so a replacement thread matches the one it replaces. Each thread loops in run(),
 * blocking on take until work arrives.
 */
package com.selberix.zenreports;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;

public abstract class AbstractRenderThread extends Thread
{
	private final int GET_COUNT = 1;
	private final int GET_FILE = 2;	
	public static final String XEP = "XEP";
	public static final String FOP = "FOP";
	private String xmlfile = "";
	private String xsltfile = "";
	private String pdffile ="";
	private RenderThreadPool pool;
	private Object formatterImpl;
	private BlockingQueue queueFileNameTuples; //asynchronous queue
	
	private int fileNum = 0;
	private String incount = "";
	private int state = GET_COUNT;				
	private String filename = "";	


	private ByteBuffer buffer = ByteBuffer.allocate(1024);

	/**
	 * Maps "XEP" to XEPRenderThread and "FOP" to FOPRenderThread.
	 */
	public static AbstractRenderThread open(RenderThreadPool renderThreadPool, 
											String threadType, 
											Object formatterImpl,
											BlockingQueue queueFileNameTuples) {	
		AbstractRenderThread renderThread = null;
		
		if (threadType.equals(XEP)) {
			renderThread = new XEPRenderThread();
		} else if (threadType.equals(FOP)) {
			renderThread = new FOPRenderThread();
		}
		
        if (renderThread != null) {
            renderThread.pool = renderThreadPool;
            renderThread.formatterImpl = formatterImpl;
        }
        
        renderThread.queueFileNameTuples = queueFileNameTuples;
        
        //set up exception handler here:
        renderThread.setUncaughtExceptionHandler(new AbstractThreadExceptionHandler(renderThreadPool, threadType, formatterImpl, queueFileNameTuples));
        return renderThread;	
	}
		
	public void run() {

		QueuingRenderServer.getLogger().log(Level.FINE, getName() + " is ready");
			
		FileNameTuple fileNameTuple = null;
		
		while (true) {
			try {
				// Blocks until a tuple is queued; an interrupt here returns from run and ends the
				// thread without returning it to the pool.
				fileNameTuple = (FileNameTuple) queueFileNameTuples.take();  //potential InterruptedException
			} catch (InterruptedException e) {
				return;
			}
				
			QueuingRenderServer.getLogger().log(Level.FINE, getName() + " has been awakened"); 
			
			//transform, then write to the lockfile, then return to the pool
			//don't return if a fatal error occurs
			try {
				render(fileNameTuple);  
			} catch (Exception e) {
				QueuingRenderServer.getLogger().log(Level.SEVERE,"Exception in thread",e);
			}
			//		exception handler takes care of re-making this thread if it fails			
			pool.returnWorker(this);
		}
	}
		
	protected void render(FileNameTuple fileNameTuple) throws Exception {
		
		// A null tuple renders nothing and creates no lockfile.
		if (fileNameTuple==null) return;

		transform(fileNameTuple.xmlfile,fileNameTuple.xsltfile,fileNameTuple.pdffile,formatterImpl);

		QueuingRenderServer.getLogger().log(Level.INFO,"creating lockfile="+fileNameTuple.lockfile);
				
		//this is where the reply really happens
		//render()knows enough to do this all itself
		String lockfilename = fileNameTuple.lockfile;
				
		// When os.name is OpenVMS, the lockfile name goes through the same convertToVMS path
		// rewrite that FOPRenderThread applies to its render files.
		if (System.getProperty("os.name").equals("OpenVMS")) {
			lockfilename = FOPRenderThread.convertToVMS(lockfilename);
		}
				
		File f = new File(lockfilename);
		// The lockfile is created only after transform returns, so its appearance marks the output
		// as finished; an existing lockfile is left untouched.
		if (!f.exists()) {
			f.createNewFile();
			QueuingRenderServer.getLogger().log(Level.INFO,"created lockfile="+fileNameTuple.lockfile);
		}
	}		

	/**
	 * The formatter object's type depends on the subclass; FOPRenderThread, for example, casts it
	 * to FopFactory.
	 */
	public abstract void transform(String xmlfile, String xsltfile, String pdffile, Object formatterImpl) throws Exception;
}
