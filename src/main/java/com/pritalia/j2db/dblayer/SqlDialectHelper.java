/*
 * Resolves a Hibernate SQL dialect for one database server from a live JDBC connection, then uses
 * it to build DDL, sequence, identity and session-setter SQL and to map SQLExceptions to
 * DataException codes. The constructor reads the product name, catalog, schema and metadata, picks
 * a dialect (a configured class, or Hibernate's StandardDialectResolver result swapped for a
 * matching subclass from PRITALIA_DIALECTS, or product-name fallbacks), and wraps it in a
 * SqlGenerator, a DbLayerMapping and a JdbcEnvironmentImpl. The SQL builders turn persistence
 * Tables and Columns into Hibernate mapping Table and Column objects through createHibernateColumn
 * and let the dialect render them. Optional dialect extension interfaces are checked with
 * instanceof, with DialectExtensions supplying defaults. Every field except jdbcEnvironment is
 * final and set in the constructor, and the static string table is filled once by the static
 * initializer before any instance exists.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.dataprocessing.DataException;
import com.pritalia.j2db.dialect.Cache71Dialect;
import com.pritalia.j2db.dialect.CassandraDialect;
import com.pritalia.j2db.dialect.DB2400Dialect;
import com.pritalia.j2db.dialect.DB2400V7R3Dialect;
import com.pritalia.j2db.dialect.DB2Dialect;
import com.pritalia.j2db.dialect.DerbyDialect;
import com.pritalia.j2db.dialect.DerbyTenFiveDialect;
import com.pritalia.j2db.dialect.DerbyTenSevenDialect;
import com.pritalia.j2db.dialect.DerbyTenSixDialect;
import com.pritalia.j2db.dialect.FirebirdDialect;
import com.pritalia.j2db.dialect.FrontBaseDialect;
import com.pritalia.j2db.dialect.GenericDialect;
import com.pritalia.j2db.dialect.HSQLDialect;
import com.pritalia.j2db.dialect.HxttFoxproDialect;
import com.pritalia.j2db.dialect.Informix10Dialect;
import com.pritalia.j2db.dialect.InformixDialect;
import com.pritalia.j2db.dialect.Ingres10Dialect;
import com.pritalia.j2db.dialect.Ingres9Dialect;
import com.pritalia.j2db.dialect.IngresDialect;
import com.pritalia.j2db.dialect.InterbaseDialect;
import com.pritalia.j2db.dialect.JDataStoreDialect;
import com.pritalia.j2db.dialect.MariaDB102Dialect;
import com.pritalia.j2db.dialect.MariaDB103Dialect;
import com.pritalia.j2db.dialect.MariaDB106Dialect;
import com.pritalia.j2db.dialect.MariaDB10Dialect;
import com.pritalia.j2db.dialect.MariaDB53Dialect;
import com.pritalia.j2db.dialect.MariaDBDialect;
import com.pritalia.j2db.dialect.MckoiDialect;
import com.pritalia.j2db.dialect.MimerSQLDialect;
import com.pritalia.j2db.dialect.MySQL55Dialect;
import com.pritalia.j2db.dialect.MySQL57Dialect;
import com.pritalia.j2db.dialect.MySQL5Dialect;
import com.pritalia.j2db.dialect.MySQL8Dialect;
import com.pritalia.j2db.dialect.MySQLDialect;
import com.pritalia.j2db.dialect.Oracle10gDialect;
import com.pritalia.j2db.dialect.Oracle12cDialect;
import com.pritalia.j2db.dialect.Oracle8iDialect;
import com.pritalia.j2db.dialect.Oracle9iDialect;
import com.pritalia.j2db.dialect.PervasiveDialect;
import com.pritalia.j2db.dialect.PointbaseDialect;
import com.pritalia.j2db.dialect.PostgreSQL10Dialect;
import com.pritalia.j2db.dialect.PostgreSQL81Dialect;
import com.pritalia.j2db.dialect.PostgreSQL82Dialect;
import com.pritalia.j2db.dialect.PostgreSQL91Dialect;
import com.pritalia.j2db.dialect.PostgreSQL92Dialect;
import com.pritalia.j2db.dialect.PostgreSQL93Dialect;
import com.pritalia.j2db.dialect.PostgreSQL94Dialect;
import com.pritalia.j2db.dialect.PostgreSQL95Dialect;
import com.pritalia.j2db.dialect.PostgreSQL9Dialect;
import com.pritalia.j2db.dialect.PostgresPlusDialect;
import com.pritalia.j2db.dialect.ProgressAblJdbcDialect;
import com.pritalia.j2db.dialect.ProgressDialect;
import com.pritalia.j2db.dialect.RDMSOS2200Dialect;
import com.pritalia.j2db.dialect.RelativityDialect;
import com.pritalia.j2db.dialect.SAPDBDialect;
import com.pritalia.j2db.dialect.SQLServer2005Dialect;
import com.pritalia.j2db.dialect.SQLServer2008Dialect;
import com.pritalia.j2db.dialect.SQLServer2012Dialect;
import com.pritalia.j2db.dialect.SQLServer2016Dialect;
import com.pritalia.j2db.dialect.SQLServerDialect;
import com.pritalia.j2db.dialect.SybaseADSDialect;
import com.pritalia.j2db.dialect.SybaseASE15Dialect;
import com.pritalia.j2db.dialect.SybaseAnywhereDialect;
import com.pritalia.j2db.dialect.TimesTenDialect;
import com.pritalia.j2db.dialect.extensions.DialectExtensionCatalogSetter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDatabaseType;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropIndex;
import com.pritalia.j2db.dialect.extensions.DialectExtensionExceptionHandling;
import com.pritalia.j2db.dialect.extensions.DialectExtensionNativeColumntype;
import com.pritalia.j2db.dialect.extensions.DialectExtensionSchemaSetter;
import com.pritalia.j2db.dialect.extensions.DialectExtensions;
import com.pritalia.j2db.dialect.extensions.DialectInitializeMe;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.ITable;
import com.pritalia.j2db.persistence.QuerySet;
import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.query.IQueryElement;
import com.pritalia.j2db.query.ISQLQuery;
import com.pritalia.j2db.query.QueryFilter;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.server.persistence.DatabaseServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.identity.IdentityColumnSupport;
import org.hibernate.engine.jdbc.dialect.internal.StandardDialectResolver;
import org.hibernate.engine.jdbc.dialect.spi.DatabaseMetaDataDialectResolutionInfoAdapter;
import org.hibernate.engine.jdbc.env.internal.ExtractedDatabaseMetaDataImpl;
import org.hibernate.engine.jdbc.env.internal.JdbcEnvironmentImpl;
import org.hibernate.engine.jdbc.env.internal.QualifiedObjectNameFormatterStandardImpl;
import org.hibernate.engine.jdbc.env.spi.NameQualifierSupport;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;

/**
 * Holds the dialect and the helpers derived from it for one DatabaseServer; after construction the
 * instance methods only read fields, apart from the SequenceCache calls.
 */
