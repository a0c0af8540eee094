/*
 * Reads one XML descriptor entry from a jar with a SAX parser and builds a set of
 * ConnectionSettings from it. While the parser reads, it also computes a message digest of the
 * entry's bytes. parseJarEntry creates the reader, registers this object as content and error
 * handler, and stores the finished digest in the caller's map under the entry name. startElement
 * and endElement share the inherited expect field as a small state machine: endElement sets the
 * next allowed element and startElement checks it. startDocument must run first, since it creates
 * the result set.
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

class JarDescriptorParser extends XmlTraceHandler
{
	/**
	 * Result set; startDocument replaces it on each parse, so one parser instance can be reused
	 * across entries.
	 */
	Set<ConnectionSettings> entries;

	/**
	 * Values for the inherited expect field; the code also uses 0, meaning accept any element, and
	 * -1, meaning reject every further element.
	 */
	static final int STATE_INITIAL = 1;
	static final int STATE_ROOT = 2;
	static final int STATE_ENTRY = 3;
	static final int STATE_ENTRY_CHILD = 4;
	static final int STATE_DONE = 5;

	/**
	 * Filled across several endElement calls and added to entries only when the entry element
	 * closes.
	 */
	ConnectionSettings currentEntry;
	final ServerContext2 context;


	private JarDescriptorParser(ServerContext2 context)
	{
		this.context = context;
	}

	JarDescriptorParser(ServerContext2 context, JarDescriptorParser ignored)
	{
		this(context);
	}


	/**
	 * Looks up the entry named cprefix plus a fixed suffix and throws if it is absent. The digest
	 * is put into digestMap only after parsing finishes without an exception. A TreeMap key that
	 * is already present is overwritten.
	 */
	Set<ConnectionSettings> parseJarEntry(JarFile jarFile, String cprefix, TreeMap digestMap) throws IOException, RepositoryException, SAXException, NoSuchAlgorithmException
	{
		context.logger.info(strings[6] + cprefix + "", 0); //$NON-NLS-1$
		if (jarFile == null)
		{
			throw new IllegalArgumentException(strings[12]);
		}

		JarEntry entry = jarFile.getJarEntry(cprefix + strings[19]);
		if (entry == null)
		{
			throw new RepositoryException(strings[26] + cprefix + strings[13]);
		}

		XMLReader parser = XMLUtils.createXMLReader();
		parser.setErrorHandler(this);
		parser.setContentHandler(this);
		parser.setFeature(strings[22], true);

		MessageDigest digest = MessageDigest.getInstance(strings[3]);// get Message digest instance
		// DigestInputStream updates the digest with every byte the buffered stream pulls through
		// it, so the digest covers only what was actually read.
		DigestInputStream digestInputStream = new DigestInputStream(jarFile.getInputStream(entry), digest); // create a digest-input stream
		BufferedInputStream bis = new BufferedInputStream(digestInputStream); // wrap it in a buffered stream
		InputSource inputSource = new InputSource(bis);
		// The entry name becomes the SAX public id, which a Locator reports in parse errors.
		inputSource.setPublicId(entry.getName());
		parser.parse(inputSource);

		bis.close(); // close the buffered stream
		// digest() completes the hash and resets the MessageDigest.
		digestMap.put(entry.getName(), digest.digest()); // put the digest index when all the data is read

		return entries;
	}


	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		entries = new HashSet<ConnectionSettings>();
		expect = STATE_INITIAL;
	}


	@Override
	public void startElement(String namespaceURI, String name, String qName, Attributes atts) throws SAXException
	{
		super.startElement(namespaceURI, name, qName, atts);

		// maybe a bit more flowcontrol based on events would be better then this, a simple FA.

		if (expect == STATE_INITIAL)
		{
			// The version attributes are checked only when the repository reports XML version 1.
			XMLUtils.checkElement(qName, strings[28]);

			if (context.getRepository().getXMLVersion() == 1)
			{
				XMLUtils.checkXMLVersion(atts.getValue(strings[25]), 1, strings[5]);
				XMLUtils.checkRepositoryVersion(atts.getValue(strings[0]), 7, strings[5]);
			}

			expect = STATE_ROOT;
			return;
		}

		if (expect == STATE_ROOT)
		{
			XMLUtils.checkElement(qName, strings[29]);

			// Each entry requires a host attribute.
			currentEntry = new ConnectionSettings(this, null);
			currentEntry.host = atts.getValue(strings[27]);
			XMLUtils.checkAttributeNotNull(currentEntry.host, strings[20], strings[1]);

			String type = atts.getValue(strings[10]);
			// a missing type attribute is allowed
			if (!strings[9].equals(type) && type != null && !strings[4].equals(type))
			{
				throw new SAXException(strings[23]);
			}

			expect = STATE_ENTRY;
			return;
		}
		else if (expect == STATE_ENTRY)
		{
			XMLUtils.checkElement(qName, strings[24]);
			// A state of 0 matches none of the branches and is not -1, so further child elements
			// pass unchecked until endElement sets a new state.
			expect = 0;

			return;
		}
		else if (expect == STATE_ENTRY_CHILD)
		{
			XMLUtils.checkElement(qName, strings[18]);
			expect = 0;

			return;
		}
		else if (expect == STATE_DONE)
		{
			if (!strings[8].equals(qName) && !strings[21].equals(qName))
			{
				throw new SAXException(strings[15]);
			}
			expect = 0;

			return;
		}

		// Reached with -1 after the root, url or driver element has closed, so any later element
		// is rejected.
		if (expect == -1) throw new SAXException(strings[14] + qName + ""); //$NON-NLS-1$
	}


	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException
	{
		super.endElement(namespaceURI, name, qName);

		// Dispatches on the element name alone, whatever the current state, and each case sets the
		// state for the next start tag.
		if (strings[5].equals(qName))
		{
			expect = -1; // done
		}
		else if (strings[1].equals(qName))
		{
			entries.add(currentEntry);
			expect = STATE_ROOT;
		}
		else if (strings[7].equals(qName))
		{
			// Only the user value is trimmed and must be non-empty; password, url and driver keep
			// their whitespace.
			currentEntry.user = textBuffer.substring(0, textBuffer.length()).trim();
			if (currentEntry.user.length() == 0) throw new SAXException(strings[16]);

			expect = STATE_ENTRY_CHILD;
		}
		else if (strings[11].equals(qName))
		{
			currentEntry.password = textBuffer.substring(0, textBuffer.length());
			expect = STATE_DONE;
		}
		else if (strings[2].equals(qName))
		{
			currentEntry.url = textBuffer.substring(0, textBuffer.length());
			expect = -1;
		}
		else if (strings[17].equals(qName))
		{
			currentEntry.driver = textBuffer.substring(0, textBuffer.length());
			expect = -1;
		}
	}



	static private final String[] strings;

	/**
	 * Each chunk is XOR-ed char by char with key ^ mask, and the mask cycles with period 7; for
	 * example, index 8 uses the same mask as index 1. After the first chunk of a block, the length
	 * of each chunk is read from the char that precedes it, which pos++ then skips. When the first
	 * block is used up, the loop switches to the second block, with its own key and starting
	 * length, and stops after that block.
	 */
	static
	{
		// decode the string table: two blocks of length-prefixed chunks, each xor-ed with its own key
		String[] decoded = new String[30];
		int count = 0;
		String data = ""; //$NON-NLS-1$
		int dataLength = data.length();
		char chunkLength = '\u0012';
		int pos = -1;
		int key = 83;
		boolean lastBlock = false;
		while (true)
		{
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0 :
						mask = 64;
						break;
					case 1 :
						mask = 45;
						break;
					case 2 :
						mask = 56;
						break;
					case 3 :
						mask = 45;
						break;
					case 4 :
						mask = 9;
						break;
					case 5 :
						mask = 26;
						break;
					default :
						mask = 69;
						break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength)
			{
				// the next chunk starts with its length
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) break;
			data = ""; //$NON-NLS-1$
			dataLength = data.length();
			chunkLength = '\n';
			pos = -1;
			key = 28;
			lastBlock = true;
		}
		strings = decoded;
	}

}
