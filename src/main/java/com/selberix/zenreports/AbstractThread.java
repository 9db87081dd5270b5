package com.selberix.zenreports;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

public abstract class AbstractThread extends Thread {

	public static final int GET_COUNT = 1;
	public static int GET_FILE = 2;
	public static final String XEP = "XEP";
	public static final String FOP = "FOP";
	private ByteBuffer buffer = ByteBuffer.allocate(1024);
	private ThreadPool pool;
	private SelectionKey key;
	private boolean signalled; // set by serviceChannel(), so a notify() sent before wait() is not lost
	Object formatterImpl;

	/**
	 * Create the requested type of thread.
	 * 
	 * @param pool
	 *            The pool the thread returns itself to
	 * @param threadType
	 *            The transformer to be used (FOP or XEP)
	 * @param formatterImpl
	 *            The formatter handed to the transformer
	 * @return AbstractThread subclass instance, or null for an unknown type.
	 */
	public static AbstractThread open(ThreadPool pool, String threadType,
			Object formatterImpl) {
		AbstractThread thread = null;
		if (threadType.equals(XEP)) {
			thread = new XEPThread();
		} else if (threadType.equals(FOP)) {
			thread = new FOPThread();
		}
		if (thread != null) {
			thread.setUncaughtExceptionHandler(new AbstractThreadExceptionHandler(
					pool, threadType, formatterImpl));
			thread.pool = pool;
			thread.formatterImpl = formatterImpl;
		}
		return thread;
	}

	/**
	 * Worker threads spend most of their time idle, waiting for a change to
	 * service their SelectionKey.
	 */
	public synchronized void run() {
		RenderServer.getLogger().log(Level.FINE, getName() + " is ready");

		while (true) { // loop indefinitely
			try {
				while (!signalled) wait();
			} catch (InterruptedException e) {
				try {
					key.channel().close();
				} catch (Exception ex) {
				} finally {
					return; // end our execution
				}
			}
			signalled = false;
			RenderServer.getLogger().log(Level.FINE, getName() + " has been awakened");
			try {
				drainChannel(key);
			} catch (Exception e) {
				RenderServer.getLogger().log(Level.SEVERE, "Exception in " + getName() + ", closing socket", e);
				try {
					key.channel().close();
				} catch (Exception ex) {
				}
			}
			pool.returnWorker(this); // return to thread pool
		}
	}

	/**
	 * Hands a key to this worker and wakes it. Synchronized so that the key is
	 * set and notify() is called while holding the worker's monitor.
	 * 
	 * @param key
	 *            The SelectionKey to be serviced.
	 */
	synchronized void serviceChannel(SelectionKey key) {
		this.key = key; // pass data to worker
		signalled = true;
		// Clear interest ops to keep selector from firing constantly.
		// The worker thread will reset them to interested when it
		// is done with its task
		key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
		notify(); // awaken
	}

	/**
	 * Reads the request from the channel: for each of the xml, xslt and pdf
	 * file names a byte count, a comma and the name itself. Once all three
	 * are read, the transform is run and a short reply is written back.
	 */
	protected void drainChannel(SelectionKey key) throws Exception {
		CommState commState = (CommState) key.attachment();

		RenderServer.getLogger().log(Level.FINE, "reading socket");

		buffer.clear();
		SocketChannel socketChannel = (SocketChannel) key.channel();
		int count;
		buffer.clear(); // make buffer empty
		// Loop while data is available; channel is non-blocking
		while ((count = socketChannel.read(buffer)) > 0) {
			buffer.flip(); // make buffer readable
			while (buffer.hasRemaining()) {

				if (commState.state == GET_COUNT) {
					char c = (char) buffer.get();
					if (c == ',') {
						commState.state = GET_FILE;
						commState.filename = "";
						commState.countbyte = Integer
								.parseInt(commState.incount);
						commState.incount = "";
					} else {
						commState.incount += c;
					}
				} else if (commState.state == GET_FILE) {
					char c = (char) buffer.get();
					commState.filename += c;
					commState.countbyte--;
					if (commState.countbyte == 0) {
						if (commState.fileNum == 0) {
							commState.xmlfile = commState.filename;
						} else if (commState.fileNum == 1) {
							commState.xsltfile = commState.filename;
						} else if (commState.fileNum == 2) {
							commState.pdffile = commState.filename;
						}
						commState.filename = "";
						commState.fileNum++;
						commState.state = GET_COUNT;
						commState.incount = "";
					}
				}
				// all three file names have been received
				if (commState.fileNum > 2) {
					commState.fileNum = 0;
					// start work here
					transform(commState.xmlfile, commState.xsltfile,
							commState.pdffile, formatterImpl);

					if (RenderServer.getLogLevel() >= XEPLogger.LOG_INFO) {
						RenderServer.getLogger().log(Level.INFO, "xmlfile=" + commState.xmlfile);
						RenderServer.getLogger().log(Level.INFO, "xsltfile=" + commState.xsltfile);
						RenderServer.getLogger().log(Level.INFO, "pdffile=" + commState.pdffile);
					}

					// replybytes
					byte[] replybytes = { 65, 13, 10 };
					ByteBuffer reply = ByteBuffer.wrap(replybytes);
					while (reply.hasRemaining()) {
						RenderServer.getLogger().log(Level.FINE, "write reply");
						socketChannel.write(reply);
					}
				}
			}
			buffer.clear();
		}

		if (count < 0) {
			// Close channel on EOF, invalidates the key
			RenderServer.getLogger().log(Level.FINE, "Close socket");
			socketChannel.close();
			return;
		}

		// Resume interest in OP_READ
		key.interestOps(key.interestOps() | SelectionKey.OP_READ);
		// wake the selector so the new interest set takes effect
		key.selector().wakeup();
	}

	public SelectionKey getKey() {
		return this.key;
	}

	/**
	 * Subclasses must implement this method to do the actual work of
	 * transforming to PDF.
	 * 
	 * @param xmlfile
	 *            XML input file name
	 * @param xsltfile
	 *            XSLT stylesheet file name
	 * @param pdffile
	 *            PDF output file name
	 * @param formatterImpl
	 *            The formatter to render with
	 */
	public abstract void transform(String xmlfile, String xsltfile,
			String pdffile, Object formatterImpl) throws Exception;
}