@ThreadSafe
public class SqlDialectHelper
{

	/**
	 * Candidate dialect subclasses for the auto-detected path: a resolved Hibernate dialect is
	 * replaced by the first entry whose direct superclass has exactly the resolved class name, so
	 * an entry that extends the resolved class only indirectly is never picked, and array order
	 * decides between two entries that share a superclass.
	 */
	public static final Class<Dialect>[] PRITALIA_DIALECTS = new Class[] { Cache71Dialect.class, CassandraDialect.class, DB2400Dialect.class,
		DB2Dialect.class, DB2400V7R3Dialect.class, DerbyDialect.class, DerbyTenFiveDialect.class, DerbyTenSixDialect.class, DerbyTenSevenDialect.class,
		FirebirdDialect.class, FrontBaseDialect.class, HSQLDialect.class, HxttFoxproDialect.class, Informix10Dialect.class, InformixDialect.class,
		Ingres10Dialect.class, Ingres9Dialect.class, IngresDialect.class, InterbaseDialect.class, JDataStoreDialect.class,
		MariaDB102Dialect.class, MariaDB103Dialect.class, MariaDB106Dialect.class, MariaDB10Dialect.class, MariaDB53Dialect.class, MariaDBDialect.class,
		MckoiDialect.class, MimerSQLDialect.class, MySQL55Dialect.class, MySQL57Dialect.class, MySQL5Dialect.class, MySQL8Dialect.class,
		MySQLDialect.class, Oracle10gDialect.class, Oracle12cDialect.class, Oracle8iDialect.class, Oracle9iDialect.class, PervasiveDialect.class,
		PointbaseDialect.class, PostgresPlusDialect.class, PostgreSQL10Dialect.class, PostgreSQL81Dialect.class, PostgreSQL82Dialect.class,
		PostgreSQL91Dialect.class, PostgreSQL92Dialect.class, PostgreSQL93Dialect.class, PostgreSQL94Dialect.class, PostgreSQL95Dialect.class,
		PostgreSQL9Dialect.class, ProgressAblJdbcDialect.class, ProgressDialect.class, RDMSOS2200Dialect.class, RelativityDialect.class,
		SAPDBDialect.class, SQLServer2005Dialect.class, SQLServer2008Dialect.class, SQLServer2012Dialect.class, SQLServer2016Dialect.class,
		SQLServerDialect.class, SybaseADSDialect.class, SybaseAnywhereDialect.class, SybaseASE15Dialect.class, TimesTenDialect.class };

