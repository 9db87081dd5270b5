package com.selberix.zenreports;

import com.renderx.xep.FOTarget;
import com.renderx.xep.FOTransformer;
import com.renderx.xep.FormatterImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * The render thread takes the xml filename and transforms it to the PDF one.
 * 
 * While transforming it increments renderThreadCount and decrements it again when done.
 */

public class XEPRenderThread extends AbstractRenderThread {
	
	/* transforms an xml file with an xslt file to a PDF */
	@Override
	public void transform( String xmlfile, String xsltfile, String pdffile, Object formatterImpl ) throws Exception {

		synchronized ( QueuingRenderServer.renderThreadCount ) {
			QueuingRenderServer.renderThreadCount.incrementAndGet();
		}

		QueuingRenderServer.renderedFileCount.incrementAndGet();

		FormatterImpl xep = (FormatterImpl)formatterImpl;

		try {
			File xmlFileObj= new File( xmlfile );
			InputSource inputSource = new InputSource( xmlFileObj.toURL().toString() );
			SAXSource source = new SAXSource( inputSource );

			File xsltFileObj	= new File( xsltfile );
			StreamSource stylesheet	= new StreamSource( xsltFileObj );

			XEPLogger logger = new XEPLogger( QueuingRenderServer.getLogLevel() );
			FOTransformer transformer = new FOTransformer( stylesheet,xep,logger );

			OutputStream out = new BufferedOutputStream( new FileOutputStream(pdffile) );
			try {
				transformer.transform( source, new FOTarget(out,"PDF") );
			} finally {
				out.close();
			}
		} finally {
			QueuingRenderServer.renderThreadCount.decrementAndGet();
		}
	}
	
	private synchronized void cleanup( FormatterImpl xep ) {
		xep.cleanup();
	}

}
