/*
 * Per-connection state attached to each channel's SelectionKey, holding a partly parsed
 * length-prefixed name and the four collected file names.
 */
package com.selberix.zenreports;

public class CommState {
	public String xmlfile = "";
	public String xsltfile = "";
	public String pdffile ="";
	public String lockfile = "";
	
	public int fileNum = 0;
	public String incount = "";
	public int state = CommThread.GET_COUNT;				
	public String filename = "";	
	public int countbyte = 0;						
}
