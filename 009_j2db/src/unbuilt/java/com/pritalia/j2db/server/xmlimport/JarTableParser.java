/*
 * Reads one XML entry from a jar, named by the schema name plus a fixed suffix, and builds a map
 * from each table name to a set of TableDefinition objects, each holding its ColumnDefinition
 * list. parseTables drives a SAX parse with this object as the handler, and the digest of the
 * bytes read is stored in the caller's checksums map. startElement checks that each tag is allowed
 * in the current state, and endElement fills the current object from the collected text and sets
 * the next state. Names that SQLKeywords flags are gathered during the parse and then put to the
 * logger, which decides whether the import continues.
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

class JarTableParser extends AbstractXmlHandler
{

	/**
	 * Parser states. The values 7 to 25 must stay contiguous because startElement tests that range
	 * and compares them with lastState. State 0 means an accepted element is open and its text is
	 * being collected, and -1 means no further start tag is allowed.
	 */
	static final int STATE_ROOT = 1;

	static final int STATE_TABLES = 2;

	static final int STATE_TABLE = 3;

	static final int STATE_INDEXES = 4;

	static final int STATE_INDEX = 5;

	static final int STATE_COLUMNS = 6;

	static final int STATE_COLUMN = 7;

	static final int STATE_COLUMN_TYPE = 8;

	static final int STATE_COLUMN_SIZE = 9;

	static final int STATE_COLUMN_SCALE = 10;

	static final int STATE_COLUMN_FLAGS = 11;

	static final int STATE_COLUMN_DEFAULT = 12;

	static final int STATE_COLUMN_LENGTH = 13;

	static final int STATE_COLUMN_PRECISION = 14;

	static final int STATE_COLUMN_REMARKS = 15;

	static final int STATE_COLUMN_ORDER = 16;

	static final int STATE_COLUMN_NAME = 17;

	static final int STATE_COLUMN_RADIX = 18;

	static final int STATE_COLUMN_NULLABLE = 19;

	static final int STATE_COLUMN_COLLATION = 20;

	static final int STATE_COLUMN_SORT_ORDER = 21;

	static final int STATE_INDEX_NAME = 22;

	static final int STATE_INDEX_COLUMN = 23;

	static final int STATE_INDEX_UNIQUE = 24;

	static final int STATE_COLUMN_COMMENT = 25;

	static final int STATE_ELEMENTS_END = 26;

	/**
	 * Tells endElement which object the shared name element belongs to, because the same tag names
	 * a table, a TableDefinition and a column.
	 */
	static final int TABLE_LEVEL = 1;

	static final int INDEX_LEVEL = 2;

	static final int COLUMN_LEVEL = 3;

	/**
	 * Built anew in startDocument and returned by parseTables. It maps each table name to the set
	 * collected for that table.
	 */
	Map<String, Set> tableIndexes;

	String currentTable;

	/**
	 * A fresh HashSet is created per table element, so entries that are equal under
	 * TableDefinition's equals collapse into one.
	 */
	Set<TableDefinition> indexes;

	TableDefinition currentIndex;

	ColumnDefinition currentColumn;

	int level;

	/**
	 * Holds the highest column-child state accepted so far in the current column. It is reset to 0
	 * for each column and used to reject children that appear out of order.
	 */
	int lastState;

	/**
	 * Reset at the start of each parseTables call and appended to by endElement whenever a name is
	 * flagged as a keyword.
	 */
	List<String> keywordColumnNames;

	List<String> keywordIndexNames;

	/**
	 * Supplies the logger and the import context, whose XML version changes which tags are
	 * accepted and which states follow.
	 */
	final SolutionImporter context;

	private JarTableParser(SolutionImporter context)
	{
		super();
		this.context = context;
	}

	/**
	 * Throws IllegalArgumentException for a null jar and RepositoryException if the entry is
	 * missing or flagged names are refused. It returns the map filled during the parse.
	 */
	Map<String, Set> parseTables(JarFile jarFile, String schemaName, TreeMap checksums) throws IOException, RepositoryException, SAXException,
		NoSuchAlgorithmException
	{
		context.logger.info(strings[33] + schemaName + "", 0); //$NON-NLS-1$
		if (jarFile == null) throw new IllegalArgumentException(strings[32]);

		final JarEntry tables = jarFile.getJarEntry(schemaName + strings[37]);
		if (tables == null) throw new RepositoryException(strings[35] + schemaName + strings[40]);
		BufferedInputStream bis = null;

		// These lists are reset before the parse because endElement appends to them.
		keywordColumnNames = new ArrayList();
		keywordIndexNames = new ArrayList();

		XMLReader reader = XMLUtils.createXMLReader();
		reader.setErrorHandler(this);
		reader.setContentHandler(this);
		reader.setFeature(strings[34], true);
		MessageDigest messageDigest = MessageDigest.getInstance(strings[36]);
		// The digest is updated as the parser pulls bytes through the stream, so it covers exactly
		// the bytes read from the entry.
		DigestInputStream dis = new DigestInputStream(jarFile.getInputStream(tables), messageDigest);
		bis = new BufferedInputStream(dis);
		InputSource source = new InputSource(bis);
		// Setting the entry name as the public id lets SAX error locations name the jar entry.
		source.setPublicId(tables.getName());

		reader.parse(source);

		bis.close();

		// digest() is called only after parsing has finished reading, so every consumed byte is
		// included.
		checksums.put(tables.getName(), messageDigest.digest());

		// Each flagged name is appended after a one-space separator. For example, the column names
		// A and B add the column heading followed by " A B".
		StringBuffer sb = new StringBuffer(strings[31]);
		if (keywordIndexNames.size() > 0)
		{
			sb.append(strings[38]);
			for (String s : keywordIndexNames)
			{
				sb.append(' ').append(s);
			}
			sb.append(""); //$NON-NLS-1$
		}
		if (keywordColumnNames.size() > 0)
		{
			sb.append(strings[39]);
			for (String s : keywordColumnNames)
			{
				sb.append(' ').append(s);
			}
			sb.append(""); //$NON-NLS-1$
		}

		if (keywordIndexNames.size() > 0 || keywordColumnNames.size() > 0)
		{
			// Only an answer of 2 allows the import. The message is then logged at level 2, while
			// a refusal logs it at level 3 and throws the same text.
			boolean allowSQLKeywords = context.logger.askAllowSQLKeywords() == 2;
			context.logger.info(sb.toString(), allowSQLKeywords ? 2 : 3);
			if (!allowSQLKeywords) throw new RepositoryException(sb.toString());
		}

		return tableIndexes;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();

		// Resetting the map and state here makes each parse start from the root element with an
		// empty result.
		tableIndexes = new HashMap<String, Set>();

		state = STATE_ROOT;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String,
	 * java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, name, attributes);

		if (state == STATE_ROOT)
		{
			XMLUtils.checkElement(name, strings[6]);
			// Version attributes are validated only when the import context reports XML version 1.
			if (context.getImportContext().getXMLVersion() == 1)
			{
				XMLUtils.checkXMLVersion(attributes.getValue(strings[24]), 1, strings[6]);
				XMLUtils.checkRepositoryVersion(attributes.getValue(strings[7]), 7, strings[6]);
			}
			state = STATE_TABLES;
			return;
		}

		// Starts a table with TABLE_LEVEL set, so the following name element becomes the table
		// name and a new set gathers its TableDefinitions.
		if (state == STATE_TABLES)
		{
			XMLUtils.checkElement(name, strings[30]);
			state = STATE_ELEMENTS_END;
			level = TABLE_LEVEL;
			indexes = new HashSet<TableDefinition>();
			return;
		}

		if (state == STATE_TABLE)
		{
			XMLUtils.checkElement(name, strings[3]);
			state = STATE_ELEMENTS_END;
			level = INDEX_LEVEL;
			currentIndex = new TableDefinition();
			return;
		}

		// Reached only for XML versions below 3, after the name element. The text of this child
		// becomes tableType.
		if (state == STATE_INDEXES)
		{
			XMLUtils.checkElement(name, strings[23]);
			state = 0;
			return;
		}

		if (state == STATE_INDEX)
		{
			XMLUtils.checkElement(name, strings[9]);
			state = STATE_ELEMENTS_END;
			level = COLUMN_LEVEL;
			currentColumn = new ColumnDefinition();
			// For XML version 2 a column defaults to nullable before any child can override it.
			if (context.getImportContext().getXMLVersion() == 2) currentColumn.nullable = true;
			lastState = 0;
			return;
		}

		// Reached for XML version 3 and above, after the column name. The text of this child
		// becomes the position.
		if (state == STATE_COLUMNS)
		{
			XMLUtils.checkElement(name, strings[18]);
			state = 0;
			return;
		}

		// This range covers every column child, including states 22 to 24 and the comment state
		// 25.
		if (state >= STATE_COLUMN && state <= STATE_COLUMN_COMMENT)
		{
			// check order of elements
			if (state <= lastState)
			{
				throw new SAXException(strings[16] + name + ""); //$NON-NLS-1$
			}
			// STATE_COLUMN_COMMENT (25) stands between STATE_COLUMN_LENGTH and STATE_COLUMN_PRECISION in the order
			lastState = state;
			// Without this mapping lastState would stay at 25, and every later child in states 14
			// to 24 would fail the order check. Mapping it to 13 lets the precision child (state
			// 14) follow the comment.
			if (lastState == STATE_COLUMN_COMMENT) lastState = STATE_COLUMN_LENGTH;
			// check current element name; elements may be skipped but only in this order
			switch (state)
			{
				case STATE_COLUMN :
					if (strings[14].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_TYPE :
					// Below XML version 6, strings[25] is accepted as an alternative to
					// strings[10]. endElement uses the same test.
					if ((context.getImportContext().getXMLVersion() < 6 && strings[25].equals(name) || strings[10].equals(name)))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_SIZE :
					if (strings[17].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_SCALE :
					if (strings[5].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_FLAGS :
					if (strings[8].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_DEFAULT :
					if (strings[21].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_LENGTH :
					if (strings[19].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_COMMENT :
					if (strings[28].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_PRECISION :
					if (strings[13].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_REMARKS :
					if (strings[4].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_ORDER :
					if (strings[22].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_NAME :
					if (strings[27].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_RADIX :
					if (strings[12].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_NULLABLE :
					if (strings[11].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_COLLATION :
					if (strings[1].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_COLUMN_SORT_ORDER :
					if (strings[26].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_INDEX_NAME :
					if (strings[15].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_INDEX_COLUMN :
					if (strings[29].equals(name))
					{
						state = 0;
						return;
					}
				case STATE_INDEX_UNIQUE :
					if (strings[2].equals(name))
					{
						state = 0;
						return;
					}
			}
			throw new SAXException(strings[20] + name + ""); //$NON-NLS-1$
		}

		// Opens the name element shared by tables, TableDefinitions and columns. Its text is
		// handled according to level.
		if (state == STATE_ELEMENTS_END)
		{
			XMLUtils.checkElement(name, strings[0]);
			state = 0;
			return;
		}

		// After the root or the final column child has closed, any new start tag is rejected.
		if (state == -1)
		{
			throw new SAXException(strings[20] + name + ""); //$NON-NLS-1$
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);

		// endElement matches by tag name rather than by state. Each branch stores the collected
		// text and sets the state the next start tag is checked against.
		if (strings[6].equals(name))
		{
			state = -1;
			return;
		}

		if (strings[30].equals(name))
		{
			// A later table with the same name replaces the earlier set, because HashMap.put
			// overwrites.
			tableIndexes.put(currentTable, indexes);
			state = STATE_TABLES;
			return;
		}

		if (strings[0].equals(name))
		{
			switch (level)
			{
				case TABLE_LEVEL :
					// The whole collected text becomes the table name, and state moves on to
					// expect TableDefinition elements.
					currentTable = text.substring(0, text.length());
					state = STATE_TABLE;
					break;
				case INDEX_LEVEL :
					currentIndex.name = text.substring(0, text.length());
					if (SQLKeywords.checkIfKeyword(currentIndex.name))
					{
						keywordIndexNames.add(currentIndex.name);
					}
					// From version 3 the columns follow the name directly, while older files first
					// expect the child that carries tableType.
					if (context.getImportContext().getXMLVersion() >= 3)
					{
						state = STATE_INDEX;
					}
					else
					{
						state = STATE_INDEXES;
					}
					break;
				case COLUMN_LEVEL :
					currentColumn.name = text.substring(0, text.length());
					if (SQLKeywords.checkIfKeyword(currentColumn.name))
					{
						keywordColumnNames.add(currentColumn.name);
					}
					// From version 3 the position child comes next. Older files jump to
					// STATE_COLUMN_SCALE, so the switch accepts only tags from that case onward.
					if (context.getImportContext().getXMLVersion() >= 3)
					{
						state = STATE_COLUMNS;
					}
					else
					{
						state = STATE_COLUMN_SCALE;
					}
					break;
			}
			return;
		}

		if (strings[3].equals(name))
		{
			// Returning to STATE_TABLE lets another TableDefinition follow within the same table.
			indexes.add(currentIndex);
			state = STATE_TABLE;
			return;
		}

		if (strings[23].equals(name))
		{
			currentIndex.tableType = text.substring(0, text.length());
			state = STATE_INDEX;
			return;
		}

		if (strings[9].equals(name))
		{
			// Returning to STATE_INDEX lets another column follow within the same TableDefinition.
			currentIndex.columns.add(currentColumn);
			state = STATE_INDEX;
			return;
		}

		if (strings[18].equals(name))
		{
			currentColumn.position = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN;
			return;
		}

		// From here on, each child parses its text into a field of currentColumn and advances
		// state one step along the chain that startElement's switch follows.
		if (strings[14].equals(name))
		{
			currentColumn.type = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_TYPE;
			return;
		}

		if ((context.getImportContext().getXMLVersion() < 6 && strings[25].equals(name) || strings[10].equals(name)))
		{
			currentColumn.size = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_SIZE;
			return;
		}

		if (strings[17].equals(name))
		{
			// Any nonzero integer means true. For example, "0" gives false and "5" gives true.
			currentColumn.nullable = XMLUtils.parseInt(text.substring(0, text.length())) == 0 ? false : true;
			state = STATE_COLUMN_SCALE;
			return;
		}

		if (strings[5].equals(name))
		{
			currentColumn.scale = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_FLAGS;
			return;
		}

		if (strings[8].equals(name))
		{
			currentColumn.flags = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_DEFAULT;
			return;
		}

		if (strings[21].equals(name))
		{
			currentColumn.defaultValue = text.substring(0, text.length());
			state = STATE_COLUMN_LENGTH;
			return;
		}

		if (strings[19].equals(name))
		{
			currentColumn.remarks = text.substring(0, text.length());
			state = STATE_COLUMN_COMMENT;
			return;
		}

		if (strings[28].equals(name))
		{
			currentColumn.defaultExpression = text.substring(0, text.length());
			state = STATE_COLUMN_PRECISION;
			return;
		}

		if (strings[13].equals(name))
		{
			currentColumn.order = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_REMARKS;
			return;
		}

		if (strings[4].equals(name))
		{
			currentColumn.sequenceName = text.substring(0, text.length());
			state = STATE_COLUMN_ORDER;
			return;
		}

		if (strings[22].equals(name))
		{
			currentColumn.sequenceOwner = text.substring(0, text.length());
			state = STATE_COLUMN_NAME;
			return;
		}

		if (strings[27].equals(name))
		{
			currentColumn.sequenceSchema = text.substring(0, text.length());
			state = STATE_COLUMN_RADIX;
			return;
		}

		if (strings[12].equals(name))
		{
			currentColumn.precision = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_NULLABLE;
			return;
		}

		if (strings[11].equals(name))
		{
			// This child stores nothing and only advances the state.
			state = STATE_COLUMN_COLLATION;
			return;
		}

		if (strings[1].equals(name))
		{
			currentColumn.radix = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_SORT_ORDER;
			return;
		}

		if (strings[26].equals(name))
		{
			currentColumn.nullableFlag = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_INDEX_NAME;
			return;
		}

		if (strings[15].equals(name))
		{
			currentColumn.collation = text.substring(0, text.length());
			state = STATE_INDEX_COLUMN;
			return;
		}

		if (strings[29].equals(name))
		{
			currentColumn.sortOrder = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_INDEX_UNIQUE;
			return;
		}

		if (strings[2].equals(name))
		{
			currentColumn.comment = text.substring(0, text.length());
			// Setting -1 makes any further start tag inside this column fail until the column
			// closes.
			state = -1;
			return;
		}
	}

	/**
	 * Holds the element names and message texts used above. It is filled once by the static block.
	 */
	private static final String[] strings;

	// string table, decoded once when the class is loaded
	static
	{
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		// Each character is XORed with a key chosen by its position modulo 5. For example,
		// position 7 gives 7 % 5 = 2 and uses key 66, and position 10 starts again at key 35.
		for (int index = 0; index < encoded.length; index++)
		{
			char[] chars = encoded[index].toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 5)
				{
					case 0 :
						key = 35;
						break;
					case 1 :
						key = 99;
						break;
					case 2 :
						key = 66;
						break;
					case 3 :
						key = 102;
						break;
					default :
						key = 16;
						break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			// Interning makes equal table entries share one instance, although every comparison in
			// this class still uses equals.
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}
}
