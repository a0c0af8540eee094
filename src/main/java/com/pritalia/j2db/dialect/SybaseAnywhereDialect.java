/*
 * Extends Hibernate's base dialect for this database with extra column-type names, SQL functions,
 * lock hints and the drop-column, aggregate, schema-setter, catalog-setter, update-with-alias and
 * database-type extension hooks. A static initializer unmasks two packed blobs into a string
 * table, and each constructor registration and method reads its fragments from that table by fixed
 * index. The constructor adds to or replaces the superclass's mappings. The session setters are
 * paired with support flags: switching the catalog is supported and produces a statement, while
 * switching the schema is reported as unsupported and throws if asked for anyway.
 */
package com.pritalia.j2db.dialect;

import java.sql.Types;

import com.pritalia.j2db.dialect.extensions.AggregateWithFunction;
import com.pritalia.j2db.dialect.extensions.CastToFunction;
import com.pritalia.j2db.dialect.extensions.DialectExtensionAggregates;
import com.pritalia.j2db.dialect.extensions.DialectExtensionCatalogSetter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDatabaseType;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn;
import com.pritalia.j2db.dialect.extensions.DialectExtensionSchemaSetter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionUpdateWithAlias;
import com.pritalia.j2db.dialect.extensions.DialectExtensions;
import com.pritalia.j2db.dialect.extensions.SQLAggregate;

import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.dialect.function.VarArgsSQLFunction;
import org.hibernate.type.StandardBasicTypes;