	/**
	 * Product name reported by the driver, or the empty string when it could not be read; the
	 * fallback dialect tests and toDataException match fragments of it.
	 */
	private final String productName;
	/**
	 * Taken from DialectExtensionDatabaseType when the dialect implements it, otherwise a default
	 * from the string table.
	 */
	private final String databaseType;
	private final Dialect dialect;
	private final IdentityColumnSupport identitySupport;
	/**
	 * Generator built last in the constructor; every name lookup and the query-set creation in
	 * this class go through it.
	 */
	private final SqlGenerator sqlHelper;
	private final DatabaseServer server;
	/**
	 * Passed to Hibernate when rendering CREATE TABLE and ADD COLUMN so it can resolve types; it
	 * is given this helper as its owner.
	 */
	private final Mapping mapping;
	/**
	 * Read only by sequenceExists, which hands it to SequenceCache.
	 */
	private JdbcEnvironmentImpl jdbcEnvironment;

	/**
	 * Throws SQLException when getMetaData fails, when no dialect can be made (which only the
	 * configured-class path can cause) or when name-qualifier resolution needs metadata and that
	 * call fails.
	 */
	public SqlDialectHelper(DatabaseServer server, Connection connection) throws SQLException
	{
		super();
		this.server = server;

		// Product name, catalog and schema are each read in their own try block, so a driver that
		// rejects one of them only logs and the constructor continues with the empty string or
		// null.
		DatabaseMetaData metaData = connection.getMetaData();
		String prodName = ""; //$NON-NLS-1$
		try
		{
			prodName = metaData.getDatabaseProductName();
		}
		catch (Exception e)
		{
			Debug.error(strings[61] + e.getMessage());
		}
		productName = prodName;
		// Driver capabilities captured once here and handed to the SqlGenerator at the end.
		ExtractedDatabaseMetaDataImpl extractedMetaData = new ExtractedDatabaseMetaDataImpl.Builder(null, false, null).apply(metaData).build();
		String catalog = null;
		try
		{
			catalog = connection.getCatalog();
		}
		catch (Exception e)
		{
			Debug.warn(strings[46] + e.getMessage());
		}
		String schema = null;
		try
		{
			schema = connection.getSchema();
		}
		catch (Exception e)
		{
			Debug.warn(strings[34] + e.getMessage());
		}

		Dialect d = null;
		// Hibernate's resolver and the dialect constructors run with the server manager's class
		// loader as context loader; the finally block puts the previous loader back on every path,
		// including exceptions.
		ClassLoader previousCL = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(server.getServerManager().getClassLoader());

			// With no configured dialect class the dialect is detected from the metadata.
			if (server.getConfig().getDialectClass() == null)
			{
				StandardDialectResolver sdr = new StandardDialectResolver();
				DatabaseMetaDataDialectResolutionInfoAdapter areser = new DatabaseMetaDataDialectResolutionInfoAdapter(metaData);
				d = sdr.resolveDialect(areser);
				// Hibernate did not recognise the product, so the name is tested below; the first
				// test that matches wins and GenericDialect is the last resort, so this path never
				// leaves d null.
				if (d == null)
				{
					// anywhere has to be set manually...
					if (productName.equals(strings[51]))
					{
						d = new SybaseAnywhereDialect();
					}
					else if (productName.toLowerCase().indexOf(strings[53]) >= 0 && productName.toLowerCase().indexOf(strings[16]) >= 0)
					{
						d = new HxttFoxproDialect();
					}
					else if (productName.toLowerCase().indexOf(strings[55]) >= 0)
					{
						d = new SAPDBDialect();
					}
					else if (productName.toLowerCase().indexOf(strings[38]) >= 0)
					{
						d = new SybaseADSDialect();
					}
					else if (productName.toLowerCase().indexOf(strings[54]) >= 0)
					{
						d = new RelativityDialect();
					}
					else if (productName.startsWith(strings[6]))
					{
						d = new CassandraDialect();
					}
					else if (productName.startsWith(strings[27]))
					{
						d = new PervasiveDialect();
					}
					else if (productName.startsWith(strings[7]))
					{
						d = new ProgressDialect();
					}
					else if (productName.startsWith(strings[9]))
					{
						d = new ProgressAblJdbcDialect();
					}
					else
					{
						Debug.warn(strings[10] + productName + strings[65]);
						d = new GenericDialect();
					}
				}
				else
				{
					// Hibernate found a dialect; look for a subclass of it in PRITALIA_DIALECTS to
					// use instead.
					String servoydialect = d.getClass().getName();
					Class<Dialect> found = null;
					// The found == null condition stops the scan at the first match.
					for (int i = 0; found == null && i < PRITALIA_DIALECTS.length; i++)
					{
						// use the Pritalia dialect that extends the resolved dialect
						if (PRITALIA_DIALECTS[i].getSuperclass().getName().equals(servoydialect))
						{
							found = PRITALIA_DIALECTS[i];
						}
					}
					if (found == null)
					{
						Debug.log(strings[60] + servoydialect + strings[39]);
						// unknown, use found one
					}
					else
					{
						Debug.trace(strings[32] + servoydialect + strings[15] + found.getName());
						try
						{
							// If instantiation fails the error is logged and d keeps the Hibernate
							// dialect, so it is still non-null.
							d = found.newInstance();
						}
						catch (Exception ex)
						{
							Debug.error(strings[56] + found.getName() + strings[4] + servoydialect, ex);
						}
					}
				}
			}
			else
			{
				try
				{
					// A configured class name is loaded and instantiated directly; any failure is
					// only logged and leaves d null, which the check below turns into an
					// SQLException.
					d = (Dialect)Class.forName(server.getConfig().getDialectClass()).newInstance();
				}
				catch (ClassNotFoundException ex)
				{
					Debug.error(strings[42] + server.getConfig().getDialectClass() + ""); //$NON-NLS-1$
				}
				catch (Exception ex)
				{
					Debug.error(strings[20] + server.getConfig().getDialectClass() + "", ex); //$NON-NLS-1$
				}
			}
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(previousCL);
		}

