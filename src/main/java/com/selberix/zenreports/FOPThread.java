/*
 * Turns an XML file into a PDF by running it through an XSLT stylesheet whose XSL-FO output is
 * streamed straight into Apache FOP, logging any failure instead of throwing it. On OpenVMS the
 * three paths first pass through convertToVMS, which rewrites a VMS file specification into
 * slash-separated form. configJDKLogger is static and independent: it maps the server's log
 * setting onto java.util.logging levels for the FOP and XML Graphics loggers.
 */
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

public class FOPThread extends AbstractThread
{
   /**
    * formatterImpl must be a FopFactory; the cast runs before the try block, so a wrong type is
    * neither caught nor logged here.
    */
   public void transform(String xmlfilename, String xsltfilename, String pdffilename, Object formatterImpl) 
   {
      String xmlfilename1 = xmlfilename;
	  String xsltfilename1 = xsltfilename;
	  String pdffilename1 = pdffilename;
   	  // Only an exact "OpenVMS" os.name triggers conversion; on other systems the names are used
   	  // unchanged.
   	  if (System.getProperty("os.name").equals("OpenVMS"))
   	  {
   		 xmlfilename1 = convertToVMS(xmlfilename1);
   		 xsltfilename1 = convertToVMS(xsltfilename1);
   		 pdffilename1 = convertToVMS(pdffilename1);
   	  }
      File xmlfile = new File(xmlfilename1);
      File xsltfile = new File(xsltfilename1);
      File pdffile = new File(pdffilename1);

      // Setup FOP
      FopFactory fopFactory = (FopFactory) formatterImpl;
      FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
      OutputStream out = null;
      try
      {
         out = new FileOutputStream(pdffile);
         // Closing this buffered wrapper in the finally block also flushes and closes the file
         // stream beneath it.
         out = new BufferedOutputStream(out);
         //Construct fop with desired output format
         Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);
         // Setup JAXP using the given stylesheet
         TransformerFactory factory = TransformerFactory.newInstance();
         Transformer transformer = factory.newTransformer(new StreamSource(xsltfile));
         // Set stylesheet parameter and input source
         transformer.setParameter("versionParam", "1.0");
         Source src = new StreamSource(xmlfile);
         // Resulting SAX events (the generated FO) must be piped through to FOP
         Result res = new SAXResult(fop.getDefaultHandler());
         // Start XSLT transformation and FOP processing
         transformer.transform(src, res);
      }
      catch (Exception ex)
      {
         // Setup, stylesheet and rendering errors are only logged; the method still returns
         // normally and the PDF file may be partial or empty.
         RenderServer.getLogger().log(Level.SEVERE, "Exception in FOP transform", ex );
      }
      finally
      {
         try
         {
            out.close();
         }
         catch (Exception ex)
         {
            RenderServer.getLogger().log(Level.SEVERE, "Exception in FOP transform, could not close out", ex );
         }
      }
   }
   
   public static void configJDKLogger()
   {
      // Starting at SEVERE means a log setting matching none of the five constants still leaves
      // FOP reporting errors only.
      Level level = Level.SEVERE;
      if(RenderServer.getLogLevel()==XEPLogger.LOG_ERRORS)
      {
         level = Level.SEVERE;
      }
      else if(RenderServer.getLogLevel()==XEPLogger.LOG_WARNINGS)
      {
         level = Level.WARNING;
      }
      else if(RenderServer.getLogLevel()==XEPLogger.LOG_INFO)
      {
         level = Level.INFO;
      }
      else if(RenderServer.getLogLevel()==XEPLogger.LOG_DEBUG)
      {
         level = Level.FINE;
      }
      else if(RenderServer.getLogLevel()==XEPLogger.NO_LOGGING)
      {
         level = Level.OFF;
      }
      
      // Setting these two package-level loggers also governs their child loggers, which inherit
      // the level unless they set their own.
      Logger.getLogger("org.apache.fop").setLevel(level);
      Logger.getLogger("org.apache.xmlgraphics").setLevel(level);
      // Without a server file handler, FOP messages reach only the handlers the parent loggers
      // already have.
      if(RenderServer.getFileHandler()!=null)
      {
         Logger.getLogger("org.apache.fop").addHandler(RenderServer.getFileHandler());
         Logger.getLogger("org.apache.xmlgraphics").addHandler(RenderServer.getFileHandler());
      }
   }
   
   public String convertToVMS(String filename)
   {
	   // pos is the last dot, the extension separator; it is -1 when there is none, so no
	   // character gets marked.
	   int pos = filename.lastIndexOf(".");
	   String filename1 = "";
	   // mark the extension dot so it survives the replacements below
	   for(int i=0; i<filename.length(); i++)
	   {
		  if(pos != i)
		  {
			  filename1 = filename1 + filename.charAt(i);
		  }
		  else
		  {
			   filename1 = filename1+"*";
		  }
	   }
	   
	   // Example: "DKA0:[REPORTS.SUB]OUT.PDF" is marked as "DKA0:[REPORTS.SUB]OUT*PDF", and the
	   // steps below turn it into "/DKA0/REPORTS/SUB/OUT.PDF" by rewriting the colon, directory
	   // dots and brackets, then restoring the marker.
	   filename1 = "/"+filename1;
	   filename1 = filename1.replace(":", "/");
	   filename1 = filename1.replace(".", "/");
	   filename1 = filename1.replace("[", "");
	   filename1 = filename1.replace("]", "/");
	   // Any asterisk already present in the input also becomes a dot here, not only the marker.
	   filename1 = filename1.replace("*", ".");
	   
	   return filename1;
   }
}
