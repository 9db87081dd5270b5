/*
 * Renders one PDF with RenderX XEP: the XML file is read as a SAX source, transformed with the
 * XSLT stylesheet by an FOTransformer using the shared FormatterImpl, and written to the PDF path.
 * The server-wide counters of active and total renders are updated around the work.
 */
package com.selberix.zenreports;

import com.renderx.xep.FOTarget;
import com.renderx.xep.FOTransformer;
import com.renderx.xep.FormatterImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * <b>XEPThread</b> uses RenderX XEP to generate a PDF file.
 * 
 */

public class XEPThread extends AbstractThread {
	public void transform(String xmlfile, String xsltfile, String pdffile,
			Object formatterImpl) {

		// increment render threads count
		synchronized (RenderServer.renderThreadCount) {
			RenderServer.renderThreadCount.incrementAndGet();
		}
		RenderServer.renderedFileCount.incrementAndGet();
		FormatterImpl xep = (FormatterImpl) formatterImpl;
		try {
			File in = new File(xmlfile);
			// The file URL becomes the input's system id, so relative references inside the XML
			// resolve against its location.
			InputSource saxInput = new InputSource(in.toURL().toString());
			SAXSource source = new SAXSource(saxInput);

			File xsltFile = new File(xsltfile);
			StreamSource stylesheet = new StreamSource(xsltFile);

			// A new XEPLogger on each call picks up the log level current at that moment.
			XEPLogger logger = new XEPLogger(RenderServer.getLogLevel());

			FOTransformer transformer = new FOTransformer(stylesheet, xep, logger);

			OutputStream pdfout = new BufferedOutputStream(new FileOutputStream(pdffile));
			try {
				transformer.transform(source, new FOTarget(pdfout, "PDF"));
			} finally {
				pdfout.close();
			}
		} catch (Exception ex) {
			// Failures are logged and swallowed, so the caller still sends its normal reply to the
			// client.
			RenderServer.getLogger().log(Level.SEVERE, "Exception XEP transform", ex);
			return;
		} finally {
			// no matter what happens we need to decrement the count of rendering threads.
			RenderServer.renderThreadCount.decrementAndGet();
		}
	}

	private synchronized void cleanup(FormatterImpl xep) {
		xep.cleanup();
	}

}
