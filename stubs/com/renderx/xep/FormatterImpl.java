/*
 * Stand-in for RenderX XEP, a commercial formatter that no registry serves:
 * it hands the formatting on to Apache FOP.
 */
package com.renderx.xep;

import java.util.Properties;

import org.apache.fop.apps.FopFactory;

public class FormatterImpl {
	FopFactory fopFactory = FopFactory.newInstance();

	public FormatterImpl(Properties options) {
		fopFactory.setStrictValidation(false);
	}

	/* drops the images that FOP keeps between documents */
	public void cleanup() {
		fopFactory.getImageManager().getCache().clearCache();
	}
}