		dialect = d;
		if (dialect == null)
		{
			throw new SQLException(strings[45] + server.getName() + ""); //$NON-NLS-1$
		}

		// Initialising dialects get the metadata and settings before anything else in the
		// constructor reads from the dialect.
		if (dialect instanceof DialectInitializeMe)
		{
			((DialectInitializeMe)dialect).initialize(metaData, Settings.getInstance());
		}

		// The collation property is applied only when the configured server name equals one
		// specific table entry and the dialect is an HSQLDialect.
		if (strings[43].equals(server.getConfig().getServerName()) && dialect instanceof HSQLDialect)
		{
			((HSQLDialect)dialect).setCollation(Settings.getInstance().getProperty(strings[59]));
		}

		databaseType = dialect instanceof DialectExtensionDatabaseType ? ((DialectExtensionDatabaseType)dialect).getDatabaseType() : strings[28];
		IdentityColumnSupport ics = dialect.getIdentityColumnSupport();
		identitySupport = ics;

		// A dialect that gives no NameQualifierSupport falls back to what the metadata reports.
		NameQualifierSupport namequalifier = dialect.getNameQualifierSupport();
		if (namequalifier == null)
		{
			namequalifier = resolveNameQualifierSupport(metaData);
		}
		mapping = new DbLayerMapping(this);

		Settings pritaliaSettings = server.getServerManager().getSettings();

		// A per-server limit wins; otherwise the settings property is read with 200 as its
		// default, so an absent property gives a limit of 200.
		Integer maxInValues = server.getConfig().getSelectINValueCountLimit();
		if (maxInValues == null)
		{
			String s = pritaliaSettings.getProperty(strings[63], Integer.toString(200));
			maxInValues = Integer.valueOf(Utils.getAsInteger(s));
		}
		// Parsed from a settings property whose default also comes from the string table.
		boolean singleTableInsert = Utils.getAsBoolean(pritaliaSettings.getProperty(strings[41], strings[18]));

