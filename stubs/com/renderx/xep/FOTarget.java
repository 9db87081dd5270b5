/*
 * Stand-in for RenderX XEP, a commercial formatter that no registry serves:
 * the output stream and format that a document is rendered to.
 */
package com.renderx.xep;

import java.io.OutputStream;

public class FOTarget {
	OutputStream out;
	String format;

	public FOTarget(OutputStream out, String format) {
		this.out = out;
		this.format = format;
	}
}
