/*
 * Runs a TCP rendering server. main reads only -loglevel, sets up logging and starts a PingServer,
 * then run() parses the remaining options and builds either an XEP FormatterImpl or a FOP
 * FopFactory. run() then creates the comm and render thread pools, which share the comm pool's
 * queue of file name tuples, and for XEP starts a CleanupThread that is given this server. go()
 * then runs a selector loop forever, accepting connections and passing readable keys to comm
 * workers. Static fields hold the settings and the counters that other threads read and update.
 */
package com.selberix.zenreports;

import com.renderx.xep.FormatterImpl;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.FopFactory;

/**
 *  QueuingRenderServer is the main class. It starts the TCP communication threads and render threads.
 *  
 *  It initializes and starts render and comm threads and a PingServer.
 *  For XEP a CleanupThread is started as well, which runs the XEP clean operation in the background.
 *  
 *  The server listens on a TCP port and hands readable channels to the comm thread pool.
 */


public class QueuingRenderServer {

	/**
	 * Returns the static port; go() overwrites it with any -port value before binding.
	 */
	public static int getPortNumber() {
		return mPortNumber;
	}

	public static void setPortNumber(int mPortNumber) {
		QueuingRenderServer.mPortNumber = mPortNumber;
	}

	/* Default settings */
	public static int mPortNumber = 4321;
	/**
	 * These defaults hold unless run() finds the matching option in argv.
	 */
	private static int numTcpThreads = 5;
	private static int numRenderThreads = 5;
	private static int queueSize = 10;

	private CommThreadPool poolComm;
	private RenderThreadPool poolRender;

	/**
	 * In progress transforms: XEPRenderThread increments this on entry and decrements it in a
	 * finally block, so it returns to its old value even when rendering throws.
	 */
	public static final AtomicInteger renderThreadCount = new AtomicInteger(0);
	/**
	 * Only ever incremented, so it counts every render started since launch.
	 */
	public static AtomicInteger renderedFileCount = new AtomicInteger(0);

	/* we have to clean the queue of XEP objects every certain time period measured in miliseconds */
	private static long howoftenclean = 5*60*1000l;
	/* Will be cleaned after at least this amount of files processed */
	private static long numberOfFilesThatTriggersClean = 100l;
	/**
	 * Uses XEPLogger's scale, from 0 (none) to 4 (debug); the default 3 is INFO.
	 */
	private static int logLevel = XEPLogger.LOG_INFO;

	/**
	 * Typed Object because it holds an XEP FormatterImpl or a FOP FopFactory; it stays null for
	 * any other -render value.
	 */
	private Object formatterImpl = null;
	private Properties options;
	/**
	 * Stays null unless -fop-config-file is given, in which case run() loads it into the
	 * FopFactory.
	 */
	private static String fopConfigFile;

	public static Logger getLogger() {
		return logger;
	}

	private static final Logger logger = Logger.getLogger("com.selberix.zenreports.QueuingRenderServer");

	public static FileHandler getFileHandler() {
		return fileHandler;
	}

	private static FileHandler fileHandler = null;

	/**
	 * Configures the logger
	 */
	private static void setupLogging() {

		// SEVERE is kept for any level outside 0 to 4.
		Level level = Level.SEVERE;

		if ( getLogLevel() == XEPLogger.LOG_ERRORS ) {
			level = Level.SEVERE;
		} else if ( getLogLevel() == XEPLogger.LOG_WARNINGS ) {
			level = Level.WARNING;
		} else if ( getLogLevel() == XEPLogger.LOG_INFO ) {
			level = Level.INFO;
		} else if ( getLogLevel() == XEPLogger.LOG_DEBUG ) {
			level = Level.FINE;
		} else if ( getLogLevel() == XEPLogger.NO_LOGGING ) {
			level = Level.OFF;
		}

		// This is the same name as the logger field, so the level applies to that logger.
		Logger.getLogger("com.selberix.zenreports.QueuingRenderServer").setLevel(level);

		final int LOG_ROTATION_COUNT = 10;
		final int NO_LIMIT = 0;
		try {
			// In the FileHandler pattern %h is the user's home directory, and a limit of 0 means
			// no size limit; with a count of 10 and no %g, the JDK appends a generation number to
			// the file name.
			fileHandler = new FileHandler("%h/queuingrenderserver.log", NO_LIMIT, LOG_ROTATION_COUNT);
			Logger.getLogger("com.selberix.zenreports.QueuingRenderServer").addHandler(fileHandler);
		} catch ( Exception ex ) {
			// A failure here is only logged, and the server starts without a log file.
			logger.log(Level.SEVERE, "Can't create log file handler", ex);
		}

	}

