package com.pritalia.j2db.server.importer;

import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;

/**
 * Base of the SAX handlers of the importer and the server configuration: collects element text and traces (see XmlTraceHandler).
 */
public class BaseXmlHandler extends XmlTraceHandler
{
	public static boolean enabled;

	public BaseXmlHandler()
	{
		super();
	}
}