		jdbcEnvironment = new JdbcEnvironmentImpl(metaData, dialect, null);
		// Needs dialect, databaseType, the catalog and schema read above and the resolved
		// qualifier support, so it must stay after all of them.
		sqlHelper = new SqlGenerator(dialect, databaseType, server, catalog, schema,
			new QualifiedObjectNameFormatterStandardImpl(namequalifier, metaData), extractedMetaData, maxInValues.intValue(), singleTableInsert);
	}

	/**
	 * Maps the two metadata flags onto Hibernate's enum; for example catalogs supported and
	 * schemas not gives CATALOG, and neither gives NONE.
	 */
	private NameQualifierSupport resolveNameQualifierSupport(DatabaseMetaData metaData) throws SQLException
	{
		boolean useCatalog = metaData.supportsCatalogsInTableDefinitions();
		boolean useSchema = metaData.supportsSchemasInTableDefinitions();
		if (useCatalog && useSchema)
		{
			return NameQualifierSupport.BOTH;
		}
		else if (useCatalog)
		{
			return NameQualifierSupport.CATALOG;
		}
		else if (useSchema)
		{
			return NameQualifierSupport.SCHEMA;
		}
		else
		{
			return NameQualifierSupport.NONE;
		}
	}


	/**
	 * 68 entries of log messages, product-name fragments, SQLStates and property names, addressed
	 * everywhere by fixed index, so the order of entries must not change.
	 */
	private static final String[] strings;

	static
	{
		// the string table is stored as two encoded blocks of length-prefixed chunks
		String[] decoded = new String[68];
		// The first block fills from index 0; the second starts at the index the first one
		// returned, so the two calls must keep this order.
		int count = decodeBlock("", 8, 18, decoded, 0);
		decodeBlock("", 42, 44, decoded, count);
		strings = decoded;
	}

	/**
	 * The first chunk has no length prefix and uses firstLength; after each chunk the next char
	 * gives the length of the following chunk, and the loop ends once pos reaches the end of the
	 * input, returning the next free index in target.
	 */
	private static int decodeBlock(String encoded, int firstLength, int key, String[] target, int count)
	{
		int length = encoded.length();
		int chunkLength = firstLength;
		int pos = 0;
		while (true)
		{
			target[count++] = decodeChunk(encoded.substring(pos, pos + chunkLength).toCharArray(), key);
			pos += chunkLength;
			if (pos >= length)
			{
				return count;
			}
			chunkLength = encoded.charAt(pos);
			pos++;
		}
	}

	/**
	 * Each char is XORed with key ^ chunkMask(i); the do-while touches chars[0] before testing the
	 * length, so a chunk must hold at least one char.
	 */
	private static String decodeChunk(char[] chars, int key)
	{
		int i = 0;
		do
		{
			chars[i] = (char)(chars[i] ^ (key ^ chunkMask(i)));
			i++;
		}
		while (i < chars.length);
		// Interned so equal decoded strings share one instance.
		return new String(chars).intern();
	}

	/**
	 * Cycles through seven mask values by position, so position 7 uses the same mask as position
	 * 0.
	 */
	private static int chunkMask(int position)
	{
		switch (position % 7)
		{
			case 0 :
				return 15;
			case 1 :
				return 82;
			case 2 :
				return 58;
			case 3 :
				return 91;
			case 4 :
				return 119;
			case 5 :
				return 125;
			default :
				return 106;
		}
	}

	/**
	 * Picks the first branch whose fragment occurs in the case-sensitive product name, then
	 * returns the code of the first matching list in that branch; a product matching no branch, or
	 * an error matching none of its branch's lists, gets the generic code 100.
	 */
	public DataException toDataException(SQLException _pex, String foundset_pk)
	{
		// The SQLState may be null; match(String, String[]) then finds nothing and that branch
		// falls through to 100.
		String sql_state = _pex.getSQLState();
		int sql_code = _pex.getErrorCode();
		if (productName.indexOf(strings[52]) != -1)
		{
			if (match(sql_code, new int[] {}))
			{
				return new DataException(102, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(101, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(105, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(104, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(106, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(107, _pex, foundset_pk);
			}
		}
		else if (productName.indexOf(strings[40]) != -1)
		{
			// no specific error mapping for this database
		}
		else if (productName.indexOf(strings[5]) != -1)
		{
			if (match(sql_code, new int[] {}))
			{
				return new DataException(102, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(101, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(105, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(104, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(106, _pex, foundset_pk);
			}
		}
		else if (productName.indexOf(strings[50]) != -1 || productName.indexOf(strings[36]) != -1)
		{
			// This branch tests SQLStates rather than vendor error codes: states in the first list
			// give 102, those in the second give 101.
			if (match(sql_state, new String[] { strings[17], strings[31], strings[21], strings[25], strings[12], strings[14], strings[48], strings[30], strings[13], strings[19], strings[58], strings[62], strings[49], strings[29], strings[57] }))
			{
				return new DataException(102, _pex, foundset_pk);
			}
			if (match(sql_state, new String[] { strings[8], strings[64], strings[3], strings[37], strings[22], strings[26] }))
			{
				return new DataException(101, _pex, foundset_pk);
			}
		}
		else if (productName.indexOf(strings[1]) != -1 || productName.indexOf(strings[11]) != -1)
		{
			if (match(sql_code, new int[] {}))
			{
				return new DataException(102, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(101, _pex, foundset_pk);
			}
		}
		else if (productName.indexOf(strings[2]) != -1)
		{
			if (match(sql_code, new int[] {}))
			{
				return new DataException(102, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(101, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(103, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(104, _pex, foundset_pk);
			}
		}
		else if (productName.indexOf(strings[23]) != -1)
		{
			if (match(sql_code, new int[] {}))
			{
				return new DataException(102, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(101, _pex, foundset_pk);
			}
		}
		else if (productName.indexOf(strings[47]) != -1)
		{
			if (match(sql_code, new int[] {}))
			{
				return new DataException(102, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(101, _pex, foundset_pk);
			}
		}
		else if (productName.indexOf(strings[0]) != -1)
		{
			if (match(sql_code, new int[] {}))
			{
				return new DataException(102, _pex, foundset_pk);
			}
			if (match(sql_code, new int[] {}))
			{
				return new DataException(101, _pex, foundset_pk);
			}
		}
		return new DataException(100, _pex, foundset_pk);
	}

	/**
	 * Exact, case-sensitive comparison; the parameter named strings hides the static table inside
	 * this method.
	 */
	private static boolean match(String sql_state, String[] strings)
	{
		for (String string : strings)
		{
			if (string.equals(sql_state))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean match(int sql_code, int[] codes)
	{
		for (int code : codes)
		{
			if (code == sql_code)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Empty configured catalog or schema strings become null here and in the other builders, so
	 * Hibernate leaves that qualifier off; the table name is the unqualified SQL name.
	 */
	public String createDropIndexSql(ITable table, String indexName)
	{
		Table hibtable = new Table(getSqlHelper().getSqlName(table.getSQLName()));
		// A dialect with its own drop-index syntax gets the already-qualified table name and the
		// index name.
		if (dialect instanceof DialectExtensionDropIndex)
		{
			DialectExtensionDropIndex dedi = (DialectExtensionDropIndex)dialect;
			return dedi.getDropIndexString(hibtable.getQualifiedName(dialect, "".equals(server.getConfig().getCatalog()) ? null : server.getConfig().getCatalog(), //$NON-NLS-1$
				"".equals(server.getConfig().getSchema()) ? null : server.getConfig().getSchema()), indexName); //$NON-NLS-1$
		}
		return Index.buildSqlDropIndexString(dialect, hibtable, indexName, "".equals(server.getConfig().getCatalog()) ? null : server.getConfig().getCatalog(), //$NON-NLS-1$
			"".equals(server.getConfig().getSchema()) ? null : server.getConfig().getSchema()); //$NON-NLS-1$
	}

	/**
	 * Converts each column with createHibernateColumn in array order, so the index column order
	 * follows the columns argument.
	 */
	public String createIndexSql(ITable table, String indexName, Column[] columns, boolean unique)
	{
		Table hibtable = new Table(getSqlHelper().getSqlName(table.getSQLName()));
		List<org.hibernate.mapping.Column> columnList = new ArrayList<org.hibernate.mapping.Column>(columns.length);
		for (Column column : columns)
		{
			columnList.add(createHibernateColumn(column, hibtable));
		}

		return Index.buildSqlCreateIndexString(dialect, indexName, hibtable, columnList.iterator(), unique, "".equals(server.getConfig().getCatalog()) ? null //$NON-NLS-1$
			: server.getConfig().getCatalog(), "".equals(server.getConfig().getSchema()) ? null : server.getConfig().getSchema()); //$NON-NLS-1$
	}

	/**
	 * Unlike the index builders, table DDL uses the name qualified with the table's own catalog
	 * and schema.
	 */
	public String dropTableSql(com.pritalia.j2db.persistence.Table table)
	{
		Table hibtable = new Table(getSqlHelper().getQualifiedSqlName(table.getSQLName(), table.getCatalog(), table.getSchema()));
		return hibtable.sqlDropString(dialect, "".equals(server.getConfig().getCatalog()) ? null : server.getConfig().getCatalog(), //$NON-NLS-1$
			"".equals(server.getConfig().getSchema()) ? null : server.getConfig().getSchema()); //$NON-NLS-1$
	}

	/**
	 * Builds the primary key from row-identifier columns whose rowIdentType is non-zero; one with
	 * sequenceType 2 also sets an identifier generator strategy on the identifier value attached
	 * to the table before rendering.
	 */
	public String createTableSql(com.pritalia.j2db.persistence.Table table)
	{
		Table hibtable = new Table(getSqlHelper().getQualifiedSqlName(table.getSQLName(), table.getCatalog(), table.getSchema()));
		SimpleValue sv = new SimpleValue(null, hibtable);
		hibtable.setIdentifierValue(sv);
		PrimaryKey primaryKey = new PrimaryKey(hibtable);
		for (Column column : table.getRowIdentColumns())
		{
			if (column.getRowIdentType() != 0)
			{
				org.hibernate.mapping.Column hibcol = createHibernateColumn(column, hibtable);
				primaryKey.addColumn(hibcol);
				if (column.getSequenceType() == 2)
				{
					sv.setIdentifierGeneratorStrategy(strings[67]);
				}
			}
		}
		// With no qualifying row-identifier column no primary key is set and the table is created
		// without one.
		if (primaryKey.getColumnSpan() != 0)
		{
			hibtable.setPrimaryKey(primaryKey);
		}

		// Every column is added here, including those already converted for the primary key, each
		// as a new Hibernate column.
		for (Column column : table.getColumns())
		{
			hibtable.addColumn(createHibernateColumn(column, hibtable));
		}

		return hibtable.sqlCreateString(dialect, mapping, "".equals(server.getConfig().getCatalog()) ? null : server.getConfig().getCatalog(), //$NON-NLS-1$
			"".equals(server.getConfig().getSchema()) ? null : server.getConfig().getSchema()); //$NON-NLS-1$
	}

	/**
	 * Column DDL is produced by SqlGenerator with the same mapping and null-for-empty qualifiers.
	 */
	public String addColumnSql(com.pritalia.j2db.persistence.Table table, Column column)
	{
		Table hibtable = new Table(getSqlHelper().getQualifiedSqlName(table.getSQLName(), table.getCatalog(), table.getSchema()));
		org.hibernate.mapping.Column hibcol = createHibernateColumn(column, hibtable);
		return getSqlHelper().getAddColumnSql(hibtable, hibcol, mapping, "".equals(server.getConfig().getCatalog()) ? null : server.getConfig().getCatalog(), //$NON-NLS-1$
			"".equals(server.getConfig().getSchema()) ? null : server.getConfig().getSchema()); //$NON-NLS-1$
	}

	/**
	 * Only dialects implementing DialectExtensionDropColumn can drop a column; others get
	 * UnsupportedOperationException.
	 */
	public String dropColumnSql(com.pritalia.j2db.persistence.Table table, Column column)
	{
		if (!(dialect instanceof DialectExtensionDropColumn))
		{
			throw new UnsupportedOperationException(strings[66]);
		}
		Table hibtable = new Table(getSqlHelper().getQualifiedSqlName(table.getSQLName(), table.getCatalog(), table.getSchema()));
		org.hibernate.mapping.Column hibcol = createHibernateColumn(column, hibtable);
		hibtable.addColumn(hibcol);
		// Builds prefix, qualified table name, the dialect's drop-column phrase and the quoted
		// column name, separated by single spaces.
		StringBuffer buffer = new StringBuffer(strings[33]);

		buffer.append(hibtable.getQualifiedName(dialect, "".equals(server.getConfig().getCatalog()) ? null : server.getConfig().getCatalog(), //$NON-NLS-1$
			"".equals(server.getConfig().getSchema()) ? null : server.getConfig().getSchema())) //$NON-NLS-1$
			.append(' ').append(((DialectExtensionDropColumn)dialect).getDropColumnString()).append(' ')
			.append(hibcol.getQuotedName(dialect));
		return buffer.toString();
	}

	/**
	 * Translates the configured ColumnType into a Hibernate column: type code, length, scale,
	 * nullability and database default, with precision taken from the length as well.
	 */
	private org.hibernate.mapping.Column createHibernateColumn(Column column, Table table)
	{
		ColumnType ct = column.getConfiguredColumnType();
		org.hibernate.mapping.Column hibcol = new org.hibernate.mapping.Column(sqlHelper.getSqlName(column.getSQLName()));
		hibcol.setSqlTypeCode(ct.getSqlType());
		hibcol.setTypeIndex(0);
		// A CHAR of length 0 is logged and given length 500 instead.
		if (ct.getSqlType() == Types.CHAR && ct.getLength() == 0)
		{
			Debug.log(strings[44] + column.getName() + strings[35] + column.getTable().getName() + strings[24]);
			hibcol.setLength(500);
		}
		else
		{
			hibcol.setLength(ct.getLength());
		}
		hibcol.setScale(ct.getScale());
		hibcol.setPrecision(ct.getLength());
		hibcol.setNullable(column.getAllowNull());
		hibcol.setDefaultValue(column.getDatabaseDefaultValue());
		// Applies only to row-identifier columns (rowIdentType 1) with sequenceType 2: a NUMERIC
		// of length 12 becomes BIGINT and one of length 9 becomes INTEGER.
		if (column.getRowIdentType() == 1 && column.getSequenceType() == 2)
		{
			// non-integer identity columns become an integer type
			switch (ct.getSqlType())
			{
				case Types.NUMERIC :
				case Types.DECIMAL :
				case Types.FLOAT :
				case Types.REAL :
				case Types.DOUBLE :
					hibcol.setSqlTypeCode(ct.getLength() >= 10 ? Types.BIGINT : Types.INTEGER);
					break;
				default :
					break;
			}
		}
		// The value is created after the type code, length and nullability are settled.
		hibcol.setValue(sqlHelper.createColumnValue(table, hibcol));
		// Flag 32 with a dialect that offers native types replaces the type with the dialect's
		// native column type string.
		if (column.hasFlag(32) && dialect instanceof DialectExtensionNativeColumntype)
		{
			hibcol.setSqlType(((DialectExtensionNativeColumntype)dialect).getNativeColumntype(column));
		}

		return hibcol;
	}

	public boolean supportsSequences()
	{
		return dialect.supportsSequences();
	}

	/**
	 * Returns null when the dialect has no sequences, as do the create and drop builders below.
	 */
	public String getSequenceNextValSql(String sequenceName)
	{
		if (dialect.supportsSequences())
		{
			return dialect.getSequenceNextValString(sequenceName);
		}
		return null;
	}

	public String getCreateSequenceSql(String sequenceName)
	{
		if (dialect.supportsSequences())
		{
			String[] strings;
			// Pooled-capable dialects get an initial value of 1 and an increment of 1; the local
			// array hides the static table, and multi-statement results are joined with newlines.
			if (dialect.supportsPooledSequences())
			{
				strings = dialect.getCreateSequenceStrings(sequenceName, 1, 1);
			}
			else
			{
				strings = dialect.getCreateSequenceStrings(sequenceName);
			}
			return Utils.stringJoin(strings, '\n');
		}
		return null;
	}

	public String getDropSequenceSql(String sequenceName)
	{
		if (dialect.supportsSequences())
		{
			return Utils.stringJoin(dialect.getDropSequenceStrings(sequenceName), '\n');
		}
		return null;
	}

	public boolean sequenceExists(String sequenceName, Connection conn) throws SQLException
	{
		// Looks the name up through SequenceCache with this helper's JDBC environment.
		return SequenceCache.getDatabaseSequences(conn, jdbcEnvironment).containsSequence(sequenceName);
	}

	public boolean supportsIdentityColumns()
	{
		return identitySupport.supportsIdentityColumns();
	}

	/**
	 * Returns null when identity columns are unsupported; the column goes through
	 * createHibernateColumn, so the identity remapping above decides the type code passed to the
	 * dialect.
	 */
	public String getIdentitySelectSql(Column column)
	{
		if (identitySupport.supportsIdentityColumns())
		{
			ITable table = column.getTable();
			String tableName = getSqlHelper().getTableSqlName(new QueryTable(table.getSQLName(), table.getDataSource(), table.getCatalog(), table.getSchema()));
			org.hibernate.mapping.Column hibcol = createHibernateColumn(column, new Table(tableName));
			return identitySupport.getIdentitySelectString(tableName, hibcol.getName(), hibcol.getSqlTypeCode());
		}
		return null;
	}

	/**
	 * Returns null both when identity is unsupported and when the dialect leaves the insert
	 * unchanged, so a non-null result always differs from the input.
	 */
	public String getIdentityInsertSql(String insertSql)
	{
		if (identitySupport.supportsIdentityColumns())
		{
			String ss = identitySupport.appendIdentitySelectToInsert(insertSql);
			if (!insertSql.equals(ss))
			{
				return ss;
			}
		}
		return null;
	}

	public void flush()
	{
		flushSession();
	}

	public void flushSession()
	{
		// Delegates to SequenceCache.flush(); flush() above does the same.
		SequenceCache.flush();
	}

	/**
	 * Uses the dialect's own answer when it implements DialectExtensionSchemaSetter, otherwise the
	 * DialectExtensions default; the catalog methods below follow the same pattern.
	 */
	public static boolean supportsAlterSessionSetSchema(Dialect dialect)
	{
		if (dialect instanceof DialectExtensionSchemaSetter)
		{
			return ((DialectExtensionSchemaSetter)dialect).supportsAlterSessionSetSchema();
		}
		return DialectExtensions.supportsAlterSessionSetSchema();
	}

	public boolean canSetSessionSchema()
	{
		return supportsAlterSessionSetSchema(dialect);
	}

	public static String sqlAlterSessionSetSchemaString(Dialect dialect, String schemaName)
	{
		if (dialect instanceof DialectExtensionSchemaSetter)
		{
			return ((DialectExtensionSchemaSetter)dialect).getSessionSchemaSetterString(schemaName);
		}
		return DialectExtensions.getSessionSchemaSetterString(dialect, schemaName);
	}

	public String sqlAlterSessionSetSchema(String schemaName)
	{
		return sqlAlterSessionSetSchemaString(dialect, schemaName);
	}

	public static boolean supportsAlterSessionSetCatalog(Dialect dialect)
	{
		if (dialect instanceof DialectExtensionCatalogSetter)
		{
			return ((DialectExtensionCatalogSetter)dialect).supportsAlterSessionSetCatalog();
		}
		return DialectExtensions.supportsAlterSessionSetCatalog();
	}

	public boolean canSetSessionCatalog()
	{
		return supportsAlterSessionSetCatalog(dialect);
	}

	public static String sqlAlterSessionSetCatalogString(Dialect dialect, String catalogName)
	{
		if (dialect instanceof DialectExtensionCatalogSetter)
		{
			return ((DialectExtensionCatalogSetter)dialect).getSessionCatalogSetterString(catalogName);
		}
		return DialectExtensions.getSessionCatalogSetterString(dialect, catalogName);
	}

	public String sqlAlterSessionSetCatalog(String catalogName)
	{
		return sqlAlterSessionSetCatalogString(dialect, catalogName);
	}


	/**
	 * Lower-cased on each call; empty when the product name could not be read.
	 */
	public String getProductNameLowerCase()
	{
		return productName.toLowerCase();
	}

	public String getDatabaseType2()
	{
		return databaseType;
	}

	public SqlGenerator getSqlHelper()
	{
		return sqlHelper;
	}

	public QuerySet createQuerySet(ISQLQuery select, Map<IQueryElement, Collection<QueryFilter>> tableFiltersByQueryElement, int initDirection,
		int fetchSize, boolean log, boolean fsIgnoreDBMax)
	{
		// Passes false for the flag between log and fsIgnoreDBMax.
		return getSqlHelper().createQuerySet(select, tableFiltersByQueryElement, initDirection, fetchSize, log, false, fsIgnoreDBMax);
	}

	public Dialect getDBServerDialect()
	{
		return dialect;
	}

	public boolean exceptionInvalidatesTransaction2()
	{
		// Extension dialects answer for themselves; others get the DialectExtensions default.
		if (dialect instanceof DialectExtensionExceptionHandling)
		{
			return ((DialectExtensionExceptionHandling)dialect).exceptionInvalidatesTransaction();
		}
		return DialectExtensions.exceptionInvalidatesTransaction();
	}
}
