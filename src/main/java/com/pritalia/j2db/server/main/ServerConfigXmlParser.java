/*
 * Reads a server configuration XML file into a map from name to value using SAX callbacks.
 * parseFile sets this object as both content and error handler, disables two reader features, and
 * parses the file with its absolute path as the public id. startDocument makes a fresh map for
 * each parse, and endElement fills it as the name, value and entry elements close.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.importer.BaseXmlHandler;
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

public class ServerConfigXmlParser extends BaseXmlHandler
{

	private HashMap<String, String> entriesByName;
	/**
	 * Both fields keep their last values across entries, since nothing clears them after an entry
	 * is stored.
	 */
	private String currentName;
	private String currentValue;

	protected ServerConfigXmlParser()
	{
		super();
	}

	Map<String, String> parseFile(File xmlFile) throws IOException, SAXException, RepositoryException
	{
		XMLReader xmlreader = XMLUtils.createXMLReader();
		xmlreader.setErrorHandler(this);
		xmlreader.setContentHandler(this);
		xmlreader.setFeature(elementNames[0], false);
		xmlreader.setFeature(elementNames[1], false);

		BufferedInputStream s;
		s = new BufferedInputStream(new FileInputStream(xmlFile));
		// The finally block closes the stream whether parsing succeeds or throws.
		try
		{
			InputSource inSource = new InputSource(s);
			inSource.setPublicId(xmlFile.getAbsolutePath());
			xmlreader.parse(inSource);
		}
		finally
		{
			s.close();
		}
		return entriesByName;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// Creating the map here rather than in the constructor gives each parse its own result
		// map.
		entriesByName = new HashMap<String, String>();
	}

	// the string constants are stored XOR-scrambled with a five-value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 34;
					break;
				case 1 :
					key = 39;
					break;
				case 2 :
					key = 47;
					break;
				case 3 :
					key = 21;
					break;
				default :
					key = 8;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * The first two entries are the reader feature ids set in parseFile; the last three are the
	 * element names matched in endElement.
	 */
	private static final String[] elementNames = { decode(""), decode(""), decode(""), decode(""), decode("") };

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);
		if (elementNames[2].equals(name))
		{
			// Copies out the text the base handler buffered for the element just closed.
			currentName = textBuffer.substring(0, textBuffer.length());
		}
		else if (elementNames[3].equals(name))
		{
			currentValue = textBuffer.substring(0, textBuffer.length());
		}
		else if (elementNames[4].equals(name) && currentName != null && currentValue != null)
		{
			// Keys are lower-cased, so names differing only in case collide and the later entry
			// overwrites the earlier one.
			entriesByName.put(currentName.toLowerCase(), currentValue);
		}
	}

}
