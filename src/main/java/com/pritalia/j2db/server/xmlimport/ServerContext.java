/*
 * Reads one table-definition entry of an export jar into a map from a table-set key to the set of
 * tables read under it, while hashing the entry's bytes. parseSolutionEntry sets this object as
 * the SAX content and error handler, parses, stores the digest, then reports table and column
 * names that are SQL keywords to the user, who lets the import go on or stops it. Parsing is a
 * state machine on the inherited field expect: startElement checks that the arriving element is
 * one the state allows, and endElement stores the text gathered in textBuffer into the current
 * table or column and sets the next state. The current* fields are shared between the two
 * callbacks and are replaced only by specific elements, so the element order of the file matters.
 * The XML version from the context's import info changes some checks and transitions.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.util.SQLKeywords;
import com.pritalia.j2db.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class ServerContext extends XmlTraceHandler
{

	/**
	 * Values of expect, each naming what the next start element must be; 0 lets any element
	 * through unchecked and -1 rejects every further start element. States 7 to 25 are also used
	 * as the order positions of the optional elements inside a column.
	 */
	final static int STATE_ROOT = 1;
	final static int STATE_HEADER = 2;
	final static int STATE_TABLES = 3;
	final static int STATE_TABLE = 4;
	final static int STATE_COLUMNS = 5;
	final static int STATE_COLUMN = 6;
	final static int STATE_RELATIONS = 7;
	final static int STATE_RELATION = 8;
	final static int STATE_KEYS = 9;
	final static int STATE_KEY = 10;
	final static int STATE_OPTIONS = 11;
	final static int STATE_OPTION = 12;
	final static int STATE_ITEMS = 13;
	final static int STATE_ITEM = 14;
	final static int STATE_ITEM_ATTR = 15;
	final static int STATE_FIELD = 16;
	final static int STATE_FIELD_ATTR = 17;
	final static int STATE_INDEX = 18;
	final static int STATE_INDEX_ATTR = 19;
	final static int STATE_SEQUENCE = 20;
	final static int STATE_SEQUENCE_ATTR = 21;
	final static int STATE_TRIGGER = 22;
	final static int STATE_TRIGGER_ATTR = 23;
	final static int STATE_VIEW = 24;
	final static int STATE_VIEW_ATTR = 25;
	final static int STATE_END = 26;

	/**
	 * Tells endElement what the text closed by STRINGS[51] belongs to: KIND_SIMPLE the key of a
	 * table set, KIND_LIST a table, KIND_MAPPED a column.
	 */
	final static int KIND_SIMPLE = 1;
	final static int KIND_LIST = 2;
	final static int KIND_MAPPED = 3;


	/**
	 * Result of a parse; a new map is made at every startDocument, so it holds only the last
	 * parsed entry.
	 */
	Map<String, Set> tableSets;

	String currentTableName;
	Set<TableDefinition2> currentEntries;
	TableDefinition2 currentTable;
	ColumnDefinition2 currentField;
	int currentKind;


	/**
	 * Highest order position of a column element seen in the current column; reset to 0 when a
	 * column starts, so a repeated or backward element is rejected.
	 */
	int lastState;

	/**
	 * Names found to be SQL keywords; new lists per parseSolutionEntry call, so names from an
	 * earlier parse are not reported again.
	 */
	List<String> fieldKeywords;
	List<String> tableKeywords;

	/**
	 * Gives the user channel and the import info whose XML version selects checks and transitions.
	 */
	final ServerContext2 context;

	/**
	 * Messages, element and attribute names and the digest algorithm name used by this parser,
	 * looked up by index; filled once by the static block.
	 */
	private static final String[] STRINGS;

	static
	{
		String[] decoded = new String[69];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 15;
		int pos = -1;
		// the strings are stored XOR-encoded in two packed blocks of length-prefixed chunks
		decode : while (true)
		{
			int key = 106;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int block = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int index = 0;
				do
				{
					int mask;
					switch (index % 7)
					{
						case 0 :
							mask = 114;
							break;
						case 1 :
							mask = 127;
							break;
						case 2 :
							mask = 86;
							break;
						case 3 :
							mask = 115;
							break;
						case 4 :
							mask = 77;
							break;
						case 5 :
							mask = 31;
							break;
						default :
							mask = 53;
							break;
					}
					chars[index] = (char)(chars[index] ^ (key ^ mask));
					index++;
				}
				while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos < dataLength)
				{
					// The character after a chunk is the length of the next one; in the first
					// block (block -1) control returns to the outer loop, which resets the key to
					// 106.
					chunkLength = data.charAt(pos);
					if (block != 0)
					{
						continue decode;
					}
				}
				else if (block == 0)
				{
					break decode;
				}
				else
				{
					data = "";
					dataLength = data.length();
					chunkLength = 18;
					pos = -1;
				}
				// From here on the second block is read with key 77; block 0 keeps later chunks
				// inside this inner loop until the data ends.
				key = 77;
				pos++;
				chunk = data.substring(pos, pos + chunkLength);
				block = 0;
			}
		}
		STRINGS = decoded;
	}

	private ServerContext(ServerContext2 context)
	{
		this.context = context;
	}

	/**
	 * The second argument is not read; the call only passes context on.
	 */
	ServerContext(ServerContext2 context, ServerContext unused)
	{
		this(context);
	}

	/**
	 * Parses the entry for the given name from the jar, records its digest and returns the table sets read from it.
	 * Table and column names that are SQL keywords are reported to the user, who may refuse the import.
	 */
	Map<String, Set> parseSolutionEntry(JarFile jar, String solutionName, TreeMap digests) throws IOException, RepositoryException, SAXException,
		NoSuchAlgorithmException
	{
		// Reports at level 0 which entry is being read before any check, so the user sees it even
		// when the entry is missing.
		context.userChannel.info(STRINGS[52] + solutionName + "", 0);

		// get zip entry
		if (jar == null)
			throw new IllegalArgumentException(STRINGS[45]);
		// The entry name is the solution name plus the suffix STRINGS[25]; an absent entry stops
		// the import with a RepositoryException.
		JarEntry jarEntry = jar.getJarEntry(solutionName + STRINGS[25]);
		if (jarEntry == null)
			throw new RepositoryException(STRINGS[32] + solutionName + STRINGS[5]);

		fieldKeywords = new ArrayList<String>();
		tableKeywords = new ArrayList<String>();

		XMLReader reader = XMLUtils.createXMLReader();
		// Errors go to this handler too, so the trace handler sees them.
		reader.setErrorHandler(this);
		reader.setContentHandler(this);
		reader.setFeature(STRINGS[29], true);

		MessageDigest messageDigest = MessageDigest.getInstance(STRINGS[16]);
		// The digest stream is under the buffer, so every byte the parser reads is hashed;
		// digest() after the parse gives the hash, stored under the entry name.
		DigestInputStream digestStream = new DigestInputStream(jar.getInputStream(jarEntry), messageDigest);
		BufferedInputStream stream = new BufferedInputStream(digestStream);
		InputSource source = new InputSource(stream);
		source.setPublicId(jarEntry.getName());
		reader.parse(source);
		stream.close();
		digests.put(jarEntry.getName(), messageDigest.digest());

		// The warning gets one section per non-empty list, names joined by spaces; tables "orders"
		// and "group" give STRINGS[22] + STRINGS[21] + " orders group".
		StringBuffer warning = new StringBuffer(STRINGS[22]);
		if (tableKeywords.size() > 0)
		{
			warning.append(STRINGS[21]);
			for (String element : tableKeywords)
			{
				warning.append(" ");
				warning.append(element);
			}
			warning.append("");
		}
		if (fieldKeywords.size() > 0)
		{
			warning.append(STRINGS[50]);
			for (String element : fieldKeywords)
			{
				warning.append(" ");
				warning.append(element);
			}
			warning.append("");
		}
		if (tableKeywords.size() > 0 || fieldKeywords.size() > 0)
		{
			// Answer 2 lets the import go on with the warning at level 2; any other answer logs it
			// at level 3 and aborts with the warning as the exception message.
			if (context.userChannel.askAllowSQLKeywords() == 2)
			{
				context.userChannel.info(warning.toString(), 2);
			}
			else
			{
				context.userChannel.info(warning.toString(), 3);
				throw new RepositoryException(warning.toString());
			}
		}

		// Filled by endElement each time a table set closes.
		return tableSets;
	}


	/// SAX Handler methods ///

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();

		tableSets = new HashMap<String, Set>();
		// Every document starts at the root check, so a handler reused for a second entry begins
		// fresh.
		expect = STATE_ROOT;


	}

	@Override
	public void startElement(String uri, String elementName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, elementName, qName, attributes);
		// In XML version 1 files the root element must also carry acceptable XML and repository
		// version attributes.
		if (expect == STATE_ROOT)
		{
			XMLUtils.checkElement(qName, STRINGS[53]);
			if (context.getImportInfo().getXMLVersion() == 1)
			{
				XMLUtils.checkXMLVersion(attributes.getValue(STRINGS[23]), 1, STRINGS[53]);
				XMLUtils.checkRepositoryVersion(attributes.getValue(STRINGS[68]), 7, STRINGS[53]);
			}
			expect = STATE_HEADER;

		}
		else if (expect == STATE_HEADER)
		{
			// Starts a table set: a new entries set, and KIND_SIMPLE so the next text closed by
			// STRINGS[51] becomes the set's key; STATE_END then demands STRINGS[24] as the next
			// element.
			XMLUtils.checkElement(qName, STRINGS[39]);
			expect = STATE_END;
			currentKind = KIND_SIMPLE;
			currentEntries = new HashSet<TableDefinition2>();
		}
		else if (expect == STATE_TABLES)
		{
			// Starts a table; KIND_LIST makes the next STRINGS[51] text the table's name.
			XMLUtils.checkElement(qName, STRINGS[7]);
			expect = STATE_END;
			currentKind = KIND_LIST;
			currentTable = new TableDefinition2(this, null);
		}
		else if (expect == STATE_TABLE)
		{
			// Reached only for files older than version 3, after the table name.
			XMLUtils.checkElement(qName, STRINGS[41]);
			expect = 0;
		}
		else if (expect == STATE_COLUMNS)
		{
			// Starts a column; in XML version 2 files allowNull starts true, otherwise it keeps
			// the constructor's value until an allowNull element sets it.
			XMLUtils.checkElement(qName, STRINGS[57]);
			expect = STATE_END;
			currentKind = KIND_MAPPED;
			currentField = new ColumnDefinition2(this, null);
			if (context.getImportInfo().getXMLVersion() == 2)
			{
				currentField.allowNull = true;
			}
			lastState = 0;
		}
		else if (expect == STATE_COLUMN)
		{
			XMLUtils.checkElement(qName, STRINGS[28]);
			expect = 0;
		}
		else if (expect >= STATE_RELATIONS && expect <= STATE_VIEW_ATTR)
		{
			// column elements may be left out, but must not repeat or go back
			if (expect <= lastState)
				throw new SAXException(STRINGS[48] + qName + "");
			// STATE_VIEW_ATTR (25) stands between STATE_ITEMS and STATE_ITEM in the order
			lastState = expect;
			// Example: a comment end sets 25, the next element passes and lastState becomes 13; an
			// expression end then sets 14, which is above 13 and passes too.
			if (lastState == STATE_VIEW_ATTR) lastState = STATE_ITEMS;
			// each state accepts its own element or falls through to the ones that may follow it
			boolean known = false;
			switch (expect)
			{
				case STATE_RELATIONS :
					if (STRINGS[31].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_RELATION :
					// Before version 6 a second name, STRINGS[8], is accepted at this position.
					if ((context.getImportInfo().getXMLVersion() < 6 && STRINGS[8].equals(qName)) || STRINGS[13].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_KEYS :
					if (STRINGS[36].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_KEY :
					if (STRINGS[15].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_OPTIONS :
					if (STRINGS[66].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_OPTION :
					if (STRINGS[55].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_ITEMS :
					if (STRINGS[2].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_VIEW_ATTR :
					if (STRINGS[6].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_ITEM :
					if (STRINGS[4].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_ITEM_ATTR :
					if (STRINGS[49].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_FIELD :
					if (STRINGS[11].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_FIELD_ATTR :
					if (STRINGS[10].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_INDEX :
					if (STRINGS[43].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_INDEX_ATTR :
					if (STRINGS[60].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_SEQUENCE :
					if (STRINGS[19].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_SEQUENCE_ATTR :
					if (STRINGS[18].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_TRIGGER :
					if (STRINGS[46].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_TRIGGER_ATTR :
					if (STRINGS[1].equals(qName))
					{
						known = true;
						break;
					}
					// fall through
				case STATE_VIEW :
					known = STRINGS[56].equals(qName);
			}
			if (!known)
			{
				throw new SAXException(STRINGS[54] + qName + "");
			}
			// With 0 the element's content is not checked; its end element sets the next state.
			expect = 0;
		}
		else if (expect == STATE_END)
		{
			XMLUtils.checkElement(qName, STRINGS[24]);
			expect = 0;
		}
		else if (expect == -1)
		{
			// After the end marker any element is an error.
			throw new SAXException(STRINGS[33] + qName + "");
		}
	}


	@Override
	public void endElement(String uri, String elementName, String qName) throws SAXException
	{
		super.endElement(uri, elementName, qName);

		// -1 marks the document as finished, further elements are rejected
		if (STRINGS[42].equals(qName))
		{
			expect = -1;
		}
		else if (STRINGS[62].equals(qName))
		{
			// Closing a table set stores its entries under its key; a key already seen is replaced
			// by the later set. The parser then waits for the next set.
			tableSets.put(currentTableName, currentEntries);
			expect = STATE_HEADER;
		}
		else if (STRINGS[51].equals(qName))
		{
			// textBuffer.substring copies the gathered text, so later elements do not change the
			// stored value.
			switch (currentKind)
			{
				case KIND_SIMPLE :
					currentTableName = textBuffer.substring(0, textBuffer.length());
					expect = STATE_TABLES;
					break;
				case KIND_LIST :
					currentTable.name = textBuffer.substring(0, textBuffer.length());
					if (SQLKeywords.checkIfKeyword(currentTable.name))
					{
						tableKeywords.add(currentTable.name);
					}
					// Version 3 and later go straight to the columns; older files first need the
					// STRINGS[41] element.
					if (context.getImportInfo().getXMLVersion() >= 3)
					{
						expect = STATE_COLUMNS;
					}
					else
					{
						expect = STATE_TABLE;
					}
					break;
				case KIND_MAPPED :
					currentField.name = textBuffer.substring(0, textBuffer.length());
					if (SQLKeywords.checkIfKeyword(currentField.name))
					{
						fieldKeywords.add(currentField.name);
					}
					if (context.getImportInfo().getXMLVersion() >= 3)
					{
						expect = STATE_COLUMN;
					}
					else
					{
						// In older files the next column element is checked from the STATE_KEY
						// position of the chain.
						expect = STATE_KEY;
					}
			}
		}
		else if (STRINGS[59].equals(qName))
		{
			// A finished table goes into the current set; the parser then accepts another table.
			currentEntries.add(currentTable);
			expect = STATE_TABLES;
		}
		else if (STRINGS[34].equals(qName))
		{
			currentTable.schema = textBuffer.substring(0, textBuffer.length());
			expect = STATE_COLUMNS;
		}
		else if (STRINGS[44].equals(qName))
		{
			// A finished column is added to the current table and the parser waits for another
			// column.
			currentTable.columns.add(currentField);
			expect = STATE_COLUMNS;
		}
		else if (STRINGS[38].equals(qName))
		{
			// Each column value's end sets the next order position, so the following start element
			// is checked in the range branch of startElement.
			currentField.size = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_RELATIONS;
		}
		else if (STRINGS[35].equals(qName))
		{
			currentField.scale = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_RELATION;
		}
		else if ((context.getImportInfo().getXMLVersion() < 6 && STRINGS[26].equals(qName)) || STRINGS[20].equals(qName))
		{
			currentField.precision = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_KEYS;
		}
		else if (STRINGS[40].equals(qName))
		{
			// Any nonzero number means nulls are allowed.
			currentField.allowNull = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length())) != 0;
			expect = STATE_KEY;
		}
		else if (STRINGS[0].equals(qName))
		{
			currentField.minimum = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_OPTIONS;
		}
		else if (STRINGS[58].equals(qName))
		{
			currentField.maximum = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_OPTION;
		}
		else if (STRINGS[61].equals(qName))
		{
			currentField.defaultValue = textBuffer.substring(0, textBuffer.length());
			expect = STATE_ITEMS;
		}
		else if (STRINGS[64].equals(qName))
		{
			currentField.comment = textBuffer.substring(0, textBuffer.length());
			// The comment's end sets STATE_VIEW_ATTR, which ranks between STATE_ITEMS and
			// STATE_ITEM.
			expect = STATE_VIEW_ATTR;
		}
		else if (STRINGS[30].equals(qName))
		{
			currentField.expression = textBuffer.substring(0, textBuffer.length());
			expect = STATE_ITEM;
		}
		else if (STRINGS[27].equals(qName))
		{
			currentField.sequenceStart = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_ITEM_ATTR;
		}
		else if (STRINGS[37].equals(qName))
		{
			currentField.prefix = textBuffer.substring(0, textBuffer.length());
			expect = STATE_FIELD;
		}
		else if (STRINGS[14].equals(qName))
		{
			currentField.suffix = textBuffer.substring(0, textBuffer.length());
			expect = STATE_FIELD_ATTR;
		}
		else if (STRINGS[65].equals(qName))
		{
			currentField.pattern = textBuffer.substring(0, textBuffer.length());
			expect = STATE_INDEX;
		}
		else if (STRINGS[63].equals(qName))
		{
			currentField.increment = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_INDEX_ATTR;
		}
		else if (STRINGS[12].equals(qName))
		{
			// This element stores nothing; it only moves the order position on.
			expect = STATE_SEQUENCE;
		}
		else if (STRINGS[3].equals(qName))
		{
			currentField.sequenceValue = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_SEQUENCE_ATTR;
		}
		else if (STRINGS[47].equals(qName))
		{
			currentField.currentValue = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_TRIGGER;
		}
		else if (STRINGS[9].equals(qName))
		{
			currentField.cachedValue = textBuffer.substring(0, textBuffer.length());
			expect = STATE_TRIGGER_ATTR;
		}
		else if (STRINGS[17].equals(qName))
		{
			currentField.sourceName = XMLUtils.parseInt(textBuffer.substring(0, textBuffer.length()));
			expect = STATE_VIEW;
		}
		else if (STRINGS[67].equals(qName))
		{
			currentField.alias = textBuffer.substring(0, textBuffer.length());
			// After this last column element no start element is allowed until the column's end
			// sets STATE_COLUMNS again.
			expect = -1;
		}

	}

}
