/*
 * Reads the version header of an XML export with SAX, using this object as both content and error
 * handler. A state value moves from header to body as elements open, and each recognised end tag
 * stores the text just read into one of four version fields. After the parse, those fields, or
 * their defaults, are wrapped in a VersionInfo. Element and feature names come from a string table
 * filled once when the class loads.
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
 * Parser for the VersionInfo of an xml export file
 */
public class VersionInfoParser extends DebugFlags
{
	static final int STATE_HEADER = 1;
	static final int STATE_BODY = 2;

	/**
	 * Defaults kept when a tag is absent: version 1.7, no release and build number -1.
	 */
	int majorVersion = 1;
	int minorVersion = 7;
	String release = null;
	int buildNumber = -1;

	protected VersionInfoParser()
	{
		super();
	}

	/**
	 * The fields are only assigned, never reset, so a second call on the same instance keeps
	 * values from the first stream wherever the new stream lacks a tag.
	 */
	VersionInfo parseVersionInfo(BufferedInputStream in, String systemID) throws IOException, SAXException, RepositoryException
	{
		XMLReader parser = XMLUtils.createXMLReader();
		parser.setErrorHandler(this);
		parser.setContentHandler(this);
		// Turns on the parser feature named by strings[5] before parsing starts.
		parser.setFeature(strings[5], true);

		InputSource input = new InputSource(in);
		input.setPublicId(systemID);
		parser.parse(input);

		return new VersionInfo(majorVersion, minorVersion, release, buildNumber);
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// Each document begins in the header state, so only its first element is checked as the
		// root.
		state = STATE_HEADER;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		super.startElement(namespaceURI, localName, qName, atts);
		switch (state)
		{
			case STATE_HEADER :
				XMLUtils.checkElement(qName, strings[1]);//$NON-NLS-1$
				state = STATE_BODY;
				break;

			case STATE_BODY :
				// A child element drops the state to 0, and a recognised end tag sets it back to
				// STATE_BODY.
				state = 0;
				break;

			default :
				break;
		}//end switch
	}

	@Override
	public void endElement(String namespaceURI, String locallName, String qName) throws SAXException
	{
		super.endElement(namespaceURI, locallName, qName);

		if (strings[1].equals(qName))//$NON-NLS-1$
		{
			// Closing the root element leaves the state at -1.
			state = -1;
		}

		else if (strings[4].equals(qName))//$NON-NLS-1$
		{
			// The substring spans all of content, so the whole collected text is parsed as the
			// major version.
			majorVersion = XMLUtils.parseInt(content.substring(0, content.length()));
			state = STATE_BODY;
		}

		else if (strings[3].equals(qName))//$NON-NLS-1$
		{
			minorVersion = XMLUtils.parseInt(content.substring(0, content.length()));
			state = STATE_BODY;
		}

		else if (strings[0].equals(qName))//$NON-NLS-1$
		{
			release = content.substring(0, content.length());
			state = STATE_BODY;
		}

		else if (strings[2].equals(qName))//$NON-NLS-1$
		{
			buildNumber = XMLUtils.parseInt(content.substring(0, content.length()));
			state = STATE_BODY;
		}
	}

	private final static String[] strings=new String[6];
	static
	{
		// Each pass XORs every character of s with a key that cycles by index mod 5 (index 7 gives
		// 7 % 5 = 2, so 118), then interns it. The state counter, from -1 up to 4, puts the
		// results into slots 0 to 5 in order.
		String s="";
		int state=-1;
		decode: while (true)
		{
			int idx=0;
			char[] cc=s.toCharArray();
			boolean cmd=cc.length>1;
			while (true)
			{
				if (cmd)
				{
					int cipher=0;
					switch (idx%5)
					{
						case 0:
							cipher=28;
							break;
						case 1:
							cipher=33;
							break;
						case 2:
							cipher=118;
							break;
						case 3:
							cipher=64;
							break;
						default:
							cipher=47;
					}
					cc[idx]^=cipher;
					if (++idx>=cc.length) break;
				}
				else
				{
					// A one-character string sets cmd here and is XORed on the next turn, while an
					// empty one leaves the loop unchanged.
					cmd=idx<cc.length;
					if (!cmd) break;
				}
			}
			s=new String(cc).intern();
			switch (state)
			{
				case -1:
					state=0;
					strings[0]=s;
					s="";
					break;
				case 0:
					state=1;
					strings[1]=s;
					s="";
					break;
				case 1:
					state=2;
					strings[2]=s;
					s="";
					break;
				case 2:
					state=3;
					strings[3]=s;
					s="";
					break;
				case 3:
					state=4;
					strings[4]=s;
					s="";
					break;
				case 4:
					strings[5]=s;
					break decode;
			}
		}
	}
}
