/*
 * Reads one XML entry from the import jar with a SAX parser. It builds a RevisionInfo that maps
 * each server name to a map of entry names and revisions, and it also records a message digest of
 * the entry's raw bytes. The callbacks form a small state machine in expect, which names the
 * element allowed next. Each start tag checks and advances that state, and each end tag steps it
 * back.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.XMLUtils;
import com.pritalia.j2db.util.xmlxport.RevisionInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class parses the revision info of an xml entry in the import jar.
 * 
 */
@SuppressWarnings("nls")
public class RevisionInfoParser extends XmlTraceHandler
{
	/**
	 * The states follow nesting depth. expect also uses 0 while an entry's text is pending and -1
	 * once the root has closed.
	 */
	final static int STATE_ROOT = 1;
	final static int STATE_EXPORT = 2;
	final static int STATE_SERVER = 3;
	final static int STATE_ENTRY = 4;

	/**
	 * Replaced at each startDocument and returned by readRevision.
	 */
	RevisionInfo revisionInfo;
	String currentServer;
	String currentEntryName;
	/**
	 * The same map object is stored in revisionInfo.serverRevisions, so entries put here land in
	 * the result.
	 */
	Map<String, Integer> currentRevisions;

	final ImportContext owner;

	protected RevisionInfoParser(ImportContext owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Throws IllegalArgumentException when owner has no jar, and RepositoryException when the path
	 * names no entry. This object receives both the content and error events.
	 */
	@SuppressWarnings("null")
	RevisionInfo readRevision(String pathInfo, Map<String, byte[]> digestMap) throws IOException, RepositoryException, SAXException,
		NoSuchAlgorithmException
	{
		owner.importHandler.getUserChannel().info(strings[17] + pathInfo + "", 0);
		if (owner.jarFile == null)
		{
			throw new java.lang.IllegalArgumentException(strings[9]);
		}
		JarEntry entry = owner.jarFile.getJarEntry(pathInfo);
		if (entry == null) throw new RepositoryException(strings[8] + pathInfo + strings[2]);

		XMLReader reader = XMLUtils.createXMLReader();
		reader.setErrorHandler(this);
		reader.setContentHandler(this);
		reader.setFeature(strings[0], true);

		// The digest grows as the parser pulls bytes through the stream, so it covers only what
		// the parse actually read.
		MessageDigest md = MessageDigest.getInstance(strings[3]);
		DigestInputStream is = new DigestInputStream(owner.jarFile.getInputStream(entry), md);
		BufferedInputStream input = new BufferedInputStream(is);
		try
		{
			InputSource in = new InputSource(input);
			in.setPublicId(entry.getName());
			reader.parse(in);
		}
		finally
		{
			// Closing in finally releases the jar stream even when parsing throws.
			input.close();
		}

		digestMap.put(entry.getName(), md.digest());

		return revisionInfo;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// A fresh result per document keeps a reused parser from merging earlier revisions.
		revisionInfo = new RevisionInfo();
		expect = STATE_ROOT;
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException
	{
		super.startElement(uri, name, qName, atts);
		// The order is root, then the export element with its uuid, then a server element, then
		// entry elements. Any other order throws at the end of this method.
		if (expect == STATE_ROOT)
		{
			XMLUtils.checkElement(qName, strings[1]);
			expect = STATE_EXPORT;
			return;
		}

		if (expect == STATE_EXPORT)
		{
			XMLUtils.checkElement(qName, strings[12]);
			String uuid = atts.getValue(strings[14]);
			XMLUtils.checkAttributeNotNull(uuid, strings[16], strings[12]);
			revisionInfo.exportServerUuid = uuid;
			expect = STATE_SERVER;
			return;
		}
		if (expect == STATE_SERVER)
		{
			XMLUtils.checkElement(qName, strings[20]);
			currentServer = atts.getValue(strings[21]);
			XMLUtils.checkAttributeNotNull(currentServer, strings[18], strings[20]);

			currentRevisions = new HashMap<String, Integer>(); // keys: entry name (String), values: revision (Integer)
			// A repeated server name replaces the earlier map.
			revisionInfo.serverRevisions.put(currentServer, currentRevisions);

			expect = STATE_ENTRY;
			return;
		}
		if (expect == STATE_ENTRY)
		{
			XMLUtils.checkElement(qName, strings[7]);
			String ce = atts.getValue(strings[19]);
			XMLUtils.checkAttributeNotNull(ce, strings[15], strings[7]);
			currentEntryName = ce;
			// the revision follows as character data
			expect = 0;
			return;
		}
		throw new SAXException(strings[6] + qName + "");
	}

	@Override
	public void endElement(String uri, String name, String qName) throws SAXException
	{
		super.endElement(uri, name, qName);
		// Returning to STATE_SERVER after these closes lets another server element follow.
		if (strings[13].equals(qName))
		{
			expect = -1;
			return;
		}

		if (strings[4].equals(qName))
		{
			expect = STATE_SERVER;
			return;
		}

		if (strings[11].equals(qName))
		{
			expect = STATE_SERVER;
			return;
		}

		if (strings[5].equals(qName))
		{
			// The collected character data must parse as an int. A repeated entry name overwrites
			// the earlier revision.
			String s = textBuffer.substring(0, textBuffer.length());
			int rev = XMLUtils.parseInt(s);

			currentRevisions.put(currentEntryName, new Integer(rev));

			expect = STATE_ENTRY;
			return;
		}

		// Unrecognised closing tags fail the parse.
		throw new SAXException(strings[10] + qName + "");
	}

	private static final String[] strings;

	// decodes the packed string table
	static
	{
		// There are 22 slots, filled in order and read by index throughout the class.
		String[] strs = new String[22];
		int idx = 0;
		String s = "";
		int sL = s.length();
		int len = 38;
		int off = -1;
		int mask = 12;
		boolean secondTable = false;
		while (true)
		{
			off++;
			char[] ca = s.substring(off, off + len).toCharArray();
			int j = 0;
			do
			{
				int key;
				switch (j % 7)
				{
					case 0 :
						key = 68;
						break;
					case 1 :
						key = 79;
						break;
					case 2 :
						key = 38;
						break;
					case 3 :
						key = 100;
						break;
					case 4 :
						key = 99;
						break;
					case 5 :
						key = 46;
						break;
					default :
						key = 97;
						break;
				}
				ca[j] = (char)(ca[j] ^ (mask ^ key));
				++j;
			}
			while (j < ca.length);
			strs[idx++] = new String(ca).intern();
			off += len;
			if (off < sL)
			{
				len = s.charAt(off);
				continue;
			}
			if (secondTable) break;
			s = "";
			sL = s.length();
			len = 6;
			off = -1;
			mask = 64;
			secondTable = true;
		}
		strings = strs;
	}
}
