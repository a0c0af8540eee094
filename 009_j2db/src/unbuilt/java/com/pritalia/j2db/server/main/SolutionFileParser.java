/*
 * Reads a solution XML file into a map of lower-cased keys to values in one SAX pass. parseFile
 * sets up a reader with this object as both content and error handler and parses the file.
 * startDocument creates a fresh map, and endElement fills it. Text gathered by the base handler is
 * remembered when a key element or a value element closes, and the pair is stored when a third
 * element name closes.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.XmlSupport.AbstractXmlHandler;
import com.pritalia.j2db.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SolutionFileParser extends AbstractXmlHandler
{
	private HashMap<String, String> entries;
	private String pendingKey;
	private String pendingValue;
	// encoded string table, decoded once at class load
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode("") };

	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 95;
					break;
				case 1 :
					key = 49;
					break;
				case 2 :
					key = 116;
					break;
				case 3 :
					key = 31;
					break;
				default :
					key = 45;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Protected, so instances come only from this package or from subclasses.
	 */
	protected SolutionFileParser()
	{
	}

	@SuppressWarnings("nls")
	Map<String, String> parseFile(File solutionFile) throws IOException, SAXException, RepositoryException
	{
		XMLReader parser = XMLUtils.createXMLReader();
		parser.setErrorHandler(this);
		parser.setContentHandler(this);
		parser.setFeature(STRINGS[3], false);
		parser.setFeature(STRINGS[4], false);
		// do not resolve external entities
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The stream is closed in the finally block whether parsing succeeds or throws.
		BufferedInputStream is = new BufferedInputStream(new FileInputStream(solutionFile));
		try
		{
			InputSource ins = new InputSource(is);
			// The absolute path becomes the input's public identifier, so the parser can report it
			// with errors in this file.
			ins.setPublicId(solutionFile.getAbsolutePath());
			parser.parse(ins);
		}
		finally
		{
			is.close();
		}
		// Holds the map made by the latest startDocument call; a parse that throws never reaches
		// this return.
		return entries;
	}

	@Override
	@SuppressWarnings("nls")
	public void startDocument() throws SAXException
	{
		super.startDocument();
		entries = new HashMap<String, String>();
	}

	@Override
	@SuppressWarnings("nls")
	public void endElement(String nsURI, String tag, String eName) throws SAXException
	{
		super.endElement(nsURI, tag, eName);
		if (STRINGS[2].equals(eName))
		{
			// Copies the whole current text buffer; the value branch below does the same.
			pendingKey = textBuffer.substring(0, textBuffer.length());
			return;
		}
		if (STRINGS[1].equals(eName))
		{
			pendingValue = textBuffer.substring(0, textBuffer.length());
			return;
		}
		if (STRINGS[0].equals(eName))
		{
			// Keys are lower-cased, so names differing only in case share one entry and the later
			// value wins. The pending fields are not cleared afterwards, so a later entry without
			// its own key or value reuses the previous one.
			if (pendingKey != null && pendingValue != null)
			{
				entries.put(pendingKey.toLowerCase(), pendingValue);
			}
		}
	}

}
