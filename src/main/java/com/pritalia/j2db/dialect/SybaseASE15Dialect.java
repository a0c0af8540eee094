/*
 * Extends Hibernate's base dialect for this database with extra column-type names, SQL functions
 * and the drop-column, aggregate, update-with-alias and database-type extension hooks. Every SQL
 * fragment and name it returns comes from a static string table that the class initializer fills
 * by unmasking packed blobs, so the table is complete before the constructor or any method reads
 * it through getString. The constructor runs after the superclass constructor and adds or replaces
 * type names and functions. The other methods return fixed fragments or build aggregates from the
 * shared extension registry.
 */
package com.pritalia.j2db.dialect;

import java.sql.Types;

import com.pritalia.j2db.dialect.extensions.AggregateWithFunction;
import com.pritalia.j2db.dialect.extensions.ConvertToFunction;
import com.pritalia.j2db.dialect.extensions.DialectExtensionAggregates;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDatabaseType;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn;
import com.pritalia.j2db.dialect.extensions.DialectExtensionUpdateWithAlias;
import com.pritalia.j2db.dialect.extensions.DialectExtensions;
import com.pritalia.j2db.dialect.extensions.SQLAggregate;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.dialect.function.VarArgsSQLFunction;
import org.hibernate.type.StandardBasicTypes;

