/*
 * Reads the major, minor, suffix and build values from the version section of an XML export, using
 * a SAX reader with this object as its content and error handler. parseVersionInfo runs the parse
 * while startDocument, startElement and endElement move the state field and copy the text of
 * recognised tags into the four fields. parseVersionInfo then wraps those fields in a VersionInfo.
 */
package com.pritalia.j2db.server.schema;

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
 * Parses version info tags from an XML file.
 */
public class VersionInfoParser extends XmlHandlerBase
{

	/**
	 * These defaults are returned for any version tag missing from the input. They are not reset
	 * in startDocument, so a second parse with the same object keeps values from the first.
	 */
	int majorVersion = 1;
	int minorVersion = 7;
	String versionSuffix = null;
	int buildNumber = -1;

	static final int STATE_ROOT = 1;
	static final int STATE_CONTENT = 2;

	protected VersionInfoParser()
	{
	}

	/**
	 * @param inputStream InputStream to parse.
	 * @param systemId Public id given to the parsed input.
	 * @return Version Info object.
	 */
	VersionInfo parseVersionInfo(BufferedInputStream inputStream, String systemId) throws IOException, SAXException, RepositoryException
	{
		// The reader calls back into startDocument, startElement and endElement on this object
		// during reader.parse, so the fields are set by the time the result is built.
		XMLReader reader = XMLUtils.createXMLReader();
		reader.setErrorHandler(this);
		reader.setContentHandler(this);
		reader.setFeature(strings[0], true);
		InputSource is = new InputSource(inputStream);
		// The systemId argument is set as the public id of the input.
		is.setPublicId(systemId);
		reader.parse(is);
		return new VersionInfo(majorVersion, minorVersion, versionSuffix, buildNumber);
	}

	/*
	 * Parser implementation
	 * __________________________________________________________________
	 */

	/**
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		state = STATE_ROOT;
	}

	/**
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
	 *      org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attrs) throws SAXException
	{
		super.startElement(uri, localName, name, attrs);
		switch (state)
		{
			case STATE_ROOT :
				// The first element must have the name in strings[5]; XMLUtils.checkElement is
				// given that name to check against.
				XMLUtils.checkElement(name, strings[5]);
				state = STATE_CONTENT;
				break;
			case STATE_CONTENT :
				// A nested start tag sets the state to 0 until the matching end tag sets it back
				// to STATE_CONTENT.
				state = 0;
				break;
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);
		// Each end tag is matched by name alone, whatever the current state, and the text in
		// content since the tag began becomes the value. For example, a tag holding "3" sets the
		// matching number field to 3 through XMLUtils.parseInt.
		if (strings[5].equals(name))
		{
			state = -1; // End.
		}
		else if (strings[1].equals(name))
		{
			majorVersion = XMLUtils.parseInt(content.substring(0, content.length()));
			state = STATE_CONTENT;
		}
		else if (strings[4].equals(name))
		{
			minorVersion = XMLUtils.parseInt(content.substring(0, content.length()));
			state = STATE_CONTENT;
		}
		else if (strings[2].equals(name))
		{
			versionSuffix = content.substring(0, content.length());
			state = STATE_CONTENT;
		}
		else if (strings[3].equals(name))
		{
			buildNumber = XMLUtils.parseInt(content.substring(0, content.length()));
			state = STATE_CONTENT;
		}
	}

	/**
	 * Holds the tag and feature names used above; the static block fills its 6 slots once, when
	 * the class loads.
	 */
	private static final String[] strings;

	/*
	 * _____________________________________________________________ Declaration of the string table
	 */
	static
	{
		String[] s = new String[6];
		String[] decrypt_s0 = s;
		int decrypt_i1 = 0;
		String decrypt_s2 = ""; //$NON-NLS-1$
		int decrypt_i3 = -1;

		decrypt : for (;;)
		{
			int decrypt_i4 = decrypt_i3;
			char[] decrypt_akey = decrypt_s2.toCharArray();
			char[] decrypt_achar = decrypt_akey;
			int decrypt_ichar = 0;

			// XOR every character with a repeating five-value key
			do
				decrypt_achar[decrypt_ichar] ^= decrypt_ichar % 5 == 0 ? 28
					: decrypt_ichar % 5 == 1 ? 17 : decrypt_ichar % 5 == 2 ? 31 : decrypt_ichar % 5 == 3 ? 4 : 88;
			while (++decrypt_ichar < decrypt_achar.length);

			String decrypt_s5 = new String(decrypt_achar).intern();

			// The first pass takes the default branch and fills slot 0. Cases 0 to 3 fill slots 1
			// to 4, and case 4 fills slot 5, publishes the array and leaves the loop.
			switch (decrypt_i4)
			{
				case 0:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 2;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 1;
					break;
				case 1:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 3;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 2;
					break;
				case 2:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 4;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 3;
					break;
				case 3:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 5;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 4;
					break;
				case 4:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					strings = s;
					break decrypt;
				default:
					decrypt_s0[decrypt_i1] = decrypt_s5;
					decrypt_s0 = s;
					decrypt_i1 = 1;
					decrypt_s2 = ""; //$NON-NLS-1$
					decrypt_i3 = 0;
			}
		}
	}
}
