/*
 * Runs a non-blocking selector loop on the ping port. It accepts connections, registers each one
 * for reads with a fresh CommState attached, and passes readable keys to an idle PingThread from
 * its pool. The constructor reads the port and pool size from the arguments, and init() must run
 * before the thread starts so the pool exists when the first read arrives.
 */
package com.selberix.zenreports;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.logging.Level;

public class PingServer  extends Thread {
	/**
	 * Default port, used unless -pingport is given.
	 */
	public static int PORT_NUMBER = 1234;
	/**
	 * Static, so a -numpingthreads value also becomes the default for later instances.
	 */
	private static int numPingThreads = 5;
	protected PingThreadPool pool;
	
	int port = PORT_NUMBER;
	
	
	@Override
	public void run() {

		try {
			QueuingRenderServer.getLogger().log(Level.INFO,"Ping Server Listening on port " + port);

			ServerSocketChannel serverChannel = ServerSocketChannel.open();
			ServerSocket serverSocket = serverChannel.socket();
			Selector selector = Selector.open();	
			try {
				// A bind failure exits the whole JVM with status 1.
				serverSocket.bind(new InetSocketAddress(port));
			} catch (Exception ex) {
				QueuingRenderServer.getLogger().log(Level.SEVERE,"Exception in bind ping port",ex);
				System.exit(1);
			}	
			serverChannel.configureBlocking(false);

			serverChannel.register(selector, SelectionKey.OP_ACCEPT);

			while (true) {
				// select can return 0 after a wakeup, such as a worker restoring OP_READ; the loop
				// then selects again.
				int n = selector.select();

				if (n == 0) {
					continue;
				}
				Iterator it = selector.selectedKeys().iterator();

				while (it.hasNext()) {
					SelectionKey key = (SelectionKey) it.next();
					
					if (key.isAcceptable()) {
						// Accept the new connection
						ServerSocketChannel server = (ServerSocketChannel)key.channel();
						SocketChannel channel = server.accept();
						QueuingRenderServer.getLogger().log(Level.FINE,"accepted socket");
						
						registerChannel(selector, channel, SelectionKey.OP_READ);
					}
					if (key.isReadable()) {
						readDataFromSocket(key);
					}
					// The key must be removed from the selected set, or it would be reported again
					// on the next pass.
					it.remove();
				}
			}
		} catch (Exception ex) {
			QueuingRenderServer.getLogger().log(Level.SEVERE,"Exception in Ping server",ex);
		}
		
	}
	
	protected void registerChannel(Selector selector, SelectableChannel channel, int ops) throws Exception {
		// accept on a non-blocking server channel returns null when no connection is pending.
		if (channel == null) {
			return;
		}
		channel.configureBlocking(false);
		channel.register(selector, ops, new CommState()); //attach a CommState to the new channel's key
	}
	
    public PingServer(String[] argv) throws Exception {
    	
		for (int i = 0; i < argv.length; i++) {
			// Each flag takes the next argument as its integer value; other arguments are skipped.
			if (argv[i].equals("-numpingthreads")) {
				i++;
				numPingThreads = Integer.parseInt(argv[i]);
		 	} else if (argv[i].equals("-pingport")) {
				i++;
				port = Integer.parseInt(argv[i]);
		 	}
		}

	}
    
    //creates and starts the ping worker pool
    public void init() {
		pool = new PingThreadPool();
		pool.initPool(numPingThreads);
    }
	

	protected void readDataFromSocket(SelectionKey key) throws Exception {
		PingThread worker = pool.getWorker(); //null if no worker is idle
		// When every worker is busy, the key keeps OP_READ, so the selector reports it again while
		// data is unread and the read is retried then.
		if (worker == null) {
			return;
		}

		//hand the key to the worker, which reads and replies on its own thread
		worker.serviceChannel(key);
	}
}
