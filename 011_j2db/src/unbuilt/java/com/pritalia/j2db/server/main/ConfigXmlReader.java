/*
 * Parses a configuration XML file with SAX into a map of lowercased keys to values. loadEntries
 * registers this object as both content and error handler, so the parse itself calls startDocument
 * and endElement, which fill the entries field that is then returned. The parent class supplies
 * the text buffer read at each closing element. An entry is stored when the closing element named
 * by xmlNames 0 is met and both a key and a value have been read.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.ServerSettings;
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

public class ConfigXmlReader extends ServerSettings.DebugFlags
{
	private HashMap<String, String> entries;
	private String key;
	private String value;

	protected ConfigXmlReader()
	{
	}

	Map<String, String> loadEntries(File f) throws IOException, SAXException, RepositoryException
	{
		XMLReader xmlReader = XMLUtils.createXMLReader();
		xmlReader.setErrorHandler(this);
		xmlReader.setContentHandler(this);
		// Two parser features named in xmlNames are switched off before parsing starts.
		xmlReader.setFeature(xmlNames[4], false);
		xmlReader.setFeature(xmlNames[3], false);

		BufferedInputStream is = new BufferedInputStream(new FileInputStream(f));
		InputSource ins = new InputSource(is);
		// The absolute path is set as public id, so locations reported to the error handler can
		// name the file.
		ins.setPublicId(f.getAbsolutePath());
		xmlReader.parse(ins);
		is.close();

		return entries;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// A new map per document, so each loadEntries call returns its own map.
		entries = new HashMap<String, String>();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		super.endElement(namespaceURI, localName, qName);
		if (xmlNames[2].equals(qName))
		{
			// The parent's buffer text is copied when the key or value element closes.
			key = buffer.substring(0, buffer.length());
		}
		else if (xmlNames[1].equals(qName))
		{
			value = buffer.substring(0, buffer.length());
		}
		else if (xmlNames[0].equals(qName))
		{
			if (key != null && value != null)
			{
				// Keys are lowercased, so Name and NAME land on the same entry and the later value
				// replaces the earlier.
				entries.put(key.toLowerCase(), value);
			}
		}
	}

	private static final String[] xmlNames;
	static
	{
		String[] encoded = new String[] { "", "", "", "", "" };
		xmlNames = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			xmlNames[i] = decode(encoded[i]);
		}
	}

	/**
	 * Reverses the XOR masking of a string constant.
	 */
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			// Position modulo 5 picks one of 5, 40, 50, 33 or 10 to XOR into each char; position 6
			// uses 40.
			switch (i % 5)
			{
				case 0 :
					mask = 5;
					break;
				case 1 :
					mask = 40;
					break;
				case 2 :
					mask = 50;
					break;
				case 3 :
					mask = 33;
					break;
				default :
					mask = 10;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
