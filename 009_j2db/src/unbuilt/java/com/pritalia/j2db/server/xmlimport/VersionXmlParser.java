/*
 * Reads the version block at the start of an export XML with SAX and returns a VersionInfo built
 * from it. startDocument arms a small state machine, and startElement checks that the first
 * element is the expected root. endElement stores the text of each known child into a field and
 * marks the end of the root. parse returns whatever the fields hold after the reader finishes, so
 * elements that are not present keep their initial values.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.XMLUtils;
import com.pritalia.j2db.util.xmlxport.VersionInfo;

import java.io.BufferedInputStream;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses version info from the XML file.
 */
public class VersionXmlParser extends AbstractXmlHandler
{
	/**
	 * Initial values are returned when the XML has no matching element: version 1.7, a null
	 * release name and a build number of -1.
	 */
	int majorVersion = 1;
	int minorVersion = 7;
	String releaseName = null;
	int buildNumber = -1;

	static final int STATE_EXPECT_ROOT = 1;
	static final int STATE_IN_ROOT = 2;


	protected VersionXmlParser()
	{
	}

	/**
	 * The public ID is attached to the input source, which SAX uses to identify the document in
	 * errors and locators.
	 */
	VersionInfo parse(BufferedInputStream stream, String publicId) throws IOException, SAXException, RepositoryException
	{
		XMLReader reader = XMLUtils.createXMLReader();
		reader.setErrorHandler(this);
		reader.setContentHandler(this);
		reader.setFeature(strings[5], true);
		InputSource is = new org.xml.sax.InputSource(stream);
		is.setPublicId(publicId);
		reader.parse(is);

		return new VersionInfo(majorVersion, minorVersion, releaseName, buildNumber);
	}

	@Override
	public void startDocument() throws org.xml.sax.SAXException
	{
		super.startDocument();
		state = STATE_EXPECT_ROOT;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, name, attributes);
		switch (state)
		{
			// The first element must be the root; checkElement is called on a mismatch before any
			// state change.
			case STATE_EXPECT_ROOT :
				XMLUtils.checkElement(name, strings[4]);
				state = STATE_IN_ROOT;
				break;

			case STATE_IN_ROOT :
				// Any element inside the root switches to state 0, so deeper nesting leaves the
				// state alone until that child closes.
				state = 0;
				break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);
		// Ending the root sets state -1, and later start events match no case.
		if (strings[4].equals(name))
		{
			state = -1; //don't read more than expected
			return;
		}

		if (strings[3].equals(name))
		{
			// Field elements are matched by name whatever the current state, so the last
			// occurrence of a name wins.
			majorVersion = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_IN_ROOT;
			return;
		}
		if (strings[1].equals(name))
		{
			minorVersion = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_IN_ROOT;
			return;
		}

		if (strings[0].equals(name))
		{
			releaseName = text.substring(0, text.length());
			state = STATE_IN_ROOT;
			return;
		}
		if (strings[2].equals(name))
		{
			buildNumber = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_IN_ROOT;
		}
	}

	// the strings are stored XOR-encoded with a five character key
	private static final String[] strings = new String[] { decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
			decode(""), //
	};

	/**
	 * Same cycling five-mask XOR as in the importer, but with different masks.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		do
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 62;
					break;
				case 1 :
					mask = 108;
					break;
				case 2 :
					mask = 78;
					break;
				case 3 :
					mask = 25;
					break;
				default :
					mask = 114;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}

}