@SuppressWarnings("nls")
public class SybaseAnywhereDialect extends org.hibernate.dialect.SybaseAnywhereDialect implements DialectExtensionDropColumn, DialectExtensionAggregates,
	DialectExtensionSchemaSetter, DialectExtensionCatalogSetter, DialectExtensionUpdateWithAlias, DialectExtensionDatabaseType
{
	/**
	 * Filled once by the static block below; each index is a fixed position in unpacking order, so
	 * changing the blobs shifts every getString lookup after the change.
	 */
	private static final String[] STRINGS;

	static
	{
		String[] strings = new String[30];
		// two packed blobs; every segment after the first is preceded by a char holding its length
		int count = decode("", 6, 108, strings, 0);
		// Writes from the slot after the first blob's last string; the 30-slot array must hold
		// both blobs' segments or the write throws ArrayIndexOutOfBoundsException.
		decode("", 16, 73, strings, count);
		STRINGS = strings;
	}

	public SybaseAnywhereDialect()
	{
		registerColumnType(Types.CHAR, getString(1));
		registerColumnType(Types.VARCHAR, getString(3));
		registerColumnType(Types.VARCHAR, 0, getString(10));
		// For a requested length Hibernate takes the smallest capacity not below it, else the
		// entry without capacity: length 0 uses the capacity-0 name, 200 the capacity-32767 name,
		// and 40000 the default.
		registerColumnType(Types.VARCHAR, 32767, getString(11));
		registerColumnType(Types.VARBINARY, getString(23));
		registerColumnType(Types.VARBINARY, 0, getString(2));
		registerColumnType(Types.VARBINARY, 32767, getString(14));
		// The default and the capacity-0 entry share one name, so only lengths from 1 to 32767 map
		// to a different name.
		registerColumnType(Types.LONGVARBINARY, getString(2));
		registerColumnType(Types.LONGVARBINARY, 0, getString(2));
		registerColumnType(Types.LONGVARBINARY, 32767, getString(5));
		registerColumnType(Types.BOOLEAN, getString(16));
		registerColumnType(Types.REAL, getString(28));
		registerColumnType(Types.DECIMAL, getString(17));
		registerColumnType(Types.LONGVARCHAR, getString(10));
		registerColumnType(Types.DATE, getString(8));
		registerColumnType(Types.BINARY, getString(2));
		registerColumnType(Types.NULL, getString(2));
		registerColumnType(Types.OTHER, getString(2));
		registerColumnType(Types.JAVA_OBJECT, getString(2));
		registerColumnType(Types.DISTINCT, getString(2));
		registerColumnType(Types.STRUCT, getString(2));
		registerColumnType(Types.ARRAY, getString(2));
		registerColumnType(Types.REF, getString(2));
		registerColumnType(Types.DATALINK, getString(2));
		registerColumnType(Types.ROWID, getTypeName(Types.INTEGER));
		registerColumnType(Types.NCHAR, getString(7));
		registerColumnType(Types.NVARCHAR, getString(12));
		registerColumnType(Types.NVARCHAR, 0, getString(22));
		registerColumnType(Types.NVARCHAR, 32767, getString(21));
		registerColumnType(Types.LONGNVARCHAR, getString(22));
		registerColumnType(Types.NCLOB, getString(22));
		// Depends on JAVA_OBJECT having been registered above, so it must stay after that line.
		registerColumnType(Types.SQLXML, getTypeName(Types.JAVA_OBJECT));

		// With empty begin and end strings, the output is just the arguments joined by the
		// separator: a, b, c becomes a, separator, b, separator, c.
		registerFunction(getString(27), new VarArgsSQLFunction(StandardBasicTypes.STRING, "", getString(24), ""));

		registerFunction(getString(29), new SQLFunctionTemplate(StandardBasicTypes.STRING, getString(26)));

		registerFunction(getString(0), new SybaseCharIndexFunction());
		// Registrations for different codes do not interact, so this can sit after the functions;
		// it reuses the TIMESTAMP name already set by the superclass constructor.
		registerColumnType(-155, getTypeName(Types.TIMESTAMP));
	}

	@Override
	public String appendLockHint(LockOptions mode, String tableName)
	{
		// Lock modes at or below READ leave the table name unchanged.
		if (mode.getLockMode().greaterThan(LockMode.READ))
		{
			if (mode.getLockMode() == LockMode.WRITE)
			{
				return tableName + getString(19);
			}
			// WRITE and every mode above it get the same hint; modes above READ that are neither
			// WRITE nor above it get the other hint.
			if (mode.getLockMode().greaterThan(LockMode.WRITE)) return tableName + getString(19);
			else return tableName + getString(9);
		}
		else
		{
			return tableName;
		}
	}

	@Override
	public String getDropColumnString()
	{
		return getString(25);
	}

	@Override
	public SQLAggregate getAggregate(String functionName, int type)
	{
		String correctCharAggregate = GenericDialect.getAggregateOverride();
		if (getString(20).equals(functionName))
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
					// An override switches floating-point input to -5 as well: DOUBLE gives DOUBLE
					// when the override is null and -5 otherwise.
					if (correctCharAggregate != null) conversion = -5;
					break;
				default :
					conversion = -5;
			}
			// Only the one stored aggregate name is wrapped with a cast; every other name returns
			// the shared registry entry unchanged.
			return new AggregateWithFunction(DialectExtensions.getAggregate(functionName), new CastToFunction(conversion));
		}
		return DialectExtensions.getAggregate(functionName);
	}

	@Override
	public boolean supportsAlterSessionSetSchema()
	{
		return false;
	}

	@Override
	public String getSessionSchemaSetterString(String schema)
	{
		// Always throws; supportsAlterSessionSetSchema returns false, so callers must check that
		// flag before asking for a setter string.
		throw new IllegalStateException(getString(6));
	}

	@Override
	public boolean supportsAlterSessionSetCatalog()
	{
		return true;
	}

	@Override
	public String getSessionCatalogSetterString(String catalog)
	{
		// The catalog is appended exactly as given, with no quoting or escaping; a null catalog is
		// concatenated as the text null.
		return getString(13) + catalog;
	}

	@Override
	public String getDeleteTablename(String aTable, String schema)
	{
		// An empty schema returns the table alone; otherwise the result repeats the table name
		// around one fragment, then adds another fragment and the schema. A null schema throws
		// NullPointerException.
		return (schema.isEmpty() ? aTable : aTable + getString(18) + aTable + getString(4) + schema);
	}

	@Override
	public String getUpdateFromTablename(String aTable, String schema)
	{
		return null;
	}

	@Override
	public String getDatabaseType()
	{
		return getString(15);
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
		// Begins at -1 so the increment at the top of each pass lands on 0 first and later steps
		// over the length char. With firstLength 16, chars 0 to 15 are the first segment, char 16
		// gives the next length n, and the next segment spans chars 17 to 16 + n.
		int position = -1;
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do
			{
				// Each char is combined with the key and a position-based value whose index
				// restarts at 0 in every segment.
				chars[index] = (char)(chars[index] ^ (key ^ mask(index)));
				index++;
			}
			while (index < chars.length);
			target[count++] = new String(chars).intern();
			position += segmentLength;
			// The loop ends only when a segment reaches the end of the blob, so the last segment
			// has no trailing length char.
			if (position >= packed.length()) return count;
			segmentLength = packed.charAt(position);
		}
	}

	private static int mask(int index)
	{
		// Returns one of seven values chosen by position modulo 7, so the pattern repeats every
		// seven chars.
		switch (index % 7)
		{
			case 0 :
				return 54;
			case 1 :
				return 82;
			case 2 :
				return 115;
			case 3 :
				return 15;
			case 4 :
				return 108;
			case 5 :
				return 69;
			default :
				return 83;
		}
	}
}
