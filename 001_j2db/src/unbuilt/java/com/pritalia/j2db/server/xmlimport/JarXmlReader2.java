/*
 * Reads one XML entry from a jar file with a SAX parser, turning it into a set of index
 * definitions that each carry column definitions, and records a digest of the entry's bytes.
 * parseJar picks the entry name from the XML version setting, registers this object as content and
 * error handler, and parses through a DigestInputStream. The callbacks share the inherited expect
 * field as a state machine that advances start, entries, entry, items, uses 0 inside leaf elements
 * and -1 after the root closes. startDocument replaces results, so parseJar returns only what the
 * current parse built.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@SuppressWarnings("nls")
class JarXmlReader2 extends XmlTraceHandler
{
	/**
	 * Values for the inherited expect field; 0 and -1 are also used, for inside a leaf element and
	 * after the root element closes.
	 */
	static final int STATE_START = 1;
	static final int STATE_ENTRIES = 2;
	static final int STATE_ENTRY = 3;
	static final int STATE_ITEMS = 4;

	/**
	 * Filled in endElement as each entry element closes.
	 */
	Set<Object> results;
	IndexDefinition currentEntry;
	ColumnDefinition currentItem;

	final ServerContext2 context;

	private static final String[] STRINGS;

	static
	{
		// Decodes the string table: length-prefixed chunks, each character XOR-ed with a per-pass seed and a 7-entry rotating key.
		String[] decoded = new String[23];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = 5;
		int pos = -1;
		outer : while (true)
		{
			int seed = 41;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int pass = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int i = 0;
				do
				{
					int key;
					switch (i % 7)
					{
						case 0 :
							key = 74;
							break;
						case 1 :
							key = 90;
							break;
						case 2 :
							key = 52;
							break;
						case 3 :
							key = 108;
							break;
						case 4 :
							key = 11;
							break;
						case 5 :
							key = 88;
							break;
						default :
							key = 51;
							break;
					}
					chars[i] = (char)(chars[i] ^ (seed ^ key));
					i++;
				}
				while (i < chars.length);
				String value = new String(chars).intern();
				decoded[count++] = value;
				pos += chunkLength;
				if (pass == 0)
				{
					if (pos < encodedLength)
					{
						chunkLength = encoded.charAt(pos);
					}
					else
					{
						STRINGS = decoded;
						break outer;
					}
				}
				else
				{
					if (pos < encodedLength)
					{
						chunkLength = encoded.charAt(pos);
						continue outer;
					}
					// Once the first encoded section runs out, decoding restarts on a second
					// section with seed 103 and a first chunk length of 11, and STRINGS is
					// assigned only when that second pass reaches its end.
					encoded = "";
					encodedLength = "".length();
					chunkLength = 11;
					pos = -1;
				}
				seed = 103;
				pos++;
				chunk = encoded.substring(pos, pos + chunkLength);
				pass = 0;
			}
		}
	}

	private JarXmlReader2(ServerContext2 ctx)
	{
		this.context = ctx;
	}

	Set<Object> parseJar(JarFile jf, TreeMap jardig) throws IOException, RepositoryException, SAXException, NoSuchAlgorithmException
	{
		context.log.info(STRINGS[16], 0);
		if (jf == null)
		{
			throw new IllegalArgumentException(STRINGS[10]);
		}

		JarEntry je = null;
		// XML version 1 reads one entry name and every other version reads another; a missing
		// entry becomes a RepositoryException.
		switch (context.getSettings().getXMLVersion())
		{
			case 1 :
				je = jf.getJarEntry(STRINGS[22]);
				break;
			default :
				je = jf.getJarEntry(STRINGS[3]);
		}

		if (je == null)
		{
			throw new RepositoryException(STRINGS[11]);
		}

		XMLReader xr = XMLUtils.createXMLReader();
		xr.setErrorHandler(this);
		xr.setContentHandler(this);
		xr.setFeature(STRINGS[2], true);

		// The digest is updated only by bytes the parser actually pulls through the stream, so it
		// is read after parsing and closing.
		MessageDigest md = MessageDigest.getInstance(STRINGS[14]);
		DigestInputStream dis = new DigestInputStream(jf.getInputStream(je), md);
		BufferedInputStream bis = new BufferedInputStream(dis);
		InputSource is = new InputSource(bis);
		is.setPublicId(je.getName());

		xr.parse(is);

		bis.close();
		// Keyed by entry name, so a later parse of a jar with the same entry replaces the earlier
		// digest in the caller's map.
		jardig.put(je.getName(), md.digest());
		return results;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		results = new HashSet<Object>();
		expect = STATE_START;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attr) throws SAXException
	{
		super.startElement(uri, localName, name, attr);
		// With expect at 0 no case matches, so elements nested inside a leaf are ignored rather
		// than rejected.
		switch (expect)
		{
			case STATE_START :
				switch (context.getSettings().getXMLVersion())
				{
					case 1 :
						String value;

						XMLUtils.checkElement(name, STRINGS[12]);
						// Only the version 1 root is checked for XML and repository version
						// attributes.
						XMLUtils.checkXMLVersion(attr.getValue(STRINGS[21]), 1, STRINGS[12]);
						value = attr.getValue(STRINGS[17]);
						XMLUtils.checkRepositoryVersion(value, 7, STRINGS[12]);
						break;
					default :
						XMLUtils.checkElement(name, STRINGS[9]);
				}

				expect = STATE_ENTRIES;
				break;
			case STATE_ENTRIES :
				XMLUtils.checkElement(name, STRINGS[0]);
				// The entry is added to results only when its closing element is seen.
				currentEntry = new IndexDefinition(this, null);
				expect = STATE_ENTRY;
				break;
			case STATE_ENTRY :
				XMLUtils.checkElement(name, STRINGS[6]);
				// Text until the name element closes is collected, and endElement then moves on to
				// the items state.
				expect = 0;
				break;
			case STATE_ITEMS :
				XMLUtils.checkElement(name, STRINGS[15]);

				String sval = attr.getValue(STRINGS[19]);
				// The position attribute must be present before it is parsed into the new column.
				XMLUtils.checkAttributeNotNull(sval, STRINGS[13], STRINGS[15]);
				currentItem = new ColumnDefinition(this, null);
				currentItem.position = XMLUtils.parseInt(sval);
				expect = 0;
				break;
			case -1 :
				// no element may follow the end of the document
				throw new SAXException(STRINGS[5] + name + "");
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);
		// Either root element name, when closed, sets -1 so any further start element throws.
		if (STRINGS[4].equals(name) || STRINGS[1].equals(name))
		{
			expect = -1;
		}
		else if (STRINGS[7].equals(name))
		{
			results.add(currentEntry);
			expect = STATE_ENTRIES;
		}
		else if (STRINGS[20].equals(name))
		{
			// The entry name is trimmed and must not be blank; item names below are kept
			// untrimmed.
			currentEntry.name = charBuffer.substring(0, charBuffer.length()).trim();
			if (currentEntry.name.length() == 0)
			{
				throw new SAXException(STRINGS[8]);
			}
			expect = STATE_ITEMS;
		}
		else if (STRINGS[18].equals(name))
		{
			currentItem.name = charBuffer.substring(0, charBuffer.length());
			currentEntry.columns.add(currentItem);
			expect = STATE_ITEMS;
		}

	}
}
