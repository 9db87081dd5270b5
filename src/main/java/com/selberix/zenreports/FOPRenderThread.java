package com.selberix.zenreports;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

public class FOPRenderThread extends AbstractRenderThread {
	
//create a concrete subclass for each type of thread
	@Override
	public void transform(String xmlfilename, 
						  String xsltfilename, 
						  String pdffilename,
						  Object formatterImpl) {
		//TODO:  better exceptions from here - could cause the thread to get killed
		
		String xmlfilename1 = xmlfilename;
		String xsltfilename1 = xsltfilename;
		String pdffilename1 = pdffilename;

		if (System.getProperty("os.name").equals("OpenVMS")) {
			xmlfilename1 = convertToVMS(xmlfilename1);		
		    xsltfilename1 = convertToVMS(xsltfilename1);
			pdffilename1 = convertToVMS(pdffilename1);
		}
		
	    File xmlfile = new File(xmlfilename1);
	    File xsltfile = new File(xsltfilename1);
	    File pdffile = new File(pdffilename1);
	    
	    FopFactory fopFactory = (FopFactory)formatterImpl;
	   
	    // create an FOUserAgent for each file
	    FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

	    // Step 3: Setup output stream.
	    // Note: Using BufferedOutputStream for performance reasons 
	    //(helpful with FileOutputStreams).
	    OutputStream out = null;
	    try {
	        out = new FileOutputStream(pdffile);
	        out = new BufferedOutputStream(out);

	        // Step 4: Construct fop with desired output format
		    Fop fop = fopFactory.newFop("application/pdf",foUserAgent, out);

	        // Step 5: Setup JAXP using the XSLT stylesheet
	        TransformerFactory factory = TransformerFactory.newInstance();
	        Transformer transformer = factory.newTransformer(new StreamSource(xsltfile)); 
	        transformer.setParameter("versionParam", "1.0"); //TODO:  allow parameters to be sent from COS or something?

	        // Step 6: Setup input and output for XSLT transformation
	        // Setup input stream
	        Source src = new StreamSource(xmlfile);

	        // Resulting SAX events (the generated FO) must be piped through to FOP
	        Result res = new SAXResult(fop.getDefaultHandler());

	        // Step 7: Start XSLT transformation and FOP processing
	        transformer.transform(src, res);

	        
	    } catch (Exception ex) {
	    	// TODO: better exception trapping
	    	QueuingRenderServer.getLogger().log(Level.SEVERE,"Exception in FOP transform thread",ex);
	    } finally {
	        try {
	        	out.close();
	        } catch (Exception ex) {
	        	QueuingRenderServer.getLogger().log(Level.SEVERE,"Exception in FOP transform thread, closing out",ex);
	        }
	    }
	}
	
	//sets FOP logging from the server's log level
	public static void configJDKLogger() {
		Level level = Level.SEVERE;
		if (QueuingRenderServer.getLogLevel() == XEPLogger.LOG_ERRORS) {
			level = Level.SEVERE;
		} else if (QueuingRenderServer.getLogLevel() == XEPLogger.LOG_WARNINGS) {
			level = Level.WARNING;
		} else if (QueuingRenderServer.getLogLevel() == XEPLogger.LOG_INFO) {
			level = Level.INFO;
		} else if (QueuingRenderServer.getLogLevel() == XEPLogger.LOG_DEBUG) {
			level = Level.FINE; //TODO:  make more
		} else if (QueuingRenderServer.getLogLevel() == XEPLogger.NO_LOGGING) {
			level = Level.OFF;
		}
	
		Logger.getLogger("org.apache.fop").setLevel(level);
		Logger.getLogger("org.apache.xmlgraphics").setLevel(level);
		
		//add the file handler
		if (QueuingRenderServer.getFileHandler() != null) {
			Logger.getLogger("org.apache.fop").addHandler(QueuingRenderServer.getFileHandler());
			Logger.getLogger("org.apache.xmlgraphics").addHandler(QueuingRenderServer.getFileHandler());
		}
	}

	   // converts a VMS file specification into a "/"-separated path, keeping the last "." as the extension separator
	   public static String convertToVMS(String filename) {
		   
		   int pos = filename.lastIndexOf(".");
		   String filename1 = "";
		   
		   for(int i = 0; i < filename.length(); i++) {
			   if (pos != i) {
				   filename1 += filename.charAt(i);
			   } else {
				   filename1 += "*";
			   }
			}

			filename1 = "/" + filename1;
			filename1 = filename1.replace(":", "/");
			filename1 = filename1.replace(".", "/");
			filename1 = filename1.replace("[", "");
			filename1 = filename1.replace("]","/");
			filename1 = filename1.replace("*",".");
			return filename1;
	   }
}
