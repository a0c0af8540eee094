package com.pritalia.j2db.server.xmlimport;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base of the SAX parsers of the import: collects element text and traces (see XmlTraceHandler).
 */
public class AbstractXmlHandler extends XmlTraceHandler
{
	public static boolean enabled;

	// tracing switch of the import's parsers, toggled by the servlet import channel
	public static boolean debugEnabled;

	/**
	 * The text of the current element: the trace handler's text buffer, renewed at each element start.
	 */
	protected StringBuffer buffer = textBuffer;

	public AbstractXmlHandler()
	{
		super();
	}

	@Override
	public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException
	{
		super.startElement(ns, localName, qName, atts);
		buffer = textBuffer;
	}
}
