/*
 * Turns a map from datasource name to table definitions into one XML string. It puts text
 * fragments, taken by index from a table decoded when the class loads, around values escaped with
 * XMLUtils.toPCDATA. toXml walks nested loops over datasources, then their tables, then each
 * table's columns. It writes most optional values only when they differ from a default: zero,
 * null, one, or not positive.
 */
package com.pritalia.j2db.server.xmlimport;

import com.pritalia.j2db.util.XMLUtils;
import com.pritalia.j2db.util.xmlxport.ColumnInfoDef;
import com.pritalia.j2db.util.xmlxport.TableDef;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Writes the database information as xml
 */
public class DatabaseInfoXmlWriter
{
	/**
	 * Set once in the static block to entry 15 of the decoded table.
	 */
	public static final String DATABASE_INFO_DTD;
	/**
	 * Holds the 73 decoded fragments; toXml refers to them only by index, so their order must be
	 * kept.
	 */
	private static final String[] STRINGS;

	/**
	 * Decodes two segments in turn, each split into chunks. Each char is XORed with key ^ mask,
	 * where mask cycles through seven values by position within the chunk. For example, with key
	 * 101 the first char of a chunk is XORed with 101 ^ 72 = 45.
	 */
	static
	{
		// the texts are stored xor-encoded in two length-prefixed parts
		String[] decoded = new String[73];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int partLength = 18;
		// Starts at -1 because the loop increments offset before each chunk, and later that same
		// increment steps past the length char.
		int offset = -1;
		int key = 101;
		boolean secondPart = false;
		while (true)
		{
			offset++;
			char[] chars = encoded.substring(offset, offset + partLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 72;
						break;
					case 1:
						mask = 113;
						break;
					case 2:
						mask = 60;
						break;
					case 3:
						mask = 8;
						break;
					case 4:
						mask = 81;
						break;
					case 5:
						mask = 36;
						break;
					default:
						mask = 93;
						break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
				index++;
			}
			while (index < chars.length);
			// Interned, so equal fragments share one instance.
			decoded[count++] = new String(chars).intern();
			// After a chunk, the char at the new offset gives the next chunk's length, if the
			// segment has more chars.
			if ((offset += partLength) < encodedLength)
			{
				partLength = encoded.charAt(offset);
				continue;
			}
			if (secondPart)
			{
				break;
			}
			// Moves on to the second segment with its own first chunk length and key; the loop
			// ends after that segment is used up.
			secondPart = true;
			encoded = "";
			encodedLength = encoded.length();
			partLength = 17;
			offset = -1;
			key = 73;
		}
		STRINGS = decoded;
		DATABASE_INFO_DTD = STRINGS[15];
	}

