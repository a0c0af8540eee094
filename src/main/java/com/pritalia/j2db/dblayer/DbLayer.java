/*
 * Builds, from a connection's database metadata, the hibernate dialect and the helpers that the
 * server uses for SQL that depends on the database. The constructor reads the product name and the
 * DDL-commit flag first, then picks the dialect, initialises it when it asks for the metadata, and
 * builds the DDL mapping and the query builder from it. These are all final, so they stay fixed
 * for the object's life. The DDL methods turn repository tables and columns into transient
 * hibernate mapping objects and let hibernate render the statements with the configured catalog
 * and schema. Sequence existence is read once and cached, and refreshSequences and dispose clear
 * that cache.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.dataprocessing.DataException;
import com.pritalia.j2db.dialect.Cache71Dialect;
import com.pritalia.j2db.dialect.CassandraDialect;
import com.pritalia.j2db.dialect.MckoiDialect;
import com.pritalia.j2db.dialect.MimerSQLDialect;
import com.pritalia.j2db.dialect.MySQL5Dialect;
import com.pritalia.j2db.dialect.MySQLDialect;
import com.pritalia.j2db.dialect.extensions.DialectExtensionCatalogSetter;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropColumn;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDropIndex;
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
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.dialect.resolver.StandardDialectResolver;
import org.hibernate.engine.Mapping;
import org.hibernate.id.factory.DefaultIdentifierGeneratorFactory;
import org.hibernate.id.factory.IdentifierGeneratorFactory;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.hibernate.type.Type;

/**
 * The database dependent layer of a database server: the hibernate dialect picked from the database meta data, the sql generator for it and the
 * ddl, sequence and exception handling that depend on the database.
 */
public class DbLayer
{
	/**
	 * The Pritalia dialects that extend a hibernate dialect, as in 008 DialectHelper.PRITALIA_DIALECTS (the ones this build holds): a dialect
	 * that hibernate resolves from the meta data is replaced by the one here that extends it.
	 */
	public static final Class< ? >[] PRITALIA_DIALECTS = new Class< ? >[] { Cache71Dialect.class, MckoiDialect.class, MimerSQLDialect.class, MySQLDialect.class, MySQL5Dialect.class, CassandraDialect.class };

	private final DatabaseServer server;
	private final Dialect dialect;
	private final SqlQueryBuilder queryBuilder;
	private final Mapping mapping;
	private final String productName;
	private final boolean ddlCommitsTransaction;

	/**
	 * Volatile so that a cache stored or cleared by one thread is seen by others; null means the
	 * next sequenceExists call reads the sequences again.
	 */
	private volatile DatabaseMetadata sequenceMetadata;

	public DbLayer(DatabaseServer server, Connection conn) throws SQLException
	{
		this(server, conn, false);
	}

	/**
	 * When closeConnection is true, the connection is closed in the finally block whether
	 * construction succeeds or throws; a failing close is only logged.
	 */
	public DbLayer(DatabaseServer server, Connection conn, boolean closeConnection) throws SQLException
	{
		this.server = server;
		try
		{
			DatabaseMetaData dmd = conn.getMetaData();

			// A failing lookup is logged and leaves the empty name, and a null name is also mapped
			// to empty, so productName is never null.
			String name = "";
			try
			{
				name = dmd.getDatabaseProductName();
			}
			catch (SQLException e)
			{
				Debug.error(e);
			}
			productName = name == null ? "" : name;

			// When the metadata cannot tell, DDL is assumed to commit the transaction.
			boolean ddlCommits = true;
			try
			{
				ddlCommits = dmd.dataDefinitionCausesTransactionCommit();
			}
			catch (SQLException e)
			{
				Debug.error(e);
			}
			ddlCommitsTransaction = ddlCommits;

			// Must follow the productName assignment, because createDialect reads productName.
			dialect = createDialect(dmd);
			if (dialect instanceof DialectInitializeMe)
			{
				((DialectInitializeMe)dialect).initialize(dmd);
			}

			mapping = new DdlMapping(dialect);

			// Blank catalog or schema settings reach the builder as null; the builder takes these
			// values once, here.
			queryBuilder = new SqlQueryBuilder(dialect, emptyAsNull(server.getConfig().getCatalog()), emptyAsNull(server.getConfig().getSchema()),
				ddlCommitsTransaction, SqlQueryBuilder.DEFAULT_SELECT_IN_VALUE_COUNT_LIMIT);
		}
		finally
		{
			if (closeConnection)
			{
				try
				{
					conn.close();
				}
				catch (SQLException e)
				{
					Debug.error(e);
				}
			}
		}
	}

