/*
 * Accepts client connections on a TCP port through a non-blocking NIO selector and hands each
 * readable connection to an idle worker thread, which parses file names from it and renders a PDF
 * with either RenderX XEP or Apache FOP. main parses the log level, sets up logging and starts a
 * PingServer. run then builds the shared formatter for the chosen renderer, fills the worker pool,
 * starts a CleanupThread for XEP only, and enters the select loop in go. Each stage scans the
 * whole argument array for its own flags and skips the rest.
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.FopFactory;

/**
 * <b>RenderServer</b> runs as a socket server, listening on port 4321 by
 * default, and renders PDF files with RenderX XEP or Apache FOP.
 */

public class RenderServer {

	public static int getPortNumber() {
		return mPortNumber;
	}

	public static void setPortNumber(int mPortNumber) {
		RenderServer.mPortNumber = mPortNumber;
		QueuingRenderServer.setPortNumber(mPortNumber); // the port that PingThread names
	}

	/**
	 * Default listening port; go replaces it when -port is given.
	 */
	public static int mPortNumber = 4321;

	/**
	 * Worker count for the pool, overridable with -numthreads and also passed to CleanupThread.
	 */
	private static int numThreads = 5;

	protected ThreadPool pool;


	/**
	 * Number of XEP transforms in progress: XEPThread.transform increments it on entry and
	 * decrements it in a finally block.
	 */
	public final static AtomicInteger renderThreadCount = new AtomicInteger(0);
	/**
	 * Interval in milliseconds passed to CleanupThread, overridable with -howoftenclean.
	 */
	private static long howoftenclean  = 5 * 60 * 1000; // 5 minutes
	/**
	 * Shared renderer object: an XEP FormatterImpl or an FOP FopFactory depending on -render, and
	 * null for any other type.
	 */
	private Object formatterImpl = null;

	/**
	 * Set by -numbeforeclean through its static setter.
	 */
	private static long numberOfFilesThatTriggersClean  = 100;


	/**
	 * Set if you want to log. 1 = log errors(Level.SEVERE) 2 = log
	 * warnings(Level.WARNING) 3 = log info(Level.INFO) 4 =
	 * log some fine stuff(Level.FINE) 0 = don't log
	 */
	private static int logLevel = XEPLogger.LOG_INFO;

	/**
	 * Incremented once per XEP transform call, whether or not the render succeeds.
	 */
	public static AtomicInteger renderedFileCount = new AtomicInteger(0);

	private static String fopConfigFile;

	public static Logger getLogger() {
		return logger;
	}

	private final static Logger  logger = Logger
	.getLogger("com.selberix.zenreports.RenderServer");

	public static FileHandler getFileHandler() {
		return fileHandler;
	}

	/**
	 * Stays null until setupLogging runs, and also if creating the log file fails.
	 */
	private static FileHandler fileHandler = null;


	/**
	 * Maps the numeric log level to a java.util.logging Level and attaches a file handler. A value
	 * matching none of the five constants keeps SEVERE. The level is read only once here, so
	 * -loglevel must be parsed before this runs.
	 */
	private static void setupLogging() {
		Level level = Level.SEVERE;
		if (getLogLevel() == XEPLogger.LOG_ERRORS) {
			level = Level.SEVERE;
		} else if (getLogLevel() == XEPLogger.LOG_WARNINGS) {
			level = Level.WARNING;
		} else if (getLogLevel() == XEPLogger.LOG_INFO) {
			level = Level.INFO;
		} else if (getLogLevel() == XEPLogger.LOG_DEBUG) {
			level = Level.FINE;
		} else if (getLogLevel() == XEPLogger.NO_LOGGING) {
			level = Level.OFF;
		}
		Logger.getLogger("com.selberix.zenreports.RenderServer")
				.setLevel(level);

		final int LOG_ROTATION_COUNT = 10;
		final int NO_LIMIT = 0;
		try {
			// %h expands to the user's home directory.
			String pattern = "%h/renderserver.log";
			// A size limit of 0 means no size limit, with a file count of 10.
			fileHandler = new FileHandler(pattern, NO_LIMIT,
					LOG_ROTATION_COUNT);

			Logger.getLogger("com.selberix.zenreports.RenderServer").addHandler(
					fileHandler);

		} catch (Exception ex) {
			// On failure the logger keeps only its other handlers, with no log file.
			logger.log(Level.SEVERE, "Can't create log file handler", ex);
		}
	}

