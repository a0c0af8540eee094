/*
 * Reads one server's XML descriptor out of a jar, hashing its bytes while SAX-parsing it, and
 * builds a ServerDataCache that maps each table name to a map of column names to integers.
 * parseDescriptor makes this object the reader's content and error handler, so startDocument,
 * startElement and endElement fill result during parse. The digest is put into the caller's map
 * under the entry name afterwards. startElement moves the inherited expect field through root,
 * header, table and column states, checking each element name and required attribute. endElement
 * moves it back so more tables or columns can follow.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class JarXmlParser extends XmlTraceHandler
{
	/**
	 * Values of expect; 0 means inside a column element, and -1 means the root has closed, so any
	 * later start element throws.
	 */
	static final int STATE_START = 1;
	static final int STATE_HEADER = 2;
	static final int STATE_TABLE = 3;
	static final int STATE_COLUMN = 4;

	/**
	 * Replaced by startDocument on every parse, so each call returns a new cache.
	 */
	ServerDataCache result;
	String currentTable;
	String currentColumn;
	/**
	 * Same object stored in result.counters, so puts made in endElement land in the cache
	 * directly.
	 */
	HashMap<String, Integer> columns;

	final ServerContext2 context;

	private JarXmlParser(ServerContext2 context)
	{
		this.context = context;
	}

	/**
	 * The second argument is ignored; this only exposes the private constructor within the
	 * package.
	 */
	JarXmlParser(ServerContext2 context, JarXmlParser unused)
	{
		this(context);
	}

	/**
	 * Parses the server's descriptor entry from the jar and records its digest in the given map.
	 */
	ServerDataCache parseDescriptor(JarFile jar, String serverName, TreeMap tableColumnCount) throws IOException, RepositoryException,
		SAXException, NoSuchAlgorithmException
	{
		context.logger.info(new StringBuilder(strings[5]).append(serverName).append("").toString(), 0);

		if (jar == null)
			throw new IllegalArgumentException(strings[7]);

		// Entry name is the server name plus a fixed suffix; a null serverName becomes "null"
		// through String.valueOf.
		JarEntry descriptor = jar.getJarEntry(new StringBuilder(String.valueOf(serverName)).append(strings[15]).toString());
		if (descriptor == null)
			throw new RepositoryException(new StringBuilder(strings[10]).append(serverName).append(strings[13]).toString());

		// set sax handler
		XMLReader saxReader = XMLUtils.createXMLReader();
		saxReader.setErrorHandler(this);
		saxReader.setContentHandler(this);
		saxReader.setFeature(strings[1], true);

		MessageDigest descriptorChecksum = MessageDigest.getInstance(strings[20]);
		// The buffer sits above the digest stream, so every byte the parser consumes is hashed
		// before digest() is read below.
		DigestInputStream dis = new DigestInputStream(jar.getInputStream(descriptor), descriptorChecksum);
		BufferedInputStream bis = new BufferedInputStream(dis);

		// parse
		InputSource source = new InputSource(bis);
		source.setPublicId(descriptor.getName());
		saxReader.parse(source);
		bis.close();

		// The map receives the entry name mapped to the digest byte array, not a column count.
		tableColumnCount.put(descriptor.getName(), descriptorChecksum.digest());

		return result;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		result = new ServerDataCache(this, null);
		expect = STATE_START;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
	{
		super.startElement(uri, localName, name, atts);
		switch (expect)
		{
			case STATE_START :
				XMLUtils.checkElement(name, strings[4]);
				// Version attributes are checked only when the repository reports XML version 1.
				if (context.getRepository().getXMLVersion() == 1)
				{
					XMLUtils.checkXMLVersion(atts.getValue(strings[3]), 1, strings[19]);
					XMLUtils.checkRepositoryVersion(atts.getValue(strings[17]), 7, strings[19]);
				}
				expect = STATE_HEADER;
				break;

			case STATE_HEADER :
				XMLUtils.checkElement(name, strings[6]);
				result.name = atts.getValue(strings[8]);

				XMLUtils.checkAttributeNotNull(result.name, strings[2], strings[9]);

				expect = STATE_TABLE;
				break;

			case STATE_TABLE :
				XMLUtils.checkElement(name, strings[11]);
				currentTable = atts.getValue(strings[12]);
				XMLUtils.checkAttributeNotNull(currentTable, strings[14], strings[16]);

				columns = new HashMap<String, Integer>();
				result.counters.put(currentTable, columns);
				expect = STATE_COLUMN;
				break;

			case STATE_COLUMN :
				XMLUtils.checkElement(name, strings[0]);
				currentColumn = atts.getValue(strings[22]);

				XMLUtils.checkAttributeNotNull(currentColumn, strings[21], strings[18]);

				// inside a column element, its text is read in endElement
				expect = 0;
				break;
		}

		if (expect == -1)
			throw new SAXException(new StringBuilder(strings[23]).append(name).append("").toString());
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);
		// End tags are matched by name whatever the state: the root end sets -1, two other ends
		// return to STATE_TABLE, and a column end parses its text.
		if (strings[19].equals(name))
		{
			expect = -1;
		}
		else if (strings[9].equals(name))
		{
			expect = STATE_TABLE;
		}
		else if (strings[16].equals(name))
		{
			expect = STATE_TABLE;
		}
		else if (strings[18].equals(name))
		{
			// The text gathered by the inherited textBuffer is parsed; text "42" stores 42 under
			// currentColumn in the current table's map.
			int value = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			columns.put(currentColumn, new Integer(value));
			expect = STATE_COLUMN;
		}
	}

	private static final String[] strings;

	/**
	 * Fills the 24 entries of strings: chunk lengths come from the character after each chunk, and
	 * each char is XORed with the block key and a mask picked by its index mod 7.
	 */
	static
	{
		final String[] parts = new String[24];
		int n = 0;
		String data = "";
		int dataLength = data.length();
		char step = '\b';
		int key = 14;
		boolean secondBlock = false;
		int pos = -1;

		while (true)
		{
			pos++;
			char[] chars = data.substring(pos, pos + step).toCharArray();
			int i = 0;
			// each chunk is xor-decoded with its block key combined with a mask cycling over seven values
			do
			{
				int mask;
				switch (i % 7)
				{
					case 0 :
						mask = 0x5F;
						break;
					case 1 :
						mask = 0x4F;
						break;
					case 2 :
						mask = 41;
						break;
					case 3 :
						mask = 0x1A;
						break;
					case 4 :
						mask = 0x7A;
						break;
					case 5 :
						mask = 93;
						break;
					default :
						mask = 0x32;
						break;
				}
				// For index 0 in the first block the combined value is 14 ^ 0x5F = 0x51.
				chars[i] ^= key ^ mask;
				i++;
			}
			while (i < chars.length);
			parts[n++] = new String(chars).intern();

			// After a chunk, pos points at the next length character; past the end, the second
			// block with key 33 is read once, then the loop stops.
			if ((pos += step) < dataLength)
			{
				step = data.charAt(pos);
				continue;
			}
			if (secondBlock)
				break;

			data = "";
			dataLength = data.length();
			step = '\t';
			pos = -1;
			key = 33;
			secondBlock = true;
		}
		strings = parts;
	}
}
