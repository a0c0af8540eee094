/*
 * Parses one table-descriptor entry of a jar into a map from group name to the set of table
 * definitions in that group. While it parses, it also checksums the entry's bytes and collects
 * table and column names that are SQL keywords. readDescriptor registers this object as the SAX
 * content and error handler, so startDocument, startElement and endElement run inside its parse
 * call. Those callbacks build tableSets, currentTables, currentTable and currentColumn as shared
 * state. The inherited state field drives a state machine: startElement checks that each tag is
 * one the current state allows, and endElement stores the element's text and sets the next state.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.XMLUtils;
import com.pritalia.j2db.util.keyword.SQLKeywords;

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

/*
 * SAX handler that reads the table definitions stored in a jar entry.
 */
class JarDescriptorParser extends DebugFlags
{
	/**
	 * Element names, attribute names, the parser feature, the digest algorithm and message
	 * fragments, each picked by index and filled once by the static initializer through decode.
	 */
	private static final String[] strings;
	final SolutionJarImporter owner;
	/**
	 * Result of the parse: group name mapped to its set of TableDefinition objects. startDocument
	 * replaces it, so each parse yields a new map.
	 */
	Map<String, Set> tableSets;
	String currentGroupName;
	Set<TableDefinition> currentTables;
	TableDefinition currentTable;
	ColumnDefinition currentColumn;

	/**
	 * Tells endElement whether the name element (strings[9]) now closing belongs to a group, a
	 * table or a column.
	 */
	int context;

	static final int CONTEXT_TABLE_GROUP = 1;
	static final int CONTEXT_TABLE = 2;
	static final int CONTEXT_COLUMN = 3;

	/**
	 * Highest optional column state already entered for the current column. startElement rejects
	 * an optional element whose state is not above it, and each new column resets it to 0.
	 */
	int lastState;

	static final int STATE_ROOT = 1;
	static final int STATE_TABLES = 2;
	static final int STATE_TABLE = 3;
	static final int STATE_TABLE_NAME = 4;
	static final int STATE_COLUMNS = 5;
	static final int STATE_COLUMN = 6;
	static final int STATE_COLUMN_TYPE = 7;
	static final int STATE_COLUMN_SIZE = 8;
	static final int STATE_COLUMN_SCALE = 9;
	static final int STATE_COLUMN_NULLABLE = 10;
	static final int STATE_COLUMN_DEFAULT = 11;
	static final int STATE_COLUMN_FLAG = 12;
	static final int STATE_COLUMN_LENGTH = 13;
	static final int STATE_COLUMN_PRECISION = 14;
	static final int STATE_INDEX = 15;
	static final int STATE_INDEX_COLUMN = 16;
	static final int STATE_INDEX_NAME = 17;
	static final int STATE_INDEX_UNIQUE = 18;
	static final int STATE_FOREIGN_KEY = 19;
	static final int STATE_FOREIGN_TABLE = 20;
	static final int STATE_FOREIGN_COLUMN = 21;
	static final int STATE_ON_DELETE = 22;
	static final int STATE_ON_UPDATE = 23;
	static final int STATE_COMMENT = 24;
	static final int STATE_SEQUENCE = 25;
	static final int STATE_END = 26;

	/**
	 * Table and column names that matched an SQL keyword during the current parse. readDescriptor
	 * resets both lists before parsing.
	 */
	List<String> columnKeywords;
	List<String> tableKeywords;

	private JarDescriptorParser(SolutionJarImporter owner)
	{
		this.owner = owner;
	}

	JarDescriptorParser(SolutionJarImporter owner, JarDescriptorParser unused)
	{
		this(owner);
	}

