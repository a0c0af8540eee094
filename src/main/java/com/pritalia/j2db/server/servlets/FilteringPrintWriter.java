/*
 * Wraps a Writer so that output can be switched off: while the suppressed flag is set, string
 * writes and line separators are dropped. PrintWriter's print methods route strings through
 * write(String,int,int), so they are gated too.
 */
package com.pritalia.j2db.server.servlets;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrintWriter that can be set to be suppressed.
 * 
 * 
 */
class FilteringPrintWriter extends PrintWriter
{
	private boolean suppressed;
	final ConfigServlet servlet;

	public FilteringPrintWriter(ConfigServlet servlet, Writer out)
	{
		super(out);
		this.servlet = servlet;
	}

	public void setSuppressed(boolean suppressed)
	{
		this.suppressed = suppressed;
	}

	@Override
	public void write(String s, int off, int len)
	{
		if (!suppressed)
		{
			super.write(s, off, len);
		}
	}

	@Override
	public void println()
	{
		if (!suppressed)
		{
			super.println();
		}
	}
}