	/**
	 * The dialect class configured for the server, else the hibernate dialect that matches the database meta data.
	 */
	private Dialect createDialect(DatabaseMetaData dmd) throws SQLException
	{
		Dialect result = null;
		// A configured class is loaded through the context class loader and built with its
		// no-argument constructor; any failure is logged, and resolution from the metadata takes
		// over.
		String dialectClass = server.getConfig().getDialectClass();
		if (dialectClass != null && dialectClass.length() > 0)
		{
			try
			{
				result = (Dialect)Class.forName(dialectClass, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		if (result == null)
		{
			result = new StandardDialectResolver().resolveDialect(dmd);
		}
		// Tried only after both the configured class and hibernate resolution gave nothing;
		// Locale.ENGLISH keeps the lowercasing independent of the default locale.
		if (result == null && productName.toLowerCase(Locale.ENGLISH).contains("mariadb"))
		{
			// MariaDB speaks the sql of MySQL 5 (InnoDB tables)
			result = new MySQL5InnoDBDialect();
		}
		if (result == null)
		{
			// The constructor passes this on, still closing the connection first when asked to.
			throw new SQLException("No dialect found for database " + productName + " of server " + server.getName());
		}
		// A dialect set in the configuration is kept exactly as given; only a resolved one may be
		// replaced.
		if (dialectClass == null || dialectClass.length() == 0)
		{
			// replace the resolved hibernate dialect by the Pritalia dialect that extends it
			for (Class< ? > pritaliaDialect : PRITALIA_DIALECTS)
			{
				// Only a class whose direct superclass is exactly the resolved class matches, and
				// the first match in array order wins; if building it fails, the error is logged,
				// the resolved dialect is kept and the loop still stops.
				if (pritaliaDialect.getSuperclass() == result.getClass())
				{
					try
					{
						result = (Dialect)pritaliaDialect.getDeclaredConstructor().newInstance();
					}
					catch (Exception e)
					{
						Debug.error(e);
					}
					break;
				}
			}
		}
		Debug.trace("Server " + server.getName() + " uses dialect " + result.getClass().getName());
		return result;
	}

	private static String emptyAsNull(String s)
	{
		return s == null || s.length() == 0 ? null : s;
	}

	/**
	 * Read from the configuration on each call, whereas the query builder got its catalog once at
	 * construction.
	 */
	private String getCatalog()
	{
		return emptyAsNull(server.getConfig().getCatalog());
	}

	private String getSchema()
	{
		return emptyAsNull(server.getConfig().getSchema());
	}

	public Dialect getDialect()
	{
		return dialect;
	}

	public SqlQueryBuilder getQueryBuilder()
	{
		return queryBuilder;
	}

	public String getDatabaseProductName()
	{
		return productName;
	}

	public QuerySet getQuerySet(ISQLQuery query, Map<IQueryElement, ISQLCondition> tableFilterParams, int startRow, int rowsToRetrieve,
		boolean overrideIndexes)
	{
		return queryBuilder.createQuerySet(query, tableFilterParams, startRow, rowsToRetrieve, overrideIndexes, true);
	}

	/*
	 * _____________________________________________________________ session catalog and schema
	 */

	public static boolean supportsAlterSessionSetSchema(Dialect dialect)
	{
		// The dialect's own answer wins; other dialects get the shared default from
		// DialectExtensions.
		if (dialect instanceof DialectExtensionSchemaSetter)
		{
			return ((DialectExtensionSchemaSetter)dialect).supportsAlterSessionSetSchema();
		}
		return DialectExtensions.supportsAlterSessionSetSchema();
	}

	public static boolean supportsAlterSessionSetCatalog(Dialect dialect)
	{
		if (dialect instanceof DialectExtensionCatalogSetter)
		{
			return ((DialectExtensionCatalogSetter)dialect).supportsAlterSessionSetCatalog();
		}
		return DialectExtensions.supportsAlterSessionSetCatalog();
	}

	/**
	 * @return the statement that sets the schema of a connection, null when the dialect has none
	 */
	public String getSetSchemaSql(String schema)
	{
		// Unsupported dialects return null before any setter string is asked for.
		if (!supportsAlterSessionSetSchema(dialect)) return null;
		if (dialect instanceof DialectExtensionSchemaSetter)
		{
			return ((DialectExtensionSchemaSetter)dialect).getSessionSchemaSetterString(schema);
		}
		return DialectExtensions.getSessionSchemaSetterString(dialect, schema);
	}

	/**
	 * @return the statement that sets the catalog of a connection, null when the dialect has none
	 */
	public String getSetCatalogSql(String catalog)
	{
		if (!supportsAlterSessionSetCatalog(dialect)) return null;
		if (dialect instanceof DialectExtensionCatalogSetter)
		{
			return ((DialectExtensionCatalogSetter)dialect).getSessionCatalogSetterString(catalog);
		}
		return DialectExtensions.getSessionCatalogSetterString(dialect, catalog);
	}

	/*
	 * _____________________________________________________________ ddl
	 */

	private org.hibernate.mapping.Table createHibernateTable(Table table)
	{
		// Only the quoted SQL name is stored; catalog and schema are passed to each render call
		// instead.
		return new org.hibernate.mapping.Table(queryBuilder.quoteSqlName(table.getSQLName()));
	}

	private org.hibernate.mapping.Column createHibernateColumn(Column column, org.hibernate.mapping.Table table)
	{
		ColumnType type = column.getConfiguredColumnType();
		org.hibernate.mapping.Column hc = new org.hibernate.mapping.Column(queryBuilder.quoteSqlName(column.getSQLName()));
		hc.setSqlTypeCode(Integer.valueOf(type.getSqlType()));
		// Type index 0 is set alongside the explicit SQL type code.
		hc.setTypeIndex(0);
		// A CHAR column configured with length 0 is given length 500; every other type keeps its
		// configured length.
		if (type.getSqlType() == Types.CHAR && type.getLength() == 0)
		{
			// a char column without length gets a usable default length
			hc.setLength(500);
		}
		else
		{
			hc.setLength(type.getLength());
		}
		hc.setScale(type.getScale());
		// Precision is also taken from the length, so a numeric type with length 10 and scale 2
		// renders as precision 10, scale 2.
		hc.setPrecision(type.getLength());
		hc.setNullable(column.getAllowNull());
		hc.setDefaultValue(column.getDatabaseDefaultValue());
		// For a primary-key column with sequence type 2, a decimal or floating type is replaced by
		// an integer type. For example, length 12 gives BIGINT and length 9 gives INTEGER; other
		// SQL types are left unchanged.
		if (column.getRowIdentType() == Column.PK_COLUMN && column.getSequenceType() == 2)
		{
			// identity columns are integer columns
			switch (type.getSqlType())
			{
				case Types.NUMERIC :
				case Types.DECIMAL :
				case Types.FLOAT :
				case Types.REAL :
				case Types.DOUBLE :
					hc.setSqlTypeCode(Integer.valueOf(type.getLength() >= 10 ? Types.BIGINT : Types.INTEGER));
					break;
				default :
					break;
			}
		}
		// Created after the type code is final, so the value sees any integer replacement made
		// above.
		hc.setValue(queryBuilder.createColumnValue(table, hc));
		return hc;
	}

	public String getCreateTableSql(Table table)
	{
		org.hibernate.mapping.Table t = createHibernateTable(table);
		PrimaryKey pk = new PrimaryKey();
		pk.setTable(t);
		for (Column column : table.getRowIdentColumns())
		{
			if (column.getRowIdentType() == Column.PK_COLUMN)
			{
				pk.addColumn(createHibernateColumn(column, t));
				// Marking the table's identifier as generated by IdentityGenerator lets hibernate
				// render the identity clause, but only when the dialect has identity columns.
				if (column.getSequenceType() == 2 && dialect.supportsIdentityColumns())
				{
					SimpleValue identifierValue = new SimpleValue(null, t);
					identifierValue.setIdentifierGeneratorStrategy(org.hibernate.id.IdentityGenerator.class.getName());
					t.setIdentifierValue(identifierValue);
				}
			}
		}
		// A table with no primary-key columns is rendered without a primary key clause.
		if (pk.getColumnSpan() != 0)
		{
			t.setPrimaryKey(pk);
		}
		for (Column column : table.getColumns())
		{
			t.addColumn(createHibernateColumn(column, t));
		}
		// Catalog and schema come from the current configuration through getCatalog and getSchema.
		return t.sqlCreateString(dialect, mapping, getCatalog(), getSchema());
	}

	public String getDropTableSql(Table table)
	{
		return createHibernateTable(table).sqlDropString(dialect, getCatalog(), getSchema());
	}

	public String getAddColumnSql(Table table, Column column)
	{
		org.hibernate.mapping.Table t = createHibernateTable(table);
		return queryBuilder.getAddColumnSql(t, createHibernateColumn(column, t), mapping, getCatalog(), getSchema());
	}

	public String getDropColumnSql(Table table, Column column)
	{
		// Dialects without the drop-column extension throw instead of returning null.
		if (!(dialect instanceof DialectExtensionDropColumn))
		{
			throw new UnsupportedOperationException("Dropping a column is not supported by dialect " + dialect.getClass().getName());
		}
		org.hibernate.mapping.Table t = createHibernateTable(table);
		org.hibernate.mapping.Column c = createHibernateColumn(column, t);
		// Produces "alter table <qualified table> <dialect drop string> <quoted column>".
		return new StringBuilder("alter table ").append(t.getQualifiedName(dialect, getCatalog(), getSchema())).append(' ').append(
			((DialectExtensionDropColumn)dialect).getDropColumnString()).append(' ').append(c.getQuotedName(dialect)).toString();
	}

	public String getIndexDropSql(Table table, String indexName)
	{
		org.hibernate.mapping.Table t = createHibernateTable(table);
		// A dialect's own drop-index form is used when it has one; otherwise hibernate's generic
		// statement is used.
		if (dialect instanceof DialectExtensionDropIndex)
		{
			return ((DialectExtensionDropIndex)dialect).getDropIndexString(indexName, t.getQualifiedName(dialect, getCatalog(), getSchema()));
		}
		return Index.buildSqlDropIndexString(dialect, t, indexName, getCatalog(), getSchema());
	}

	public String getIndexCreateSql(Table table, String indexName, Column[] columns, boolean unique)
	{
		org.hibernate.mapping.Table t = createHibernateTable(table);
		// The order of the given columns is kept in the index definition.
		List<org.hibernate.mapping.Column> hibernateColumns = new ArrayList<org.hibernate.mapping.Column>(columns.length);
		for (Column column : columns)
		{
			hibernateColumns.add(createHibernateColumn(column, t));
		}
		return Index.buildSqlCreateIndexString(dialect, indexName, t, hibernateColumns.iterator(), unique, getCatalog(), getSchema());
	}

	/*
	 * _____________________________________________________________ sequences
	 */

	public boolean supportsDbSequences()
	{
		return dialect.supportsSequences();
	}

	public boolean supportsIdentitySequences()
	{
		return dialect.supportsIdentityColumns();
	}

	public boolean supportsTemporaryTables()
	{
		return dialect.supportsTemporaryTables();
	}

	/**
	 * @return the select of the next value of the sequence, null when the database has no sequences
	 */
	public String getSequenceSelectSql(String sequenceName)
	{
		if (!dialect.supportsSequences()) return null;
		return dialect.getSequenceNextValString(sequenceName);
	}

	/**
	 * @return the statements (one a line) that create the sequence, null when the database has no sequences
	 */
	public String getCreateSequenceString(String sequenceName)
	{
		if (!dialect.supportsSequences()) return null;
		// Dialects with pooled sequences get start value 1 and increment 1; others use the
		// dialect's default form.
		String[] statements = dialect.supportsPooledSequences() ? dialect.getCreateSequenceStrings(sequenceName, 1, 1)
			: dialect.getCreateSequenceStrings(sequenceName);
		StringBuilder sb = new StringBuilder();
		for (String statement : statements)
		{
			// Statements are joined with newlines and no trailing one, so two statements give
			// "s1\ns2".
			if (sb.length() > 0) sb.append('\n');
			sb.append(statement);
		}
		return sb.toString();
	}

	public String createSequenceSql(String sequenceName)
	{
		return getCreateSequenceString(sequenceName);
	}

	public boolean sequenceExists(String sequenceName, Connection connection) throws SQLException
	{
		// Reading the volatile field once into a local keeps a concurrent refreshSequences from
		// turning it null between the check and the use.
		DatabaseMetadata metadata = sequenceMetadata;
		if (metadata == null)
		{
			// Only the first call reads the metadata, through its connection; later calls use the
			// cache whatever connection they pass.
			metadata = new DatabaseMetadata(connection, dialect);
			sequenceMetadata = metadata;
		}
		return metadata.isSequence(sequenceName);
	}

	/**
	 * Forget the sequences read so far, the next check reads them again.
	 */
	public void refreshSequences()
	{
		sequenceMetadata = null;
	}

	/**
	 * @return the select of the last identity value inserted in the column, null when the database has no identity columns
	 */
	public String getColumnSequenceSql(Column column)
	{
		if (!dialect.supportsIdentityColumns()) return null;
		Table table = column.getTable();
		// The qualified name comes from the table's own catalog and schema, not from the server
		// configuration.
		String tableName = queryBuilder.getQualifiedTableName(new QueryTable(table.getSQLName(), table.getDataSource(), table.getCatalog(), table.getSchema()));
		org.hibernate.mapping.Column c = createHibernateColumn(column, new org.hibernate.mapping.Table(tableName));
		return dialect.getIdentitySelectString(tableName, c.getName(), column.getConfiguredColumnType().getSqlType());
	}

	/*
	 * _____________________________________________________________ exceptions
	 */

	/**
	 * Wrap a database exception for the clients.
	 */
	public DataException getDataException(SQLException e, String sql)
	{
		// Every database error is wrapped with the same code 100 and carries the failing SQL.
		return new DataException(100, e, sql);
	}

	public void dispose()
	{
		// Only the cached sequence metadata is cleared.
		sequenceMetadata = null;
	}

	/**
	 * The hibernate mapping the ddl of tables needs: only the identifier generators.
	 */
	private static class DdlMapping implements Mapping
	{
		/**
		 * The factory gets the dialect so that identifier generators are resolved for this
		 * database.
		 */
		private final DefaultIdentifierGeneratorFactory identifierGeneratorFactory = new DefaultIdentifierGeneratorFactory();

		DdlMapping(Dialect dialect)
		{
			identifierGeneratorFactory.setDialect(dialect);
		}

		public IdentifierGeneratorFactory getIdentifierGeneratorFactory()
		{
			return identifierGeneratorFactory;
		}

		/**
		 * No entities take part in rendering DDL, so the entity lookups all return null.
		 */
		public Type getIdentifierType(String entityName) throws MappingException
		{
			return null;
		}

		public String getIdentifierPropertyName(String entityName) throws MappingException
		{
			return null;
		}

		public Type getReferencedPropertyType(String entityName, String propertyName) throws MappingException
		{
			return null;
		}
	}
}
