/*
 * Reads one solution's XML entry out of a jar and returns the set of GroupData records it
 * describes, each holding a name, a value and a list of ElementInfo items. readEntries parses the
 * entry with this object as the SAX handler, hashing the raw bytes as they are read and recording
 * that digest under the entry name. startDocument creates a fresh result set. startElement checks
 * each element against the current parseState and advances it. endElement copies the accumulated
 * text into the current entry or item and moves the state on. The callbacks and readEntries share
 * the fields entries, currentEntry, currentItem and parseState.
 */
package com.pritalia.j2db.server.schema;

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

/**
 * XML SAX event handler to read XML files inside jar archives.
 * 
 */
class XmlJarReader extends XmlHandlerBase {
	/**
	 * Values stored in the inherited parseState; the handlers also use 0 and -1, and in
	 * startElement -1 means no further element may begin.
	 */
	static final int STATE_DOCUMENT = 1;

	static final int STATE_ROOT = 2;

	static final int STATE_ENTRY = 3;

	static final int STATE_ENTRY_NAME = 4;

	static final int STATE_ITEM = 5;

	static final int STATE_ITEM_END = 6;

	/**
	 * Owner instance
	 */
	final SolutionImporter owner;

	/**
	 * Set of entries read from the XML file.
	 */
	Set<GroupData> entries;

	/**
	 * Entry data for current entry being read.
	 */
	GroupData currentEntry;

	/**
	 * Element info for current item being read.
	 */
	ElementInfo currentItem;

	int index;

	private XmlJarReader(SolutionImporter owner) {
		this.owner = owner;
	}

	/**
	 * Returns the entries collected by the parse callbacks and, as a side effect, adds the digest
	 * of the entry's bytes to digests under the jar entry name; a null jar raises
	 * IllegalArgumentException and a missing entry raises RepositoryException.
	 */
	Set<GroupData> readEntries(JarFile jar, String solutionName, TreeMap digests) throws IOException, RepositoryException, SAXException, NoSuchAlgorithmException {
		owner.logger.info(strings[15] + solutionName + "", 0);

		if (jar == null) {
			String error = strings[17];
			throw new IllegalArgumentException(error);
		}

		// retrieve the jar entry
		String filename = solutionName + strings[16];
		JarEntry jarEntry = jar.getJarEntry(filename);

		if (jarEntry == null) {
			String error = strings[14] + solutionName + strings[18];
			throw new RepositoryException(error);
		} else {
			// The same object receives both content and error callbacks, so the parse drives the
			// state machine below.
			XMLReader reader = XMLUtils.createXMLReader();
			reader.setErrorHandler(this);
			reader.setContentHandler(this);
			reader.setFeature(strings[12], true);

			// digest the entry while it is parsed
			MessageDigest digest = MessageDigest.getInstance(strings[13]);
			// The digest stream sits beneath the buffer, so every byte the parser pulls in passes
			// through the digest before digest() is read after parsing.
			DigestInputStream digestStream = new DigestInputStream(jar.getInputStream(jarEntry), digest);
			BufferedInputStream bufferedStream = new BufferedInputStream(digestStream);
			InputSource source = new InputSource(bufferedStream);
			source.setPublicId(jarEntry.getName());
			reader.parse(source);
			// Closing the buffered stream also closes the digest stream and the jar entry stream
			// it wraps.
			bufferedStream.close();

			// store the digest of the entry in the map
			digests.put(jarEntry.getName(), digest.digest());
			// This is the set created in startDocument, filled by endElement during this parse.
			return entries;
		}
	}

	/**
	 * @see com.pritalia.j2db.server.schema.XmlHandlerBase#startDocument()
	 */
	public void startDocument() throws SAXException {
		super.startDocument();
		// A new set per document keeps a reused reader from carrying entries over from an earlier
		// parse.
		entries = new HashSet<GroupData>();
		parseState = STATE_DOCUMENT;
	}

