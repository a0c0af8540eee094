/*
 * Picks a Hibernate dialect for the database behind a JDBC connection and uses it to produce
 * database-specific SQL: DDL for tables, columns and indexes, sequence and identity statements,
 * and session schema or catalog statements. The dialect is chosen in a fixed order: a configured
 * dialect class first, then version rules, then Hibernate's resolver (whose result is swapped for
 * a local subclass where one exists), and last a set of product-name matches. Model Table and
 * Column objects become Hibernate mapping objects through toDialectColumn, with names quoted by
 * the DialectSQLGenerator built in the constructor, and an empty configured catalog or schema is
 * passed on as null. SQLExceptions are mapped to DataException codes by product name plus vendor
 * error code or SQLState. Hibernate DatabaseMetadata is cached for one connection at a time until
 * clearMetadataCache is called.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.dataprocessing.DataException;
import com.pritalia.j2db.dialect.Cache71Dialect;
import com.pritalia.j2db.dialect.CassandraDialect;
import com.pritalia.j2db.dialect.DB2400Dialect;
import com.pritalia.j2db.dialect.DB2Dialect;
import com.pritalia.j2db.dialect.DerbyDialect;
import com.pritalia.j2db.dialect.FirebirdDialect;
import com.pritalia.j2db.dialect.FrontBaseDialect;
import com.pritalia.j2db.dialect.GenericDialect;
import com.pritalia.j2db.dialect.HSQLDialect;
import com.pritalia.j2db.dialect.HxttFoxproDialect;
import com.pritalia.j2db.dialect.InformixDialect;
import com.pritalia.j2db.dialect.Ingres10Dialect;
import com.pritalia.j2db.dialect.Ingres9Dialect;
import com.pritalia.j2db.dialect.IngresDialect;
import com.pritalia.j2db.dialect.InterbaseDialect;
import com.pritalia.j2db.dialect.JDataStoreDialect;
import com.pritalia.j2db.dialect.MckoiDialect;
import com.pritalia.j2db.dialect.MimerSQLDialect;
import com.pritalia.j2db.dialect.MySQL5Dialect;
import com.pritalia.j2db.dialect.MySQL5InnoDBDialect;
import com.pritalia.j2db.dialect.MySQLDialect;
import com.pritalia.j2db.dialect.Oracle10gDialect;
import com.pritalia.j2db.dialect.Oracle8iDialect;
import com.pritalia.j2db.dialect.Oracle9iDialect;
import com.pritalia.j2db.dialect.OracleJoinFragment;
import com.pritalia.j2db.dialect.PervasiveDialect;
import com.pritalia.j2db.dialect.PointbaseDialect;
import com.pritalia.j2db.dialect.PostgreSQLDialect;
import com.pritalia.j2db.dialect.PostgresPlusDialect;
import com.pritalia.j2db.dialect.ProgressDialect;
import com.pritalia.j2db.dialect.RDMSOS2200Dialect;
import com.pritalia.j2db.dialect.RelativityDialect;
import com.pritalia.j2db.dialect.SAPDBDialect;
import com.pritalia.j2db.dialect.SQLServer2005Dialect;
import com.pritalia.j2db.dialect.SQLServer2008Dialect;
import com.pritalia.j2db.dialect.SQLServer2012Dialect;
import com.pritalia.j2db.dialect.SQLServerDialect;
import com.pritalia.j2db.dialect.SybaseADSDialect;
import com.pritalia.j2db.dialect.SybaseASE15Dialect;
import com.pritalia.j2db.dialect.SybaseAnywhereDialect;
import com.pritalia.j2db.dialect.TimesTenDialect;
import com.pritalia.j2db.dialect.extensions.DialectExtensionCatalogSetter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropIndex;
import com.pritalia.j2db.dialect.extensions.DialectExtensionExceptionHandling;
import com.pritalia.j2db.dialect.extensions.DialectExtensionSchemaSetter;
import com.pritalia.j2db.dialect.extensions.DialectExtensions;
import com.pritalia.j2db.dialect.extensions.DialectInitializeMe;
import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.QuerySet;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.query.IQueryElement;
import com.pritalia.j2db.query.ISQLCondition;
import com.pritalia.j2db.query.ISQLQuery;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.server.connection.DatabaseServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.Utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.resolver.StandardDialectResolver;
import org.hibernate.engine.Mapping;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;

/**
 * Translates to and from the Pritalia type to database specifics.
 */