@SuppressWarnings("nls")
public class SybaseASE15Dialect extends org.hibernate.dialect.SybaseASE15Dialect implements DialectExtensionDropColumn, DialectExtensionAggregates,
	DialectExtensionUpdateWithAlias, DialectExtensionDatabaseType
{
	/**
	 * Holds every fragment and name the class uses; each index is a fixed position in unpacking
	 * order, so reordering the blobs or their segments changes what each getString call returns.
	 */
	private static final String[] STRINGS;

	static
	{
		String[] strings = new String[26];
		// two packed blobs; every segment after the first is preceded by a char holding its length
		int count = decode("", 4, 48, strings, 0);
		// The count returned by the first call is the next free slot, so the second blob's strings
		// follow the first without overlap; together they must fit in 26 slots or the write throws
		// ArrayIndexOutOfBoundsException.
		decode("", 6, 117, strings, count);
		STRINGS = strings;
	}

	public SybaseASE15Dialect()
	{
		registerColumnType(Types.CHAR, getString(4));
		registerColumnType(Types.VARCHAR, getString(0));
		// Hibernate picks the entry with the smallest capacity not below the requested length and
		// falls back to the entry without capacity: VARCHAR length 0 gets the capacity-0 name,
		// length 100 the capacity-1960 name, and length 5000 the default.
		registerColumnType(Types.VARCHAR, 0, getString(8));
		registerColumnType(Types.VARCHAR, 1960, getString(22));
		registerColumnType(Types.VARBINARY, getString(3));
		registerColumnType(Types.VARBINARY, 0, getString(1));
		registerColumnType(Types.VARBINARY, 32767, getString(10));
		registerColumnType(Types.LONGVARBINARY, 0, getString(1));
		registerColumnType(Types.LONGVARBINARY, 32767, getString(13));
		registerColumnType(Types.BOOLEAN, getString(15));
		registerColumnType(Types.REAL, getString(9));
		registerColumnType(Types.BINARY, getString(1));
		registerColumnType(Types.NULL, getString(1));
		registerColumnType(Types.OTHER, getString(1));
		registerColumnType(Types.JAVA_OBJECT, getString(1));
		registerColumnType(Types.DISTINCT, getString(1));
		registerColumnType(Types.STRUCT, getString(1));
		registerColumnType(Types.ARRAY, getString(1));
		registerColumnType(Types.REF, getString(1));
		registerColumnType(Types.DATALINK, getString(1));
		registerColumnType(Types.ROWID, getTypeName(Types.INTEGER));
		registerColumnType(Types.NCHAR, getString(2));
		registerColumnType(Types.NVARCHAR, getString(16));
		registerColumnType(Types.NVARCHAR, 0, getString(14));
		registerColumnType(Types.NVARCHAR, 1960, getString(18));
		registerColumnType(Types.LONGNVARCHAR, getString(14));
		registerColumnType(Types.NCLOB, getString(14));
		// Reads the name JAVA_OBJECT received a few lines above, so this line must stay after that
		// registration; ROWID and code -155 likewise reuse names the superclass constructor set.
		registerColumnType(Types.SQLXML, getTypeName(Types.JAVA_OBJECT));
		registerColumnType(-155, getTypeName(Types.TIMESTAMP));

		// Renders as the first string, then the arguments joined by the second, then the third.
		registerFunction(getString(24), new VarArgsSQLFunction(StandardBasicTypes.STRING, getString(11), getString(19), getString(7)));

		registerFunction(getString(25), new SQLFunctionTemplate(StandardBasicTypes.STRING, getString(12)));

		registerFunction(getString(21), new SybaseCharIndexFunction());
	}

	@Override
	public String getDropColumnString()
	{
		return getString(23);
	}

	@Override
	public SQLAggregate getAggregate(String functionName, int type)
	{
		String correctCharAggregate = GenericDialect.getAggregateOverride();
		if (getString(17).equals(functionName))
		{
			int conversion;
			switch (type)
			{
				case Types.NUMERIC :
				case Types.DECIMAL :
				case Types.FLOAT :
				case Types.REAL :
				case Types.DOUBLE :
					conversion = Types.DOUBLE;
					// With an override present, floating-point input also uses -5: DECIMAL gives
					// DOUBLE when the override is null and -5 otherwise.
					if (correctCharAggregate != null) conversion = -5;
					break;
				default :
					conversion = -5;
			}
			// Only the aggregate named by the stored string gets a conversion wrapper; every other
			// name goes straight to the shared registry.
			return new AggregateWithFunction(DialectExtensions.getAggregate(functionName), new ConvertToFunction(conversion));
		}
		return DialectExtensions.getAggregate(functionName);
	}

	@Override
	public String getDeleteTablename(String aTable, String schema)
	{
		// An empty schema yields the bare table name; otherwise the table name appears twice
		// around one fragment, followed by a second fragment and the schema. schema must not be
		// null, since isEmpty is called on it.
		return (schema.isEmpty() ? aTable : aTable + getString(20) + aTable + getString(6) + schema);
	}

	@Override
	public String getUpdateFromTablename(String aTable, String schema)
	{
		return null;
	}

	@Override
	public String getDatabaseType()
	{
		return getString(5);
	}

	private static String getString(int index)
	{
		return STRINGS[index];
	}

	/**
	 * Unpacks the length-prefixed, xor-masked segments of a blob into target, starting at count; returns the new count.
	 */
	private static int decode(String packed, int firstLength, int key, String[] target, int count)
	{
		int segmentLength = firstLength;
		// Starts at -1 because each pass first steps over one char, landing on 0 the first time
		// and later skipping the length char just read. With firstLength 4, chars 0 to 3 form the
		// first segment, char 4 holds the next length, say 3, and chars 5 to 7 form the second.
		int position = -1;
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do
			{
				// The mask index restarts at 0 for each segment, so every segment is unmasked with
				// the same pattern from its first char.
				chars[index] = (char)(chars[index] ^ (key ^ mask(index)));
				index++;
			}
			while (index < chars.length);
			target[count++] = new String(chars).intern();
			position += segmentLength;
			// A length char is read only when more data follows the segment just taken.
			if (position >= packed.length()) return count;
			segmentLength = packed.charAt(position);
		}
	}

	private static int mask(int index)
	{
		// Cycles through seven values by position; decode combines each with the caller's key.
		switch (index % 7)
		{
			case 0 :
				return 86;
			case 1 :
				return 34;
			case 2 :
				return 121;
			case 3 :
				return 24;
			case 4 :
				return 51;
			case 5 :
				return 47;
			default :
				return 44;
		}
	}
}
