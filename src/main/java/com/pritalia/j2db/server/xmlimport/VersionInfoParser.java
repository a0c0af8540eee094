/*
 * Reads a version-info XML stream with SAX and returns its values as a VersionInfo. parse
 * registers this object as both content and error handler, so the callbacks fill the instance
 * fields while reader.parse runs. startDocument and startElement step the inherited expect state
 * from root to element, and endElement stores each recognized element's text into its field.
 * Element names come from the static table built at class load. Fields are not reset, so a reused
 * instance keeps earlier values for elements the next document lacks.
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
 * Parser for the version info encoded as XML.
 */
public class VersionInfoParser extends XmlTraceHandler
{
	/**
	 * Defaults that survive into the result when the matching element is missing.
	 */
	int majorVersion = 1;
	int minorVersion = 7;
	String name = null;
	int revision = -1;
	long buildTime = -1;

	VersionInfo parse(BufferedInputStream iss, String projectname) throws IOException, SAXException, RepositoryException
	{
		XMLReader reader = XMLUtils.createXMLReader();
		reader.setErrorHandler(this);
		reader.setContentHandler(this);
		// Turns on the reader feature named by table entry 3 before parsing starts.
		reader.setFeature(elementNames[3], true);

		InputSource source = new InputSource(iss);
		source.setPublicId(projectname);
		reader.parse(source);

		// Built from whatever the callbacks stored; fields never matched keep their defaults.
		return new VersionInfo(majorVersion, minorVersion, name, revision);
	}

	static final int STATE_ROOT = 1;
	static final int STATE_ELEMENT = 2;

	protected VersionInfoParser()
	{
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// Resets the state so the first element seen is checked as the root.
		expect = STATE_ROOT;
	}

	/**
	 * @see org.xml.sax.ContentHandler#startElement(String,String,String,Attributes)
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException
	{
		super.startElement(namespaceURI, localName, name, atts);
		// Any other expect value, such as 0 inside a child or -1, leaves startElement with no
		// further step.
		switch (expect)
		{
			case STATE_ROOT :
				XMLUtils.checkElement(name, elementNames[2]);
				expect = STATE_ELEMENT;
				break;
			case STATE_ELEMENT :
				// a child element of the root starts
				expect = 0;
				break;
		}
	}


	/**
	 * @see org.xml.sax.ContentHandler#endElement(String,String,String)
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		super.endElement(namespaceURI, localName, qName);
		// Names that match no table entry leave expect and every field unchanged.
		if (elementNames[0].equals(qName))
		{
			expect = -1;
			return;
		}
		else if (elementNames[7].equals(qName))
		{
			// Reads the inherited textBuffer in full as this element's text.
			majorVersion = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_ELEMENT;
			return;
		}
		else if (elementNames[5].equals(qName))
		{
			minorVersion = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_ELEMENT;
			return;
		}
		else if (elementNames[4].equals(qName))
		{
			name = textBuffer.substring(0, textBuffer.length());
			expect = STATE_ELEMENT;
			return;
		}
		else if (elementNames[6].equals(qName))
		{
			revision = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_ELEMENT;
			return;
		}
		else if (elementNames[1].equals(qName))
		{
			// new Long throws NumberFormatException when the text is not a decimal long.
			buildTime = new Long(textBuffer.substring(0, textBuffer.length())).longValue();
			expect = STATE_ELEMENT;
			return;
		}
	}

	private final static String[] elementNames;
	static
	{
		// decodes the packed element names; each chunk after the first is prefixed by its length
		String[] decoded = new String[8];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// The first chunk has a fixed length of 12; later lengths are read from the packed string
		// itself.
		int chunkLength = 12;
		int offset = -1;
		int key = 22;
		boolean secondPart = false;
		while (true)
		{
			offset++;
			char[] cArray = packed.substring(offset, offset + chunkLength).toCharArray();
			int j = 0;
			do
			{
				int mask;
				switch (j % 7)
				{
					case 0 :
						mask = 71;
						break;
					case 1 :
						mask = 71;
						break;
					case 2 :
						mask = 91;
						break;
					case 3 :
						mask = 92;
						break;
					case 4 :
						mask = 81;
						break;
					case 5 :
						mask = 32;
						break;
					default :
						mask = 91;
						break;
				}
				// Each char is XORed with key ^ mask; for example, with key 22 at j = 2, mask 91
				// gives 22 ^ 91 = 77, and j = 7 wraps back to mask 71.
				cArray[j] = (char)(cArray[j] ^ (key ^ mask));
				j++;
			}
			while (j < cArray.length);
			decoded[count++] = new String(cArray).intern();
			offset += chunkLength;
			if (offset < packedLength)
			{
				chunkLength = packed.charAt(offset);
				continue;
			}
			if (secondPart)
			{
				break;
			}
			// Once the first packed string is used up, decoding switches to a second one with key
			// 8 and stops after it.
			packed = "";
			packedLength = packed.length();
			chunkLength = 12;
			offset = -1;
			key = 8;
			secondPart = true;
		}
		elementNames = decoded;
	}
}