	/**
	 * Only -h and -loglevel are read here, so logging is configured before anything else runs; the
	 * full argv goes on to PingServer and run(), which parse their own options.
	 */
	public static void main(String argv[]) {
		try {
			for (int i=0;i<argv.length;i++) {
				if (argv[i].equals("-h")) {
					System.out.println("Program options:");
					System.out.println("\t-port nnnn");
					System.out.println("\t-numtcpthreads nnn");
					System.out.println("\t-numrenderthreads nnn");
					System.out.println("\t-render <FOP|XEP>");
					System.out.println("\t-queuesize nnnn");
					System.out.println("\t-loglevel level");
					System.out.println("\t-fop-config-file filename");
					System.out.println("\t-numpingthreads n");
					System.out.println("\t-pingport nnnn");
					System.out.println("\t-howoftenclean <miliseconds before we run cleaning for RenderX XEP>");
					System.out.println("\t-numbeforeclean <number of files that triggers clean for RenderX XEP>");
					System.exit(0);
				} else if (argv[i].equals("-loglevel")) {
					// If -loglevel is the last argument, argv[i] throws
					// ArrayIndexOutOfBoundsException, which the catch below logs, and the server
					// does not start.
					++i;
					setLogLevel( Integer.parseInt( argv[i] ) );
				}
			}

			setupLogging();

			PingServer pingServer = new PingServer(argv);
			pingServer.init();
			pingServer.start();

			// Does not return in normal operation, because run() ends in go()'s endless selector
			// loop.
			new QueuingRenderServer().run(argv);

		} catch ( Exception ex ) {
			getLogger().log( Level.SEVERE, "Exception in QueuingRenderServer", ex );
		}
	}

	public void go(String argv[]) throws Exception {

		int port = mPortNumber;
		for (int i=0;i<argv.length;i++) {
			if (argv[i].equals("-port")) {
				i++;
				port = Integer.parseInt(argv[i]);
			}
			// Called on every pass, so after the loop the static port is the last -port value, or
			// the default.
			setPortNumber(port);
		}

		getLogger().log( Level.INFO, "Listening on port " + port );

		/*
		 * Open a ServerSocketChannel listening on the specified port.
		 * Configure it to be non-blocking and register it with the Selector
		 */
		ServerSocketChannel	serverChannel = ServerSocketChannel.open();
		ServerSocket serverSocket = serverChannel.socket();
		Selector selector = Selector.open();
		try {
			// Binding failure ends the process with status 1, since without the main port no
			// requests can arrive.
			serverSocket.bind(new InetSocketAddress(port));
		}
		catch( Exception ex ) {
			getLogger().log( Level.SEVERE, "Exception binding main port", ex );
			/* This is critical - exit now */
			System.exit(1);
		}
		// A channel must be non-blocking before register(), which otherwise throws
		// IllegalBlockingModeException.
		serverChannel.configureBlocking(false);
		serverChannel.register(selector, SelectionKey.OP_ACCEPT);

		while (true) {
			// Blocks until at least one key is ready; 0 can still come back after a wakeup, and
			// the loop simply selects again.
			int n = selector.select();

			if (n == 0) {
				continue;
			}

			Iterator it = selector.selectedKeys().iterator();

			while (it.hasNext()) {
				SelectionKey key = (SelectionKey)it.next();

				//Is a new connection coming in?
				if (key.isAcceptable()) {
					ServerSocketChannel server =
						(ServerSocketChannel)key.channel();
					// A non-blocking accept() can return null when no connection is pending;
					// registerChannel ignores null.
					SocketChannel	channel = server.accept();
					getLogger().log( Level.FINE, "accepted socket" );

					// Each client channel gets its own new CommState attachment.
					registerChannel(selector, channel, SelectionKey.OP_READ);
				}

				//Is there data to read on this channel?
				if (key.isReadable()) {
					readDataFromSocket(key);
				}

				// The selector never clears its selected-key set, so without this the same key
				// would be handled again on the next pass.
				it.remove();
			}
		}
	}

	/** Register a channel with the given selector as interested in the given operations*/
	protected void registerChannel(Selector selector, SelectableChannel channel, int ops) throws Exception {
		// Guards against the null that a non-blocking accept() may return.
		if (channel == null) {
			return;
		}

		channel.configureBlocking(false);
		channel.register(selector, ops, new CommState());
	}