	/**
	 * -h prints usage and exits before anything starts. Any exception, including a flag given
	 * without its value, is caught at the end and logged rather than thrown.
	 */
	public static void main(String[] argv) {

		try {
		for (int i = 0; i < argv.length; i++) {
			if (argv[i].equals("-h")) {
				System.out.println("Program options:");
				System.out.println("\t-port nnnnn");
				System.out.println("\t-numthreads nnn");
				System.out
						.println("\t-render <FOP|XEP>");
				System.out
				.println("\t-loglevel level");
				System.out.println("\t-fop-config-file filename");
				System.out
				.println("\t-numpingthreads n");
				System.out.println("\t-pingport nnnn");
				System.out.println("\t-howoftenclean <miliseconds before we run cleaning for RenderX XEP>");
				System.out.println("\t-numbeforeclean <number of files that triggers clean for RenderX XEP>");
				System.exit(0);
			}  else if (argv[i].equals("-loglevel")) {
				i++;
				// Parsed here, before setupLogging, so the logger level follows it; run parses it
				// again, but by then it only affects later getLogLevel checks.
				setLogLevel(Integer.parseInt(argv[i]));
			}
		}

		setupLogging();

		// PingServer is started before the render server and is given the full argument list.
		PingServer pingServer = new PingServer(argv);
		pingServer.init();
		pingServer.start();

		RenderServer server = new RenderServer();
		// run ends in the endless select loop of go, so main does not return while the server
		// runs.
		server.run(argv);
		} catch (Exception ex) {
			getLogger().log(Level.SEVERE, "Exception in RenderServer", ex);
		}

	}

	/**
	 * Binds the listening socket and runs the selector loop forever, returning only by throwing. A
	 * bind failure exits the process with status 1.
	 */
	public void go(String[] argv) throws Exception {

		int port = mPortNumber; // default port

		for (int i = 0; i < argv.length; i++) {
			if (argv[i].equals("-port")) {
				// ++i consumes the value after -port; setPortNumber also forwards it to
				// QueuingRenderServer.
				port = Integer.parseInt(argv[++i]);
				setPortNumber(port);

			}
		}

		getLogger().log(Level.INFO, "Listening on port " + port);

		ServerSocketChannel serverChannel = ServerSocketChannel.open();
		ServerSocket serverSocket = serverChannel.socket();
		Selector selector = Selector.open();

		try {
			serverSocket.bind(new InetSocketAddress(port));
		} catch (Exception ex) {
			getLogger().log(Level.SEVERE, "Exception in binding main port", ex);
			System.exit(1);
		}

		serverChannel.configureBlocking(false);
		serverChannel.register(selector, SelectionKey.OP_ACCEPT);

		while (true) { // infinite server loop

			// select blocks until a key is ready or the selector is woken. A worker's wakeup after
			// restoring OP_READ can return 0, which simply restarts the loop.
			int readyCount = selector.select();
			if (readyCount == 0) {
				continue; // nothing to do
			}

			Set<SelectionKey> readyKeys = selector.selectedKeys();
			Iterator i = readyKeys.iterator();
			while (i.hasNext()) {
				SelectionKey key = (SelectionKey) i.next();

				if (key.isAcceptable()) {
					// Get a valid client connection
					ServerSocketChannel server = (ServerSocketChannel) key
							.channel();
					// In non-blocking mode accept can return null when no connection is pending;
					// registerChannel ignores null.
					SocketChannel clientChannel = server.accept();

					getLogger().log(Level.FINE, "accepted socket");

					registerChannel(selector, clientChannel,
							SelectionKey.OP_READ);
				}

				if (key.isReadable()) {
					// serviceChannel clears OP_READ on this key, so select skips it until the
					// worker restores that interest.
					readDataFromSocket(key);
				}

				// The selector never removes keys from the selected set itself; without this, each
				// key would be handled again on the next pass.
				i.remove();
			}
		}
	}

	/**
	 * Each client gets its own CommState attachment, so the parse position of a request that
	 * arrives over several reads is kept per connection.
	 */
	protected void registerChannel(Selector selector,
			SelectableChannel channel, int ops) throws Exception {
		if (channel == null) {
			return; // could happen
		}

		// Set the new channel nonblocking
		channel.configureBlocking(false);

		// Register it with the selector
		channel.register(selector, ops, new CommState());
	}