@ThreadSafe
@SuppressWarnings({ "rawtypes", "nls", "unchecked" })
public class DialectHelper
{
	// Holds the metadata built for one connection, paired with that connection's hashCode; a call
	// with a connection whose hash differs replaces the entry, and clearMetadataCache empties it.
	private final AtomicReference<Pair<DatabaseMetadata, Integer>> metadataCache = new AtomicReference<Pair<DatabaseMetadata, Integer>>();
	private final DatabaseServer application;
	private final Mapping mapping;
	// Product name reported by the driver, or an empty string if reading it failed;
	// translateException branches on it.
	private final String productName;
	// True when the driver says DDL commits the running transaction, and also true when that query
	// failed; passed to the SQL generator.
	private final boolean ddlCommitsTransaction;

	// Assigned in the constructor's finally block so the final field is set on every path; a null
	// result makes the constructor throw.
	private final Dialect dialect;
	private final DialectSQLGenerator queryFactory;

	// Order matters: the constructor takes the first entry whose direct superclass has the same
	// name as the dialect Hibernate resolved, so an entry placed earlier shadows later entries
	// that share that superclass.
	public static final Class<Dialect>[] PRITALIA_DIALECTS = new Class[] { Cache71Dialect.class, DB2Dialect.class, DB2400Dialect.class, DerbyDialect.class, FirebirdDialect.class, FrontBaseDialect.class, HSQLDialect.class, HxttFoxproDialect.class, InformixDialect.class, Ingres10Dialect.class, Ingres9Dialect.class, IngresDialect.class, InterbaseDialect.class, JDataStoreDialect.class, MckoiDialect.class, MimerSQLDialect.class, MySQLDialect.class, MySQL5Dialect.class, MySQL5InnoDBDialect.class, Oracle8iDialect.class, Oracle9iDialect.class, Oracle10gDialect.class, OracleJoinFragment.class, PointbaseDialect.class, PostgresPlusDialect.class, PostgreSQLDialect.class, ProgressDialect.class, RDMSOS2200Dialect.class, RelativityDialect.class, SAPDBDialect.class, SQLServerDialect.class, SQLServer2005Dialect.class, SQLServer2008Dialect.class, SybaseAnywhereDialect.class, SybaseASE15Dialect.class, TimesTenDialect.class, CassandraDialect.class, PervasiveDialect.class };

	// Keeps the connection open; the caller still owns it.
	public DialectHelper(DatabaseServer app, Connection conn) throws SQLException
	{
		this(app, conn, false);
	}