    /**
     * Builds the whole document in memory and returns it. Datasources, tables and columns come out
     * in the iteration order of the given map and sets.
     */
    public String toXml(Map<String, Set<TableDef>> info)
    {
		StringWriter s = new StringWriter();

		s.write(STRINGS[29]);
		s.write(STRINGS[53]);
		s.write(STRINGS[21]);

		for (Map.Entry<String, Set<TableDef>> entry : info.entrySet())
		{
			String datasource = entry.getKey().toString();
			Set<TableDef> tables = (Set<TableDef>)entry.getValue();

			s.write(STRINGS[23]);
			s.write(STRINGS[24]);
			s.write(XMLUtils.toPCDATA(datasource));
			s.write(STRINGS[56]);
			for (Iterator tableIterator = tables.iterator(); tableIterator.hasNext();)
			{
				TableDef tableDef = (TableDef)tableIterator.next();
				s.write(STRINGS[5]);
				s.write(STRINGS[63]);
				s.write(XMLUtils.toPCDATA(tableDef.name));
				s.write(STRINGS[57]);
				// The table type is written only when non-zero, while isMetaData is always
				// written.
				if (tableDef.tableType != 0)
				{
					s.write(STRINGS[16]);
					s.write(String.valueOf(tableDef.tableType));
					s.write(STRINGS[69]);
				}
				s.write(STRINGS[26]);
				s.write(String.valueOf(tableDef.isMetaData));
				s.write(STRINGS[40]);

				// Zero-based index of each column in the iteration order of columnInfoDefSet,
				// restarted for every table.
				int position = 0;
				for (Iterator columnIterator = tableDef.columnInfoDefSet.iterator(); columnIterator.hasNext(); )
				{
					ColumnInfoDef col = (ColumnInfoDef)columnIterator.next();
					s.write(STRINGS[9]);
					s.write(STRINGS[58]);
					s.write(String.valueOf(position));
					s.write("");
					s.write(STRINGS[54]);
					s.write(STRINGS[41]);
					s.write(XMLUtils.toPCDATA(col.name));
					s.write(STRINGS[57]);
					s.write(STRINGS[0]);
					s.write(String.valueOf(col.columnType.getSqlType()));
					s.write(STRINGS[59]);
					// Length and scale are written only when positive, so zero or negative values
					// leave those fragments out.
					int dbLength = col.columnType.getLength();
					if (dbLength > 0)
					{
						s.write(STRINGS[27]);
						s.write(String.valueOf(dbLength));
						s.write(STRINGS[14]);
					}
					int dbScale = col.columnType.getScale();
					if (dbScale > 0)
					{
						s.write(STRINGS[17]);
						s.write(String.valueOf(dbScale));
						s.write(STRINGS[33]);
					}
                    // The compatible types are written only when the serializer returns non-null.
                    String serializedColumnTypes = XMLUtils.serializeColumnTypeArray(col.compatibleColumnTypes);
                    if (serializedColumnTypes != null)
                    {
                        s.write(STRINGS[70]);
                        s.write(serializedColumnTypes);
                        s.write(STRINGS[49]);
                    }
					// The flags are split in two: the low two bits and all the other bits, each
					// written only if non-zero. For example, flags 7 gives 3 and 4, while flags 2
					// writes only the first part.
					int flagBits = col.flags & 3;
					if (flagBits != 0)
					{
						s.write(STRINGS[51]);
						s.write(Integer.toString(flagBits));
						s.write(STRINGS[25]);
					}
					flagBits = col.flags & ~3;
					if (flagBits != 0)
					{
						s.write(STRINGS[43]);
						s.write(Integer.toString(flagBits));
						s.write(STRINGS[4]);
					}
					
					// Written only when null is allowed.
					if (col.allowNull)
					{
						s.write(STRINGS[52]);
					}
					if (col != null) // extra column info
					{
						if (col.autoEnterType != 0)
						{
							s.write(STRINGS[61]);
							s.write(Integer.toString(col.autoEnterType));
							s.write(STRINGS[50]);
						}
						if (col.autoEnterSubType != 0)
						{
							s.write(STRINGS[39]);
							s.write(Integer.toString(col.autoEnterSubType));
							s.write(STRINGS[13]);
						}
						if (col.preSequenceChars != null)
						{
							s.write(STRINGS[8]);
							s.write(XMLUtils.toPCDATA(col.preSequenceChars));
							s.write(STRINGS[62]);
						}
						if (col.postSequenceChars != null)
						{
							s.write(STRINGS[30]);
							s.write(XMLUtils.toPCDATA(col.postSequenceChars));
							s.write(STRINGS[46]);
						}
						if (col.databaseSequenceName != null)
						{
							s.write(STRINGS[48]);
							s.write(XMLUtils.toPCDATA(col.databaseSequenceName));
							s.write(STRINGS[44]);
						}

						// A step size of 1 is treated as the default and left out.
						if (col.sequenceStepSize != 1)
						{
							s.write(STRINGS[6]);
							s.write(Integer.toString(col.sequenceStepSize));
							s.write(STRINGS[65]);
						}
						if (col.defaultValue != null)
						{
							s.write(STRINGS[66]);
							s.write(XMLUtils.toPCDATA(col.defaultValue));
							s.write(STRINGS[47]);
						}
						if (col.lookupValue != null)
						{
							s.write(STRINGS[12]);
							s.write(XMLUtils.toPCDATA(col.lookupValue));
							s.write(STRINGS[32]);
						}
						if (col.titleText != null)
						{
							s.write(STRINGS[67]);
							s.write(XMLUtils.toPCDATA(col.titleText));
							s.write(STRINGS[36]);
						}
						if (col.description != null)
						{
							s.write(STRINGS[18]);
							s.write(XMLUtils.toPCDATA(col.description));
							s.write(STRINGS[34]);
						}
						if (col.foreignType != null)
						{
							s.write(STRINGS[60]);
							s.write(XMLUtils.toPCDATA(col.foreignType));
							s.write(STRINGS[31]);
						}
						if (col.validatorProperties != null)
						{
							s.write(STRINGS[1]);
							s.write(XMLUtils.toPCDATA(col.validatorProperties));
							s.write(STRINGS[64]);
						}
						if (col.validatorName != null)
						{
							s.write(STRINGS[19]);
							s.write(XMLUtils.toPCDATA(col.validatorName));
							s.write(STRINGS[10]);
						}
						if (col.converterProperties != null)
						{
							s.write(STRINGS[20]);
							s.write(XMLUtils.toPCDATA(col.converterProperties));
							s.write(STRINGS[45]);
						}
						if (col.converterName != null)
						{
							s.write(STRINGS[68]);
							s.write(XMLUtils.toPCDATA(col.converterName));
							s.write(STRINGS[72]);
						}
						if (col.defaultFormat != null)
						{
							s.write(STRINGS[42]);
							s.write(XMLUtils.toPCDATA(col.defaultFormat));
							s.write(STRINGS[7]);
						}
						if (col.elementTemplateProperties != null)
						{
							s.write(STRINGS[22]);
							s.write(XMLUtils.toPCDATA(col.elementTemplateProperties));
							s.write(STRINGS[3]);
						}
						if (col.dataProviderID != null)
						{
							s.write(STRINGS[2]);
							s.write(XMLUtils.toPCDATA(col.dataProviderID));
							s.write(STRINGS[35]);
						}
						// This value is boxed, so null means absent; otherwise its int value is
						// written.
						if (col.containsMetaData != null)
						{
							s.write(STRINGS[28]);
							s.write(Integer.toString(col.containsMetaData.intValue()));
							s.write(STRINGS[38]);
						}
					}
					// Closes this column and advances the position for the next one.
					s.write(STRINGS[37]);
					position++;
				}
				// Closes the current table after all its columns.
				s.write(STRINGS[11]);
			}

			// Closes the current datasource after all its tables.
			s.write(STRINGS[55]);
		}

		s.write(STRINGS[71]);
		// Flushes before reading the buffered text back with toString.
		s.flush();

		return s.toString();
    }
}