	/** Find a worker thread to read the data from the channel.*/
	protected void readDataFromSocket(SelectionKey key) throws Exception {

		// When every comm worker is busy the data stays unread; the channel is still readable, so
		// the next select() reports the key again.
		CommThread worker = poolComm.getWorker();
		if (worker == null) {
			return;
		}
		worker.serviceChannel(key);
	}

	/* runs the comm and render thread pools */
	public void run(String argv[]) throws Exception {

		// XEP is used when -render is absent; a value other than XEP or FOP leaves formatterImpl
		// null.
		String threadtype = "XEP";

		for (int i=0;i<argv.length;i++) {
			if (argv[i].equals("-numtcpthreads")) {
				i++;
				numTcpThreads = Integer.parseInt(argv[i]);
			} else if (argv[i].equals("-numrenderthreads")) {
				i++;
				numRenderThreads = Integer.parseInt(argv[i]);
			} else if (argv[i].equals("-render")) {
				i++;
				threadtype = argv[i];
			} else if (argv[i].equals("-queuesize")) {
				i++;
				queueSize = Integer.parseInt(argv[i]);
			} else if ( argv[i].equals("-howoftenclean") ) {
				++i;
				// Parsed as int, so a value above Integer.MAX_VALUE milliseconds fails with
				// NumberFormatException even though the field is long.
				howoftenclean = Integer.parseInt(argv[i]);
			} else if ( argv[i].equals("-numbeforeclean") ) {
				++i;
				setNumberOfFilesThatTriggersClean( Integer.parseInt(argv[i]) );
			} else if ( argv[i].equals("-loglevel") ) {
				++i;
				setLogLevel( Integer.parseInt( argv[i] ) );
			} else if ( argv[i].equals("-fop-config-file") ) {
				++i;
				fopConfigFile = argv[i];
			}
		}

		if (threadtype.equals("XEP")) {
			options = new Properties();
			/* we look for XEP config file */
			if ( System.getProperty("com.renderx.xep.CONFIG") == null ) {
				options.setProperty ("CONFIG", "C:\\RenderX\\XEP\\xep.xml");
			}

			formatterImpl = new FormatterImpl(options);
		} else if ( threadtype.equals("FOP") ) {

	        FOPRenderThread.configJDKLogger();
			
			FopFactory fopFactory = FopFactory.newInstance();
			fopFactory.setStrictValidation(false);
			formatterImpl = fopFactory;

			if ( fopConfigFile != null ) {
				DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
				Configuration cfg = cfgBuilder.buildFromFile(new File(fopConfigFile));
				fopFactory.setUserConfig(cfg);
			}
		}

		// The comm pool must exist first, because the render pool reads file name tuples from the
		// comm pool's queue.
		poolComm = new CommThreadPool(numTcpThreads,queueSize);
		poolComm.initPool(numTcpThreads);

		poolRender = new RenderThreadPool();
		poolRender.initPool(numRenderThreads,threadtype,formatterImpl,poolComm.getQueueFileNameTuples());

		if ( threadtype.equals("XEP") ) {
			// The FormatterImpl cast holds because this test matches the XEP branch that created
			// formatterImpl.
			CleanupThread cleanupThread = new CleanupThread( this, options, howoftenclean, (FormatterImpl)formatterImpl, numRenderThreads, threadtype, poolComm.getQueueFileNameTuples() );
			cleanupThread.start();
		}

		try {
			// Any error from go(), including a bad -port value, is logged and run() returns.
			go(argv);
		}
		catch( Exception ex ) {
			getLogger().log( Level.SEVERE, "Exception in RenderServer", ex );
		}

	}

	/* Will recreate formatterImpl affer the clean */
	public void recreateFormatterImpl(int poolSize,String threadtype,Object formatterImpl,BlockingQueue queueFileNameTuples) throws Exception {
		// The new formatter is stored, then initPool interrupts the current render threads and
		// starts poolSize new ones bound to it.
		this.formatterImpl=formatterImpl;
		poolRender.initPool(poolSize,threadtype,formatterImpl,queueFileNameTuples);
	}

	public static long getNumberOfFilesThatTriggersClean() {
		return numberOfFilesThatTriggersClean;
	}

	public static void setNumberOfFilesThatTriggersClean( long numberOfFilesThatTriggersClean ) {
		QueuingRenderServer.numberOfFilesThatTriggersClean = numberOfFilesThatTriggersClean;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(int logLevel) {
		QueuingRenderServer.logLevel = logLevel;
	}

}