	/**
	 * Sets up the formatter and worker pool, then runs the socket server.
	 * 
	 * @param argv
	 *            Command line arguments
	 * @throws Exception
	 *             General error
	 */
	public void run(String argv[]) throws Exception {
		// XEP is the renderer when -render is absent.
		String threadtype = AbstractThread.XEP;

		for (int i = 0; i < argv.length; i++) {
			if (argv[i].equals("-numthreads")) {
				numThreads = Integer.parseInt(argv[++i]);
			} else if (argv[i].equals("-howoftenclean")) {
				// The parsed int is widened into the long field, so the interval is limited to int
				// range.
				howoftenclean = Integer.parseInt(argv[++i]);

			} else if (argv[i].equals("-render")) {
				threadtype = argv[++i];
			} else if (argv[i].equals("-howoftenclean")) {
				howoftenclean = Integer.parseInt(argv[++i]);
			} else if (argv[i].equals("-numbeforeclean")) {
				setNumberOfFilesThatTriggersClean(Integer.parseInt(argv[++i]));
			} else if (argv[i].equals("-loglevel")) {
				i++;
				setLogLevel(Integer.parseInt(argv[i]));
			} else if (argv[i].equals("-fop-config-file")) {
				i++;
				fopConfigFile = argv[i];
			} 
				
		}

		// construct a factory instance.
		Properties options = null;
		// The CONFIG option is set only when the com.renderx.xep.CONFIG system property is absent,
		// giving a fixed default path.
		if (threadtype.equals(AbstractThread.XEP)) {
			options = new Properties();
			// Tell Formatter which CONFIG file to read
			if (System.getProperty("com.renderx.xep.CONFIG") == null) {
				options.setProperty("CONFIG", "C:\\RenderX\\XEP\\xep.xml");
			}
			formatterImpl = new FormatterImpl(options);
		} else if (threadtype.equals(AbstractThread.FOP)) {
			FOPThread.configJDKLogger();
			FopFactory fopFactory = FopFactory.newInstance();
			 // With strict validation off, FOP accepts FO input that breaks XSL-FO rules instead
			 // of failing on it.
			 fopFactory.setStrictValidation(false);
			formatterImpl = fopFactory;
			//Setup correct configuration
			if (fopConfigFile != null) {
				// An optional Avalon configuration file named by -fop-config-file supplies FOP's
				// user settings.
				DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
				Configuration cfg = cfgBuilder.buildFromFile(new File(fopConfigFile));
				fopFactory.setUserConfig(cfg);
			}
		}

		pool = new ThreadPool();
		// The pool must be filled before go starts accepting, since readDataFromSocket takes
		// workers from it.
		pool.initPool(numThreads, threadtype, formatterImpl);

		// Only XEP gets a cleanup thread; the cast to FormatterImpl would fail for FOP's
		// FopFactory.
		if (threadtype.equals(AbstractThread.XEP)) {
			CleanupThread cleanupThread = new CleanupThread(this, options, howoftenclean,
					(FormatterImpl) formatterImpl, numThreads, threadtype);
			cleanupThread.start();
		}

		try {
			// Exceptions from the server loop are logged here, so run returns normally to main.
			go(argv);
		} catch (Exception ex) {
			getLogger().log(Level.SEVERE, "Exception in RenderServer", ex);
		}

	}

	protected void readDataFromSocket(SelectionKey key) throws Exception {
		// Take an idle worker from the pool
		AbstractThread worker = pool.getWorker();

		if (worker == null) {
			// No threads available.
			// Do nothing. The selection key will still be readable.
			// This is how back-pressure is supported.
			return;
		}

		// Invoking this wakes up the worker thread, then returns
		worker.serviceChannel(key);
	}

	public void recreateFormatterImpl(int poolSize, String threadtype, Object formatterImpl)
	throws Exception {
		this.formatterImpl = formatterImpl;
		pool.initPool(poolSize, threadtype, formatterImpl);
	}

	/**
	 * @return the numberOfFilesThatTriggersClean
	 */
	public static long getNumberOfFilesThatTriggersClean() {
		return numberOfFilesThatTriggersClean;
	}

	/**
	 * @param numberOfFilesThatTriggersClean the numberOfFilesThatTriggersClean to set
	 */
	public static void setNumberOfFilesThatTriggersClean(long numberOfFilesThatTriggersClean) {
		RenderServer.numberOfFilesThatTriggersClean = numberOfFilesThatTriggersClean;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(int loglevel) {
		RenderServer.logLevel = loglevel;
	}
}
