/*
 * Reads only the version fields of an import file in one SAX pass and returns them as a
 * VersionInfo. parseVersionInfo registers this object as content and error handler. The start and
 * end callbacks track the inherited state value, and endElement assigns the text gathered by the
 * base handler when a known element closes. Fields absent from the file keep their defaults of 1,
 * 7, null and -1.
 */
package com.pritalia.j2db.server.importer;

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
 * Parses the version information of an import file.
 */
public class VersionInfoParser extends BaseXmlHandler
{
	/**
	 * Values for the inherited state field; the callbacks also set 0 once a child starts and -1
	 * after the root closes.
	 */
	static final int STATE_EXPECT_ROOT = 1;
	static final int STATE_IN_ROOT = 2;

	int majorVersion = 1;
	int minorVersion = 7;
	String versionLabel = null;
	int buildNumber = -1;

	protected VersionInfoParser()
	{
	}

	/** parser just for the version info */
	VersionInfo parseVersionInfo(BufferedInputStream is, String publicId) throws IOException, SAXException, RepositoryException
	{
		XMLReader reader = XMLUtils.createXMLReader();

		reader.setErrorHandler(this);
		reader.setContentHandler(this);
		reader.setFeature(strings[0], true);

		InputSource inputSrc = new InputSource(is);
		inputSrc.setPublicId(publicId);

		reader.parse(inputSrc);

		return new VersionInfo(majorVersion, minorVersion, versionLabel, buildNumber);
	}

	public void startDocument() throws SAXException
	{
		super.startDocument();
		state = STATE_EXPECT_ROOT;
	}

	/**
	 * The first element must match the expected root name, checked by XMLUtils.checkElement. When
	 * ImportSettings.enabled is true the switch falls through, so state goes straight to 0;
	 * otherwise it stays STATE_IN_ROOT until a child element starts.
	 */
	public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException
	{
		super.startElement(namespaceURI, lName, qName, attrs);
		switch (state)
		{
			case STATE_EXPECT_ROOT :
				XMLUtils.checkElement(qName, strings[2]);
				state = STATE_IN_ROOT;
				if (!ImportSettings.enabled) return;
			case STATE_IN_ROOT :
				// an element inside the root moves to state 0
				state = 0;
			default :
		}
	}

	/**
	 * ImportSettings.enabled is read before the base endElement runs, and that earlier value
	 * decides whether to return after a matching name or go on testing the later names. Each field
	 * element sets state back to STATE_IN_ROOT, and the root's end sets -1. Numeric fields are
	 * parsed from the whole collected text with XMLUtils.parseInt.
	 */
	public void endElement(String namespaceURI, String lName, String qName) throws SAXException
	{
		boolean old = ImportSettings.enabled;
		super.endElement(namespaceURI, lName, qName);
		if (strings[2].equals(qName))
		{
			state = -1;
			if (!old) return;
		}

		if (strings[4].equals(qName))
		{
			majorVersion = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_IN_ROOT;
			if (!old) return;
		}

		if (strings[5].equals(qName))
		{
			minorVersion = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_IN_ROOT;
			if (!old) return;
		}

		if (strings[1].equals(qName))
		{
			versionLabel = text.substring(0, text.length());
			state = STATE_IN_ROOT;
			if (!old) return;
		}

		if (strings[3].equals(qName))
		{
			buildNumber = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_IN_ROOT;
			if (!old) return;
		}

	}

	// string table, XOR-decoded with a five-character key
	private static final String[] strings = decode(new String[]{
		"", "", "", "", "", ""
	}, new char[]{25, 22, 33, 100, 93});

	/**
	 * Same XOR routine as in RepositoryImportHandler, applied here to this class's own table and
	 * key.
	 */
	private static String[] decode(String[] encoded, char[] key)
	{
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				chars[j] ^= key[j % key.length];
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}
}
