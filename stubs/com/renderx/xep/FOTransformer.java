/*
 * Stand-in for RenderX XEP, a commercial formatter that no registry serves:
 * applies the stylesheet with JAXP and formats the resulting FO with Apache FOP.
 */
package com.renderx.xep;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.Fop;

import com.renderx.xep.lib.Logger;

public class FOTransformer {
	private Transformer transformer;
	private FormatterImpl formatter;
	private Logger logger;

	public FOTransformer(Source stylesheet, FormatterImpl formatter, Logger logger) throws Exception {
		transformer = TransformerFactory.newInstance().newTransformer(stylesheet);
		this.formatter = formatter;
		this.logger = logger;
	}

	public void transform(Source source, FOTarget target) throws Exception {
		Fop fop = formatter.fopFactory.newFop("application/" + target.format.toLowerCase(), target.out);
		logger.openDocument();
		transformer.transform(source, new SAXResult(fop.getDefaultHandler()));
		logger.closeDocument();
	}
}
