package com.selberix.zenreports;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;

public class CommThread extends Thread
{
	public static final int GET_COUNT = 1;
	public static final int GET_FILE = 2;	
		
	private ByteBuffer buffer = ByteBuffer.allocate(1024);
	private CommThreadPool poolComm; 
	private SelectionKey key;
	private boolean signalled; //set by serviceChannel(), so a notify() sent before wait() is not lost
	private Object formatterImpl;
	private BlockingQueue queueFileNameTuples; //aynchronous queue
	
	
	CommThread(CommThreadPool pool, BlockingQueue queueFileNameTuples) { 
		poolComm = pool; 
		this.queueFileNameTuples = queueFileNameTuples;
	}
	
	public synchronized void run() {
		
		QueuingRenderServer.getLogger().log(Level.FINE,getName() + " is ready");
		while (true) {
			try {
				while (!signalled) wait(); //wait for a signal (via notify) for this CommThread to wake up in serviceChannel()
			} catch (InterruptedException e) {
				QueuingRenderServer.getLogger().log(Level.SEVERE,"Exception in cleanup thread",e);
				interrupted();
			}
			signalled = false;
			
			QueuingRenderServer.getLogger().log(Level.FINE,getName() + " has been awakened");  //here this CommThread wakes up upon notify()
			try {
				drainChannel(key);   //read the incoming socket data, parse it, put the file names on the queue, and write back to the socket
			} catch (Exception e) {
				QueuingRenderServer.getLogger().log(Level.SEVERE,"Exception in " + getName() + ", closing socket",e);
				try {
					key.channel().close();
				} catch (Exception ex) {
				}
			}
			poolComm.returnWorker(this);
		}
	}
	
	synchronized void serviceChannel(SelectionKey key) {
		this.key = key;
		signalled = true;
		key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
		notify();  //signal this CommThread to wake up and handle the incoming socket data event from the main thread
	}

	protected void drainChannel(SelectionKey key) throws Exception {
		CommState commState = (CommState)key.attachment();
		
		QueuingRenderServer.getLogger().log(Level.FINE,"reading socket");
		
		//TODO:  make this a thread-local buffer
		buffer.clear();
		SocketChannel socketChannel = (SocketChannel) key.channel();
		int count;
		buffer.clear();
		while ((count = socketChannel.read(buffer)) > 0) {
			buffer.flip();
			//each file name is sent as <length>,<name>; four names in order:
			//  xmlfile, xsltfile, pdffile, lockfile
			while (buffer.hasRemaining()) {
				//get the count
				if (commState.state == GET_COUNT) {				
					char c = (char) buffer.get();
					if (c==',') {
						commState.state = GET_FILE;
						commState.filename = "";
						commState.countbyte = Integer.parseInt(commState.incount);
						commState.incount = "";
					} else {
						commState.incount += c;
					}
				} else if (commState.state == GET_FILE) {
					//note: if this "blocks" as expected, (i.e. buffer.hasRemaining() is false at the end of the buffer), 
					// this code will read from the buffer, "filename" will eventually complete, 
					// and it will be added to the queue
					//then this thread will return to the pool, 
					//then it will get rewakened in serviceChannel() (new data is available on the socket), 
					//drainChannel() is called again,
					//but the socket is at its end so we blow out of the outermost while loop, the SelectionKey gets put back to sleep, then blow out of drainChannel()
					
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
						} else if (commState.fileNum == 3) {
							commState.lockfile = commState.filename;
						}
						
						QueuingRenderServer.getLogger().log(Level.FINE,"fileNum=" + commState.fileNum + " filename=" + commState.filename);	
						commState.filename = "";
						commState.fileNum++;
						commState.state = GET_COUNT;
						commState.incount = "";
					}						
				}

				//if there are four file names in fileNames, send them to the queue and reply back via the socket
				if (commState.fileNum > 3) {
					QueuingRenderServer.getLogger().log(Level.FINE,"queuing 4 files");
					commState.fileNum = 0;
					
					queue(commState.xmlfile,commState.xsltfile,commState.pdffile,commState.lockfile);
					
					if (QueuingRenderServer.getLogLevel() >= XEPLogger.LOG_INFO) {
						QueuingRenderServer.getLogger().log(Level.INFO,"xmlfile=" + commState.xmlfile);
						QueuingRenderServer.getLogger().log(Level.INFO,"xsltfile=" + commState.xsltfile);
						QueuingRenderServer.getLogger().log(Level.INFO,"pdffile=" + commState.pdffile);
						QueuingRenderServer.getLogger().log(Level.INFO,"lockfile=" + commState.lockfile);
					}
					byte[] replybytes = {65,'\r','\n'};
					ByteBuffer reply = ByteBuffer.wrap(replybytes);
					while (reply.hasRemaining()) {
						QueuingRenderServer.getLogger().log(Level.FINE, "write reply");
						socketChannel.write(reply);
					}
				}				
			}//end while buffer.hasRemaining
			buffer.clear();
		}//end while count > 0

		if (count < 0) {
			QueuingRenderServer.getLogger().log(Level.FINE,"Close socket");
			socketChannel.close();
			return;
		}
		key.interestOps(key.interestOps() | SelectionKey.OP_READ);
		key.selector().wakeup();
	}
	
	private void queue(String xmlfile, String xsltfile, String pdffile, String lockfile) throws Exception  {
		FileNameTuple tuple = new FileNameTuple();
		tuple.xmlfile = xmlfile;
		tuple.xsltfile = xsltfile;
		tuple.pdffile = pdffile;
		tuple.lockfile = lockfile;
		
		queueFileNameTuples.put(tuple);
	}
}
