package com.pritalia.j2db.server.xmlimport;

/**
 * Base of the SAX parsers of the import: collects element text and traces (see XmlTraceHandler).
 */
public class AbstractXmlHandler extends XmlTraceHandler
{
	public static boolean enabled;

	public AbstractXmlHandler()
	{
		super();
	}
}