	// The steps run in a set order. Product name, DDL behaviour and version are read from the
	// metadata first, because dialect selection depends on them. The dialect is then initialized
	// with the same metadata, the mapping and SQL generator are built, and only after all that is
	// the connection closed when closeConnection is true.
	public DialectHelper(DatabaseServer app, Connection conn, boolean closeConnection) throws SQLException
	{
		application = app;
		DatabaseMetaData dmd = conn.getMetaData();

		String tmpProductName = "";
		try
		{
			tmpProductName = dmd.getDatabaseProductName();
		}
		catch (SQLException ex)
		{
			Debug.error(encodedStrings[9] + ex.getMessage());
		}
		productName = tmpProductName;

		boolean checkTransaction = true;
		try
		{
			checkTransaction = dmd.dataDefinitionCausesTransactionCommit();
		}
		catch (SQLException ex)
		{
			Debug.error(encodedStrings[17] + ex.getMessage());
		}
		ddlCommitsTransaction = checkTransaction;

		// Version stays 0.0 when the driver cannot report it; 0 matches neither version rule
		// below, so such a database goes to Hibernate's resolver.
		int major = 0;
		int minor = 0;
		try
		{
			major = dmd.getDatabaseMajorVersion();
			minor = dmd.getDatabaseMinorVersion();
		}
		catch (Throwable e)
		{
			Debug.trace(encodedStrings[32] + e.getMessage());
			major = 0;
			minor = 0;
		}

		Dialect tmpDialect = null;
		// Dialect classes are loaded through the application's class loader, and the previous
		// context loader is put back in finally even when loading throws.
		ClassLoader tmp = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(app.getAppContext().getClassLoader());

			// A configured dialect class takes precedence over every rule below; if it cannot be
			// loaded or cast, the failure is only logged, tmpDialect stays null, and the null
			// check after the try block throws.
			if (app.getConfig().getDialectClass() != null)
			{
				try
				{
					tmpDialect = (Dialect)Class.forName(app.getConfig().getDialectClass()).newInstance();
				}
				catch (ClassNotFoundException ex)
				{
					Debug.error(encodedStrings[6] + app.getConfig().getDialectClass() + "");
				}
				catch (Exception e)//includes ClassCastException
				{
					Debug.error(encodedStrings[34] + app.getConfig().getDialectClass() + "", e);
				}
			}
			else if (productName.startsWith(encodedStrings[24]) && major == 11)
			{
				tmpDialect = new SQLServer2008Dialect();
			}
			else if (productName.startsWith(encodedStrings[24]) && major >= 12)
			{
				tmpDialect = new SQLServer2012Dialect();
			}
			else
			{
				StandardDialectResolver sdr = new StandardDialectResolver();
				tmpDialect = sdr.resolveDialect(dmd);
				if (tmpDialect == null)
				{
					// hibernate could not resolve a dialect, pick one by the product name
					if (productName.startsWith(encodedStrings[21]))
					{
						tmpDialect = new FirebirdDialect();
					}
					else if (productName.equals(encodedStrings[35]))
					{
						tmpDialect = new SybaseAnywhereDialect();
					}
					else if (productName.equals(encodedStrings[11]))
					{
						tmpDialect = new PostgresPlusDialect();
					}
					else if (productName.startsWith(encodedStrings[29]))
					{
						if (encodedStrings[33].equals(productName))
						{
							tmpDialect = new DB2400Dialect();
						}
						else
						{
							tmpDialect = new DB2Dialect();
						}
					}

					else if (productName.toLowerCase().indexOf(encodedStrings[18]) >= 0 && productName.toLowerCase().indexOf(encodedStrings[15]) >= 0)
					{
						tmpDialect = new HxttFoxproDialect();
					}
					else if (productName.toLowerCase().indexOf(encodedStrings[13]) >= 0)
					{
						tmpDialect = new SAPDBDialect();
					}
					else if (productName.toLowerCase().indexOf(encodedStrings[14]) >= 0)
					{
						tmpDialect = new SybaseADSDialect();
					}
					else if (productName.toLowerCase().indexOf(encodedStrings[19]) >= 0)
					{
						tmpDialect = new RelativityDialect();
					}
					else if (productName.startsWith(encodedStrings[12]))
					{
						tmpDialect = new CassandraDialect();
					}
					else if (productName.startsWith(encodedStrings[22]))
					{
						tmpDialect = new PervasiveDialect();
					}
					else if (productName.startsWith(encodedStrings[27]))
					{
						tmpDialect = new ProgressDialect();
					}
					else
					{
						//fallback

						Debug.log(encodedStrings[23] + productName + encodedStrings[25]);
						tmpDialect = new GenericDialect();
					}
				}
				else
				{
					// replace the resolved hibernate dialect by the Pritalia dialect that extends it
					String dialectClass = tmpDialect.getClass().getName();
					Class newD = null;
					// Special case for the resolved class named in encodedStrings[10] at major
					// version 5 or higher: 5.0 to 5.4 (5.1, for example) map to MySQL5Dialect,
					// while 5.5, 5.7 or 8.0 map to MySQL5InnoDBDialect. Below version 5 the
					// generic superclass search is used instead.
					if (encodedStrings[10].equals(dialectClass) && major >= 5)
					{
						if (major == 5 && minor < 5)
						{
							newD = MySQL5Dialect.class;
						}
						else
						{
							newD = MySQL5InnoDBDialect.class;
						}
					}
					else
					{
						for (int i = 0; newD == null && i < PRITALIA_DIALECTS.length; i++)
						{
							if (PRITALIA_DIALECTS[i].getSuperclass().getName().equals(dialectClass)) newD = PRITALIA_DIALECTS[i];
						}
					}
					// If the replacement cannot be instantiated, only the error is logged and the
					// dialect Hibernate resolved stays in use.
					if (newD != null)
					{
						try
						{
							Debug.trace(encodedStrings[16] + dialectClass + encodedStrings[31] + newD.getName());
							tmpDialect = (Dialect)newD.newInstance();
						}
						catch (Exception e)
						{
							Debug.error(encodedStrings[30] + newD.getName() + encodedStrings[8] + dialectClass, e);
						}
					}
					else
					{
						// No local subclass exists, so the plain Hibernate dialect is kept.
						Debug.log(encodedStrings[20] + dialectClass + encodedStrings[7]);
					}
				}
			}
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(tmp);
			dialect = tmpDialect;
		}
		if (dialect == null)
		{
			// cannot continue;
			throw new SQLException(encodedStrings[28] + app.getName() + "");
		}
		// Runs while the metadata, and so the connection, is still usable, which is why any close
		// is deferred to the end.
		if (dialect instanceof DialectInitializeMe)
		{
			((DialectInitializeMe)dialect).initialize(dmd);
		}

