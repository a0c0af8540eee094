/*
 * Reads a schema XML entry from a jar with SAX and turns it into sets of TableDefinition objects
 * grouped under a name, each table holding its ColumnDefinition objects. loadDefinitions sets up
 * the reader with this object as both content and error handler, parses through a digest stream,
 * records the digest, and then reports any table or column names that SQL keywords flag, asking
 * the channel whether to go on. startElement and endElement drive one state machine through the
 * inherited state and text fields. An end tag stores the text it closed and sets the next expected
 * state, and the following start tag is checked against that state.
 */
package com.pritalia.j2db.server.importer;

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
import java.util.Iterator;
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

/**
 * Parses a table definitions XML file from a jar and collects the TableDefinition sets by name.
 */
class SchemaXmlParser extends BaseXmlHandler
{
	/**
	 * States for the document structure: root, table group, table definition, columns and a single
	 * column; endElement picks the next one and startElement checks the incoming tag against it.
	 */
	static final int STATE_START = 1;
	static final int STATE_ROOT = 2;
	static final int STATE_TABLE = 3;
	static final int STATE_TABLE_END = 4;
	static final int STATE_COLUMNS = 5;
	static final int STATE_COLUMN = 6;
	/**
	 * Column property slots 7 through 25; their numeric order is the order in which property
	 * elements must appear within a column, except STATE_FOREIGN_KEY, which is checked as if it
	 * came right after STATE_COLUMN_NULLABLE.
	 */
	static final int STATE_COLUMN_NAME = 7;
	static final int STATE_COLUMN_TYPE = 8;
	static final int STATE_COLUMN_SIZE = 9;
	static final int STATE_COLUMN_FLAGS = 10;
	static final int STATE_COLUMN_LENGTH = 11;
	static final int STATE_COLUMN_DEFAULT = 12;
	static final int STATE_COLUMN_NULLABLE = 13;
	static final int STATE_COLUMN_PRECISION = 14;
	static final int STATE_COLUMN_COMMENT = 15;
	static final int STATE_COLUMN_ORDER = 16;
	static final int STATE_COLUMN_EXTRA = 17;
	static final int STATE_INDEX = 18;
	static final int STATE_INDEX_NAME = 19;
	static final int STATE_INDEX_COLUMN = 20;
	static final int STATE_INDEX_UNIQUE = 21;
	static final int STATE_INDEX_TYPE = 22;
	static final int STATE_INDEX_ORDER = 23;
	static final int STATE_INDEX_FILTER = 24;
	static final int STATE_FOREIGN_KEY = 25;
	/**
	 * Used as a one-shot expectation: startElement checks the next tag against a single name and
	 * then drops to state 0, where no branch matches and any start tag passes unchecked.
	 */
	static final int STATE_END = 26;

	/**
	 * Tells endElement which object a closing name element belongs to: the table group, the
	 * current table, or the current column.
	 */
	static final int LEVEL_TABLE = 1;
	static final int LEVEL_TABLE_DEFINITION = 2;
	static final int LEVEL_COLUMN = 3;

	final SolutionImporter context;
	/**
	 * Group name to its set of tables; rebuilt in startDocument and returned by loadDefinitions,
	 * so each load yields a new map, and a repeated group name overwrites the earlier set.
	 */
	Map<String, Set> tablesByName;
	String currentTableName;
	Set<TableDefinition> currentTables;
	TableDefinition currentTable;
	ColumnDefinition currentColumn;
	int currentLevel;
	/**
	 * Highest property slot seen so far in the current column, reset to 0 when a column starts; a
	 * slot at or below it makes startElement throw.
	 */
	int lastState;
	/**
	 * Column and table names that SQLKeywords reports as keywords, gathered during parsing and
	 * turned into one message after it.
	 */
	List<String> columnKeywords;
	List<String> tableKeywords;

	private SchemaXmlParser(SolutionImporter context)
	{
		super();
		this.context = context;
	}

