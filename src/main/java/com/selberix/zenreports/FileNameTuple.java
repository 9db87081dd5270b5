/*
 * One render request: the source XML, stylesheet, output PDF and lockfile names.
 */
package com.selberix.zenreports;

public class FileNameTuple {
	public String xmlfile;
	public String xsltfile;
	public String pdffile;
	public String lockfile;
}