	/**
	 * @see com.pritalia.j2db.server.schema.XmlHandlerBase#startElement(java.lang.String, java.lang.String,
	 *      java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURI, String localName, String name, Attributes attributes) throws SAXException {
		boolean isprodvs = com.pritalia.j2db.server.schema.AbstractSolutionImporter.flowEnabled;
		super.startElement(namespaceURI, localName, name, attributes);
		// When the import's build number is below 259, elements are ignored and the state never
		// changes, so the returned set stays empty.
		if (owner.getImportInfo().getBuildNumber() < 259) return;

		// Each block checks the element expected in one state and advances the state; with
		// flowEnabled false the method returns after the first matching block, otherwise the same
		// element is tested against the following blocks too.
		if (parseState == STATE_DOCUMENT) {
			XMLUtils.checkElement(name, strings[2]);

			// The version and revision attributes are validated only when the import reports XML
			// version 1.
			if (owner.getImportInfo().getXMLVersion() == 1) {
				String version = attributes.getValue(strings[1]);
				XMLUtils.checkXMLVersion(version, 1, strings[2]);
				String revision = attributes.getValue(strings[5]);
				XMLUtils.checkRepositoryVersion(revision, 7, strings[2]);
			}
			parseState = STATE_ROOT;

			if (!isprodvs) return;
		}

		if (parseState == STATE_ROOT) {
			XMLUtils.checkElement(name, strings[8]);
			currentEntry = new GroupData();
			parseState = STATE_ENTRY;

			if (!isprodvs) return;
		}

		if (parseState == STATE_ENTRY) {
			XMLUtils.checkElement(name, strings[4]);
			parseState = 0;

			if (!isprodvs) return;
		}

		if (parseState == STATE_ENTRY_NAME) {
			XMLUtils.checkElement(name, strings[0]);
			parseState = 0;

			if (!isprodvs) return;
		}

		if (parseState == STATE_ITEM) {
			XMLUtils.checkElement(name, strings[3]);
			currentItem = new ElementInfo();
			// The item's name attribute is read and passed to checkAttributeNotNull before the
			// item is used.
			currentItem.name = attributes.getValue(strings[10]);
			XMLUtils.checkAttributeNotNull(currentItem.name, strings[10], strings[3]);
			parseState = STATE_ITEM_END;
			index = 0;

			if (!isprodvs) return;
		}

		if (parseState == STATE_ITEM_END) {
			// Only these two child element names are accepted here; any other name raises
			// SAXException with that name appended.
			boolean isOffset = strings[6].equals(name);
			boolean isLength = strings[9].equals(name);
			if (!isOffset && !isLength) throw new SAXException(strings[11] + name + "");
			parseState = 0;

			if (!isprodvs) return;
		}

		// no element is expected in this state
		if (parseState == -1) throw new SAXException(strings[7] + name + "");
	}

	/**
	 * @see com.pritalia.j2db.server.schema.XmlHandlerBase#endElement(java.lang.String, java.lang.String,
	 *      java.lang.String)
	 */
	public void endElement(String namespaceURI, String localName, String name) throws SAXException {
		boolean isprodvs = com.pritalia.j2db.server.schema.AbstractSolutionImporter.flowEnabled;
		super.endElement(namespaceURI, localName, name);
		if (owner.getImportInfo().getBuildNumber() < 259) return;

		if (strings[2].equals(name)) {
			parseState = -1; // end of document
			if (!isprodvs) return;
		}

		if (strings[8].equals(name)) {
			// Once the entry is stored, the state returns to STATE_ROOT so a following sibling
			// entry can begin.
			entries.add(currentEntry);
			parseState = STATE_ROOT;
			if (!isprodvs) return;
		}

		if (strings[4].equals(name)) {
			int textLength = text.length();
			// The name is trimmed, so text made only of whitespace counts as empty and raises
			// SAXException.
			currentEntry.name = text.substring(0, textLength).trim();
			if (currentEntry.name.length() == 0) throw new SAXException(strings[19]);
			parseState = STATE_ENTRY_NAME;
			if (!isprodvs) return;
		}

		if (strings[0].equals(name)) {
			int textLength = text.length();
			// Unlike the name, the value keeps its surrounding whitespace.
			currentEntry.value = text.substring(0, textLength);
			parseState = STATE_ITEM;
			if (!isprodvs) return;
		}

		if (strings[3].equals(name)) {
			currentEntry.elements.add(currentItem);
			parseState = STATE_ITEM;
			if (!isprodvs) return;
		}

		if (strings[6].equals(name)) {
			int textLength = text.length();
			// A negative offset is rejected; afterwards parseState becomes -1, so startElement
			// refuses any further element.
			currentItem.offset = XMLUtils.parseInt(text.substring(0, textLength));
			if (currentItem.offset < 0) {
				throw new SAXException(strings[20]);
			}
			parseState = -1;
			if (!isprodvs) return;
		}

		if (strings[9].equals(name)) {
			int textLength = text.length();
			currentItem.length = XMLUtils.parseInt(text.substring(0, textLength));
			if (currentItem.length < 0) {
				throw new SAXException(strings[21]);
			}
			parseState = -1;
		}
	}

	// XOR-encoded string constants, decoded once at class initialization
	private static final String[] strings;

	static {
		// Decoding runs once at class load: each character is XORed with one of five keys chosen
		// by its position modulo 5, and the result is interned, so the handlers refer to each
		// constant by its index.
		String encoded[] = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String array[] = new String[22];
		for (int index = 0; index < array.length; index++) {
			char[] cs = encoded[index].toCharArray();
			for (int i = 0; i < cs.length; i++) {
				int t1;
				switch (i % 5) {
				case 0:
					t1 = 32;
					break;
				case 1:
					t1 = 21;
					break;
				case 2:
					t1 = 8;
					break;
				case 3:
					t1 = 122;
					break;
				default:
					t1 = 47;
					break;
				}
				cs[i] = (char) (cs[i] ^ t1);
			}
			array[index] = new String(cs).intern();
		}
		strings = array;
	}
}