	SchemaXmlParser(SolutionImporter context, SchemaXmlParser unused)
	{
		this(context);
	}

	/**
	 * Parses the given entry of jar and returns the group map; digests receives the entry's digest
	 * under the entry name. Throws IllegalArgumentException for a null jar, and
	 * RepositoryException if the entry is absent or if keyword names are found and the channel
	 * does not allow them.
	 */
	Map<String, Set> loadDefinitions(JarFile jar, String sFolder, TreeMap digests) throws IOException, RepositoryException, SAXException, NoSuchAlgorithmException
	{
		String sMsg = new StringBuilder("").append(sFolder).append("").toString();
		context.channel.info(sMsg, 0);

		if (jar == null)
		{
			throw new IllegalArgumentException("");
		}

		JarEntry entry = jar.getJarEntry(sFolder + "");
		if (entry == null)
		{
			throw new RepositoryException(new StringBuilder("").append(sFolder).append("").toString()); //$NON-NLS-1$
		}

		// Fresh lists for each load, so names from an earlier parse are not reported again.
		columnKeywords = new ArrayList<String>();
		tableKeywords = new ArrayList<String>();

		XMLReader parser = XMLUtils.createXMLReader();
		parser.setErrorHandler(this);
		parser.setContentHandler(this);
		parser.setFeature("", true); //$NON-NLS-1$

		MessageDigest messageDigest = MessageDigest.getInstance("");
		// The digest covers the bytes as the parser pulls them through the buffer; it is read only
		// after parse returns, so a parse that throws leaves digests unchanged.
		DigestInputStream dis = new DigestInputStream(jar.getInputStream(entry), messageDigest);
		BufferedInputStream bis = new BufferedInputStream(dis);
		InputSource is = new InputSource(bis);
		is.setPublicId(entry.getName());
		parser.parse(is);
		bis.close();
		digests.put(entry.getName(), messageDigest.digest());

		// Builds one message listing table keywords first, then column keywords, each name
		// preceded by a space.
		StringBuffer sb = new StringBuffer("");
		if (tableKeywords.size() > 0)
		{
			sb.append("");
			Iterator iter = tableKeywords.iterator();
			while (iter.hasNext())
			{
				sb.append(" ");
				sb.append(iter.next());
			}
			sb.append("");
		}

		if (columnKeywords.size() > 0)
		{
			sb.append("");
			Iterator iter = columnKeywords.iterator();
			while (iter.hasNext())
			{
				sb.append(" ");
				sb.append(iter.next());
			}
			sb.append("");
		}

		if (((tableKeywords.size() > 0) || (columnKeywords.size() > 0)))
		{
			String s = sb.toString();
			// An answer of 2 lets the import go on and logs the message at level 2; any other
			// answer logs it at level 3 and aborts with the same message.
			boolean bContinue = context.channel.askAllowSQLKeywords() == 2;
			context.channel.info(s, (bContinue) ? 2 : 3);

			if (!bContinue)
			{
				throw new RepositoryException(s);
			}
		}

		return tablesByName;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();

		tablesByName = new HashMap<String, Set>();
		// Starting at STATE_START makes the first start tag be taken as the root element.
		state = STATE_START;
	}