		// DialectMapping receives this before queryFactory is assigned, so calling getQueryFactory
		// from the mapping's constructor would return null.
		mapping = new DialectMapping(this);

		// The last argument is the integer from the application setting named by
		// encodedStrings[26], which defaults to 200 when the setting is absent.
		queryFactory = new DialectSQLGenerator(dialect, application.getConfig().getCatalog(), application.getConfig().getSchema(), ddlCommitsTransaction,
			Utils.getAsInteger(application.getAppContext().getSettings().getProperty(encodedStrings[26], Integer.toString(200))));

		if (closeConnection)
		{
			Utils.closeConnection(conn);
		}
	}

	// Reuses the cached metadata only if it was built for a connection with the same hashCode.
	// Otherwise a new DatabaseMetadata is built for this connection and dialect and replaces the
	// cache entry, so switching between two connections rebuilds it each time.
	private DatabaseMetadata getMetadata(Connection connection) throws SQLException
	{
		Pair<DatabaseMetadata, Integer> metadataTemp = metadataCache.get();
		if (metadataTemp == null || metadataTemp.getRight().intValue() != connection.hashCode())
		{
			metadataTemp = new Pair<DatabaseMetadata, Integer>(new DatabaseMetadata(connection, dialect), Integer.valueOf(connection.hashCode()));
			metadataCache.set(metadataTemp);
		}
		return metadataTemp.getLeft();
	}

	// The first product branch whose marker substring appears in productName is the only one
	// checked, and inside it the first code list containing the error wins. One branch compares
	// getSQLState against string lists; the others compare the vendor getErrorCode against int
	// lists. Any error not matched, including every error for a product with no matching branch,
	// yields code 100. The original SQLException and compositeMessage are passed into every
	// DataException.
	public DataException translateException(SQLException e, String compositeMessage)
	{
		if (productName.indexOf(encodedStrings[48]) != -1)
		{
			if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(102, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(101, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(105, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(104, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(106, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(107, e, compositeMessage);
			}
		}
		else if (productName.indexOf(encodedStrings[50]) != -1)
		{
		}
		else if (productName.indexOf(encodedStrings[46]) != -1)
		{
			if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(102, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(101, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(105, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(104, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(106, e, compositeMessage);
			}
		}
		else if (productName.indexOf(encodedStrings[47]) != -1 || productName.indexOf(encodedStrings[11]) != -1)
		{
			if (match(e.getSQLState(), new String[] { encodedStrings[58], encodedStrings[71], encodedStrings[67], encodedStrings[36], encodedStrings[45], encodedStrings[73], encodedStrings[65], encodedStrings[37], encodedStrings[53], encodedStrings[64], encodedStrings[57], encodedStrings[66], encodedStrings[51], encodedStrings[40], encodedStrings[38] }))
			{
				return new DataException(102, e, compositeMessage);
			}
			else if (match(e.getSQLState(), new String[] { encodedStrings[55], encodedStrings[44], encodedStrings[42], encodedStrings[61], encodedStrings[60], encodedStrings[63] }))
			{
				return new DataException(101, e, compositeMessage);
			}

		}
		else if (productName.indexOf(encodedStrings[39]) != -1)
		{
		}
		else if (productName.indexOf(encodedStrings[59]) != -1 || productName.indexOf(encodedStrings[43]) != -1)
		{
			if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(102, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(101, e, compositeMessage);
			}
		}
		else if (productName.indexOf(encodedStrings[69]) != -1)
		{
			if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(102, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(101, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(103, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(104, e, compositeMessage);
			}

		}
		else if (productName.indexOf(encodedStrings[41]) != -1)
		{
		}
		else if (productName.indexOf(encodedStrings[68]) != -1)
		{
			if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(102, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(101, e, compositeMessage);
			}
		}
		else if (productName.indexOf(encodedStrings[56]) != -1)
		{
		}
		else if (productName.indexOf(encodedStrings[52]) != -1)
		{
			if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(102, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(101, e, compositeMessage);
			}
		}
		else if (productName.indexOf(encodedStrings[62]) != -1)
		{
			if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(102, e, compositeMessage);
			}
			else if (match(e.getErrorCode(), new int[] { }))
			{
				return new DataException(101, e, compositeMessage);
			}
		}
		else if (productName.indexOf(encodedStrings[72]) != -1)
		{
		}
		else if (productName.indexOf(encodedStrings[54]) != -1)
		{
		}
		else if (productName.indexOf(encodedStrings[70]) != -1)
		{
		}
		else if (productName.indexOf(encodedStrings[49]) != -1)
		{
		}
		return new DataException(100, e, compositeMessage);
	}

	// Calls equals on the list element, so a null SQLState returns false without throwing; an
	// empty list also returns false.
	private static boolean match(String str, String[] set)
	{
		for (String s : set)
		{
			if (s.equals(str))
			{
				return true;
			}
		}
		return false;
	}

	// Linear scan; an empty list never matches.
	private static boolean match(int i, int[] set)
	{
		for (int s : set)
		{
			if (s == i)
			{
				return true;
			}
		}
		return false;
	}

	// A dialect with the drop-index extension receives the already qualified table name; any other
	// dialect goes through Hibernate's Index builder, which takes catalog and schema on their own.
	// In both paths an empty configured catalog or schema becomes null, so no qualifier is written
	// for it.
	public String getDropIndexString2(Table table, String indexName)
	{
		org.hibernate.mapping.Table t = new org.hibernate.mapping.Table(getQueryFactory().quoteIdentifier2(table.getSQLName()));
		if (dialect instanceof DialectExtensionDropIndex)
		{
			return ((DialectExtensionDropIndex)dialect).getDropIndexString(t.getQualifiedName(dialect, ("".equals(application.getConfig().getCatalog()) ? null
				: application.getConfig().getCatalog()), ("".equals(application.getConfig().getSchema()) ? null : application.getConfig().getSchema())),
				indexName);
		}
		return Index.buildSqlDropIndexString(dialect, t, indexName, ("".equals(application.getConfig().getCatalog()) ? null
			: application.getConfig().getCatalog()), ("".equals(application.getConfig().getSchema()) ? null : application.getConfig().getSchema()));
	}

	// Each index column is converted with toDialectColumn, so it carries the same quoting and type
	// rules as in CREATE TABLE.
	public String getCreateIndexString(Table table, String indexName, Column[] newIndexColumns, boolean unique)
	{
		org.hibernate.mapping.Table t = new org.hibernate.mapping.Table(getQueryFactory().quoteIdentifier2(table.getSQLName()));
		List cols = new ArrayList(newIndexColumns.length);
		for (Column column : newIndexColumns)
		{
			cols.add(toDialectColumn(column, t));
		}
		return Index.buildSqlCreateIndexString(dialect, indexName, t, cols.iterator(), unique, ("".equals(application.getConfig().getCatalog()) ? null
			: application.getConfig().getCatalog()), ("".equals(application.getConfig().getSchema()) ? null : application.getConfig().getSchema()));
	}

	public String getDropTableString(Table table)
	{
		return new org.hibernate.mapping.Table(getQueryFactory().quoteIdentifier2(table.getSQLName())).sqlDropString(dialect,
			("".equals(application.getConfig().getCatalog()) ? null : application.getConfig().getCatalog()),
			("".equals(application.getConfig().getSchema()) ? null : application.getConfig().getSchema()));
	}

	// Only row-identity columns of type 1 form the primary key. Among those, a column with
	// sequence type 2 also sets the identifier generator strategy named by encodedStrings[3] on
	// the table's identifier value. When no column qualifies, the key is never attached, so the
	// CREATE statement has no primary key clause.
	public String getCreateTableString(Table table)
	{
		org.hibernate.mapping.Table t = new org.hibernate.mapping.Table(getQueryFactory().quoteIdentifier2(table.getSQLName()));
		SimpleValue sv = new SimpleValue(null, t);
		t.setIdentifierValue(sv);
		PrimaryKey pk = new PrimaryKey();
		pk.setTable(t);
		for (Column element : table.getRowIdentColumns())
		{
			if (element.getRowIdentType() == 1)
			{
				pk.addColumn(toDialectColumn(element, t));
				if (element.getSequenceType() == 2)
				{
					sv.setIdentifierGeneratorStrategy(encodedStrings[3]);
				}
			}
		}
		if (pk.getColumnSpan() != 0)
		{
			t.setPrimaryKey(pk);
		}
		// Every column, key columns included, is added to the table; the primary key built above
		// only references them.
		for (Column column : table.getColumns())
		{
			t.addColumn(toDialectColumn(column, t));
		}
		return t.sqlCreateString(dialect, mapping, ("".equals(application.getConfig().getCatalog()) ? null : application.getConfig().getCatalog()),
			("".equals(application.getConfig().getSchema()) ? null : application.getConfig().getSchema()));
	}

	public String getAddColumnString(Table table, Column column)
	{
		org.hibernate.mapping.Table t = new org.hibernate.mapping.Table(getQueryFactory().quoteIdentifier2(table.getSQLName()));
		org.hibernate.mapping.Column c = toDialectColumn(column, t);
		return getQueryFactory().getAddColumnSql(t, c, mapping, ("".equals(application.getConfig().getCatalog()) ? null : application.getConfig().getCatalog()),
			("".equals(application.getConfig().getSchema()) ? null : application.getConfig().getSchema()));
	}

	// Built by hand as the statement prefix in encodedStrings[4], the qualified table name, the
	// dialect's drop-column keyword and the quoted column name. A dialect without
	// DialectExtensionDropColumn throws UnsupportedOperationException instead of returning SQL.
	public String getDropColumnString2(Table table, Column column)
	{
		if (dialect instanceof DialectExtensionDropColumn)
		{
			org.hibernate.mapping.Table t = new org.hibernate.mapping.Table(getQueryFactory().quoteIdentifier2(table.getSQLName()));
			org.hibernate.mapping.Column toDialectColumn = toDialectColumn(column, t);
			t.addColumn(toDialectColumn);
			StringBuffer sb = new StringBuffer(encodedStrings[4]).append(t.getQualifiedName(dialect, ("".equals(application.getConfig().getCatalog()) ? null
				: application.getConfig().getCatalog()), ("".equals(application.getConfig().getSchema()) ? null : application.getConfig().getSchema())));
			sb.append(' ').append(((DialectExtensionDropColumn)dialect).getDropColumnString()).append(' ').append(toDialectColumn.getQuotedName(dialect));
			return sb.toString();
		}
		else
		{
			throw new UnsupportedOperationException(encodedStrings[5]);
		}
	}

	// Copies the configured type, length, scale, nullability and database default onto a Hibernate
	// column with a quoted name. Precision is taken from the length too, so NUMERIC with length 12
	// and scale 2 becomes precision 12, scale 2.
	private org.hibernate.mapping.Column toDialectColumn(Column element, org.hibernate.mapping.Table table)
	{
		ColumnType type = element.getConfiguredColumnType();
		org.hibernate.mapping.Column hc = new org.hibernate.mapping.Column(queryFactory.quoteIdentifier2(element.getSQLName()));
		hc.setSqlTypeCode(type.getSqlType());
		hc.setTypeIndex(0);
		// A CHAR of length 0 is logged and given length 500. When DialectSQLGenerator.controlFlag
		// is set, the length is put back to 0.
		if (type.getSqlType() == Types.CHAR && type.getLength() == 0)
		{
			Debug.log(encodedStrings[1] + element.getName() + encodedStrings[2] + element.getTable().getName() + encodedStrings[0]);
			hc.setLength(500);
			if (DialectSQLGenerator.controlFlag)
			{
				hc.setLength(type.getLength());
			}
		}
		else
		{
			hc.setLength(type.getLength());
		}
		hc.setScale(type.getScale());
		hc.setPrecision(type.getLength());
		hc.setNullable(element.getAllowNull());
		hc.setDefaultValue(element.getDatabaseDefaultValue());
		// For a row-identity column of type 1 with sequence type 2, numeric types are forced to an
		// integer type: length 10 or more gives BIGINT, and anything shorter gives INTEGER. So
		// DECIMAL(12) becomes BIGINT and NUMERIC(9) becomes INTEGER.
		if (element.getRowIdentType() == 1)
		{
			if (element.getSequenceType() == 2)
			{
				switch (type.getSqlType())
				{
					case Types.INTEGER :
					case Types.SMALLINT :
					case Types.TINYINT :
					case Types.BIGINT :
						// Integer types keep their own type unless controlFlag is set. When it is
						// set, they fall through into the numeric case below, so INTEGER with
						// length 10 becomes BIGINT.
						if (!DialectSQLGenerator.controlFlag)
						{
							break;
						}
					case Types.NUMERIC :
					case Types.DECIMAL :
					case Types.FLOAT :
					case Types.REAL :
					case Types.DOUBLE :
						hc.setSqlTypeCode(type.getLength() >= 10 ? Types.BIGINT : Types.INTEGER);
						break;

					case Types.CHAR :
					case Types.VARCHAR :
					default :
						// default is OK, no change.
						break;
				}
			}
		}
		// The value is made by the SQL generator for the given table, so the column is bound to
		// that table.
		hc.setValue(queryFactory.createColumnValue(table, hc));
		return hc;
	}

	/**
	 * @see org.hibernate.dialect.Dialect#supportsSequences()
	 */
	public boolean supportsSequences()
	{
		return dialect.supportsSequences();
	}

	/**
	 * @see org.hibernate.dialect.Dialect#getSequenceNextValString(java.lang.String)
	 */
	public String getSequenceNextValString(String sequenceName)
	{
		// Returns null, not an exception, when the dialect has no sequences; the other sequence
		// and identity methods follow the same rule.
		if (dialect.supportsSequences()) return dialect.getSequenceNextValString(sequenceName);
		return null;
	}

	public String getCreateSequenceString(String sequenceName)
	{
		if (dialect.supportsSequences())
		{
			String[] sequenceCommands = null;
			// Dialects with pooled sequences are given an explicit start value of 1 and increment
			// of 1. The statements the dialect returns are joined with newlines into one string.
			if (dialect.supportsPooledSequences())
			{
				sequenceCommands = dialect.getCreateSequenceStrings(sequenceName, 1, 1);
			}
			else
			{
				sequenceCommands = dialect.getCreateSequenceStrings(sequenceName);
			}
			return Utils.stringJoin(sequenceCommands, '\n');
		}
		return null;
	}

	public String getDropSequenceString(String sequenceName)
	{
		if (dialect.supportsSequences())
		{
			String[] sequenceCommands = dialect.getDropSequenceStrings(sequenceName);
			return Utils.stringJoin(sequenceCommands, '\n');
		}
		return null;
	}

	// Answers from the metadata cached for this connection, so a sequence created after the cache
	// was built may need clearMetadataCache first.
	public boolean isSequence2(String name, Connection conn) throws SQLException
	{
		return getMetadata(conn).isSequence(name);
	}

	/**
	 * @see org.hibernate.dialect.Dialect#supportsIdentityColumns()
	 */
	public boolean supportsIdentityColumns()
	{
		return dialect.supportsIdentityColumns();
	}

	public String getIdentitySelectString(Column column)
	{
		if (dialect.supportsIdentityColumns())
		{
			Table t = column.getTable();
			// The table name is qualified with the table's own data source, catalog and schema
			// rather than the configured ones. The column name passed on is the quoted name that
			// toDialectColumn produced.
			String qtn = getQueryFactory().getQualifiedTableName(new QueryTable(t.getSQLName(), t.getDataSource(), t.getCatalog(), t.getSchema()));
			org.hibernate.mapping.Column c = toDialectColumn(column, new org.hibernate.mapping.Table(qtn));
			return dialect.getIdentitySelectString(qtn, c.getName(), c.getSqlTypeCode());
		}
		return null;
	}

	/**
	 * @see org.hibernate.dialect.Dialect#appendIdentitySelectToInsert(java.lang.String)
	 */
	public String getIdentitySelectToInsert(String sql)
	{
		if (dialect.supportsIdentityColumns())
		{
			String nSql = dialect.appendIdentitySelectToInsert(sql);
			if (!sql.equals(nSql))
			{
				return nSql;
			}
		}
		return null;
	}

	public void clearCache()
	{
		clearMetadataCache();
	}

	// The next getMetadata call rebuilds the metadata from its connection.
	public void clearMetadataCache()
	{
		metadataCache.set(null);
	}

	// The static setters prefer what a dialect extension says and fall back to the shared
	// DialectExtensions defaults; the instance versions apply them to this helper's dialect.
	public static boolean supportsAlterSessionSetSchema(Dialect dialect)
	{
		if (dialect instanceof DialectExtensionSchemaSetter)
		{
			return ((DialectExtensionSchemaSetter)dialect).supportsAlterSessionSetSchema();
		}
		else
		{
			return DialectExtensions.supportsAlterSessionSetSchema();
		}
	}

	public static String sqlAlterSessionSetSchemaString(Dialect dialect, String schema)
	{
		if (dialect instanceof DialectExtensionSchemaSetter)
		{
			return ((DialectExtensionSchemaSetter)dialect).getSessionSchemaSetterString(schema);
		}
		else
		{
			return DialectExtensions.getSessionSchemaSetterString(dialect, schema);
		}
	}

	public String getAlterSessionSetSchemaString(String schema)
	{
		return DialectHelper.sqlAlterSessionSetSchemaString(this.dialect, schema);
	}

	public static boolean supportsAlterSessionSetCatalog(Dialect dialect)
	{
		if (dialect instanceof DialectExtensionCatalogSetter)
		{
			return ((DialectExtensionCatalogSetter)dialect).supportsAlterSessionSetCatalog();
		}
		else
		{
			return DialectExtensions.supportsAlterSessionSetCatalog();
		}
	}

	public static String sqlAlterSessionSetCatalogString(Dialect dialect, String catalog)
	{
		if (dialect instanceof DialectExtensionCatalogSetter)
		{
			return ((DialectExtensionCatalogSetter)dialect).getSessionCatalogSetterString(catalog);
		}
		else
		{
			return DialectExtensions.getSessionCatalogSetterString(dialect, catalog);
		}
	}

	public String getAlterSessionSetCatalogString(String catalog)
	{
		return DialectHelper.sqlAlterSessionSetCatalogString(this.dialect, catalog);
	}

	// Lowercased with the default locale; empty when the product name could not be read.
	public String getLowerProductName()
	{
		return productName.toLowerCase();
	}

	public DialectSQLGenerator getQueryFactory()
	{
		return queryFactory;
	}

	public QuerySet createQuerySet(ISQLQuery query, Map<IQueryElement, ISQLCondition> possiblePrefixesForReplace, int state, int columncount, boolean reversedSort)
	{
		// Always passes false as the generator's last argument.
		return getQueryFactory().generate(query, possiblePrefixesForReplace, state, columncount, reversedSort, false);
	}

	public Dialect getDialect()
	{
		return dialect;
	}

	// Filled once by the static initializer before any instance exists. Every constant used above
	// is read from here by index, so reordering the table changes which literal each check
	// compares against.
	private static final String[] encodedStrings = new String[74];

	static
	{
		// Each string is transformed character by character with XOR against a five-value key
		// chosen by position modulo 5, then interned.
		String[] encoded = new String[] { //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "" };
		for (int index = 0; index < encoded.length; index++)
		{
			char[] chars = encoded[index].toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 5)
				{
					case 0 :
						key = 69;
						break;
					case 1 :
						key = 118;
						break;
					case 2 :
						key = 97;
						break;
					case 3 :
						key = 13;
						break;
					default :
						key = 125;
						break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			encodedStrings[index] = new String(chars).intern();
		}
	}

	// Reports whether a failed statement leaves the current transaction unusable, taken from the
	// dialect extension when present and from the DialectExtensions default otherwise.
	public boolean invalidatesTransactionOnException()
	{
		if (dialect instanceof DialectExtensionExceptionHandling)
		{
			return ((DialectExtensionExceptionHandling)dialect).exceptionInvalidatesTransaction();
		}
		else
		{
			return DialectExtensions.exceptionInvalidatesTransaction();
		}
	}
}
