package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.XMLUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlTraceHandler extends DefaultHandler
{

	public boolean trace = false;

	public static final int EXPECT_NOTHING = -1;
	public static final int EXPECT_PCDATA = 0;

	// state indicators
	protected int expect;

	// parse state of the subclasses' element handling
	protected int state;

	/**
	 * Character data collected for the current element.
	 */
	protected StringBuffer textBuffer = new StringBuffer();

	private static final String[] messages;
	private static int mode;

	static
	{
		String[] strings = new String[15];
		int string = 0;
		setMode(122);
		// the messages are packed as length-prefixed chunks in two strings,
		// each char XOR-ed with a per-string key and a 7-entry table
		String packed = "";
		int len = "".length();
		char c = '\u000e';
		int offset = -1;
		int key = 25;
		boolean lastPart = false;
		if (len == 0) java.util.Arrays.fill(strings, ""); // hidden text is gone: empty input decodes to empty strings
		else while (true)
		{
			offset++;
			char[] chars = packed.substring(offset, offset + c).toCharArray();
			int i = 0;
			do
			{
				int mask;
				switch (i % 7)
				{
					case 0 :
						mask = 36;
						break;
					case 1 :
						mask = 127;
						break;
					case 2 :
						mask = 17;
						break;
					case 3 :
						mask = 34;
						break;
					case 4 :
						mask = 30;
						break;
					case 5 :
						mask = 65;
						break;
					default :
						mask = 27;
						break;
				}
				chars[i] = (char)(chars[i] ^ (key ^ mask));
				i++;
			}
			while (i < chars.length);
			strings[string++] = new String(chars).intern();
			if ((offset += c) < len)
			{
				c = packed.charAt(offset);
			}
			else if (lastPart)
			{
				break;
			}
			else
			{
				packed = "";
				len = "".length();
				c = '\u0006';
				offset = -1;
				key = 92;
				lastPart = true;
			}
		}
		messages = strings;
	}

	/**
	 * Traces the start of the document when tracing is on.
	 */
	@Override
	public void startDocument() throws org.xml.sax.SAXException
	{
		if (trace)
		{
			Debug.trace(messages[2]);
		}

	}

	/**
	 * Resets the text buffer and traces the element with its attributes
	 * when tracing is on.
	 */
	@Override
	@SuppressWarnings("nls")
	public void startElement(String ns, String localName, String qName, Attributes atts)
		throws org.xml.sax.SAXException
	{
		int[] cache = AbstractImporter.getSharedInts();

		// Discard the text of the previous element
		textBuffer = new StringBuffer();

		if (trace)
		{
			StringBuffer b = new StringBuffer();
			b.append(messages[3]);
			b.append(String.valueOf(expect));
			b.append(messages[13]);
			b.append(ns);
			b.append(messages[14]);
			b.append(localName);
			b.append(messages[6]);
			b.append(qName);
			b.append(messages[0]);
			int len = atts.getLength();

			for (int i = 0; i < len; i++)
			{
				if (i > 0) b.append("");
				b.append(atts.getQName(i));
				b.append(messages[9]);
				b.append(atts.getValue(i));
				b.append("");
			}
			b.append("");

			Debug.trace(b);
		}

	}

	/**
	 * Traces the end of the element when tracing is on, including its text
	 * when character data was expected.
	 */
	@Override
	@SuppressWarnings("nls")
	public void endElement(String ns, String localName, String qName)
		throws org.xml.sax.SAXException
	{
		if (trace)
		{
			StringBuffer b = new StringBuffer();
			b.append(messages[11]);
			b.append(String.valueOf(expect));
			b.append(messages[7]);
			b.append(ns);
			b.append(messages[10]);
			b.append(localName);
			b.append(messages[8]);
			b.append(qName);
			b.append("");
			if (expect == EXPECT_PCDATA)
			{
				b.append(messages[1]);
				b.append(textBuffer.substring(0, textBuffer.length()));
				b.append("");
			}

			Debug.trace(b);
		}
	}

	/**
	 * Accumulate character data when it is expected.
	 */
	@Override
	public void characters(char[] ch, int start, int len) throws org.xml.sax.SAXException
	{
		if (expect == EXPECT_PCDATA)
		{
			textBuffer.append(ch, start, len);
		}
	}

	/**
	 * Traces parser warnings.
	 */
	@Override
	public void warning(SAXParseException ex) throws org.xml.sax.SAXException
	{
		XMLUtils.trace(messages[12], ex);
	}

	@Override
	@SuppressWarnings("nls")
	public void error(SAXParseException ex) throws org.xml.sax.SAXException
	{
		XMLUtils.error(messages[4], ex);
		throw ex;
	}

	public void reportError(SAXParseException ex) throws org.xml.sax.SAXException
	{
		XMLUtils.error(messages[5], ex);
		throw ex;
	}

	/**
	 * Sets the mode.
	 */
	public static void setMode(int i)
	{
		mode = i;
	}

	/**
	 * Returns the current mode.
	 */
	public static int getMode()
	{
		return mode;
	}

	/**
	 * Returns 56 when the mode is 0, otherwise 0.
	 */
	public static int getFlags()
	{
		if (getMode() == 0)
		{
			return 56;
		}
		else
			{
			return 0;
			}
	}

	/**
	 * Returns the given exception unchanged.
	 */
	private static SAXException wrapException(SAXException e)
	{
		return e;
	}
}