	@Override
	public void startElement(String nsURI, String sName, String qName, Attributes attrs) throws SAXException
	{
		super.startElement(nsURI, sName, qName, attrs);

		if (state == STATE_START)
		{
			XMLUtils.checkElement(qName, ""); //$NON-NLS-1$
			// Version attributes on the root are checked only when the content spec reports XML
			// version 1.
			if (context.getContentSpec().getXMLVersion() == 0x1)
			{
				XMLUtils.checkXMLVersion(attrs.getValue(""), 0x1, ""); //$NON-NLS-1$
				XMLUtils.checkRepositoryVersion(attrs.getValue(""), 0x7, ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			state = STATE_ROOT;
			return;
		}

		// Opens a table group: its name arrives next at LEVEL_TABLE, and its tables collect in a
		// new set.
		if (state == STATE_ROOT)
		{
			XMLUtils.checkElement(qName, ""); //$NON-NLS-1$
			state = STATE_END;
			currentLevel = LEVEL_TABLE;
			currentTables = new HashSet<TableDefinition>();
			return;
		}

		if (state == STATE_TABLE)
		{
			XMLUtils.checkElement(qName, ""); //$NON-NLS-1$
			state = STATE_END;
			currentLevel = LEVEL_TABLE_DEFINITION;
			// Each table definition gets a new TableDefinition; its name element comes next at
			// LEVEL_TABLE_DEFINITION.
			currentTable = new TableDefinition(this, null);
			return;
		}

		if (state == STATE_TABLE_END)
		{
			XMLUtils.checkElement(qName, ""); //$NON-NLS-1$
			state = 0;
			return;
		}

		if (state == STATE_COLUMNS)
		{
			XMLUtils.checkElement(qName, ""); //$NON-NLS-1$
			state = STATE_END;
			currentLevel = LEVEL_COLUMN;
			// A new column starts with lastState 0, so any property slot may come first; for XML
			// version 2, enabled is preset to true, otherwise it is left as constructed unless a
			// flag element sets it.
			currentColumn = new ColumnDefinition(this, null);

			if (context.getContentSpec().getXMLVersion() == 0x2)
			{
				currentColumn.enabled = true;
			}
			lastState = 0;
			return;
		}

		if (state == STATE_COLUMN)
		{
			XMLUtils.checkElement(qName, ""); //$NON-NLS-1$
			state = 0;
			return;
		}

		if ((state >= STATE_COLUMN_NAME) && (state <= STATE_FOREIGN_KEY))
		{
			// Order check: for example, after a slot 16 element, a tag expected at slot 14 throws
			// because 14 <= 16.
			if (state <= lastState)
			{
				throw new SAXException(new StringBuilder("").append(qName).append("").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// STATE_FOREIGN_KEY (25) stands between STATE_COLUMN_NULLABLE and STATE_COLUMN_PRECISION in the order
			lastState = state;
			if (lastState == STATE_FOREIGN_KEY) lastState = STATE_COLUMN_NULLABLE;
			// the cases fall through: an element is accepted if it is the expected one or any later one in the fixed order
			switch (state)
			{
				case STATE_COLUMN_NAME:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case STATE_COLUMN_TYPE:
					if (((context.getContentSpec().getXMLVersion() < 0x6) && ("".equals(qName))) || ("".equals(qName))) { //$NON-NLS-1$
						break;
					}
				case STATE_COLUMN_SIZE:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 10:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 11:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 12:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 13:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 25:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 14:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 15:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 16:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 17:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 18:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 19:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 20:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 21:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 22:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 23:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				case 24:
					if ("".equals(qName)) { //$NON-NLS-1$
						break;
					}
				// Reached only when the tag matches neither the expected slot nor any later one.
				default:
					throw new SAXException(new StringBuilder("").append(qName).append("").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// Back to 0 so nested content is not checked until the matching end tag sets the next
			// slot.
			state = 0;
			return;
		}

		if (state == STATE_END)
		{
			XMLUtils.checkElement(qName, ""); //$NON-NLS-1$
			state = 0;
			return;
		}

		// State -1 is set by endElement after a terminating end tag, so any start tag that follows
		// is an error.
		if (state == -1)
		{
			throw new SAXException(new StringBuilder("").append(qName).append("").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void endElement(String nsURI, String sName, String qName) throws SAXException
	{
		super.endElement(nsURI, sName, qName);

		// End tags are matched in order and only the first match acts; each stores the text
		// gathered for the element and sets the state that startElement expects next.
		if ("".equals(qName)) //$NON-NLS-1$
		{
			state = -1;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			// Closes a table group: the set is stored under the name read at LEVEL_TABLE,
			// replacing any set already there under that name.
			tablesByName.put(currentTableName, currentTables);
			state = STATE_ROOT;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			switch (currentLevel)
			{
				case LEVEL_TABLE :
					// substring(0, length) takes the whole text of the element.
					currentTableName = text.substring(0, text.length());
					state = STATE_TABLE;
					break;
				case LEVEL_TABLE_DEFINITION :
					currentTable.name = text.substring(0, text.length());
					if (SQLKeywords.checkIfKeyword(currentTable.name))
					{
						tableKeywords.add(currentTable.name);
					}
					// From XML version 3 on, a table expects its columns next; older versions go
					// to STATE_TABLE_END, which checks one element and then stops checking.
					state = ((context.getContentSpec().getXMLVersion() >= 0x3) ? STATE_COLUMNS : STATE_TABLE_END);
					break;
				case LEVEL_COLUMN :
					currentColumn.name = text.substring(0, text.length());
					if (SQLKeywords.checkIfKeyword(currentColumn.name))
					{
						columnKeywords.add(currentColumn.name);
					}
					// From XML version 3 on, the column moves to STATE_COLUMN; older versions jump
					// straight to the STATE_COLUMN_FLAGS slot.
					state = ((context.getContentSpec().getXMLVersion() >= 0x3) ? STATE_COLUMN : STATE_COLUMN_FLAGS);
					break;
				default :
			}
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			// The finished table goes into the group's HashSet; a new TableDefinition is made for
			// each definition, so later tags do not alter this one.
			currentTables.add(currentTable);
			state = STATE_TABLE;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentTable.description = text.substring(0, text.length());
			state = STATE_COLUMNS;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentTable.columns.add(currentColumn);
			state = STATE_COLUMNS;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			// XMLUtils.parseInt converts the element text; the state then names the next slot
			// startElement will accept.
			currentColumn.type = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_NAME;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.size = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_TYPE;
			return;
		}

		// Before XML version 6 a second element name is also read into length; from version 6 on
		// only the other name is.
		if (((context.getContentSpec().getXMLVersion() < 0x6) && ("".equals(qName)))
			|| "".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.length = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_SIZE;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			// Any nonzero number enables the column: 1 or 2 gives true, 0 gives false.
			currentColumn.enabled = (XMLUtils.parseInt(text.substring(0, text.length())) != 0);
			state = STATE_COLUMN_FLAGS;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.scale = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_LENGTH;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.radix = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_DEFAULT;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.defaultValue = text.substring(0, text.length());
			state = STATE_COLUMN_NULLABLE;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.comment = text.substring(0, text.length());
			state = STATE_FOREIGN_KEY;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.flagString = text.substring(0, text.length());
			state = STATE_COLUMN_PRECISION;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.order = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_COLUMN_COMMENT;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.keyName = text.substring(0, text.length());
			state = STATE_COLUMN_ORDER;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.indexName = text.substring(0, text.length());
			state = STATE_COLUMN_EXTRA;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.indexType = text.substring(0, text.length());
			state = STATE_INDEX;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.maxLength = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_INDEX_NAME;
			return;
		}

		// This element's text is not stored; it only moves the state on.
		if ("".equals(qName)) //$NON-NLS-1$
		{
			state = STATE_INDEX_COLUMN;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.precision = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_INDEX_UNIQUE;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.flags = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_INDEX_TYPE;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.extra = text.substring(0, text.length());
			state = STATE_INDEX_ORDER;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.position = XMLUtils.parseInt(text.substring(0, text.length()));
			state = STATE_INDEX_FILTER;
			return;
		}

		if ("".equals(qName)) //$NON-NLS-1$
		{
			currentColumn.extraFlag = text.substring(0, text.length());
			state = -1;
		}
	}
}
