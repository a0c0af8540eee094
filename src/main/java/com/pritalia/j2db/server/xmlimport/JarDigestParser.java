/*
 * Parses one XML entry of a jar with SAX into a TableDefinition and, while doing so, records a
 * message digest of the bytes the parser reads. parseJarEntry sets this object as the reader's
 * content and error handler, so the parse drives startDocument, startElement and endElement, and
 * it returns the result after the parse ends. The expect value is a small state machine.
 * startElement checks each opening tag against it and opens nested ServerNode sections on
 * elementStack. endElement copies the gathered text into result and picks the next state.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class JarDigestParser extends XmlTraceHandler
{
	/**
	 * Holds the enclosing sections while a nested section is open. It is pushed when a section
	 * starts and popped when STRINGS[7] ends.
	 */
	Stack<ServerNode> elementStack;
	/**
	 * Replaced by a new instance in startDocument, so parseJarEntry returns only what the latest
	 * parse built.
	 */
	TableDefinition result;

	/**
	 * Starts as a root node; when STRINGS[12] ends, its nodes list becomes result.children.
	 */
	ServerNode currentSection;
	/**
	 * Built when a STRINGS[17] element starts, then stored under its depth in the current
	 * section's transactions when STRINGS[9] ends.
	 */
	ImportNode currentItem;

	//States
	static final int STATE_START = 1;
	static final int STATE_HEADER = 2;
	static final int STATE_ITEMS = 3;
	static final int STATE_SECTION = 6;
	static final int STATE_SUBSECTION = 7;
	static final int STATE_ENTRY = 8;

	static final int STATE_CLOSED = 4;
	static final int STATE_DONE = 5;

	/**
	 * Supplies the log and the import XML version that selects between the version checks and the
	 * two layouts.
	 */
	final ServerContext2 context;

	/**
	 * Filled once by the static block below; the parser reads element names, attribute names and
	 * message texts from it by index.
	 */
	private static final String[] STRINGS;

	// Decodes the string table of this class: two packed tables, each entry prefixed by its length
	static
	{
		String[] decoded = new String[34];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int chunkLength = 4;
		int pos = -1;
		int seed = 98;
		boolean secondTable = false;
		while (true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0 :
						mask = 65;
						break;
					case 1 :
						mask = 26;
						break;
					case 2 :
						mask = 71;
						break;
					case 3 :
						mask = 33;
						break;
					case 4 :
						mask = 124;
						break;
					case 5 :
						mask = 26;
						break;
					default :
						mask = 115;
						break;
				}
				chars[index] = (char)(chars[index] ^ (seed ^ mask));
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondTable)
			{
				break;
			}
			secondTable = true;
			packed = "";
			packedLength = "".length();
			chunkLength = 7;
			pos = -1;
			seed = 101;
		}
		STRINGS = decoded;
	}

	private JarDigestParser(ServerContext2 context)
	{
		this.context = context;
	}

	/**
	 * The second argument is ignored; this only delegates to the private constructor.
	 */
	JarDigestParser(ServerContext2 context, JarDigestParser unused)
	{
		this(context);
	}

	/**
	 * Looks up the entry named entryName plus STRINGS[4] and stores its digest in digests under
	 * the entry's full name. The logging runs before the null check, so it happens even when zip
	 * is null.
	 */
	TableDefinition parseJarEntry(JarFile zip, String entryName, TreeMap digests) throws IOException, RepositoryException, SAXException, NoSuchAlgorithmException
	{
		context.log.info(STRINGS[18] + entryName + "", 0);
		if (zip == null)
		{
			throw new IllegalArgumentException(STRINGS[8]);
		}

		JarEntry entry = zip.getJarEntry(entryName + STRINGS[4]);
		if (entry == null)
		{
			throw new RepositoryException(STRINGS[5] + entryName + STRINGS[22]);
		}

		XMLReader reader = XMLUtils.createXMLReader();
		reader.setErrorHandler(this);
		reader.setContentHandler(this);
		reader.setFeature(STRINGS[30], true);

		MessageDigest md = MessageDigest.getInstance(STRINGS[3]);
		// The parser reads through the DigestInputStream, so md covers exactly the bytes the
		// parser pulled from the entry.
		DigestInputStream dis = new DigestInputStream(zip.getInputStream(entry), md);
		BufferedInputStream is = new BufferedInputStream(dis);

		InputSource input = new InputSource(is);
		input.setPublicId(entry.getName());
		// If parse throws, the stream stays open and digests is not updated.
		reader.parse(input);
		is.close();

		// Taken after parsing so the whole read is included; digest() also resets md.
		digests.put(entry.getName(), md.digest());

		return result;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();

		// Resets all parse state, so one instance can serve repeated parseJarEntry calls.
		result = new TableDefinition(this, null);
		currentSection = new ServerNode(this, null);
		elementStack = new Stack<ServerNode>();
		expect = STATE_START;
	}

	@Override
	public void startElement(String namespaceURI, String sName, // simple name
		String qName, // qualified name
		Attributes attrs) throws SAXException
	{
		super.startElement(namespaceURI, sName, qName, attrs);

		//Verify state

		if (expect == STATE_START)
		{
			XMLUtils.checkElement(qName, STRINGS[20]);
			int XMLversion = context.getImportInfo().getXMLVersion();
			// The version attributes are checked only when the import declares XML version 1; the
			// name attribute is required in every case.
			if (XMLversion == 1)
			{
				XMLUtils.checkXMLVersion(attrs.getValue(STRINGS[31]), 1, STRINGS[20]);
				XMLUtils.checkRepositoryVersion(attrs.getValue(STRINGS[25]), 7, STRINGS[20]);
			}

			result.name = attrs.getValue(STRINGS[24]);
			XMLUtils.checkAttributeNotNull(result.name, STRINGS[27], STRINGS[20]);

			// succes we can now enter the next state
			expect = STATE_HEADER;
			return;
		}
		else if (expect == STATE_HEADER)
		{
			XMLUtils.checkElement(qName, STRINGS[33]);
			// Set to 0 so the header's end tag in endElement decides between the item and the
			// section layout.
			expect = 0;
			return;
		}
		else if (expect == STATE_ITEMS)
		{
			XMLUtils.checkElement(qName, STRINGS[6]);
			expect = STATE_DONE;
			result.type = attrs.getValue(STRINGS[2]);
			XMLUtils.checkAttributeNotNull(result.type, STRINGS[19], STRINGS[6]);
			expect = STATE_DONE;
			return;
		}
		else if (expect == STATE_SECTION && STRINGS[26].equals(qName))
		{
			expect = 0;
			return;
		}
		else if (expect == STATE_SECTION || expect == STATE_SUBSECTION)
		{
			if (STRINGS[28].equals(qName))
			{
				expect = 0;
				return;
			}
		}

		if (expect == STATE_SECTION || expect == STATE_SUBSECTION || expect == STATE_ENTRY)
		{
			if (STRINGS[14].equals(qName))
			{
				expect = 0;
				return;
			}
		}

		// Each later check accepts more states. STATE_CLOSED admits an item or a section, and
		// STATE_DONE admits only a section.
		if (expect == STATE_SECTION || expect == STATE_SUBSECTION || expect == STATE_ENTRY || expect == STATE_CLOSED)
		{
			if (STRINGS[17].equals(qName))
			{
				expect = 0;
				currentItem = new ImportNode(this, null);

				String depth = attrs.getValue(STRINGS[29]);
				XMLUtils.checkAttributeNotNull(depth, STRINGS[21], STRINGS[17]);
				currentItem.depth = XMLUtils.parseInt(depth);
				return;
			}
		}

		if (expect == STATE_SECTION || expect == STATE_SUBSECTION || expect == STATE_ENTRY || expect == STATE_CLOSED || expect == STATE_DONE)
		{
			// Example: opening A at root gives stack [root] and root.nodes [A]. Opening B inside A
			// gives stack [root, A] and A.nodes [B]. Ending B pops A back.
			XMLUtils.checkElement(qName, STRINGS[10]);
			ServerNode oldItem = currentSection;
			elementStack.push(oldItem);

			currentSection = new ServerNode(this, null);
			currentSection.name = attrs.getValue(STRINGS[27]);
			XMLUtils.checkAttributeNotNull(currentSection.name, STRINGS[27], STRINGS[10]);

			String depth = attrs.getValue(STRINGS[32]);
			XMLUtils.checkAttributeNotNull(depth, STRINGS[23], STRINGS[10]);
			currentSection.id = XMLUtils.parseInt(depth);

			currentSection.nodes = new ArrayList<ServerNode>();
			currentSection.transactions = new HashMap<Integer, ImportNode>();

			oldItem.nodes.add(currentSection);

			expect = STATE_CLOSED;
			return;
		}

		// After the document is finished no further elements are allowed
		if (expect == -1)
		{
			throw new SAXException(STRINGS[11] + qName + "");
		}
	}

	@Override
	public void endElement(String namespaceURI, String sName, // simple name
		String qName // qualified name
	) throws SAXException
	{
		super.endElement(namespaceURI, sName, qName);
		if (STRINGS[12].equals(qName))
		{
			result.children = currentSection.nodes;
			expect = -1;
		}
		else if (STRINGS[0].equals(qName))
		{
			result.prefix = textBuffer.toString();
			// Import versions below 4 expect one typed element next; later versions expect the
			// section layout.
			if (context.getImportInfo().getXMLVersion() < 4)
			{
				expect = STATE_ITEMS;
			}
			else
			{
				expect = STATE_SECTION;
			}
		}
		else if (STRINGS[13].equals(qName))
		{
			expect = STATE_DONE;
		}
		else if (STRINGS[16].equals(qName))
		{
			// Boolean.valueOf yields true only for the text "true" in any case; any other text
			// gives false.
			result.required = Boolean.valueOf(textBuffer.toString());
			expect = STATE_SUBSECTION;
		}
		else if (STRINGS[1].equals(qName))
		{
			result.namespace = textBuffer.toString();
			expect = STATE_ENTRY;
		}
		else if (STRINGS[15].equals(qName))
		{
			result.version = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_CLOSED;
		}
		else if (STRINGS[7].equals(qName))
		{
			// An end tag with no matching open section would pop an empty Stack, which throws
			// EmptyStackException.
			currentSection = elementStack.pop();
			expect = STATE_DONE;
		}
		else if (STRINGS[9].equals(qName))
		{
			currentItem.label = textBuffer.toString();
			// A later item with the same depth replaces the earlier one in this section's map.
			currentSection.transactions.put(new Integer(currentItem.depth), currentItem);
			expect = STATE_CLOSED;
		}
	}
}
