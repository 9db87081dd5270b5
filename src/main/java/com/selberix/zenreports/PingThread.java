package com.selberix.zenreports;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

public class PingThread extends Thread {
	private ByteBuffer buffer = ByteBuffer.allocate(1024);
	private PingThreadPool pool;
	private SelectionKey key;
	private boolean signalled; //set by serviceChannel(), so a notify() sent before wait() is not lost
	
	public PingThread (PingThreadPool pool) {
		this.pool = pool;
	}
	
	public synchronized void run() {
		
		QueuingRenderServer.getLogger().log(Level.FINE,getName() + " is ready");
		while (true) {
			try {
				while (!signalled) wait(); //wait for a signal (via notify) for this Ping thread to wake up in serviceChannel()
			} catch (InterruptedException e) {
				QueuingRenderServer.getLogger().log(Level.SEVERE,"Interrupt exception in Ping thread",e);
				interrupted();
			}
			signalled = false;
			
			QueuingRenderServer.getLogger().log(Level.FINE,getName() + " has been awakened");  //here this Ping thread wakes up upon notify()
			
			try {
				drainChannel(key);   //read the incoming socket data and reply with the server's port number
			} catch (Exception e) {
				QueuingRenderServer.getLogger().log(Level.SEVERE,"Exception in " + getName() + ", closing socket",e);
				try {
					key.channel().close();
				} catch (Exception ex) {
				}
			}
			
			pool.returnWorker(this);
		}
	}
	
	synchronized void serviceChannel(SelectionKey key) {
		this.key = key;
		signalled = true;
		key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
		notify();  //signal this Ping thread to wake up and handle the incoming socket data event from the main thread
	}

	protected void drainChannel(SelectionKey key) throws Exception {
		CommState commState = (CommState)key.attachment();
		
		QueuingRenderServer.getLogger().log(Level.FINE,"reading socket");
		
		//TODO: can make this a thread-local buffer
		buffer.clear();
		SocketChannel socketChannel = (SocketChannel) key.channel();
		
		int count;
		buffer.clear();
		
		char c = '0'; //last byte received; 'X' requests shutdown of the server
		
		while ((count = socketChannel.read(buffer)) > 0) {
			buffer.flip();

			while (buffer.hasRemaining()) {
				c = (char) buffer.get();
			}
			
			//send reply here
			//  format is: nn,s\n
			//   nn is the port number

		    String replystring = Integer.toString(QueuingRenderServer.getPortNumber()) + "," + "1" + "\n";
			byte[] replybytes = replystring.getBytes(); //TODO: set up a constant byte array?
			ByteBuffer reply = ByteBuffer.wrap(replybytes);
			
			while (reply.hasRemaining()) {
				QueuingRenderServer.getLogger().log(Level.FINE,"write reply");
				socketChannel.write(reply);
				sleep(1000);
			}			
			
			buffer.clear();
			
			if (c == 'X') {
				System.exit(0);  //TODO: could call shutdown method on QueuingRenderServer
			}
		}//end while count > 0

		if (count < 0) {
			QueuingRenderServer.getLogger().log(Level.FINE,"Close socket");
			socketChannel.close();
			return;
		}
		
		key.interestOps(key.interestOps() | SelectionKey.OP_READ);
		key.selector().wakeup();
	}	
}
