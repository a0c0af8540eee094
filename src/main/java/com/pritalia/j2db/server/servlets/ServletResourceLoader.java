package com.pritalia.j2db.server.servlets;

import java.io.File;

/**
 * Loads the web start files (JNLP) of a web start client servlet, with their codebase and timestamps rewritten.
 */
public class ServletResourceLoader
{
	private final XmlResourceProcessor processor;

	public ServletResourceLoader(File baseDirectory)
	{
		this(new XmlResourceProcessor(baseDirectory));
	}

	public ServletResourceLoader(XmlResourceProcessor processor)
	{
		this.processor = processor;
	}

	public String loadJnlp(String name, String codebase)
	{
		return processor.rewriteXml(name, codebase, codebase);
	}

	public long getTimestamp(String name)
	{
		return processor.getTimestamp(name);
	}
}
