/*
 * Reads an XML descriptor entry from a jar with a SAX parser and builds a set of RelationInfo
 * records, each with a name, a type and a list of ColumnInfo ranges. parseJar registers this
 * handler with the reader. startElement and endElement then drive a state machine kept in the
 * inherited expect field: start callbacks check which element is allowed in the current state and
 * create records, and end callbacks fill fields from the collected text and pick the next state.
 * startDocument must run first, because it creates the set that parseJar returns.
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

class JarRepositoryParser extends XmlTraceHandler
{
	/**
	 * These are values of expect. Besides them, 0 lets any start element pass unchecked, and -1
	 * makes any start element fail.
	 */
	static final int STATE_START = 1;
	static final int STATE_ROOT = 2;
	static final int STATE_MODULE = 3;
	static final int STATE_MODULE_DATA = 4;
	static final int STATE_RANGE = 5;
	static final int STATE_RANGE_DATA = 6;

	/**
	 * Replaced with a new set by every startDocument, so each parse starts from an empty result.
	 */
	Set<RelationInfo> entries;
	/**
	 * Record being built between a module's start and its end; closed ranges are appended to its
	 * members.
	 */
	RelationInfo currentModule;
	ColumnInfo currentRange;
	int partIndex;
	final ServerContext2 context;

	private static final String[] strings;

	/**
	 * Each piece's characters are XORed with the block key combined with a mask that cycles every
	 * seven positions. The first piece of a block has a fixed length, and the char right after
	 * each piece gives the length of the next one.
	 */
	static
	{
		// the string table is stored encoded in two blocks; every piece after the first one of a block is prefixed by its length
		String[] decoded = new String[30];
		int count = 0;
		String[] blocks = { "", "" };
		int[] firstLengths = { 13, 15 };
		int[] keys = { 22, 38 };
		for (int block = 0; block < blocks.length; block++)
		{
			String encoded = blocks[block];
			int length = encoded.length();
			int pieceLength = firstLengths[block];
			int pos = -1;
			while (true)
			{
				pos++;
				char[] chars = encoded.substring(pos, pos + pieceLength).toCharArray();
				int j = 0;
				do
				{
					int mask;
					switch (j % 7)
					{
						case 0 :
							mask = 93;
							break;
						case 1 :
							mask = 2;
							break;
						case 2 :
							mask = 66;
							break;
						case 3 :
							mask = 101;
							break;
						case 4 :
							mask = 24;
							break;
						case 5 :
							mask = 105;
							break;
						default :
							mask = 120;
							break;
					}
					chars[j] = (char)(chars[j] ^ (keys[block] ^ mask));
					j++;
				}
				while (j < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += pieceLength;
				if (pos >= length)
				{
					break;
				}
				pieceLength = encoded.charAt(pos);
			}
		}
		strings = decoded;
	}

	private JarRepositoryParser(ServerContext2 context)
	{
		this.context = context;
	}

	/**
	 * Parses the descriptor entry of the given jar and stores the digest of that entry in the checksum map.
	 */
	Set<RelationInfo> parseJar(JarFile jf, String jarfileName, TreeMap jarChecksums) throws IOException, RepositoryException, SAXException, NoSuchAlgorithmException
	{
		context.logger.info(strings[4] + jarfileName + "", 0);

		if (jf == null)
		{
			throw new IllegalArgumentException(strings[28]);
		}

		JarEntry entry = jf.getJarEntry(jarfileName + strings[17]);
		if (entry == null)
		{
			throw new RepositoryException(strings[20] + jarfileName + strings[22]);
		}

		XMLReader parser = XMLUtils.createXMLReader();
		parser.setErrorHandler(this);
		parser.setContentHandler(this);
		parser.setFeature(strings[29], true);
		// The digest sees the entry bytes only as the parser pulls them through the
		// DigestInputStream, so it is read only after parse returns.
		MessageDigest digest = MessageDigest.getInstance(strings[14]);
		DigestInputStream dIs = new DigestInputStream(jf.getInputStream(entry), digest);
		BufferedInputStream is = new BufferedInputStream(dIs);
		InputSource source = new InputSource(is);
		source.setPublicId(entry.getName());
		parser.parse(source);
		is.close();
		// Keyed by the entry name. Nothing is stored if parsing throws, because the exception
		// leaves the method before this line.
		jarChecksums.put(entry.getName(), digest.digest());
		return entries;
	}

	/**
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		entries = new HashSet<RelationInfo>();
		expect = STATE_START;
	}

	/**
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
	{
		super.startElement(uri, localName, name, atts);
		int buildNumber = context.getRepository().getBuildNumber();
		// Below build 259 every event is ignored, so parseJar returns the empty set made by
		// startDocument.
		if (buildNumber < 259) return;
		if (expect == STATE_START)
		{
			XMLUtils.checkElement(name, strings[24]);
			// Version attributes are checked only when the repository reports XML version 1.
			if (context.getRepository().getXMLVersion() == 1)
			{
				XMLUtils.checkXMLVersion(atts.getValue(strings[15]), 1, strings[25]);
				XMLUtils.checkRepositoryVersion(atts.getValue(strings[7]), 7, strings[25]);
			}
			expect = STATE_ROOT;
		}
		else if (expect == STATE_ROOT)
		{
			XMLUtils.checkElement(name, strings[1]);
			currentModule = new RelationInfo();
			expect = STATE_MODULE;
		}
		else if (expect == STATE_MODULE)
		{
			XMLUtils.checkElement(name, strings[27]);
			// No branch matches 0, so later start elements are accepted without a check until an
			// end callback sets a new state.
			expect = 0;
		}
		else if (expect == STATE_MODULE_DATA)
		{
			XMLUtils.checkElement(name, strings[13]);
			expect = 0;
		}
		else if (expect == STATE_RANGE)
		{
			XMLUtils.checkElement(name, strings[9]);
			currentRange = new ColumnInfo();
			currentRange.name = atts.getValue(strings[23]);
			XMLUtils.checkAttributeNotNull(currentRange.name, strings[12], strings[6]);
			expect = STATE_RANGE_DATA;
			partIndex = 0;
		}
		else if (expect == STATE_RANGE_DATA)
		{
			// Either of two element names is accepted at this point; anything else raises with the
			// element name.
			if (!strings[8].equals(name) && !strings[21].equals(name))
			{
				throw new SAXException(strings[2] + name + "");
			}
			expect = 0;
		}
		else if (expect == -1)
		{
			throw new SAXException(strings[11] + name + "");
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);
		int buildNumber = context.getRepository().getBuildNumber();
		if (buildNumber < 259) return;
		// Only end tags whose names are compared here change state. Any other end tag leaves
		// expect as it was.
		if (strings[25].equals(name))
		{
			expect = -1;
		}
		else if (strings[5].equals(name))
		{
			// Added to a HashSet, so a module equal to one already added, by RelationInfo
			// equality, is not added again.
			entries.add(currentModule);
			expect = STATE_ROOT;
		}
		else if (strings[19].equals(name))
		{
			// The name is the trimmed collected text, so a whitespace-only name trims to length 0
			// and fails. The type below is stored untrimmed.
			currentModule.name = textBuffer.substring(0, textBuffer.length()).trim();
			if (currentModule.name.length() == 0)
			{
				throw new SAXException(strings[0]);
			}
			expect = STATE_MODULE_DATA;
		}
		else if (strings[3].equals(name))
		{
			currentModule.type = textBuffer.substring(0, textBuffer.length());
			expect = STATE_RANGE;
		}
		else if (strings[6].equals(name))
		{
			// Closing a range appends it and goes back to STATE_RANGE, so another range element
			// may follow.
			currentModule.members.add(currentRange);
			expect = STATE_RANGE;
		}
		else if (strings[26].equals(name))
		{
			currentRange.fromIndex = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			// Only negative values are rejected: -1 fails, while 0 is accepted.
			if (currentRange.fromIndex < 0) throw new SAXException(strings[18]);
			expect = -1;
		}
		else if (strings[10].equals(name))
		{
			currentRange.toIndex = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			// Same rule as the start index: a negative end index raises, and 0 or more is kept.
			if (currentRange.toIndex < 0) throw new SAXException(strings[16]);
			expect = -1;
		}
	}
}
