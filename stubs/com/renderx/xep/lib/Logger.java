/*
 * Stand-in for RenderX XEP, a commercial formatter that no registry serves:
 * the logger interface that the formatter reports to.
 */
package com.renderx.xep.lib;

public interface Logger {
	void openDocument();

	void closeDocument();

	void event(String name, String message);

	void openState(String state);

	void closeState(String state);

	void info(String message);

	void warning(String message);

	void error(String message);

	void exception(String message, Exception ex);
}