	/**
	 * Requires a non-null jar and looks up the entry named name plus a fixed suffix, throwing
	 * RepositoryException if that entry is absent. After parsing, digestMap maps the entry name to
	 * the digest of the bytes read, replacing any earlier value for that name. The method returns
	 * the map that the handler callbacks built.
	 */
	Map<String, Set> readDescriptor(JarFile file, String name, TreeMap digestMap) throws IOException, RepositoryException, SAXException, NoSuchAlgorithmException
	{
		owner.logger.info(strings[39] + name + "", 0);

		if (file == null)
		{
			throw new IllegalArgumentException(strings[37]);
		}
		JarEntry entry = file.getJarEntry(name + strings[34]);

		if (entry == null)
		{
			throw new RepositoryException(strings[31] + name + strings[36]);
		}

		// Update state.
		columnKeywords = new ArrayList<String>();
		tableKeywords = new ArrayList<String>();

		// Create XML reader.
		XMLReader parser = XMLUtils.createXMLReader();

		// Registering this object as both handlers is what makes the callbacks below run during
		// parser.parse.
		parser.setErrorHandler(this);
		parser.setContentHandler(this);
		parser.setFeature(strings[32], true);

		// Digest stream for the checksum.
		MessageDigest md = MessageDigest.getInstance(strings[40]);
		// The digest sees bytes only as the buffered stream pulls them through, so md.digest() is
		// taken after parsing and closing.
		DigestInputStream in = new DigestInputStream(file.getInputStream(entry), md);
		BufferedInputStream in2 = new BufferedInputStream(in);

		// Parse XML. All event handlers are invoked by parser.
		InputSource input = new InputSource(in2);
		input.setPublicId(entry.getName());
		parser.parse(input);
		in2.close();

		// Put digest into publicid->digest table.
		digestMap.put(entry.getName(), md.digest());

		// Builds a single message: the table keywords come first, then the column keywords, each
		// preceded by a space. For example, a table keyword ORDER and no column keywords give the
		// prefix, the table label and " ORDER".
		StringBuffer buf = new StringBuffer(strings[33]);
		if (tableKeywords.size() > 0)
		{
			buf.append(strings[35]);
			for (final String keyword : tableKeywords)
			{
				buf.append(' ');
				buf.append(keyword);
			}
			buf.append("");
		}
		if (columnKeywords.size() > 0)
		{
			buf.append(strings[38]);
			for (final String keyword : columnKeywords)
			{
				buf.append(' ');
				buf.append(keyword);
			}
			buf.append("");
		}
		if (tableKeywords.size() > 0 || columnKeywords.size() > 0)
		{
			// Only an answer of 2 from askAllowSQLKeywords lets the import go on, and the message
			// is then logged at level 2. Any other answer logs it at level 3 and throws
			// RepositoryException with the same text.
			boolean allowed = owner.logger.askAllowSQLKeywords() == 2;
			owner.logger.info(buf.toString(), allowed ? 2 : 3);
			if (!allowed)
			{
				throw new RepositoryException(buf.toString());
			}
		}

		return tableSets;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// A fresh map per document keeps one parse's groups out of the next call's result.
		tableSets = new HashMap<String, Set>();
		state = STATE_ROOT;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException
	{
		super.startElement(namespaceURI, localName, qName, attr);

		// The root element is checked by name. For XML version 1 its version attributes are also
		// validated.
		if (state == STATE_ROOT)
		{
			XMLUtils.checkElement(qName, strings[5]);
			if (owner.getContext().getXMLVersion() == 1)
			{
				XMLUtils.checkXMLVersion(attr.getValue(strings[29]), 1, strings[5]);
				XMLUtils.checkRepositoryVersion(attr.getValue(strings[1]), 7, strings[5]);
			}
			state = STATE_TABLES;
			return;
		}

		if (state == STATE_TABLES)
		{
			// A group start opens a new table set and expects the group's name element next
			// (STATE_END with group context).
			XMLUtils.checkElement(qName, strings[11]);
			state = STATE_END;
			context = CONTEXT_TABLE_GROUP;
			currentTables = new HashSet<TableDefinition>();
			return;
		}

		if (state == STATE_TABLE)
		{
			// A table start creates the table and likewise expects its name element next.
			XMLUtils.checkElement(qName, strings[23]);
			state = STATE_END;
			context = CONTEXT_TABLE;
			currentTable = new TableDefinition(this, null);
			return;
		}

		if (state == STATE_TABLE_NAME)
		{
			XMLUtils.checkElement(qName, strings[4]);
			// 0: inside a value element, waiting for its end
			state = 0;
			return;
		}

		// For XML version 2 each column starts as nullable, and lastState is cleared so the
		// ordering check starts over for this column.
		if (state == STATE_COLUMNS)
		{
			XMLUtils.checkElement(qName, strings[10]);
			state = STATE_END;
			context = CONTEXT_COLUMN;
			currentColumn = new ColumnDefinition(this, null);
			if (owner.getContext().getXMLVersion() == 2) currentColumn.nullable = true;
			lastState = 0;
			return;
		}

		if (state == STATE_COLUMN)
		{
			XMLUtils.checkElement(qName, strings[18]);
			state = 0;
			return;
		}

		// The switch enters at the case of the current state and falls through, so it accepts an
		// element belonging to this state or to any later one. The first name match breaks out,
		// and reaching default means the name fits none of them. For example, in
		// STATE_COLUMN_NULLABLE (10) an element named strings[15] or strings[24] is accepted, but
		// strings[6] is not.
		if (state >= STATE_COLUMN_TYPE && state <= STATE_SEQUENCE)
		{
			// Optional column elements must keep their order.
			if (state <= lastState)
			{
				throw new SAXException(strings[28] + qName + "");
			}
			// STATE_SEQUENCE (25) stands between STATE_COLUMN_LENGTH and STATE_COLUMN_PRECISION in the order
			lastState = state;
			// Example: after strings[8] closes, state is 25, and entering it sets lastState to 13.
			// The following precision state, 14, then passes the check; it would fail if lastState
			// stayed at 25.
			if (lastState == STATE_SEQUENCE) lastState = STATE_COLUMN_LENGTH;
			switch (state)
			{
				case STATE_COLUMN_TYPE:
					if (strings[6].equals(qName))
						break;
				case STATE_COLUMN_SIZE:
					if ((owner.getContext().getXMLVersion() < 6) && strings[14].equals(qName) ||
						strings[21].equals(qName))
						break;
				case STATE_COLUMN_SCALE:
					if (strings[30].equals(qName))
						break;
				case STATE_COLUMN_NULLABLE:
					if (strings[19].equals(qName))
						break;
				case STATE_COLUMN_DEFAULT:
					if (strings[15].equals(qName))
						break;
				case STATE_COLUMN_FLAG:
					if (strings[24].equals(qName))
						break;
				case STATE_COLUMN_LENGTH:
					if (strings[8].equals(qName))
						break;
				case STATE_SEQUENCE:
					if (strings[7].equals(qName))
						break;
				case STATE_COLUMN_PRECISION:
					if (strings[2].equals(qName))
						break;
				case STATE_INDEX:
					if (strings[0].equals(qName))
						break;
				case STATE_INDEX_COLUMN:
					if (strings[13].equals(qName))
						break;
				case STATE_INDEX_NAME:
					if (strings[27].equals(qName))
						break;
				case STATE_INDEX_UNIQUE:
					if (strings[16].equals(qName))
						break;
				case STATE_FOREIGN_KEY:
					if (strings[12].equals(qName))
						break;
				case STATE_FOREIGN_TABLE:
					if (strings[26].equals(qName))
						break;
				case STATE_FOREIGN_COLUMN:
					if (strings[20].equals(qName))
						break;
				case STATE_ON_DELETE:
					if (strings[25].equals(qName))
						break;
				case STATE_ON_UPDATE:
					if (strings[22].equals(qName))
						break;
				case STATE_COMMENT:
					if (strings[17].equals(qName))
						break;
				default:
					throw new SAXException(strings[3] + qName + "");
			}
			state = 0;
			return;
		}

		// In STATE_END a name element is expected; endElement uses context to decide what it
		// names.
		if (state == STATE_END)
		{
			XMLUtils.checkElement(qName, strings[9]);
			state = 0;
			return;
		}

		// -1 is set after the root or the last optional column element closes, so any later start
		// tag is rejected.
		if (state == -1) // Error: unknown element.
		{
			throw new SAXException(strings[3] + qName + "");
		}
	}

	/**
	 * Dispatches on the name of the closing tag rather than on state. It stores the element's text
	 * into the current group, table or column and sets the state that the next startElement checks
	 * against.
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);

		if (strings[5].equals(name))
		{
			state = -1;
			return;
		}

		if (strings[11].equals(name))
		{
			// The group's table set is stored under its name, so a later group with the same name
			// replaces it.
			tableSets.put(currentGroupName, currentTables);
			state = STATE_TABLES;
			return;
		}

		if (strings[9].equals(name))
		{
			switch (context)
			{
				case CONTEXT_TABLE_GROUP:
					currentGroupName = text.substring(0, text.length());
					state = STATE_TABLE;
					return;
				case CONTEXT_TABLE:
					currentTable.name = text.substring(0, text.length());
					// Keyword names are only recorded here; readDescriptor decides after parsing
					// whether they are allowed.
					if (SQLKeywords.checkIfKeyword(currentTable.name))
					{
						tableKeywords.add(currentTable.name);
					}
					// From XML version 3 on, the catalog element (strings[4]) is skipped and the
					// columns follow the table name directly.
					if (owner.getContext().getXMLVersion() >= 3)
					{
						state = STATE_COLUMNS;
						return;
					}
					state = STATE_TABLE_NAME;
					return;
				case CONTEXT_COLUMN:
					currentColumn.name = text.substring(0, text.length());
					if (SQLKeywords.checkIfKeyword(currentColumn.name))
					{
						columnKeywords.add(currentColumn.name);
					}
					// Before version 3 a column goes straight to STATE_COLUMN_NULLABLE, so its
					// type, size, scale and nullable elements are not accepted.
					if (owner.getContext().getXMLVersion() >= 3)
					{
						state = STATE_COLUMN;
						return;
					}
					state = STATE_COLUMN_NULLABLE;
					return;
			}
			return;
		}

		if (strings[23].equals(name))
		{
			currentTables.add(currentTable);
			state = STATE_TABLE;
			return;
		}

		if (strings[4].equals(name))
		{
			currentTable.catalog = text.substring(0, text.length());
			state = STATE_COLUMNS;
			return;
		}

		if (strings[10].equals(name))
		{
			currentTable.columns.add(currentColumn);
			state = STATE_COLUMNS;
			return;
		}

		if (strings[18].equals(name))
		{
			// After each value element, state names the first element that may follow, which is
			// where the switch in startElement enters.
			currentColumn.type = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_TYPE;
			return;
		}

		if (strings[6].equals(name))
		{
			currentColumn.size = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_SIZE;
			return;
		}

		// Before XML version 6, strings[14] is accepted as a second name for the scale element.
		if ((owner.getContext().getXMLVersion() < 6) && strings[14].equals(name) ||
			strings[21].equals(name))
		{
			currentColumn.scale = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_SCALE;
			return;
		}

		if (strings[30].equals(name))
		{
			// Any nonzero number makes the column nullable: 2 gives true and 0 gives false.
			currentColumn.nullable = XMLUtils.parseInt(text.substring(0, text.length())) != 0;
			state = STATE_COLUMN_NULLABLE;
			return;
		}

		if (strings[19].equals(name))
		{
			currentColumn.flags = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_DEFAULT;
			return;
		}

		if (strings[15].equals(name))
		{
			currentColumn.length = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_FLAG;
			return;
		}

		if (strings[24].equals(name))
		{
			currentColumn.defaultValue = text.substring(0, text.length());
			state = STATE_COLUMN_LENGTH;
			return;
		}

		if (strings[8].equals(name))
		{
			currentColumn.description = text.substring(0, text.length());
			state = STATE_SEQUENCE;
			return;
		}

		if (strings[7].equals(name))
		{
			currentColumn.keyName = text.substring(0, text.length());
			state = STATE_COLUMN_PRECISION;
			return;
		}

		if (strings[2].equals(name))
		{
			currentColumn.indexNumber = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_INDEX;
			return;
		}

		if (strings[0].equals(name))
		{
			currentColumn.indexName = text.substring(0, text.length());
			state = STATE_INDEX_COLUMN;
			return;
		}

		if (strings[13].equals(name))
		{
			currentColumn.indexType = text.substring(0, text.length());
			state = STATE_INDEX_NAME;
			return;
		}

		if (strings[27].equals(name))
		{
			currentColumn.foreignTable = text.substring(0, text.length());
			state = STATE_INDEX_UNIQUE;
			return;
		}

		if (strings[16].equals(name))
		{
			currentColumn.onDelete = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_FOREIGN_KEY;
			return;
		}

		// This element carries no value and only moves the state on.
		if (strings[12].equals(name))
		{
			state = STATE_FOREIGN_TABLE;
			return;
		}

		if (strings[26].equals(name))
		{
			currentColumn.precision = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_FOREIGN_COLUMN;
			return;
		}

		if (strings[20].equals(name))
		{
			currentColumn.decimals = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_ON_DELETE;
			return;
		}

		if (strings[25].equals(name))
		{
			currentColumn.onUpdate = text.substring(0, text.length());
			state = STATE_ON_UPDATE;
			return;
		}

		if (strings[22].equals(name))
		{
			currentColumn.sortOrder = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COMMENT;
			return;
		}

		if (strings[17].equals(name))
		{
			currentColumn.indexTypeName = text.substring(0, text.length());
			// This is the last optional column element; -1 rejects further start tags until the
			// column closes.
			state = -1;
		}
	}

	/**
	 * Runs once at class load and turns each entry into text through decode before any parser is
	 * built.
	 */
	static
	{
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			decoded[i] = decode(encoded[i]);
		}
		strings = decoded;
	}

	// XOR each character with a key that cycles over five values.
	private static String decode(String value)
	{
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 37;
					break;
				case 1:
					key = 12;
					break;
				case 2:
					key = 45;
					break;
				case 3:
					key = 112;
					break;
				default:
					key = 38;
					break;
			}
			// XOR is its own inverse, so applying the same key cycle a second time returns the
			// input.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one instance.
		return new String(chars).intern();
	}
}
