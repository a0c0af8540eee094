/*
 * Turns the query model (selects, updates, inserts, deletes and custom SQL) into Hibernate dialect
 * SQL with bound parameter sets, returned in a QuerySet that holds prepare, main and cleanup
 * statements. createQuerySet picks a builder by query type; rendering methods write SQL into
 * buffers and put each value into a ParameterBinder as a numbered token, which createQueryString
 * swaps for JDBC parameters at the end. When joins or exists conditions need table aliases that
 * were not forced, a JoinRetryException aborts the build and createQuerySet runs it again with
 * aliases. Large value sets move into temporary tables whose create, fill and drop statements go
 * into the prepare and cleanup lists.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.base.query.BaseColumnType;
import com.pritalia.base.query.BaseQueryColumn;
import com.pritalia.base.query.BaseQueryTable;
import com.pritalia.base.query.IBaseSQLCondition;
import com.pritalia.j2db.dataprocessing.RowManager;
import com.pritalia.j2db.dataprocessing.ValueFactory;
import com.pritalia.j2db.dialect.extensions.ArithmeticOperation;
import com.pritalia.j2db.dialect.extensions.CastFromFunction;
import com.pritalia.j2db.dialect.extensions.DialectExtensionAggregates;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDataTypeLimits;
import com.pritalia.j2db.dialect.extensions.DialectExtensionDisallowFunctionsInInclause;
import com.pritalia.j2db.dialect.extensions.DialectExtensionIdentityInsert;
import com.pritalia.j2db.dialect.extensions.DialectExtensionLikeEscape;
import com.pritalia.j2db.dialect.extensions.DialectExtensionLikePatternExpressionOnly;
import com.pritalia.j2db.dialect.extensions.DialectExtensionOuterJoinMarker;
import com.pritalia.j2db.dialect.extensions.DialectExtensionQuoting;
import com.pritalia.j2db.dialect.extensions.DialectExtensionSupportConditionOrOrderOnBlobOrClob;
import com.pritalia.j2db.dialect.extensions.DialectExtensionSupportSubselectInJoin;
import com.pritalia.j2db.dialect.extensions.DialectExtensionTempTableSupport;
import com.pritalia.j2db.dialect.extensions.DialectExtensionUpdateWithAlias;
import com.pritalia.j2db.dialect.extensions.DialectExtensionUseDerivedTableForUpdate;
import com.pritalia.j2db.dialect.extensions.DialectExtensions;
import com.pritalia.j2db.dialect.extensions.IInterpretableFunction;
import com.pritalia.j2db.dialect.extensions.OuterJoinColumnMarker;
import com.pritalia.j2db.dialect.extensions.SQLAggregate;
import com.pritalia.j2db.persistence.QuerySet;
import com.pritalia.j2db.persistence.QueryString;
import com.pritalia.j2db.query.AndCondition;
import com.pritalia.j2db.query.AndOrCondition;
import com.pritalia.j2db.query.BooleanCondition;
import com.pritalia.j2db.query.ColumnType;
import com.pritalia.j2db.query.CompareCondition;
import com.pritalia.j2db.query.CustomCondition;
import com.pritalia.j2db.query.ExistsCondition;
import com.pritalia.j2db.query.IDynamicValue;
import com.pritalia.j2db.query.IQueryElement;
import com.pritalia.j2db.query.IQuerySelectValue;
import com.pritalia.j2db.query.IQuerySort;
import com.pritalia.j2db.query.ISQLCondition;
import com.pritalia.j2db.query.ISQLJoin;
import com.pritalia.j2db.query.ISQLQuery;
import com.pritalia.j2db.query.ISQLSelect;
import com.pritalia.j2db.query.OrCondition;
import com.pritalia.j2db.query.Placeholder;
import com.pritalia.j2db.query.QueryAggregate;
import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QueryColumnValue;
import com.pritalia.j2db.query.QueryCompositeJoin;
import com.pritalia.j2db.query.QueryCustomElement;
import com.pritalia.j2db.query.QueryCustomJoin;
import com.pritalia.j2db.query.QueryCustomSelect;
import com.pritalia.j2db.query.QueryCustomSort;
import com.pritalia.j2db.query.QueryCustomUpdate;
import com.pritalia.j2db.query.QueryDelete;
import com.pritalia.j2db.query.QueryFunction;
import com.pritalia.j2db.query.QueryFunction.QueryFunctionType;
import com.pritalia.j2db.query.QueryInsert;
import com.pritalia.j2db.query.QueryJoin;
import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.query.QuerySort;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.query.QueryUpdate;
import com.pritalia.j2db.query.SetCondition;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.keyword.SQLKeywords;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.ThreadSafe;

import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.dialect.function.VarArgsSQLFunction;
import org.hibernate.engine.Mapping;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.sql.Delete;
import org.hibernate.sql.Insert;
import org.hibernate.sql.JoinFragment;
import org.hibernate.sql.Update;
import org.hibernate.type.StandardBasicTypes;

/**
 * NOTE: this class is thread-safe.
 */
@ThreadSafe
@SuppressWarnings("nls")
public class SqlQueryBuilder
{
	/**
	 * Fallback SQL functions, keyed by QueryFunctionType name; renderValue uses them only when the
	 * dialect registers no function under that name. Filled once in the static block and only read
	 * afterwards, so class initialization publishes it to all threads.
	 */
	private static final Map<String, SQLFunction> genericFunctions;

	/**
	 * Suffix source for createTempName; getAndIncrement is atomic, so builders running on several
	 * threads never receive the same suffix within one class load.
	 */
	private static final AtomicLong tempNameCounter;

	public static final int DEFAULT_SELECT_IN_VALUE_COUNT_LIMIT = 200;

	/**
	 * Read by many rendering methods: zero selects the normal output, any other value switches
	 * them to alternate branches. It is shared by every builder and not synchronized.
	 */
	public static int traceMode;

	// string constants are stored encoded, they are decoded once when the class is loaded
	private static final String[] STRINGS;

	/**
	 * STRINGS must be filled before genericFunctions, because several function definitions below
	 * take their text from STRINGS entries.
	 */
	static
	{
		// Code refers to the decoded results only by index, so entries must keep their positions;
		// adding or removing one shifts every later index.
		String[] encoded = { //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "", "", "", "", //
		"", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			// Each entry is decoded exactly once here; afterwards STRINGS is only read.
			STRINGS[i] = decode(encoded[i]);
		}

		genericFunctions = new HashMap<String, SQLFunction>();
		genericFunctions.put(QueryFunctionType.distinct.name(), new StandardSQLFunction(STRINGS[62]));
		// Concatenation is a variable-argument function with no opening or closing text; the
		// arguments are joined by the separator held in STRINGS entry 65.
		genericFunctions.put(QueryFunctionType.concat.name(), new VarArgsSQLFunction(StandardBasicTypes.STRING, "", STRINGS[65], ""));
		genericFunctions.put(QueryFunctionType.castfrom.name(), new CastFromFunction());
		// Floor, round and ceil are declared with an INTEGER result type, so Hibernate reports
		// them as integers whatever the argument type.
		genericFunctions.put(QueryFunctionType.floor.name(), new StandardSQLFunction(STRINGS[64], StandardBasicTypes.INTEGER));
		genericFunctions.put(QueryFunctionType.round.name(), new StandardSQLFunction(STRINGS[63], StandardBasicTypes.INTEGER));
		genericFunctions.put(QueryFunctionType.ceil.name(), new StandardSQLFunction(STRINGS[66], StandardBasicTypes.INTEGER));
		genericFunctions.put(QueryFunctionType.plus.name(), new ArithmeticOperation(""));
		genericFunctions.put(QueryFunctionType.minus.name(), new ArithmeticOperation(""));
		genericFunctions.put(QueryFunctionType.multiply.name(), new ArithmeticOperation(""));
		genericFunctions.put(QueryFunctionType.divide.name(), new ArithmeticOperation(""));

		// Seeded with the current time in milliseconds modulo 10,000,000,000, so the first suffix
		// has at most ten digits; it then grows by one per temporary name.
		tempNameCounter = new AtomicLong(System.currentTimeMillis() % 10000000000L);
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, cycling through five keys;
	 * since XOR is its own inverse, applying the same keys again gives back the input.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// Position 7, for example, gives 7 % 5 = 2 and so takes the third key; positions 0, 5,
			// 10 and so on all share the first.
			switch (i % 5)
			{
				case 0 :
					key = 43;
					break;
				case 1 :
					key = 38;
					break;
				case 2 :
					key = 44;
					break;
				case 3 :
					key = 43;
					break;
				default :
					key = 81;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning makes equal decoded constants share one String instance.
		return new String(chars).intern();
	}


	/**
	 * internal modes used by subselect code to determine what parts of them query to build
	 */
	private static final int MODE_SELECT = 1;
	/**
	 * Modes are passed down through condition rendering: MODE_UPDATE and MODE_DELETE make
	 * oversized value sets register a temp-table join without writing inline SQL, and MODE_UPDATE
	 * also lets a dialect wrap compared subselects in a derived table.
	 */
	private static final int MODE_UPDATE = 2;
	private static final int MODE_INSERT = 3;
	private static final int MODE_DELETE = 4;


	private final Dialect dialect;
	/**
	 * Used by isTemporaryTableDdlIsolated only when the dialect has no opinion of its own.
	 */
	private final boolean tempTableIsolation;

	/**
	 * Default catalog and schema; getQualifiedTableName adds them to table names only when set and
	 * the dialect cannot switch them per session.
	 */
	private final String catalog;
	private final String schema;

	/**
	 * Number of distinct values a set condition may hold before it is moved to a temporary table;
	 * a negative value turns that off.
	 */
	private final int inValueCountLimit;

	/**
	 * Passed to every Hibernate function and aggregate render call and used for type resolution;
	 * built once per builder from the dialect.
	 */
	private final StubSessionFactory functionContext;


	public SqlQueryBuilder(Dialect dialect, String catalog, String schema, boolean tempTableIsolation, int maxValuesInClause)
	{
		this.dialect = dialect;
		this.catalog = catalog;
		this.schema = schema;
		this.tempTableIsolation = tempTableIsolation;
		this.functionContext = new StubSessionFactory(dialect);
		this.inValueCountLimit = maxValuesInClause;
	}

	/**
	 * Exposes the type resolver of the stub session factory, the same context functions are
	 * rendered with.
	 */
	org.hibernate.type.TypeResolver getTypeResolver()
	{
		return functionContext.getTypeResolver();
	}


	/**
	 * Create the sql representations for the select, update, insert or delete parts of the query
	 * 
	 * @param sql
	 * @param placeHolders
	 * @param start
	 * @param rowsToRetrieve
	 * @param overrideIndexes
	 * @param active
	 */
	public QuerySet createQuerySet(ISQLQuery sql, Map<IQueryElement, ISQLCondition> placeHolders, int start, int rowsToRetrieve, boolean overrideIndexes,
		boolean active)
	{
		final QuerySet querySet;
		try
		{
			// First attempt uses the caller's alias setting; a join or exists condition met
			// without forced aliases aborts it with JoinRetryException.
			querySet = buildQuerySet(sql, placeHolders, start, rowsToRetrieve, overrideIndexes, active);
		}
		catch (JoinRetryException e)
		{
			// When aliases were already forced, a retry could not change the outcome, so the
			// failure is wrapped and rethrown.
			if (overrideIndexes)
			{
				throw new RuntimeException(e);
			}
			// The second build forces table aliases; if it still asks for a retry, the exception
			// is wrapped and nothing more is attempted.
			try
			{
				// retry, using all aliases
				return buildQuerySet(sql, placeHolders, start, rowsToRetrieve, true, active);
			}
			catch (JoinRetryException e2)
			{
				throw new RuntimeException(e2);
			}
		}
		return querySet;
	}

	private QuerySet buildQuerySet(ISQLQuery sql, Map<IQueryElement, ISQLCondition> placeHolders, int start, int rowsToRetrieve, boolean overrideIndexes,
		boolean active) throws JoinRetryException
	{
		// Custom updates are returned before the placeholder copy and leftover check, so any
		// placeholder conditions passed with them are not checked.
		if (sql instanceof QueryCustomUpdate) return buildCustomUpdate((QueryCustomUpdate)sql);

		// don't modify passed in place holder map (clone it)
		if (placeHolders != null && placeHolders.size() != 0) placeHolders = new HashMap<IQueryElement, ISQLCondition>(placeHolders);
		else placeHolders = null;

		// Every builder below removes the placeholder entries it consumes from the copied map; the
		// copy keeps the caller's map intact across the retry.
		final QuerySet querySet;
		if (sql instanceof ISQLSelect) querySet = buildSelectQuerySet((ISQLSelect)sql, MODE_SELECT, placeHolders, start, rowsToRetrieve, overrideIndexes,
			active);
		else if (sql instanceof QueryUpdate) querySet = buildUpdateSet((QueryUpdate)sql, placeHolders, overrideIndexes);
		else if (sql instanceof QueryInsert) querySet = buildInsertSet((QueryInsert)sql, placeHolders);
		else if (sql instanceof QueryDelete) querySet = buildDeleteSet((QueryDelete)sql, placeHolders, overrideIndexes);
		else throw new IllegalArgumentException(STRINGS[0] + sql.getClass().getName());

		// Entries still left belong to elements that no builder reached, so the query and
		// placeholders do not match; this is logged and rejected rather than silently ignoring a
		// condition.
		if (placeHolders != null && placeHolders.size() > 0)
		{
			Debug.error(STRINGS[3] + sql + STRINGS[2] + placeHolders + STRINGS[4] + querySet);
			throw new IllegalStateException(STRINGS[1]);
		}

		return querySet;
	}

	private QuerySet buildSelectQuerySet(ISQLSelect sql, int mode, Map<IQueryElement, ISQLCondition> placeHolders, int start, int rowsToRetrieve,
		boolean overrideIndexes, boolean active)
	{
		final QuerySet querySet;
		// Standard selects are rendered from the model; custom selects keep their own SQL text
		// apart from null-argument rewriting.
		if (sql instanceof QuerySelect) querySet = buildSelectQuery((QuerySelect)sql, mode, placeHolders, overrideIndexes, active);
		else if (sql instanceof QueryCustomSelect) querySet = buildCustomSelect((QueryCustomSelect)sql);
		else throw new IllegalArgumentException(STRINGS[26] + sql.getClass().getName());

		// Duplicate outer parentheses are removed before the limit, because applyLimit can wrap
		// the SQL and add limit parameters, after which the text no longer starts and ends with
		// the duplicated parts.
		unwrapDuplicateParens(querySet.getSelect());
		applyLimit(querySet.getSelect(), start, rowsToRetrieve);

		return querySet;
	}

	private void unwrapDuplicateParens(QueryString query)
	{
		// determine if query was wrapped twice in parentheses
		String sql = query.getSql();
		// The prefix is everything up to and including the first '(' and the suffix everything
		// from the last ')'; a '(' at position 0 gives start 0 and is left alone.
		int start = sql.indexOf('(');
		int end = sql.lastIndexOf(')');
		if (start > 0 && end > start)
		{
			String prefix = sql.substring(0, start + 1);
			String suffix = sql.substring(end);
			// Example: "f(f(a))" has prefix "f(" and suffix ")", starts with "f(f(" and ends with
			// "))", so it becomes "f(a)", removing one layer.
			if (sql.startsWith(prefix + prefix) && sql.endsWith(suffix + suffix))
			{
				// seems to be parentheses added twice; count placeholders
				int start_ph = -1;
				// Counts '?' markers inside the prefix and the suffix; each copy of the prefix or
				// suffix binds that many parameters.
				int start_ph_num = 0;
				do
				{
					start_ph = prefix.indexOf('?', start_ph + 1);
					if (start_ph < 0) break;
					start_ph_num++;
				}
				while (true);

				int end_ph_num = 0;
				int end_ph = -1;
				do
				{
					end_ph = suffix.indexOf('?', end_ph + 1);
					if (end_ph < 0) break;
					end_ph_num++;
				}
				while (true);
				// Without markers in the duplicated parts only the SQL text changes; with markers,
				// the parameters of both copies must be equal in every parameter set, or the query
				// is left untouched.
				if (start_ph_num + end_ph_num > 0)
				{
					// if parameters are present, verify that the duplicated parts have the same parameters
					Object[][] parameters = query.getParameters();
					for (Object[] parameter : parameters)
					{
						for (int i = 0; i < start_ph_num; i++)
						{
							// A set too short to hold both copies means the markers do not line up
							// with the duplication, so nothing is changed.
							if (parameter.length < 2 * start_ph_num) return;
							Object item1 = parameter[i];
							Object item2 = parameter[start_ph_num + i];
							if (item1 != item2 && (item1 == null || !item1.equals(item2))) return;
						}

						for (int i = 0; i < end_ph_num; i++)
						{
							if (parameter.length < 2 * end_ph_num) return;
							Object item1 = parameter[parameter.length - 2 * end_ph_num + i];
							Object item2 = parameter[parameter.length - end_ph_num + i];
							if (item1 != item2 && (item1 == null || !item1.equals(item2))) return;
						}

					}

					// reduce number of parameters
					Object[][] newParameters = new Object[parameters.length][];
					// Drops the first start_ph_num and the last end_ph_num values of each set,
					// which belong to the outer copy. Example: a set [a, a, x, b, b] with one
					// marker in each part becomes [a, x, b].
					for (int i = 0; i < parameters.length; i++)
					{
						newParameters[i] = new Object[parameters[i].length - (start_ph_num + end_ph_num)];
						System.arraycopy(parameters[i], start_ph_num, newParameters[i], 0, parameters[i].length - (start_ph_num + end_ph_num));
					}
					ColumnType[] typeInfo = query.getTypeInfo();
					ColumnType[] newTypes;
					// Type info is trimmed only when its length equals the number of parameter
					// sets; otherwise the array is kept as it is.
					if (typeInfo == null || typeInfo.length != parameters.length)
					{
						newTypes = typeInfo;
					}
					else
					{
						newTypes = new ColumnType[typeInfo.length - (start_ph_num + end_ph_num)];
						System.arraycopy(typeInfo, start_ph_num, newTypes, 0, typeInfo.length - (start_ph_num + end_ph_num));
					}
					query.setParametersAndTypeInfo(newParameters, newTypes);
				}

				// Keeps the text between the first '(' and the last ')', exactly one wrapping
				// layer less.
				query.setSql(sql.substring(start + 1, end));
			}
		}
	}

	/**
	 * Add clause for selecting only a part of the complete recordset. Syntax depends on used database.
	 * 
	 * @param query
	 * @param startRow offset for first row to retrieve
	 * @param rowsToRetrieve number of rows to retrieve
	 */
	private void applyLimit(QueryString query, int startRow, int rowsToRetrieve)
	{
		// Limiting is written into the SQL only when a limit is asked for (rowsToRetrieve not
		// negative) and the dialect supports it; otherwise the start and count are stored on the
		// QueryString.
		if (rowsToRetrieve >= 0 && dialect.supportsLimit())
		{
			query.setLimitApplied(true);
			// if server supports limiting
			int rowCount;
			// With offset support, rowsToRetrieve is handled as an end row: start 10 and
			// rowsToRetrieve 30 give a rowCount of 20. Dialects that take a maximum get
			// rowsToRetrieve unchanged.
			if (dialect.supportsLimitOffset() && !dialect.useMaxForLimit())
			{
				rowCount = rowsToRetrieve - startRow;
			}
			else
			{
				rowCount = rowsToRetrieve;
			}

			// An offset dialect skips the leading rows itself, so the QueryString records start 0;
			// other dialects get a limit from row 0 and the start row is kept on the QueryString
			// instead.
			if (dialect.supportsLimitOffset())
			{
				query.setStartRow(0);
				query.setRowsToRetrieve(rowsToRetrieve - startRow);
				query.setSql(dialect.getLimitString(query.getSql(), startRow, rowCount));
				if (traceMode != 0)
				{
					query.setStartRow(startRow);
					query.setRowsToRetrieve(rowsToRetrieve);
					query.setSql(dialect.getLimitString(query.getSql(), 0, rowCount));
				}
			}
			else
			{
				query.setStartRow(startRow);
				query.setRowsToRetrieve(rowsToRetrieve);
				query.setSql(dialect.getLimitString(query.getSql(), 0, rowCount));
			}

			// Dialects with a fixed limit have the numbers written into the SQL text by
			// getLimitString, so no parameters are bound.
			if (!dialect.supportsVariableLimit())
			{
				return;
			}

			// dialect uses variable limit, add the limit parameters
			Object[] parameters;
			// Offset and count are both bound only when the offset is positive; otherwise the
			// single count parameter suffices.
			if (dialect.supportsLimitOffset() && startRow > 0)
			{
				// Reverse-order dialects bind the count before the offset and return here, so the
				// normal order below is not also added.
				if (dialect.bindLimitParametersInReverseOrder())
				{
					parameters = new Object[] { rowCount, startRow };

					if (traceMode == 0)
					{
						Object[][] allParameters = query.getParameters();
						Object[] firstSet = allParameters[0];
						// Limit parameters go at the front or the end of the first parameter set,
						// as the dialect binds them first or last; a null first set counts as
						// empty.
						int insertIndex = dialect.bindLimitParametersFirst() ? 0 : firstSet == null ? 0 : firstSet.length;
						query.addParameters(new Object[][] { parameters }, null, insertIndex);
						return;
					}
				}
				parameters = new Object[] { startRow, rowCount };
				if (traceMode != 0) parameters = new Object[] { rowCount };
			}
			else
			{
				parameters = new Object[] { rowCount };
			}

			Object[][] allParameters = query.getParameters();
			Object[] firstSet = allParameters[0];
			int insertIndex = dialect.bindLimitParametersFirst() ? 0 : firstSet == null ? 0 : firstSet.length;
			query.addParameters(new Object[][] { parameters }, null, insertIndex);
		}
		else
		{
			// Without SQL limiting the bounds are stored on the QueryString, and limitApplied is
			// true only when no limit was requested, since there is then nothing left to apply.
			query.setRowsToRetrieve(rowsToRetrieve);
			query.setStartRow(startRow);
			// not supported/not used
			query.setLimitApplied(rowsToRetrieve < 0);
		}
	}


	/**
	 * Create QuerySet for (standard) select query
	 * 
	 * @param sql
	 * @param mode
	 * @param placeHolders
	 * @param overrideIndexes
	 * @param active
	 */
	private QuerySet buildSelectQuery(QuerySelect sql, int mode, Map<IQueryElement, ISQLCondition> placeHolders, boolean overrideIndexes, boolean active)
	{
		// Aliases are gathered before rendering, so every column reference of the same table
		// resolves to the same alias.
		Map<BaseQueryTable, String> queryAliases = collectTableAliases(sql);
		// always use table aliases when more than one table is involved
		overrideIndexes = overrideIndexes || (queryAliases.size() > 1);

		// One binder serves the whole select, including where, having, joins and subselects, so
		// token numbers are unique across all clauses.
		ParameterBinder placeHoldersForValues = new ParameterBinder(null);

		StringBuffer stmt = new StringBuffer();

		// Collects regex and replacement pairs registered during rendering; applyFixes runs them
		// on the final text in registration order.
		List<String[]> fixes = new ArrayList<String[]>();

		QuerySet querySet = appendSelect(stmt, sql, mode, placeHolders, placeHoldersForValues, overrideIndexes, active, fixes, queryAliases);

		String sqlString = stmt.toString();
		sqlString = applyFixes(fixes, sqlString);

		// perform lock if required
		if (sql.getLockMode() != 0)
		{
			// Locks are applied to the main table only, through its alias, which is forced here so
			// Hibernate can address it.
			String alias = getTableAlias(sql.getTable(), true, queryAliases);
			Map<String, String[]> aliasedLockColumns = new HashMap<String, String[]>(1);
			LockMode lockMode = getHibernateLockMode(sql.getLockMode());
			LockOptions lockOptions = new LockOptions(lockMode);
			lockOptions.setAliasSpecificLockMode(alias, lockMode);
			List<String> lockColumns = new ArrayList<String>();
			// Lock columns are the selected columns of the main table, by alias when they have
			// one, else by name; columns of joined tables are skipped.
			for (IQuerySelectValue column : sql.getColumns())
			{
				BaseQueryColumn queryColumn = column.getColumn();
				if (queryColumn != null && sql.getTable().equals(queryColumn.getTable())) lockColumns.add(queryColumn.getAlias() == null
					? queryColumn.getName() : queryColumn.getAlias());
			}
			String[] lockColumnsArray = new String[lockColumns.size()];
			lockColumnsArray = lockColumns.toArray(lockColumnsArray);
			aliasedLockColumns.put(alias, lockColumnsArray);
			sqlString = dialect.applyLocksToSql(sqlString, lockOptions, aliasedLockColumns);
		}

		// The lock text is applied before createQueryString, so the value tokens are swapped for
		// JDBC parameters in the final SQL.
		querySet.setSelect(createQueryString(sqlString, false, placeHoldersForValues));
		return querySet;
	}

	/**
	 * Creates a map of table aliases, tables without a specified alias get an alias derived from the table name (at most 30 characters).
	 * 
	 * @param query the query to gather from
	 * @return an alias (Map<BaseQueryTable,String>)
	 */
	private Map<BaseQueryTable, String> collectTableAliases(ISQLQuery query)
	{
		// Walks the whole query tree with TableAliasCollector, which fills tableReferences with
		// the tables it finds.
		Map<BaseQueryTable, Set<BaseQueryTable>> tableReferences = new HashMap<BaseQueryTable, Set<BaseQueryTable>>();
		IVisitor visitor = new TableAliasCollector(this, tableReferences);
		visitor.visit(query);
		// The root is visited first and then the visitor is passed through the rest of the tree by
		// acceptVisitor.
		query.acceptVisitor(visitor);

		List<BaseQueryTable> needAliases = null;
		// in first pass, maintain all the aliases we already have
		Map<BaseQueryTable, String> aliases = new HashMap<BaseQueryTable, String>();
		Set<String> usedAliases = new HashSet<String>();
		// First pass: explicit aliases are kept as given and reserved, even if two tables carry
		// the same one, so generated aliases cannot clash with them.
		for (Map.Entry<BaseQueryTable, Set<BaseQueryTable>> entry : tableReferences.entrySet())
		{
			for (BaseQueryTable table : entry.getValue())
			{
				// Tables whose alias was generated are collected to receive a new one derived from
				// the table name in the second pass.
				if (!table.isAliasGenerated())
				{
					aliases.put(table, table.getAlias());
					usedAliases.add(table.getAlias());
				}
				else
				{
					if (needAliases == null) needAliases = new ArrayList<BaseQueryTable>();
					needAliases.add(table);
				}
			}
		}

		// in second pass, create aliases for tables that have none
		if (needAliases != null)
		{
			// sort the list
			if (needAliases.size() > 1) Collections.sort(needAliases, new AliasComparator(this));
			// map aliases to tables
			for (BaseQueryTable table : needAliases)
			{
				// Sorting first keeps the assignment deterministic: the same query always maps the
				// same tables to the same aliases, so the generated SQL text is stable.
				String alias = shrinkString(table.getName(), 30);
				int counter = 1;
				while (true)
				{
					// An alias already taken gets a counter appended: with "orders" reserved, the
					// next table named orders becomes "orders1", then "orders2".
					if (usedAliases.add(alias))
					{
						aliases.put(table, alias);
						break;
					}
					// Shrinking is applied after adding the counter, so a long name keeps its
					// counter digits at the end while letters from the middle are removed.
					alias = shrinkString(table.getName() + counter++, 30);
				}
			}
		}
		return aliases;
	}

	private QuerySet appendSelect(StringBuffer stmt, QuerySelect sql, int mode, Map<IQueryElement, ISQLCondition> placeHolders,
		ParameterBinder placeHoldersForValues, boolean overrideIndexes, boolean active, List<String[]> fixes, Map<BaseQueryTable, String> aliases)
	{
		// Builds the select with Hibernate's QuerySelect; the returned QuerySet collects prepare
		// and cleanup statements from temp tables and subselects met while rendering.
		QuerySet querySet = new QuerySet();
		org.hibernate.sql.QuerySelect selectStatement = new org.hibernate.sql.QuerySelect(dialect);

		JoinFragment joinFragment = selectStatement.getJoinFragment();

		List< ? extends ISQLJoin> joins = sql.getJoins();
		if (joins != null)
		{
			// Custom joins are added first as cross joins with no alias, so their foreign tables
			// stand in the from clause before the main table.
			for (ISQLJoin join : joins)
			{
				// custom joins are added as cross joins
				if (join instanceof QueryCustomJoin) joinFragment.addCrossJoin(((QueryCustomJoin)join).getForeignTables(), "");
			}
		}

		// add tables
		joinFragment.addCrossJoin(getQualifiedTableName(sql.getTable()), getTableAlias(sql.getTable(), overrideIndexes, aliases));

		// set distinct
		selectStatement.setDistinct(sql.isDistinct());

		// Add select column expressions
		for (IQuerySelectValue column : sql.getColumns())
		{
			// Select columns are rendered with the caller's active flag, and each gets its column
			// alias appended by getAlias.
			selectStatement.addSelectColumn(
				renderValue(querySet, column, placeHolders, overrideIndexes, active, null, null, placeHoldersForValues, null, false, aliases), getAlias(column));
		}

		// add placeholder conditions as if they were part of the where clause
		ISQLCondition condition = placeHolders == null ? null : placeHolders.remove(sql);
		// The placeholder condition registered for this select is removed from the map and joined
		// to the where condition; removal is what lets buildQuerySet's leftover check pass.
		condition = AndCondition.and(sql.getWhere(), condition);

		// Create where condition, gathering joins and deferred conditions
		List<ISQLJoin> subJoins = new ArrayList<ISQLJoin>();
		// Conditions can add joins (temporary tables) to subJoins, and join conditions that must
		// move to the where clause land in deferredConditions; both are handled after where and
		// having.
		AndCondition deferredConditions = new AndCondition();
		if (condition != null)
		{
			StringBuffer tmpBuffer = new StringBuffer();

			QuerySet whereSet = appendCondition(tmpBuffer, condition, mode, placeHolders, overrideIndexes, false, null, null, placeHoldersForValues, subJoins,
				deferredConditions, fixes, aliases);
			querySet.addQuerySet(whereSet);
			// Hibernate puts prepended conditions in front of any existing where text.
			if (tmpBuffer.length() > 0) selectStatement.prependWhereConditions(tmpBuffer.toString());
		}
		// Having is rendered like the where clause and shares the same subJoins and deferred
		// conditions.
		AndCondition having = sql.getHaving();
		if (having != null)
		{
			StringBuffer tmpBuffer = new StringBuffer();
			QuerySet whereSet = appendCondition(tmpBuffer, having, mode, placeHolders, overrideIndexes, false, (OuterJoinColumnMarker)null,
				(Set<BaseQueryTable>)null, placeHoldersForValues, subJoins, deferredConditions, fixes, aliases);
			querySet.addQuerySet(whereSet);
			if (tmpBuffer.length() > 0)
			{
				List<String> havingTokens = new ArrayList<String>(1);
				havingTokens.add(tmpBuffer.toString());
				selectStatement.setHavingTokens(havingTokens.iterator());
			}
		}

		// add the joins of the query and the joins gathered from the conditions
		for (int i = 0; i < 2; i++)
		{
			// Pass 0 handles the query's own joins, pass 1 the joins gathered while rendering
			// where and having.
			List<ISQLJoin> pieceJoins = (i == 0) ? (List<ISQLJoin>)sql.getJoins() : subJoins;

			if (pieceJoins == null || pieceJoins.size() <= 0)
			{
				continue;
			}

			// Joined queries need table aliases; throwing here aborts the build, and
			// createQuerySet rebuilds everything with aliases forced.
			if (overrideIndexes == false)
			{
				// joins need table aliases - retry building the whole set
				throw new JoinRetryException(null);
			}

			// order joins so that the primary table of each join is already present
			Set<BaseQueryTable> doneTables = new HashSet<BaseQueryTable>(pieceJoins.size() + 1);
			// The main table counts as present, so joins starting from it are placed first.
			doneTables.add(sql.getTable());
			pieceJoins = orderJoins(doneTables, pieceJoins, sql);

			// chain joins in from clause
			for (ISQLJoin join : pieceJoins)
			{
				if (join instanceof QueryJoin)
				{
					QueryJoin qjoin = (QueryJoin)join;

					AndCondition andConditions = qjoin.getCondition();
					final OuterJoinColumnMarker outerJoinColumnMarker;
					Set<BaseQueryTable> markerTableSet = null;
					// For dialects with outer join markers, the join type picks the tables whose
					// columns get the marker: type 1 marks the foreign table, type 2 the primary,
					// type 3 both; any other type marks none.
					if (dialect instanceof DialectExtensionOuterJoinMarker)
					{
						DialectExtensionOuterJoinMarker dialectExtension = (DialectExtensionOuterJoinMarker)dialect;
						outerJoinColumnMarker = dialectExtension.getOuterJoinColumnMarker();
						switch (qjoin.getJoinType())
						{
							case 1 :
								markerTableSet = new HashSet<BaseQueryTable>();
								markerTableSet.add(qjoin.getForeignTable());
								break;
							case 2 :
								markerTableSet = new HashSet<BaseQueryTable>();
								markerTableSet.add(qjoin.getPrimaryTable());
								break;
							case 3 :
								markerTableSet = new HashSet<BaseQueryTable>();
								markerTableSet.add(qjoin.getPrimaryTable());
								markerTableSet.add(qjoin.getForeignTable());
								break;
						}
					}
					else outerJoinColumnMarker = null;

					List<ISQLCondition> conditions = andConditions.getConditions();
					List<String> primaryCols = new ArrayList<String>();
					List<String> foreignColumns = new ArrayList<String>();
					List<ISQLCondition> remainderConditions = new ArrayList<ISQLCondition>();

					// A placeholder condition attached to this join is consumed here and joins the
					// join's other conditions.
					ISQLCondition additionalConditions = (placeHolders == null) ? null : placeHolders.remove(join);
					if (additionalConditions != null)
					{
						// If the dialect does not support subselect in joins, move all conditions that use subselects to the where condition
						boolean containsSubselect[] = new boolean[1];
						// SelectDetector sets containsSubselect[0] when the condition holds a
						// subselect; it runs only for dialects that refuse subselects in joins, so
						// for others the flag stays false.
						if ((dialect instanceof DialectExtensionSupportSubselectInJoin) &&
							!((DialectExtensionSupportSubselectInJoin)dialect).supportsSubselectInJoin())
						{
							additionalConditions.acceptVisitor(new SelectDetector(this, containsSubselect));
						}
						if (containsSubselect[0])
						{
							// Moving a condition of a join type other than 0 into the where clause
							// can drop rows the join would have kept, so a warning is logged.
							if (qjoin.getJoinType() != 0)
							{
								// Deferring a conditional join may change the result set.
								Debug.warn(STRINGS[40]);
							}
							// must add placeholders to where, not join
							deferredConditions.addCondition(additionalConditions);
							if (traceMode != 0) remainderConditions.add(additionalConditions);
						}
						else
						{
							remainderConditions.add(additionalConditions);
						}
					}

					// Only CompareConditions with operator 0 whose operands are both columns
					// become column pairs for Hibernate's join; everything else is passed on as
					// extra join text.
					for (ISQLCondition condition2 : conditions)
					{
						// propagate conditions that are not single column comparisons
						if (!(condition2 instanceof CompareCondition && ((CompareCondition)condition2).getOperator() == 0 &&
							((CompareCondition)condition2).getOperand1() instanceof BaseQueryColumn &&
							((CompareCondition)condition2).getOperand2() instanceof BaseQueryColumn))
						{
							remainderConditions.add(condition2);
							continue;
						}

						// A column comparison becomes a pair only when one side belongs to the
						// joined table; if neither does, it stays as extra text.
						CompareCondition compareCondition = (CompareCondition)condition2;
						BaseQueryColumn primary;
						BaseQueryColumn foreign;

						// only conditions with one column of the joined (foreign) table are allowed; propagate in rest of conditions otherwise
						if (((QueryColumn)compareCondition.getOperand1()).getTable().equals(qjoin.getForeignTable()))
						{
							foreign = (QueryColumn)compareCondition.getOperand1();
							primary = (QueryColumn)compareCondition.getOperand2();
						}
						else if (((QueryColumn)compareCondition.getOperand2()).getTable().equals(qjoin.getForeignTable()))
						{
							primary = (QueryColumn)compareCondition.getOperand1();
							foreign = (QueryColumn)compareCondition.getOperand2();
						}
						else
						{
							// Comparisons between two other tables cannot be expressed as a key
							// pair of this join.
							remainderConditions.add(condition2);
							continue;
						}

						// only the column name of the joined table is needed here
						String primaryCol = renderValue(querySet, foreign, placeHolders, true, true, outerJoinColumnMarker, markerTableSet,
							placeHoldersForValues, null, false, aliases);
						// Hibernate's addJoin qualifies these names with the join alias itself, so
						// only the part after the first '.' is kept: "o.id" becomes "id".
						primaryCol = primaryCol.substring(primaryCol.indexOf('.') + 1);
						primaryCols.add(primaryCol);

						// The other side is rendered fully qualified, because Hibernate writes it
						// as given.
						String foreignCol = renderValue(querySet, primary, placeHolders, overrideIndexes, true, outerJoinColumnMarker, markerTableSet,
							placeHoldersForValues, null, false, aliases);
						foreignColumns.add(foreignCol);
					}

					// register a fix for the generated sql when the join has no column comparisons, only other conditions
					if (foreignColumns.size() == 0 && remainderConditions.size() > 0)
					{
						// With no column pairs the join's ON text comes only from the extra
						// conditions; the registered replacement pair adjusts the text Hibernate
						// produces in that case.
						fixes.add(new String[] { STRINGS[37], STRINGS[34] });
					}

					// now use the primary and foreign columns and leftover conditions to build join fragment
					String additionalJoinConditions = null;
					// Extra conditions are parenthesized only when column pairs precede them;
					// their new joins and deferred conditions go into the same shared lists.
					if (remainderConditions.size() > 0)
					{
						additionalJoinConditions = conditionToSql(new AndCondition(remainderConditions), mode, placeHolders, true, foreignColumns.size() > 0,
							outerJoinColumnMarker, markerTableSet, placeHoldersForValues, subJoins, deferredConditions, fixes, aliases);
					}

					// The join type is converted to Hibernate's constant; an unknown type throws
					// there, naming the join.
					joinFragment.addJoin(getQualifiedTableName(qjoin.getForeignTable()), getTableAlias(qjoin.getForeignTable(), true, aliases), foreignColumns
						.toArray(new String[foreignColumns.size()]), primaryCols.toArray(new String[primaryCols.size()]),
						getHibernateJoinType(qjoin.getJoinType(), qjoin.getName()), additionalJoinConditions);
				}
				else if (!(join instanceof QueryCustomJoin))
				{
					// Custom joins were already added as cross joins at the start, so only other
					// join kinds are rejected.
					throw new IllegalArgumentException(STRINGS[39] + join.getClass());
				}
			}
		}

		// add deferred conditions
		if (deferredConditions.getConditions().size() > 0)
		{
			// Deferred conditions are rendered with no placeholder map and no join list, after
			// every join has been added.
			StringBuffer tmpBuffer = new StringBuffer();
			QuerySet deferredSet = appendCondition(tmpBuffer, deferredConditions, mode, null, overrideIndexes, false, null, null, placeHoldersForValues, null,
				null, fixes, aliases);
			querySet.addQuerySet(deferredSet);
			// Prepending places these deferred conditions before the where text added earlier.
			if (tmpBuffer.length() > 0) selectStatement.prependWhereConditions(tmpBuffer.toString());
		}

		// Order by clause, each column is sorted on only once
		List< ? extends IQuerySort> sorts = sql.getSorts();
		// Tracks columns already sorted on; a second sort on the same column adds nothing to the
		// SQL and is only logged.
		Set<IQuerySelectValue> sortColumns = new HashSet<IQuerySelectValue>();
		for (int i = 0; sorts != null && i < sorts.size(); i++)
		{
			IQuerySort sort = sorts.get(i);
			if (sort instanceof QuerySort)
			{
				QuerySort querySort = (QuerySort)sort;
				IQuerySelectValue column = querySort.getColumn();
				// Other QuerySort columns, such as literal values, are skipped without a message.
				if (column instanceof QueryColumn || column instanceof QueryAggregate || column instanceof QueryFunction)
				{
					if (sortColumns.add(column))
					{
						StringBuffer orderBy = new StringBuffer();
						orderBy.append(renderValue(querySet, column, placeHolders, overrideIndexes, true, null, null, placeHoldersForValues, null, false,
							aliases));
						orderBy.append(querySort.isAscending() ? STRINGS[33] : STRINGS[35]);
						selectStatement.addOrderBy(orderBy.toString());
					}
					else
					{
						Debug.log(STRINGS[38] + column);
					}
				}
			}
			else if (sort instanceof QueryCustomSort)
			{
				// Custom sorts are added as raw text, with no check for duplicates.
				selectStatement.addOrderBy(((QueryCustomSort)sort).getSort());
			}
			else
			{
				throw new IllegalArgumentException(STRINGS[36] + sort.getClass());
			}
		}

		// Group by clause
		List< ? extends IQuerySelectValue> groupBy = sql.getGroupBy();
		if (groupBy != null)
		{
			Iterator< ? extends IQuerySelectValue> groupByIterator = groupBy.iterator();
			// Group-by values are rendered through an iterator, which Hibernate consumes inside
			// toQueryString; their tokens still land correctly because each token carries its own
			// binder number.
			selectStatement.setGroupByTokens(new QueryStringIterator(this, groupByIterator, querySet, placeHolders, overrideIndexes, placeHoldersForValues,
				aliases));
		}

		// Build String from from fragment, where and group by clauses
		String frombuffer = selectStatement.toQueryString();
		// Placeholder tokens are still in the text; createQueryString swaps them after the caller
		// adds any lock text.
		stmt.append(frombuffer);

		return querySet;
	}

	/**
	 * Returns the quoted form of the table name, prefixed with the schema and catalog when these are configured and cannot be set on the session.
	 * 
	 * @param table Table name.
	 * @return Quoted table name, in the form "quote(catalog).quote(schema).table" where catalog and schema are optional.
	 */
	public String getQualifiedTableName(BaseQueryTable table)
	{
		String catalogName = table.getCatalogName();
		String schemaName = table.getSchemaName();

		// The catalog prefix appears only when the builder has a non-empty catalog, the table
		// names one, and the dialect cannot set the catalog per session.
		if (this.catalog == null || this.catalog.length() == 0 || (catalogName != null && DbLayer.supportsAlterSessionSetCatalog(dialect)))
		{
			// no default catalog or dialect has catalog set method.
			catalogName = null;
		}
		// The same rule holds for the schema: builder schema non-empty, table schema present, and
		// no per-session schema setting in the dialect.
		if (this.schema == null || this.schema.length() == 0 || (schemaName != null && DbLayer.supportsAlterSessionSetSchema(dialect)))
		{
			// no default schema or dialect has schema set method.
			schemaName = null;
		}

		// The table name is quoted only when the table says so, while catalog and schema names
		// below go through quoteSqlName, which quotes only keywords and invalid identifiers.
		String realTableName = table.needsQuoting() ? quoteSqlName(table.getName()) : table.getName();
		if (catalogName == null)
		{
			if (schemaName == null) return realTableName;
			return quoteSqlName(schemaName) + '.' + realTableName;
		}

		// Example: table "orders" with schema "sales" and no catalog gives "sales.orders"; with
		// catalog "db" as well it gives "db.sales.orders".
		return quoteSqlName(catalogName) + '.' + (schemaName == null ? "" : (quoteSqlName(schemaName) + '.')) + realTableName;
	}

	/**
	 * Quotes a string if the string is reserved or not a valid identifier.
	 * 
	 * @param name
	 * @return quoted name
	 */
	public String quoteSqlName(String name)
	{
		// A dialect quoting extension takes precedence; a null from it falls back to the keyword
		// and identifier check.
		if (dialect instanceof DialectExtensionQuoting)
		{
			String quoted = ((DialectExtensionQuoting)dialect).quoteIdentifier(name);
			if (quoted != null) return quoted;
		}
		// Plain names that are neither keywords nor invalid are returned unchanged.
		if (!SQLKeywords.checkIfKeyword(name) && isValidSQLIdentifier(name))
		{
			return name;
		}
		else
		{
			// Other names are wrapped in the dialect's open and close quote characters.
			StringBuilder buf = new StringBuilder(name.length() + 2);
			buf.append(dialect.openQuote());
			buf.append(name);
			buf.append(dialect.closeQuote());
			return buf.toString();
		}
	}

	public static boolean isValidSQLIdentifier(String string)
	{
		char[] c = string.toCharArray();
		// An empty name is never valid, so quoteSqlName always quotes it.
		if (c.length == 0) return false;

		// Uses Java identifier rules: "1abc" is rejected at the first character, while "a$b"
		// passes because '$' is a Java identifier part.
		if (!Character.isJavaIdentifierStart(c[0])) return false;

		// names starting with an underscore are not accepted
		if (c[0] == '_') return false;

		for (char element : c)
		{
			if (!Character.isJavaIdentifierPart(element)) return false;
		}

		return true;
	}

	/**
	 * Reorders the joins so that each join comes after the join that introduces its primary table.
	 * 
	 * @param doneTables tables already present
	 * @param joins
	 * @param query
	 */
	private List<ISQLJoin> orderJoins(Set<BaseQueryTable> doneTables, List<ISQLJoin> joins, ISQLQuery query)
	{
		// Flattens composite joins and places them so each join's primary table is present before
		// it; doneTables is changed in place.
		if (joins == null) return joins;
		// Lists with fewer than two joins need no ordering and are returned flattened.
		List<ISQLJoin> rawJoins = QueryCompositeJoin.flatten(joins);
		if (rawJoins.size() < 2) return rawJoins;

		List<ISQLJoin> resultJoins = new ArrayList<ISQLJoin>();
		List<ISQLJoin> remainingJoins = new ArrayList<ISQLJoin>();
		for (ISQLJoin join : rawJoins)
		{
			// One pass keeps every join whose primary table is already present and marks its
			// foreign table present; custom joins add no table.
			if (doneTables.contains(join.getPrimaryTable()))
			{
				resultJoins.add(join);
				if (join instanceof QueryJoin)
				{
					doneTables.add(((QueryJoin)join).getForeignTable());
				}
			}
			else remainingJoins.add(join);
		}

		// A pass that places nothing would recurse forever, so a join that cannot connect to the
		// known tables is an error.
		if (resultJoins.size() == 0)
		{
			throw new IllegalStateException(STRINGS[17] + query);
		}

		// Recurses on the remainder. Example: [B->C, A->B] with A present places A->B in the first
		// pass (B->C was checked while B was still missing) and B->C in the second.
		resultJoins.addAll(orderJoins(doneTables, remainingJoins, query));

		return resultJoins;
	}


	/**
	 * Build QuerySet for custom query
	 * 
	 * @param sql
	 */
	private QuerySet buildCustomSelect(QueryCustomSelect sql)
	{
		QuerySet querySet = new QuerySet();

		// Null arguments are removed or rewritten before the SQL is stored; the remaining
		// arguments form one parameter set.
		QueryCustomElement customSQL = removeNullArgs(sql);

		querySet.setSelect(new QueryString(customSQL.getSql(), new Object[][] { customSQL.getArgs() }, false));

		return querySet;
	}

	/**
	 * Build QuerySet for custom update query
	 * 
	 * @param sql
	 */
	private QuerySet buildCustomUpdate(QueryCustomUpdate sql)
	{
		QuerySet querySet = new QuerySet();

		// Same handling as buildCustomSelect, stored as the update statement.
		QueryCustomElement customSQL = removeNullArgs(sql);

		querySet.setUpdate(new QueryString(customSQL.getSql(), new Object[][] { customSQL.getArgs() }, false));

		return querySet;
	}

	private QueryCustomElement removeNullArgs(QueryCustomElement element)
	{
		// Without arguments there is nothing to rewrite, so the element is returned unchanged.
		Object[] args = element.getArgs();
		if (args == null) return element;

		// rewrite the sql for null values
		String sql = element.getSql();

		boolean lowered = false;

		List<Object> paramsNoNull = new ArrayList<Object>();
		int count = 0;
		// count is the index of the current argument among the markers still in the SQL; arguments
		// whose marker is rewritten away do not advance it.
		for (Object arg : args)
		{
			if (isNullValue(arg))
			{
				if (!lowered)
				{
					// normalize the sql once
					sql = beautifySQL(sql);
					lowered = true;
				}

				// Example: args [5, null, 7]; 5 is bound at index 0, the null at index 1 is
				// rewritten out of the SQL, so 7 moves into index 1 and is bound there.
				String actual = alterSQLForNULL(sql, count);

				// An unchanged SQL means the marker could not be rewritten, so the null is bound
				// as a normal parameter.
				if (actual.equals(sql))
				{
					// could not be altered, bind the null parameter
					count++;
					paramsNoNull.add(arg);
				}
				sql = actual;
			}
			else
			{
				count++;
				paramsNoNull.add(arg);
			}
		}
		// If nothing was dropped the original element is returned, and any normalized SQL text is
		// discarded.
		if (paramsNoNull.size() == args.length) return element;

		return new QueryCustomElement(sql, paramsNoNull.toArray());
	}

	/*
	 * _____________________________________________________________ Helper methods to use/convert custom sql
	 */

	private static String beautifySQL(String in)
	{
		// a hidden (empty) pattern is read as absent: empty, it put a space between every character
		String sql = STRINGS[48].length() == 0 ? in : in.replaceAll(STRINGS[48], " ");
		// Two literal replacements follow the optional pattern replacement; their order matters if
		// the results of the first can match the second.
		return (Utils.stringReplace(Utils.stringReplace(sql, STRINGS[51], STRINGS[47]), STRINGS[50], STRINGS[49]));
	}

	/**
	 * Rewrites the comparison of the parameter with the given index for a null value.
	 */
	private static String alterSQLForNULL(String sql, int parameterIndex)
	{
		// The where keyword is looked up in a lowercased copy, while all edits are made on the
		// original text, so the case of the rest is preserved.
		String lowercased = sql.toLowerCase();
		int currentParameterIndex = 0;
		String tmp = sql;

		// the hidden (empty) word and its replacement are read as absent: the sql stays, the null value is bound (an empty word was found
		// at 0 and an empty replacement dropped the comparison)
		int startIndexWhere = STRINGS[12].length() == 0 || STRINGS[11].length() == 0 ? -1 : lowercased.indexOf(STRINGS[12]);
		if (startIndexWhere < 0) return sql;

		int index = 0;
		// Walks the '?' markers in order; currentParameterIndex counts them until it reaches
		// parameterIndex.
		while ((index = tmp.indexOf('?', index)) != -1)
		{
			if (parameterIndex == currentParameterIndex)
			{
				// The marker is rewritten only when the nearest '=' before it is not part of "<="
				// or ">=" and only spaces stand between that '=' and the '?'.
				int startIndex = tmp.lastIndexOf('=', index);
				if (startIndex != -1 && tmp.charAt(startIndex - 1) != '<' && tmp.charAt(startIndex - 1) != '>' && // detect <= and >=
					tmp.substring(startIndex, index).trim().length() == 1) // means no chars after '=' but spaces, so last char is =
				{
					// Markers before the where keyword, such as in a select list or set clause,
					// are left alone and the null is bound.
					if (index < startIndexWhere) return sql;

					// For "!=" both characters and the marker are replaced by the text of STRINGS
					// entry 13.
					if (tmp.charAt(startIndex - 1) == '!') // detect !=
					{
						tmp = tmp.substring(0, startIndex - 1) + STRINGS[13] + tmp.substring(index + 1);
						if (traceMode == 0)
						{
							return tmp;
						}
					}
					// For a plain '=' the '=' and the marker are replaced by the text of STRINGS
					// entry 11, so the marker disappears and its argument must not be bound.
					tmp = tmp.substring(0, startIndex) + STRINGS[11] + tmp.substring(index + 1);
					if (traceMode == 0)
					{
						return tmp;
					}
				}
				// The decrement cancels the increment below, so when the target marker is not
				// rewritten the counter does not move on.
				currentParameterIndex--;
			}
			currentParameterIndex++;
			index = index + 1;
		}
		return tmp;
	}

	/**
	 * Create the where clause for an update or delete, joins gathered from the condition are rendered as subselects.
	 */
	private String buildWhereClause(ISQLCondition condition, int mode, Map<IQueryElement, ISQLCondition> placeHolders, boolean overrideIndexes,
		ParameterBinder placeHoldersForValues, QuerySet querySet, List<String[]> fixes, Map<BaseQueryTable, String> aliases)
	{
		// Placeholder conditions are merged into the where condition and the map is cleared, so
		// buildQuerySet finds no leftovers.
		ISQLCondition where = andCondition(condition, placeHolders);
		List<ISQLJoin> subJoins = new ArrayList<ISQLJoin>();
		if (where != null)
		{
			StringBuffer sql = new StringBuffer();
			querySet.addQuerySet(appendCondition(sql, where, mode, placeHolders, overrideIndexes, false, null, null, placeHoldersForValues, subJoins,
				new AndCondition(), fixes, aliases));
			// Update and delete cannot carry joins, so each join gathered from the condition is
			// rendered as a correlated subselect instead.
			if (subJoins.size() > 0)
			{
				// The existing condition is parenthesized so the connector added next applies to
				// it as a whole.
				if (sql.length() > 0)
				{
					sql.insert(0, '(');
					sql.append(')');
				}
				for (ISQLJoin join : subJoins)
				{
					// Each subselect selects the fixed value 1 from the join's foreign table, with
					// the join condition as its where clause.
					QuerySelect select = new QuerySelect(((QueryJoin)join).getForeignTable());
					select.addColumn(new QueryColumnValue(Integer.valueOf(1), null, true));
					select.setCondition(STRINGS[59], ((QueryJoin)join).getCondition());
					if (sql.length() > 0)
					{
						sql.append(STRINGS[6]);
					}
					sql.append(STRINGS[19]);
					try
					{
						// Rendered without forced aliases and with no placeholder map; a retry
						// request here cannot be handled and becomes a RuntimeException.
						appendSelect(sql, select, mode, null, placeHoldersForValues, false, false, fixes, aliases);
					}
					catch (JoinRetryException e)
					{
						throw new RuntimeException(e);
					}
					sql.append(')');
				}
			}
			if (sql.length() > 0)
			{
				return sql.toString();
			}
		}
		return null;
	}

	/**
	 * Build QuerySet for update query
	 */
	private QuerySet buildUpdateSet(QueryUpdate sql, Map<IQueryElement, ISQLCondition> placeHolders, boolean overrideIndexes)
	{
		// Aliases cover the whole update, including tables in subselects of the condition.
		Map<BaseQueryTable, String> aliases = collectTableAliases(sql);
		QuerySet querySet = new QuerySet();
		ParameterBinder placeHoldersForValues = new ParameterBinder(null);
		Update update = new Update(dialect);
		String tableName = getQualifiedTableName(sql.getTable());
		String alias = getTableAlias(sql.getTable(), overrideIndexes, aliases);
		String updateFrom = null;
		// With an alias, dialects offering an update-from form place the alias in an assignment
		// fragment; others write "table alias" as the target.
		if (alias != null && alias.length() > 0)
		{
			if (dialect instanceof DialectExtensionUpdateWithAlias)
			{
				updateFrom = ((DialectExtensionUpdateWithAlias)dialect).getUpdateFromTablename(tableName, alias);
			}
			// The fragment is stored as an assignment so Hibernate writes it inside the statement;
			// its separator is removed after rendering.
			if (updateFrom != null)
			{
				update.setTableName(tableName);
				update.appendAssignmentFragment(updateFrom);
			}
			else
			{
				update.setTableName(tableName + ' ' + alias);
			}
		}
		else
		{
			update.setTableName(tableName);
		}

		// The where clause is built before the assignments, so its parameters take the lower token
		// numbers; SQL order is still right because each token carries its number.
		String where = buildWhereClause(sql.getCondition(), MODE_UPDATE, placeHolders, overrideIndexes, placeHoldersForValues, querySet,
			new ArrayList<String[]>(), aliases);
		if (where != null)
		{
			update.setWhere(where);
		}

		List< ? > columns = sql.getColumns();
		List< ? > values = sql.getValues();
		for (int i = 0; i < columns.size(); i++)
		{
			// Columns are rendered with no alias map, so they come out as plain names; each value
			// is rendered with its target column's type for binding nulls.
			update.addColumn(renderValue(querySet, columns.get(i), placeHolders, false, false, null, null, placeHoldersForValues, null, false, null),
				renderValue(querySet, values.get(i), placeHolders, false, true, null, null, placeHoldersForValues, (BaseQueryColumn)columns.get(i), false,
					aliases));
		}

		String statement = update.toStatementString();
		// Replaces the text of STRINGS entry 10 directly before the fragment with a space, undoing
		// the separator Hibernate writes before assignments.
		if (updateFrom != null)
		{
			statement = statement.replace(STRINGS[10] + updateFrom, " " + updateFrom);
		}
		querySet.setUpdate(createQueryString(statement, false, placeHoldersForValues));
		return querySet;
	}

	/**
	 * Build QuerySet for insert query
	 */
	private QuerySet buildInsertSet(QueryInsert sql, Map<IQueryElement, ISQLCondition> placeHolders)
	{
		// A placeholder may stand for the rows or for a select; its content decides which insert
		// form is built.
		Object values = sql.getValues();
		if (values instanceof Placeholder)
		{
			values = ((Placeholder)values).getValue();
		}

		// Starts true, so inserts from a select always get identity-insert handling when a column
		// is an identity column.
		boolean identityInsert = true;
		QuerySet querySet;
		if (values instanceof ISQLSelect)
		{
			querySet = buildInsertFromSelect(sql, (ISQLSelect)values, placeHolders);
		}
		else if (values instanceof Object[][])
		{
			querySet = new QuerySet();
			// Object[][] values hold one array per column with one entry per row, and become a
			// batch insert with one parameter set per row.
			querySet.setUpdate(buildInsertString(querySet, sql, (Object[][])values, collectTableAliases(sql), placeHolders));
			// For value rows, identity insert is needed only if some identity column gets a value
			// other than a DbIdentValue; the loop stops at the first such value.
			if (dialect instanceof DialectExtensionIdentityInsert)
			{
				// identity insert is only needed when a real value is inserted in an identity column
				identityInsert = false;
				QueryColumn[] columns = sql.getColumns();
				for (int i = 0; !identityInsert && i < columns.length; i++)
				{
					if (columns[i].isIdentity())
					{
						for (Object value : ((Object[][])values)[i])
						{
							if (!(value instanceof ValueFactory.DbIdentValue))
							{
								identityInsert = true;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			throw new IllegalArgumentException(STRINGS[5] + values.getClass().getName());
		}

		// Only the first identity column is handled, since every branch below returns.
		if (dialect instanceof DialectExtensionIdentityInsert && identityInsert)
		{
			DialectExtensionIdentityInsert identityDialect = (DialectExtensionIdentityInsert)dialect;
			for (QueryColumn column : sql.getColumns())
			{
				if (column.isIdentity())
				{
					String tableName = getQualifiedTableName(sql.getTable());
					String enableIdentityInsert = identityDialect.getEnableIdeintityInsertString(tableName);
					String disableIdentityInsert = identityDialect.getDisableIdeintityInsertString(tableName);
					// The enable and disable statements either wrap the insert text or become
					// separate prepare and cleanup statements, as the dialect prefers.
					if (identityDialect.appendSettingToSql())
					{
						querySet.getUpdate().setSql((enableIdentityInsert == null ? "" : enableIdentityInsert + ' ') + querySet.getUpdate().getSql() +
							(disableIdentityInsert == null ? "" : ' ' + disableIdentityInsert));
					}
					else
					{
						if (enableIdentityInsert != null)
						{
							querySet.addPrepare(new QueryString(enableIdentityInsert, false));
						}
						if (disableIdentityInsert != null)
						{
							querySet.addCleanup(new QueryString(disableIdentityInsert, false));
						}
					}

					// A dialect without an identity set statement ends the handling here.
					String identitySetString = identityDialect.getIdentitySetString(column.getTable().getName(), column.getName(),
						column.getColumnType().getSqlType());
					if (identitySetString == null)
					{
						return querySet;
					}
					// The set statement gets as its parameter a select applying aggregate 1 to the
					// identity column, built through createQuerySet and run as cleanup after the
					// insert.
					QuerySelect select = new QuerySelect(column.getTable());
					select.addColumn(new QueryAggregate(1, column, null));
					QuerySet maxSet = createQuerySet(select, null, 0, -1, false, true);
					querySet.addCleanup(new QueryString(identitySetString, new Object[][] { { maxSet.getSelect() } }, false));
					return querySet;
				}
			}
		}
		return querySet;
	}

	private QuerySet buildInsertFromSelect(QueryInsert sql, ISQLSelect select, Map<IQueryElement, ISQLCondition> placeHolders)
	{
		QuerySet querySet;
		try
		{
			// The select is built with aliases forced, in MODE_INSERT and with no limit; its
			// prepare and cleanup statements stay in the returned set.
			querySet = buildSelectQuerySet(select, MODE_INSERT, placeHolders, 0, -1, true, false);
		}
		catch (JoinRetryException e)
		{
			throw new RuntimeException(e);
		}
		QueryString selectString = querySet.getSelect();
		QueryColumn[] columns = sql.getColumns();
		// Text is assembled from STRINGS entries 57, 14, 10 and 58 around the table name, column
		// names and select SQL.
		StringBuilder insert = new StringBuilder();
		insert.append(STRINGS[57]);
		insert.append(getQualifiedTableName(sql.getTable()));
		insert.append(STRINGS[14]);
		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0)
			{
				insert.append(STRINGS[10]);
			}
			// Columns are rendered without binder or aliases, so they add no parameters and appear
			// unqualified.
			insert.append(renderValue(querySet, columns[i], placeHolders, false, false, null, null, null, null, false, null));
		}
		insert.append(STRINGS[58]);
		insert.append(selectString.getSql());
		querySet.clearSelect();
		// The select's parameters are reused as is; the select part is cleared so the set carries
		// only the insert statement.
		querySet.setUpdate(new QueryString(insert.toString(), selectString.getParameters(), false));
		return querySet;
	}

	private QueryString buildInsertString(QuerySet querySet, QueryInsert sql, Object[][] values, Map<BaseQueryTable, String> aliases,
		Map<IQueryElement, ISQLCondition> placeHolders)
	{
		Insert insert = new Insert(dialect);
		ParameterBinder placeHoldersForValues = new ParameterBinder(null);
		insert.setTableName(getQualifiedTableName(sql.getTable()));
		QueryColumn[] columns = sql.getColumns();
		// values[i] holds column i's value for every row; rendering the array binds it whole, and
		// createQueryString spreads it over one parameter set per row.
		for (int i = 0; i < columns.length; i++)
		{
			// identity columns with generated values are left out
			if (!columns[i].isIdentity() || !(values[i][0] instanceof ValueFactory.DbIdentValue))
			{
				insert.addColumn(renderValue(querySet, columns[i], placeHolders, false, false, null, null, placeHoldersForValues, null, false, null),
					renderValue(querySet, values[i], placeHolders, false, true, null, null, placeHoldersForValues, columns[i], false, aliases));
			}
		}
		// Consumes the insert's own placeholder entry, so the leftover check in buildQuerySet
		// passes.
		if (placeHolders != null)
		{
			placeHolders.remove(sql);
		}
		// Insert text and token numbers are combined into the final SQL and parameter sets.
		return createQueryString(insert.toStatementString(), false, placeHoldersForValues);
	}

	/**
	 * Build QuerySet for delete query
	 */
	private QuerySet buildDeleteSet(QueryDelete sql, Map<IQueryElement, ISQLCondition> placeHolders, boolean overrideIndexes)
	{
		// Same structure as buildUpdateSet, without assignments.
		Map<BaseQueryTable, String> aliases = collectTableAliases(sql);
		QuerySet querySet = new QuerySet();
		ParameterBinder placeHoldersForValues = new ParameterBinder(null);
		Delete delete = new Delete();
		String tableName = getQualifiedTableName(sql.getTable());
		String alias = getTableAlias(sql.getTable(), overrideIndexes, aliases);
		String deleteTablename;
		// With an alias, a dialect extension may supply the delete target text; otherwise "table
		// alias" is used.
		if (alias != null && alias.length() > 0)
		{
			if (dialect instanceof DialectExtensionUpdateWithAlias)
			{
				deleteTablename = ((DialectExtensionUpdateWithAlias)dialect).getDeleteTablename(tableName, alias);
			}
			else
			{
				deleteTablename = tableName + ' ' + alias;
			}
		}
		else
		{
			deleteTablename = tableName;
		}
		delete.setTableName(deleteTablename);

		String where = buildWhereClause(sql.getCondition(), MODE_DELETE, placeHolders, overrideIndexes, placeHoldersForValues, querySet,
			new ArrayList<String[]>(), aliases);
		if (where != null)
		{
			delete.setWhere(where);
		}
		// The where clause's tokens are turned into JDBC parameters together with the delete text.
		querySet.setUpdate(createQueryString(delete.toStatementString(), false, placeHoldersForValues));
		return querySet;
	}

	/**
	 * Replace the value placeholders in the sql and collect the parameter values and types.
	 */
	private QueryString createQueryString(String sql, boolean isolated, ParameterBinder placeHoldersForValues)
	{
		// Each match's first group is parsed as an index into the binder, so tokens can appear in
		// the SQL in any order relative to how they were bound.
		Matcher matcher = Pattern.compile(STRINGS[55]).matcher(sql);
		List<Object>[] parameterLists = null;
		List<BaseColumnType> types = null;
		int parameterSetCount = -1;
		String resultSql;
		// With nothing bound the SQL is returned as is, with one null parameter set and no type
		// info.
		if (placeHoldersForValues.size() == 0)
		{
			resultSql = sql;
		}
		else
		{
			StringBuffer buffer = new StringBuffer(sql.length());
			while (matcher.find())
			{
				Pair pair = placeHoldersForValues.get(Integer.parseInt(matcher.group(1)));
				// The first token found sets the number of parameter sets: an array value gives
				// its length, anything else gives one set.
				if (parameterLists == null)
				{
					// the first value determines the number of parameter sets
					if (pair.getLeft() instanceof Object[])
					{
						parameterSetCount = ((Object[])pair.getLeft()).length;
					}
					else
					{
						parameterSetCount = 1;
					}
					parameterLists = new List[parameterSetCount];
					for (int i = 0; i < parameterSetCount; i++)
					{
						parameterLists[i] = new ArrayList<Object>(placeHoldersForValues.size());
					}
					types = new ArrayList<BaseColumnType>();
				}
				// An array value is spread one entry per set: tokens for [a1, a2, a3] and [b1, b2,
				// b3] give the sets {a1, b1}, {a2, b2}, {a3, b3}.
				if (pair.getLeft() instanceof Object[])
				{
					for (int i = 0; i < parameterSetCount; i++)
					{
						parameterLists[i].add(((Object[])pair.getLeft())[i]);
					}
				}
				else
				{
					// A single value goes into the first set only.
					parameterLists[0].add(pair.getLeft());
				}
				types.add((BaseColumnType)pair.getRight());
				// The token is removed from the SQL; the JDBC marker itself is expected to be part
				// of the surrounding text.
				matcher.appendReplacement(buffer, "");
			}
			matcher.appendTail(buffer);
			resultSql = buffer.toString();
		}

		Object[][] parameters;
		// A binder that has values but no matching tokens in the text also gives one null set.
		if (parameterLists == null)
		{
			parameters = new Object[1][];
		}
		else
		{
			parameters = new Object[parameterSetCount][];
			for (int i = 0; i < parameterSetCount; i++)
			{
				parameters[i] = parameterLists[i].toArray(new Object[parameterLists[i].size()]);
			}
		}

		// One type per token, in SQL order; null when no tokens were found.
		ColumnType[] typeInfo = types == null ? null : types.toArray(new ColumnType[types.size()]);
		return new QueryString(resultSql, parameters, typeInfo, isolated);
	}

	private StringBuffer appendParameters(StringBuffer sql, ParameterBinder placeHoldersForValues, String queryString, Object[] args)
	{
		// Replaces the first args.length matches of pattern entry 53 in the given SQL with new
		// binder tokens; extra matches stay as they are.
		Matcher matcher = Pattern.compile(STRINGS[53]).matcher(queryString);
		for (int i = 0; i < args.length && matcher.find(); i++)
		{
			// quoteReplacement is needed because appendReplacement would otherwise treat '$' and
			// '\' in the token text as group references.
			matcher.appendReplacement(sql, Matcher.quoteReplacement(addParameter(args[i], placeHoldersForValues, null)));
		}
		matcher.appendTail(sql);
		return sql;
	}

	private static String applyFixes(List<String[]> fixes, String sql)
	{
		String result = sql;
		// Each pair is applied once, replacing only the first match in the current text, in the
		// order the pairs were registered.
		for (int i = 0; fixes != null && i < fixes.size(); i++)
		{
			String[] fix = fixes.get(i);
			// fix[0] is a regular expression; fix[1] is inserted literally.
			result = result.replaceFirst(fix[0], Matcher.quoteReplacement(fix[1]));
		}
		return result;
	}

	/*
	 * _____________________________________________________________ QuerySet
	 */

	/**
	 * Create String for a condition
	 * 
	 * @param condition
	 * @param mode
	 * @param placeHolders
	 * @param overrideIndexes
	 * @param active
	 * @param outerJoinColumnMarker
	 * @param secondaryTables
	 * @param placeHoldersForValues
	 * @param joins
	 * @param deferredConditions
	 * @param fixes
	 * @param aliases
	 */
	private String conditionToSql(ISQLCondition condition, int mode, Map<IQueryElement, ISQLCondition> placeHolders, boolean overrideIndexes,
		boolean active, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> secondaryTables, ParameterBinder placeHoldersForValues,
		List<ISQLJoin> joins, AndCondition deferredConditions, List<String[]> fixes, Map<BaseQueryTable, String> aliases)
	{
		// Returns null for a missing condition and for one that renders to nothing, so callers can
		// skip the clause entirely.
		if (condition == null) return null;
		StringBuffer sql = new StringBuffer();
		appendCondition(sql, condition, mode, placeHolders, overrideIndexes, active, outerJoinColumnMarker, secondaryTables, placeHoldersForValues, joins,
			deferredConditions, fixes, aliases);
		if (sql.length() == 0) return null;
		return sql.toString();
	}

	/**
	 * Add SQL text for a condition to a StringBuffer
	 * 
	 * @param sql
	 * @param condition
	 * @param mode
	 * @param placeHolders
	 * @param overrideIndexes
	 * @param active
	 * @param outerJoinColumnMarker
	 * @param secondaryTables
	 * @param placeHoldersForValues
	 * @param joins
	 * @param deferredConditions
	 * @param fixes
	 * @param aliases
	 */
	private QuerySet appendCondition(StringBuffer sql, ISQLCondition condition, int mode, Map<IQueryElement, ISQLCondition> placeHolders,
		boolean overrideIndexes, boolean active, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> secondaryTables,
		ParameterBinder placeHoldersForValues, List<ISQLJoin> joins, AndCondition deferredConditions, List<String[]> fixes,
		Map<BaseQueryTable, String> aliases)
	{
		// Dispatches on condition type; each branch returns the QuerySet of any temporary tables
		// or subselects, or null when there are none.
		if (condition instanceof AndOrCondition)
		{
			return appendAndOrCondition(sql, (AndOrCondition)condition, mode, placeHolders, overrideIndexes, active, outerJoinColumnMarker, secondaryTables,
				placeHoldersForValues, joins, deferredConditions, fixes, aliases);
		}

		if (condition instanceof SetCondition)
		{
			return appendSetCondition(sql, (SetCondition)condition, mode, placeHolders, overrideIndexes, active, outerJoinColumnMarker, secondaryTables,
				placeHoldersForValues, joins, deferredConditions, fixes, aliases);
		}

		// A BooleanCondition becomes a constant comparison that always holds or never holds.
		if (condition instanceof BooleanCondition)
		{
			appendEmptyComparison(sql, ((BooleanCondition)condition).getValue());
			return null;
		}

		if (condition instanceof CustomCondition)
		{
			return appendCustomCondition(sql, (CustomCondition)condition, active, placeHoldersForValues);
		}

		if (condition instanceof ExistsCondition)
		{
			return appendExistsCondition(sql, (ExistsCondition)condition, mode, placeHolders, overrideIndexes, placeHoldersForValues, fixes, aliases);
		}

		// Condition types without a branch are rejected.
		throw new IllegalArgumentException(STRINGS[20] + condition.getClass().getName());
	}

	private QuerySet appendAndOrCondition(StringBuffer sql, AndOrCondition condition, int mode, Map<IQueryElement, ISQLCondition> placeHolders,
		boolean overrideIndexes, boolean active, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> secondaryTables,
		ParameterBinder placeHoldersForValues, List<ISQLJoin> joins, AndCondition deferredConditions, List<String[]> fixes, Map<BaseQueryTable, String> aliases)
	{
		List< ? extends ISQLCondition> conditions = condition.getConditions();
		// An empty AND or OR writes nothing, so the caller's clause is left unchanged.
		if (conditions.size() == 0) return null;

		int lengthAtStart = sql.length();
		// Parentheses are added only when the caller asks for them and there is more than one
		// part.
		if (active && conditions.size() > 1)
		{
			sql.append('(');
		}

		QuerySet querySet = null;

		int length = sql.length();
		int lastSeparator = -1;
		for (ISQLCondition sub : conditions)
		{
			// A separator is written only if the previous part actually wrote text, so a part that
			// renders nothing leaves no dangling infix.
			if (sql.length() > length)
			{
				lastSeparator = sql.length();
				sql.append(' ').append(condition.getInfix()).append(' ');
			}
			length = sql.length();
			// With more than one part, each part is rendered active, so nested AND and OR groups
			// get their own parentheses: and(a, or(b, c)) renders as "a and (b or c)".
			QuerySet subSet = appendCondition(sql, sub, mode, placeHolders, overrideIndexes, active || (conditions.size() > 1), outerJoinColumnMarker,
				secondaryTables, placeHoldersForValues, joins, deferredConditions, fixes, aliases);
			if (subSet != null)
			{
				if (querySet == null) querySet = subSet;
				else querySet.addQuerySet(subSet);
			}
		}

		// if no real content was added, fix the string so no empty 'x and' or '()' remains.
		if (lastSeparator != -1 && sql.length() == length)
		{
			// If the last part wrote nothing, the separator written before it is removed.
			sql.setLength(lastSeparator);
		}
		else if (sql.length() == length)
		{
			// no actual sql was added in the appendCondition calls.
			sql.setLength(lengthAtStart);
			// If no part wrote anything, the buffer is reset to where it was, including any '('
			// added above.
			return querySet;
		}

		if (active && conditions.size() > 1)
		{
			sql.append(')');
		}

		return querySet;
	}

	private QuerySet appendNullSafeCondition(StringBuffer sql, int mode, Map<IQueryElement, ISQLCondition> placeHolders, boolean overrideIndexes,
		OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> secondaryTables, ParameterBinder placeHoldersForValues, List<ISQLJoin> joins,
		AndCondition deferredConditions, int operator, IQuerySelectValue lhs, Object rhs, boolean active, List<String[]> fixes,
		Map<BaseQueryTable, String> aliases)
	{
		// Active form: OR of the set comparison and a null test on lhs; inactive form: AND of the
		// set comparison and the opposite null test.
		AndOrCondition cond = (active) ? new OrCondition() : new AndCondition();
		// The 0x100 bit is cleared on the inner set condition so rendering it does not come back
		// here.
		cond.addCondition(new SetCondition(operator & ~0x100, new IQuerySelectValue[] { lhs }, rhs, active));
		// A comparison with a null right side is rendered by appendComparison as a null test:
		// operator 0 becomes operator 12, operator 5 becomes operator 13.
		cond.addCondition(new CompareCondition((active) ? 0 : 5, lhs, null));
		// Rendered with active true, so the two parts are parenthesized.
		return appendCondition(sql, cond, mode, placeHolders, overrideIndexes, true, outerJoinColumnMarker, secondaryTables, placeHoldersForValues, joins,
			deferredConditions, fixes, aliases);
	}

	private QuerySet appendSetCondition(StringBuffer sql, SetCondition condition, int mode, Map<IQueryElement, ISQLCondition> placeHolders,
		boolean overrideIndexes, boolean active, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> secondaryTables,
		ParameterBinder placeHoldersForValues, List<ISQLJoin> joins, AndCondition deferredConditions, List<String[]> fixes, Map<BaseQueryTable, String> aliases)
	{
		// In each operator the low 8 bits select the comparison, bit 0x100 asks for null-safe
		// matching and bit 0x200 wraps both sides in upper.
		int[] operators1 = condition.getOperators();
		IQuerySelectValue[] key = (IQuerySelectValue[])condition.getKeys();
		Object values = condition.getValues();
		// True joins value combinations with the AND-mode connector and uses IN for operators 0
		// and 6; false is the negated form, using operators 5 and 8.
		boolean active1 = condition.isAndCondition();

		// unbox a single value that is a set placeholder
		if (values instanceof Object[][] && ((Object[][])values).length == 1)
		{
			// A single row with a single QueryColumnValue wrapping a set placeholder is unwrapped
			// so the placeholder's values are used as the set.
			Object[] objarr = ((Object[][])values)[0];
			if (objarr != null && objarr.length == 1 && (objarr[0] instanceof QueryColumnValue))
			{
				QueryColumnValue qcv = (QueryColumnValue)objarr[0];
				if ((qcv.getValue() instanceof Placeholder))
				{
					Placeholder ph = (Placeholder)qcv.getValue();
					if (ph.isSet()) values = qcv.getValue();
				}
			}
		}

		// A placeholder's value, or the value of its dynamic value, becomes the set.
		if (values instanceof Placeholder)
		{
			values = ((Placeholder)values).getValue();
			if (values instanceof IDynamicValue)
			{
				values = ((IDynamicValue)values).getValue();
			}
			// For one key, an array becomes its single value row and a scalar becomes a one-value
			// row, so the code below always sees Object[][].
			if (!(values instanceof ISQLSelect) && !(values instanceof Object[][]) && key.length == 1)
			{
				if (values instanceof Object[])
				{
					// single key value (column) with IN clause
					values = new Object[][] { (Object[])values };
					if (traceMode != 0)
					{
						values = new Object[][] { { values } };
					}
				}
				else
				{
					// single key value (column) with IN clause
					values = new Object[][] { { values } };
				}
			}
		}

		// Subselects take their own path and never reach the value-list handling.
		if (values instanceof ISQLSelect)
		{
			return appendSubselectCondition(sql, mode, key, operators1, (ISQLSelect)values, active1, placeHolders, overrideIndexes, outerJoinColumnMarker,
				secondaryTables, placeHoldersForValues, joins, deferredConditions, fixes, aliases);
		}

		// values is Object[][] here
		if (key.length == 0)
		{
			// no keys to compare here; just render true
			appendEmptyComparison(sql, true);
			// With no keys there is nothing to compare, so a condition that always holds is
			// written.
			return null;
		}

		// keysValues[i] holds key i's values; keysValues[0].length is the number of value
		// combinations.
		Object[][] keysValues = (Object[][])values;
		int operator = operators1[0] & 0xff;
		// An empty set never matches for operators 0 and 6 and always matches for the others, so a
		// constant comparison is written.
		if (keysValues[0].length == 0)
		{
			// no values to compare
			appendEmptyComparison(sql, operator != 0 && operator != 6);
			return null;
		}


		// a search on a dbIdentValue without a pk value will never find anything.
		for (int j = 0; j < keysValues[0].length; j++)
		{
			for (int i = 0; i < key.length; i++)
			{
				// A DbIdentValue without a primary key value cannot match any row, so the whole
				// condition is written as one that never holds.
				if (keysValues[i][j] instanceof ValueFactory.DbIdentValue && ((ValueFactory.DbIdentValue)keysValues[i][j]).getPkValue() == null)
				{
					appendEmptyComparison(sql, false);
					return null;
				}
			}
		}

		if (keysValues[0].length > 1)
		{
			// remove duplicate value combinations
			boolean removedDuplicate = false;
			// Duplicate combinations are dropped using a hash key over all keys. Example: A = [1,
			// 1, 2] and B = [x, x, y] become A = [1, 2], B = [x, y].
			List<Object>[] newKeysValues = new List[keysValues.length];
			for (int i = 0; i < keysValues.length; i++)
			{
				newKeysValues[i] = new ArrayList<Object>(keysValues[0].length);
			}
			Set<Object> keyList = new HashSet<Object>(keysValues[0].length);
			Object[] newKeys = new Object[keysValues.length];
			for (int i = 0; i < keysValues[0].length; i++)
			{
				for (int j = 0; j < keysValues.length; j++)
				{
					newKeys[j] = keysValues[j][i];
				}
				if (keyList.add(RowManager.createPKHashKey(newKeys)))
				{
					for (int j = 0; j < keysValues.length; j++)
					{
						newKeysValues[j].add(keysValues[j][i]);
					}
				}
				else
				{
					removedDuplicate = true;
				}
			}

			if (removedDuplicate)
			{
				// replace old lists with new ones
				Object[][] dedupedValues = new Object[key.length][];
				for (int i = 0; i < keysValues.length; i++)
				{
					dedupedValues[i] = newKeysValues[i].toArray();
				}
				keysValues = dedupedValues;
			}
		}

		// The limit is checked after removing duplicates, so repeated values do not push a set
		// over it.
		if (inValueCountLimit > -1 && keysValues[0].length > inValueCountLimit)
		{
			// For updates and deletes the temp-table condition goes into the caller's deferred
			// conditions and the join into its join list, and nothing is written here.
			if (mode == MODE_UPDATE || mode == MODE_DELETE)
			{
				return buildTempTableSubselect(key, operators1, keysValues, active1, null, joins, deferredConditions);
			}
			// For selects the temp-table condition is written here at once, while the temp-table
			// join still goes into the shared join list.
			AndCondition subCondition = new AndCondition();
			QuerySet valuesQuerySet = buildTempTableSubselect(key, operators1, keysValues, active1, null, joins, subCondition);
			appendCondition(sql, subCondition, mode, placeHolders, overrideIndexes, active, outerJoinColumnMarker, secondaryTables, placeHoldersForValues,
				joins, subCondition, fixes, aliases);
			return valuesQuerySet;
		}

		// A single null-safe key is split into a value comparison and a null test by
		// appendNullSafeCondition.
		if ((key.length == 1) && ((operators1[0] & 0x100) != 0))
		{
			return appendNullSafeCondition(sql, mode, placeHolders, overrideIndexes, outerJoinColumnMarker, secondaryTables, placeHoldersForValues, joins,
				deferredConditions, operators1[0], key[0], keysValues, active1, fixes, aliases);
		}

		QuerySet querySet = new QuerySet();

		// check if a single IN clause can be used
		Object[] firstKeysValues = keysValues[0];
		// One IN list is used for a single key with several values, when the operator fits the
		// mode: 0 or 6 in AND mode, 5 or 8 in negated mode.
		boolean sqlServerIn = (key.length == 1) && firstKeysValues.length > 1 &&
			((operator == 0 || operator == 6) && active1 || (operator == 5 || operator == 8) && !active1);
		// Dialects that disallow functions in IN lists fall back to separate comparisons when the
		// case-insensitive bit is set or any value is a function.
		if (sqlServerIn && dialect instanceof DialectExtensionDisallowFunctionsInInclause)
		{
			sqlServerIn = (operators1[0] & 0x200) == 0;
			for (Object firstKeysValue : firstKeysValues)
			{
				if (firstKeysValue instanceof QueryFunction)
				{
					sqlServerIn = false;
					break;
				}
			}
		}
		if (sqlServerIn)
		{
			boolean activeSet = true;

			// null values are removed from the IN list and compared separately
			int nullValuePos = 0;
			// Null values cannot match inside an IN list, so they are taken out and covered by one
			// separate null test.
			for (; nullValuePos < firstKeysValues.length; nullValuePos++)
			{
				if (isNullValue(firstKeysValues[nullValuePos])) break;
			}
			if (nullValuePos != firstKeysValues.length)
			{
				List<Object> tmpValues = new ArrayList<Object>(firstKeysValues.length);
				for (Object value : firstKeysValues)
				{
					if (!isNullValue(value)) tmpValues.add(value);
				}
				firstKeysValues = tmpValues.toArray();
				activeSet = false;
			}

			// With one value left the result is a parenthesized null test joined to one
			// comparison: [3, null] with operator 0 gives a null test OR-ed or AND-ed with a
			// comparison against 3.
			if (firstKeysValues.length <= 1)
			{
				if (firstKeysValues.length == 1)
				{
					sql.append('(');
				}
				if (!activeSet)
				{
					appendComparison(querySet, sql, mode, operators1[0], key[0], null, null, placeHolders, overrideIndexes, outerJoinColumnMarker,
						secondaryTables, placeHoldersForValues, fixes, aliases);
				}
				if (firstKeysValues.length != 1)
				{
					return querySet;
				}
				sql.append(active1 ? STRINGS[9] : STRINGS[6]);
				appendComparison(querySet, sql, mode, operators1[0], key[0], firstKeysValues[0], null, placeHolders, overrideIndexes, outerJoinColumnMarker,
					secondaryTables, placeHoldersForValues, fixes, aliases);
				sql.append(')');
				return querySet;
			}

			// Always true here, since sqlServerIn required the same operator and mode check.
			if ((operator == 0 || operator == 6) && active1 || (operator == 5 || operator == 8) && !active1)
			{
				if (!activeSet)
				{
					sql.append('(');
					appendComparison(querySet, sql, mode, operators1[0], key[0], null, null, placeHolders, overrideIndexes, outerJoinColumnMarker,
						secondaryTables, placeHoldersForValues, fixes, aliases);
					sql.append(active1 ? STRINGS[9] : STRINGS[6]);
				}

				// AND mode writes an IN list using STRINGS entry 7; the negated mode writes its
				// list using entry 8.
				if ((operator == 0 || operator == 6) && active1)
				{
					appendOperatorValues(querySet, sql, key[0], STRINGS[7], operators1[0] & ~0xff, firstKeysValues, placeHolders, overrideIndexes,
						placeHoldersForValues, aliases);
					if (traceMode != 0)
					{
						appendOperatorValues(querySet, sql, key[0], STRINGS[8], operators1[0] & ~0xff, firstKeysValues, placeHolders, overrideIndexes,
							placeHoldersForValues, aliases);
					}
				}
				else
				{
					appendOperatorValues(querySet, sql, key[0], STRINGS[8], operators1[0] & ~0xff, firstKeysValues, placeHolders, overrideIndexes,
						placeHoldersForValues, aliases);
				}
				if (!activeSet)
				{
					sql.append(')');
				}
			}
			return querySet;
		}

		// now build the query, one comparison per key per value set
		if (active && keysValues[0].length > 1) sql.append('(');
		// General form: one comparison per key for each value combination, combinations joined by
		// one connector and keys within a combination by the other.
		for (int j = 0; j < keysValues[0].length; j++)
		{
			if (j > 0)
			{
				sql.append(active1 ? STRINGS[9] : STRINGS[6]);
			}
			// Several keys per combination are parenthesized so the connector inside binds before
			// the one between combinations.
			if (key.length > 1)
			{
				sql.append('(');
			}
			for (int i = 0; i < key.length; i++)
			{
				if (i > 0)
				{
					sql.append(active1 ? STRINGS[6] : STRINGS[9]);
				}

				IQuerySelectValue column = key[i];
				int operator2 = operators1[i] & 0xff;

				Object value;
				Object value2;
				// For operators 10, 11, 7 and 9 an array value supplies the main value and a
				// second one: the upper bound for 10 and 11, the escape character for 7 and 9.
				if ((operator2 == 10 || operator2 == 11 || operator2 == 7 || operator2 == 9) && (keysValues[i][j] instanceof Object[]))
				{
					value = ((Object[])keysValues[i][j])[0];
					value2 = ((Object[])keysValues[i][j])[1];
					if (traceMode != 0)
					{
						value = keysValues[i][j];
						value2 = null;
					}
				}
				else
				{
					value = keysValues[i][j];
					value2 = null;
				}

				// Each comparison handles its own null values and flags.
				appendComparison(querySet, sql, mode, operators1[i], column, value, value2, placeHolders, overrideIndexes, outerJoinColumnMarker,
					secondaryTables, placeHoldersForValues, fixes, aliases);
			}
			if (key.length > 1)
			{
				sql.append(')');
			}
		}
		if (active && keysValues[0].length > 1) sql.append(')');

		return querySet;
	}

	private QuerySet appendCustomCondition(StringBuffer sql, CustomCondition condition, boolean wrap, ParameterBinder placeHolders)
	{
		// Null arguments are rewritten or dropped first, so the arguments left match the markers
		// still in the SQL.
		QueryCustomElement customSQL = removeNullArgs(condition);

		String queryString = customSQL.getSql();
		// Wrapping keeps the custom SQL intact inside an enclosing AND or OR unless the condition
		// is already bracketed.
		if (wrap && !condition.isBracketed())
		{
			queryString = '(' + queryString + ')';
		}

		// Without arguments the text is appended directly and nothing is bound.
		if (customSQL.getArgs() == null || customSQL.getArgs().length == 0)
		{
			sql.append(queryString);
			if (traceMode == 0) return null;
		}
		// Each argument is bound and its marker replaced by a binder token, so custom SQL joins
		// the numbering of the enclosing query.
		appendParameters(sql, placeHolders, queryString, customSQL.getArgs());

		return null;
	}

	private QuerySet appendExistsCondition(StringBuffer sql, ExistsCondition condition, int mode, Map<IQueryElement, ISQLCondition> placeHolders,
		boolean overrideIndexes, ParameterBinder placeHoldersForValues, List<String[]> fixes, Map<BaseQueryTable, String> aliases)
	{
		// An exists subselect refers to outer tables by alias, so it cannot be built before
		// aliases are forced.
		if (!overrideIndexes)
		{
			throw new JoinRetryException(null);
		}

		// A false exists flag adds STRINGS entry 18 before the subselect text.
		if (!condition.getExists()) sql.append(STRINGS[18]);
		sql.append(STRINGS[19]);
		QuerySet querySet;
		try
		{
			QuerySelect select = (QuerySelect)condition.getSqlSelect();
			// The subselect's tokens go into the outer binder, so its parameters are numbered
			// together with the outer query's.
			querySet = appendSelect(sql, select, mode, placeHolders, placeHoldersForValues, true, false, fixes, aliases);
		}
		catch (JoinRetryException e)
		{
			throw new RuntimeException(e);
		}
		sql.append(')');

		// the select is part of this condition
		querySet.setSelect(null);

		// Its select is cleared because the SQL is already in the condition; only its prepare and
		// cleanup statements remain.
		return querySet;
	}

	private QuerySet appendSubselectCondition(StringBuffer sql, int mode, IQuerySelectValue[] columns, int[] operators1, ISQLSelect select, boolean active,
		Map<IQueryElement, ISQLCondition> placeHolders, boolean overrideIndexes, OuterJoinColumnMarker outerJoinColumnMarker,
		Set<BaseQueryTable> secondaryTables, ParameterBinder placeHoldersForValues, List<ISQLJoin> joins, AndCondition deferredConditions,
		List<String[]> fixes, Map<BaseQueryTable, String> aliases)
	{
		// Single-column comparisons with a plain operator are written inline; all other cases go
		// through a temporary table.
		if (columns.length == 1)
		{
			// A null-safe flag splits the condition first, then each part comes back here without
			// the flag.
			if ((operators1[0] & 0x100) != 0)
			{
				return appendNullSafeCondition(sql, mode, placeHolders, overrideIndexes, outerJoinColumnMarker, secondaryTables, placeHoldersForValues, joins,
					deferredConditions, operators1[0], columns[0], select, active, fixes, aliases);
			}
			int operator = operators1[0] & 0xff;
			if (operator == 0 || operator == 5 || operator == 6 || operator == 8 || operator == 1 || operator == 2 || operator == 3 || operator == 4)
			{
				// a single column compared to a subselect, for updates the dialect may need a derived table
				QuerySet subSet = buildSelectQuerySet(select, mode, placeHolders, 0, -1, overrideIndexes, true);
				// The subselect is built on its own binder; its parameters are taken over into the
				// outer binder below.
				QueryString subString = subSet.getSelect();
				Object[][] parameters = subString.getParameters();
				// The left side gets upper applied when the case-insensitive bit is set, and is
				// rendered with the column's type.
				sql.append(renderValue(subSet, applyCaseInsensitive(columns[0], operators1[0]), placeHolders, overrideIndexes, true, null, null,
					placeHoldersForValues, columns[0].getColumn(), false, aliases));
				sql.append(' ').append(IBaseSQLCondition.OPERATOR_STRINGS[operator]).append(STRINGS[14]);
				// For updates, a dialect may require the subselect to be wrapped in a derived
				// table, since some databases refuse a subselect on the table being updated.
				boolean derivedTableForUpdate = mode == MODE_UPDATE && dialect instanceof DialectExtensionUseDerivedTableForUpdate &&
					((DialectExtensionUseDerivedTableForUpdate)dialect).useDerivedTableForUpdate();
				if (derivedTableForUpdate)
				{
					sql.append(STRINGS[29]);
				}
				// Without parameters the subselect text is appended as is; otherwise its markers
				// are replaced by outer tokens for its parameters.
				if (parameters == null || parameters.length == 0 || parameters[0] == null || parameters[0].length == 0)
				{
					sql.append(subString.getSql());
					if (traceMode != 0) appendParameters(sql, placeHoldersForValues, subString.getSql(), parameters[0]);
				}
				else
				{
					appendParameters(sql, placeHoldersForValues, subString.getSql(), parameters[0]);
				}
				if (derivedTableForUpdate)
				{
					// The derived table gets a new temporary name so repeated wrappers do not
					// clash.
					sql.append(STRINGS[28]).append(createTempName(STRINGS[27], 30));
				}
				sql.append(')');
				subSet.clearSelect();
				return subSet;
			}
		}
		// Several columns, or operators not listed above, are compared through a temporary table
		// filled from the select.
		return buildTempTableSubselect(columns, operators1, select, active, placeHolders, joins, deferredConditions);
	}

	/**
	 * @return whether temporary table ddl is performed in isolation
	 */
	private boolean isTemporaryTableDdlIsolated()
	{
		// A dialect preference, when given, overrides the builder setting.
		if (dialect.performTemporaryTableDDLInIsolation() != null)
		{
			return dialect.performTemporaryTableDDLInIsolation().booleanValue();
		}

		return tempTableIsolation;
	}

	private QuerySet buildTempTableSubselect(final IQuerySelectValue[] columns, final int[] operators1, final Object valueList, final boolean active,
		Map<IQueryElement, ISQLCondition> placeHolders, List<ISQLJoin> joins, AndOrCondition where)
	{
		// The returned set holds the create, fill, flag update and drop statements; the join and
		// where conditions are added to the caller's lists.
		QuerySet querySet = new QuerySet();
		// build temp table
		final Table tempTable = new Table();

		// One temporary name is used for the table, or for the name handed to the dialect, and for
		// the join name.
		final String defaultTempIdName = createTempName(STRINGS[60], 30);

		// a regular table is used when the dialect has no temporary tables
		boolean makeUnique = !dialect.supportsTemporaryTables();
		// Dialects with temporary tables use their own temp naming and DDL; others get a regular
		// table that is dropped after use.
		if (!makeUnique)
		{
			tempTable.setName(dialect.generateTemporaryTableName(defaultTempIdName));
			if (traceMode != 0)
			{
				tempTable.setName(defaultTempIdName);
			}
		}
		else
		{
			tempTable.setName(defaultTempIdName);
		}
		// Column names are shortened to the dialect's maximum length, or to 30 characters when it
		// gives none.
		int maxLength = (dialect instanceof DialectExtensionDataTypeLimits) ? ((DialectExtensionDataTypeLimits)dialect).maxColumnLength() : 30;
		String flagName = createTempName(STRINGS[61], maxLength);
		// The last argument marks a regular table as needing a unique name; that is exactly when
		// the dialect has no temporary tables.
		QueryTable tempQTable = new QueryTable(tempTable.getName(), null, null, null, makeUnique);
		List<QueryColumn> tempColumns = new ArrayList<QueryColumn>();

		// compare condition for subselect
		AndCondition tempCondition = new AndCondition();

		// add columns for all operators in the key
		for (int i = 0; i < columns.length; i++)
		{
			QueryColumn column = (QueryColumn)columns[i];
			// Each key gets a temp column with the key's type, named after the key with '_' and a
			// counter suffix.
			QueryColumn tempColumn = new QueryColumn(tempQTable, -1, createTempName(column.getName() + '_', maxLength), column.getColumnType().getSqlType(),
				column.getColumnType().getLength(), column.getColumnType().getScale());
			addTableColumn(tempTable, quoteSqlName(tempColumn.getName()), tempColumn.getColumnType());
			tempColumns.add(tempColumn);

			// In negated mode each comparison uses its negated operator, so the join finds rows
			// that match the negated comparison.
			int operator = active ? (operators1[i] & 0xff) : IBaseSQLCondition.OPERATOR_NEGATED[(operators1[i] & 0xff)];
			// The case-insensitive bit is carried over so the join comparison also applies upper.
			operator = operator | (operators1[i] & 0x200);
			tempCondition.addCondition(new CompareCondition(operator, tempColumn, columns[i]));
		}

		// Add flag column
		QueryColumn flagColumn = new QueryColumn(tempQTable, -1, flagName, 4, 0);

		// The flag column has SQL type 4, which is java.sql.Types.INTEGER.
		addTableColumn(tempTable, quoteSqlName(flagColumn.getName()), flagColumn.getColumnType());

		// create temp table
		String tempTableCreateSQL = !makeUnique ? tempTable.sqlTemporaryTableCreateString(dialect, null) : tempTable.sqlCreateString(dialect, null, null,
			null);
		// Creation runs before the main statement, in isolation if the dialect or builder asks for
		// it.
		querySet.addPrepare(new QueryString(tempTableCreateSQL, isTemporaryTableDdlIsolated()));

		// fill temp table
		QueryInsert tempInsert = new QueryInsert(tempQTable, tempColumns.toArray(new QueryColumn[tempColumns.size()]), valueList);
		// Values or a select fill the temp table through the normal insert builder, including its
		// identity handling.
		querySet.addQuerySet(buildInsertSet(tempInsert, placeHolders));

		// set flag column
		if (flagColumn != null)
		{
			// Every temp row gets flag 1, so after the join only rows that matched a temp row have
			// a flag value.
			QueryUpdate tableUpdate = new QueryUpdate(tempQTable);
			tableUpdate.addValue(flagColumn, 1);
			querySet.addQuerySet(buildUpdateSet(tableUpdate, null, false));
		}

		// add the connect condition
		joins.add(new QueryJoin(defaultTempIdName, ((QueryColumn)columns[0]).getTable(), tempQTable, tempCondition, 1));

		// the condition to search for the rows should direct us to the temp columns
		if (active)
		{
			// Active form: keep rows with a flag test (operator 13); a null-safe key also allows
			// rows whose key is null.
			boolean activeSet = false;
			for (int i = 0; i < operators1.length; i++)
			{
				// Each null-safe key adds its own OR group of the flag test and a null test on
				// that key.
				if ((operators1[i] & 0x100) != 0)
				{
					// null-safe condition: matching rows or null values
					where.addCondition(OrCondition.or(new CompareCondition(13, flagColumn, null), new CompareCondition(0, columns[i], null)));
					activeSet = true;
				}
			}
			// Without null-safe keys the single flag test is enough.
			if (!activeSet)
			{
				where.addCondition(new CompareCondition(13, flagColumn, null));
				if (traceMode != 0)
				{
					where.addCondition(new CompareCondition(12, flagColumn, null));
					OrCondition optional = new OrCondition();

					for (int i = 0; i < operators1.length; i++)
					{
						if ((operators1[i] & 0x100) != 0)
						{
							optional.addCondition(new CompareCondition(13, columns[i], null));
						}
					}
					if (optional.getConditions().size() > 0)
					{
						where.addCondition(optional);
					}
					where.addCondition(new CompareCondition(12, flagColumn, null));
				}
			}
		}
		else
		{
			where.addCondition(new CompareCondition(12, flagColumn, null));
			// Negated form: keep rows where the flag test with operator 12 holds, and for
			// null-safe keys also require the key to pass a null test.
			OrCondition not = new OrCondition();
			for (int i = 0; i < operators1.length; i++)
			{
				if ((operators1[i] & 0x100) != 0)
				{
					not.addCondition(new CompareCondition(13, columns[i], null));
				}
			}

			if (not.getConditions().size() > 0) where.addCondition(not);
			where.addCondition(new CompareCondition(12, flagColumn, null));
		}

		// Regular tables are always dropped afterwards; temporary tables only when the dialect
		// asks for it.
		if (makeUnique || dialect.dropTemporaryTableAfterUse())
		{
			String tempTableDropSQL = tempTable.sqlDropString(dialect, null, null);
			// The drop runs in isolation unless a dialect extension says otherwise.
			querySet.addCleanup(new QueryString(tempTableDropSQL, !(dialect instanceof DialectExtensionTempTableSupport) ||
				((DialectExtensionTempTableSupport)dialect).dropTempTableInIsolation()));
		}
		return querySet;
	}

	private static String createTempName(String base, int maxLength)
	{
		StringBuilder tmpName = new StringBuilder();
		char[] nb = base.toCharArray();

		// A name not starting with a letter gets a leading 'T', so the result is a valid
		// identifier.
		if (nb.length == 0 || !Character.isLetter(nb[0])) tmpName.append('T');
		// Only letters, digits and '_' are kept: "order-id_" becomes "orderid_".
		for (char c : nb)
		{
			if (Character.isDigit(c) || Character.isLetter(c) || c == '_') tmpName.append(c);
		}
		// append suffix from an atomic counter
		tmpName.append(tempNameCounter.getAndIncrement());

		// With counter 1234567890 that gives "orderid_1234567890", 18 characters, within a limit
		// of 30.
		return shrinkString(tmpName, maxLength);
	}

	public static String shrinkString(CharSequence nb, int maxlen)
	{
		if (nb == null) return null;
		int ln = nb.length();
		// Names within the limit are returned unchanged.
		if (ln <= maxlen)
		{
			return nb.toString();
		}
		// Keeps the first five and the last maxlen - 5 characters: a 40-character name with limit
		// 30 gives cut 15, deleting characters 5 to 14.
		int cut = ln - maxlen + 5;
		// A StringBuilder argument is shortened in place instead of being copied.
		return (nb instanceof StringBuilder ? (StringBuilder)nb : new StringBuilder(nb)).delete(5, cut).toString();
	}

	/**
	 * Append a parameter to the current statement
	 * 
	 * @param value
	 * @param placeHoldersForValues
	 * @param type
	 */
	private static String addParameter(Object value, ParameterBinder placeHoldersForValues, BaseColumnType type)
	{
		// A null without a type is written as the literal text of STRINGS entry 21 and nothing is
		// bound.
		if (value == null && (type == null))
		{
			return STRINGS[21];
		}
		// The token number is the binder position the value takes, so the tokens of one binder are
		// numbered 0, 1, 2 and so on.
		int index = placeHoldersForValues.size();
		String placeholder = STRINGS[46] + index + '}';
		// A typed null is bound as a null value of that SQL type; the DUMMY type is stored as no
		// type.
		placeHoldersForValues.add(value == null ? ValueFactory.createNullValue(type.getSqlType()) : value, type != null && !type.equals(ColumnType.DUMMY)
			? type : null);
		return placeholder;
	}


	private static ISQLCondition andCondition(ISQLCondition condition, Map<IQueryElement, ISQLCondition> placeholders)
	{
		// Without placeholders the condition is returned unchanged and the map is left as is.
		if (placeholders == null || placeholders.size() == 0) return condition;

		ISQLCondition result;
		// With no condition and one placeholder, that placeholder's condition is used directly,
		// without an AND wrapper.
		if (condition == null && placeholders.size() == 1) result = placeholders.values().iterator().next();
		else
		{
			AndCondition and = new AndCondition();
			if (condition != null) and.addCondition(condition);
			for (ISQLCondition condition2 : placeholders.values())
			{
				and.addCondition(condition2);
			}
			result = and;
		}
		// Clearing marks every placeholder as consumed for buildQuerySet's leftover check.
		placeholders.clear();
		return result;
	}

	public SimpleValue createColumnValue(Table tempTable, Column column)
	{
		// The value's type name and parameters tell Hibernate to build the column type from the
		// column's SQL type code.
		SimpleValue columnValue = new FactoryTypedValue(this, null, tempTable);
		columnValue.setTypeName(DBDependentHandler$PritaliaColumnType.class.getName());
		Properties p = new Properties();
		p.put(STRINGS[25], String.valueOf(column.getSqlTypeCode()));
		columnValue.setTypeParameters(p);
		return columnValue;
	}

	private void addTableColumn(Table temptable, String name, BaseColumnType type)
	{
		Column column = new Column(name);
		column.setSqlTypeCode(type.getSqlType());
		// Columns are all given type index 0 and marked nullable, so rows can hold nulls in any
		// temp column.
		column.setTypeIndex(0);
		column.setLength(type.getLength());
		// all columns are nullable
		column.setNullable(true);
		column.setValue(createColumnValue(temptable, column));
		temptable.addColumn(column);
	}

	/*
	 * _____________________________________________________________ Hibernate QuerySelect functions
	 */

	private Object applyCaseInsensitive(Object value, int operatorToTest)
	{
		// Without bit 0x200 the value is used as is; with it, the value is wrapped in the upper
		// function.
		if ((operatorToTest & 0x200) == 0) return value;
		// Plain values are first wrapped in a QueryColumnValue so they can become the argument of
		// the upper function.
		if (value instanceof IQuerySelectValue) return new QueryFunction(QueryFunctionType.upper, (IQuerySelectValue)value, null);
		else return new QueryFunction(QueryFunctionType.upper, new QueryColumnValue(value, null), null);
	}

	private void appendOperatorValues(QuerySet querySet, StringBuffer sql, IQuerySelectValue value, String operator, int operatorToTest, Object[] values,
		Map<IQueryElement, ISQLCondition> placeHolders, boolean overrideIndexes, ParameterBinder placeHoldersForValues, Map<BaseQueryTable, String> aliases)
		throws JoinRetryException
	{
		// Writes the left side, the operator and a value list opened by STRINGS entry 14 and
		// closed by ')'.
		sql.append(renderValue(querySet, applyCaseInsensitive(value, operatorToTest), placeHolders, overrideIndexes, true, null, null,
			placeHoldersForValues, null, false, aliases)).append(' ').append(operator).append(STRINGS[14]);
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
			{
				sql.append(STRINGS[10]);
			}
			// Values are separated by STRINGS entry 10 and rendered with the key column's type, so
			// nulls and values bind with the right type.
			sql.append(renderValue(querySet, applyCaseInsensitive(values[i], operatorToTest), placeHolders, overrideIndexes, true, null, null,
				placeHoldersForValues, value.getColumn(), false, aliases));
		}
		sql.append(')');
	}

	private void appendComparison(QuerySet querySet, StringBuffer sql, int mode, final int operator, final IQuerySelectValue lhs, final Object rhs,
		Object rhs2, Map<IQueryElement, ISQLCondition> placeHolders, boolean overrideIndexes, OuterJoinColumnMarker outerJoinColumnMarker,
		Set<BaseQueryTable> secondaryTables, ParameterBinder placeHoldersForValues, List<String[]> fixes, Map<BaseQueryTable, String> aliases)
		throws JoinRetryException
	{
		// The low 8 bits select the comparison; the bits above are flags handled further down.
		int operator1 = operator & 0xff;
		// Operators 12 and 13 and comparisons against a null value are written as a single operand
		// followed by an operator, with no right side.
		if (operator1 == 12 || operator1 == 13 ||
			((operator1 == 0 || operator1 == 5 || operator1 == 6 || operator1 == 8) && (isNullValue(lhs) || isNullValue(rhs))))
		{
			// comparisons with a null value are rendered as null checks
			int nOperator;
			Object rhsNoNull;
			// For operators 0 and 6 a null side gives operator 12, for 5 and 8 operator 13; the
			// non-null side is written.
			if (operator1 == 0 || operator1 == 6 || operator1 == 5 || operator1 == 8)
			{
				nOperator = (operator1 != 0 && operator1 != 6) ? 13 : 12;
				rhsNoNull = isNullValue(lhs) ? rhs : lhs;
				if (traceMode != 0)
				{
					nOperator = operator1;
					rhsNoNull = lhs;
				}
			}
			else
			{
				nOperator = operator1;
				rhsNoNull = lhs;
			}

			// Returns early, so null-safe and case-insensitive flags play no part in null tests.
			sql.append(renderValue(querySet, rhsNoNull, placeHolders, overrideIndexes, true, outerJoinColumnMarker, secondaryTables, placeHoldersForValues,
				null, false, aliases)).append(' ').append(IBaseSQLCondition.OPERATOR_STRINGS[nOperator]);
			return;
		}

		// A null-safe comparison is split into a value comparison and a null test.
		if ((operator & 0x100) != 0)
		{
			appendNullSafeCondition(sql, mode, placeHolders, overrideIndexes, outerJoinColumnMarker, secondaryTables, placeHoldersForValues, null, null,
				operator, lhs, new Object[] { rhs }, true, fixes, aliases);
			return;
		}

		// The left side is rendered with the right side's column type when the right side is a
		// column.
		sql.append(renderValue(querySet, applyCaseInsensitive(lhs, operator), placeHolders, overrideIndexes, true, outerJoinColumnMarker, secondaryTables,
			placeHoldersForValues, rhs instanceof IQuerySelectValue ? ((IQuerySelectValue)rhs).getColumn() : null, false, aliases)).append(' ');

		String o;
		// Operators 6 and 8 are written with the texts of operators 0 and 5, so they differ from
		// those only in how sets and nulls are handled above.
		switch (operator1)
		{
			case 6 :
				o = IBaseSQLCondition.OPERATOR_STRINGS[0];
				if (traceMode == 0) break;
				//$FALL-THROUGH$
			case 8 :
				o = IBaseSQLCondition.OPERATOR_STRINGS[5];
				if (traceMode == 0) break;
				//$FALL-THROUGH$
			default :
				o = IBaseSQLCondition.OPERATOR_STRINGS[operator1];
		}
		sql.append(o).append(' ');

		String likeExpression = null;
		Object rhs_ = applyCaseInsensitive(rhs, operator);
		// For like operators with a function as pattern, dialects that only accept a plain pattern
		// get the function evaluated into a string.
		if ((operator1 == 7 || operator1 == 9) && rhs_ instanceof QueryFunction && dialect instanceof DialectExtensionLikePatternExpressionOnly) likeExpression = renderValue(
			querySet, rhs_, placeHolders, overrideIndexes, true, outerJoinColumnMarker, secondaryTables, null, lhs.getColumn(), true, aliases);
		if (likeExpression != null)
		{
			// The evaluated pattern is bound as a VARCHAR parameter.
			sql.append(addParameter(likeExpression, placeHoldersForValues, ColumnType.getInstance(Types.VARCHAR, Integer.MAX_VALUE, 0)));
			if (traceMode != 0) sql.append(renderValue(querySet, rhs_, placeHolders, overrideIndexes, true, outerJoinColumnMarker, secondaryTables,
				placeHoldersForValues, lhs.getColumn(), false, aliases));
		}
		else sql.append(renderValue(querySet, rhs_, placeHolders, overrideIndexes, true, outerJoinColumnMarker, secondaryTables, placeHoldersForValues,
			lhs.getColumn(), false, aliases));

		// For like operators the second value is the escape character; only its first character is
		// used.
		if ((operator1 == 7 || operator1 == 9) && rhs2 != null)
		{
			String escape = rhs2.toString();
			if (escape.length() > 0)
			{
				sql.append(' ');
				// An empty escape text adds nothing.
				char escapeChar = escape.charAt(0);
				if (dialect instanceof DialectExtensionLikeEscape)
				{
					sql.append(((DialectExtensionLikeEscape)dialect).getLikeEscapeString(escapeChar));
				}
				else
				{
					sql.append(STRINGS[52]).append(escapeChar).append('\'');
				}
			}
			return;
		}

		// Operators 10 and 11 take two bounds: the second is written after STRINGS entry 6.
		if (operator1 == 10 || operator1 == 11)
		{
			sql.append(STRINGS[6]);
			sql.append(renderValue(querySet, applyCaseInsensitive(rhs2, operator), placeHolders, overrideIndexes, true, outerJoinColumnMarker, secondaryTables,
				placeHoldersForValues, lhs.getColumn(), false, aliases));
		}
	}

	private boolean isNullValue(Object arg)
	{
		// Null-ness is checked through placeholders and column values, so a wrapped null counts as
		// null.
		return arg == null || arg instanceof ValueFactory.NullValue || (arg instanceof Placeholder && isNullValue(((Placeholder)arg).getValue())) ||
			(arg instanceof QueryColumnValue && isNullValue(((QueryColumnValue)arg).getValue()));
	}

	/**
	 * @param sql
	 * @param alwaysTrue
	 */
	private QuerySet appendEmptyComparison(StringBuffer sql, boolean alwaysTrue)
	{
		// Writes a comparison built from STRINGS entries 31 and 32 or 30 with operator 0's text;
		// it holds or fails as requested.
		sql.append(STRINGS[31]);
		sql.append(IBaseSQLCondition.OPERATOR_STRINGS[0]);
		sql.append(alwaysTrue ? STRINGS[32] : STRINGS[30]);
		return null;
	}

	/**
	 * Renders the SQL of a value as String and adds conditions or placeholders if necessary
	 * 
	 * @param querySet
	 * @param value
	 * @param placeHolders
	 * @param overrideIndexes
	 * @param active
	 * @param outerJoinColumnMarker
	 * @param secondaryTables
	 * @param placeHoldersForValues
	 * @param column
	 * @param buildFuncSql if true, a function is interpreted with its own parameters
	 * @throws JoinRetryException
	 */
	String renderValue(QuerySet querySet, final Object value, Map<IQueryElement, ISQLCondition> placeHolders, boolean overrideIndexes, boolean active,
		OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> secondaryTables, ParameterBinder placeHoldersForValues, BaseQueryColumn column,
		boolean buildFuncSql, Map<BaseQueryTable, String> aliases) throws JoinRetryException
	{
		String renderedValue;
		// Select values are rendered by kind; other objects are bound as parameters.
		if (value instanceof IQuerySelectValue)
		{
			if (value instanceof BaseQueryColumn)
			{
				BaseQueryColumn querycol = (BaseQueryColumn)value;

				// getTableAlias returns "" rather than null, so the length check is always
				// possible.
				String alias = getTableAlias(querycol.getTable(), overrideIndexes, aliases);
				// Columns are qualified by the alias when there is one, otherwise written by name
				// only.
				if (alias.length() > 0)
				{
					renderedValue = alias + '.' + quoteSqlName(querycol.getName());
					if (traceMode != 0) renderedValue = quoteSqlName(querycol.getName());
				}
				else renderedValue = quoteSqlName(querycol.getName());

				// not all databases support conditions or sorting on blob and clob columns
				if (active && (querycol.getColumnType().getSqlType() == Types.CLOB || querycol.getColumnType().getSqlType() == Types.BLOB))
				{
					// In comparisons and sorts (active), CLOB and BLOB columns are wrapped in
					// STRINGS entries 23 and 24 for dialects that cannot compare or sort them
					// directly.
					if (dialect instanceof DialectExtensionSupportConditionOrOrderOnBlobOrClob)
					{
						if (!((DialectExtensionSupportConditionOrOrderOnBlobOrClob)dialect).supportConditionOrOrderOnBlobOrClob()) renderedValue = STRINGS[23] +
							renderedValue + STRINGS[24];
					}
				}
				// Columns of the tables in secondaryTables get the dialect's outer join marker.
				if (outerJoinColumnMarker != null && secondaryTables != null && secondaryTables.contains(querycol.getTable())) renderedValue = outerJoinColumnMarker.getOuterJoinString(renderedValue);
			}
			else if (value instanceof QueryColumnValue)
			{
				// Placeholders are resolved to their current value first.
				Object sub = ((QueryColumnValue)value).getValue();
				if (sub instanceof Placeholder)
				{
					sub = ((Placeholder)sub).getValue();
				}
				// A null value is written as the literal text of STRINGS entry 21 and not bound.
				if (sub == null)
				{
					return STRINGS[21];
				}
				// Fixed values are written straight into the SQL text with toString and not bound.
				if (((QueryColumnValue)value).isFixedvalue())
				{
					return sub.toString();
				}
				if (sub instanceof ISQLSelect)
				{
					// A subselect value is built with its own binder; its prepare and cleanup
					// statements join this query's set.
					QuerySet valuesQuerySet = buildSelectQuerySet((ISQLSelect)sub, MODE_SELECT, placeHolders, 0, -1, overrideIndexes, false);
					QueryString subQuery = valuesQuerySet.getSelect();
					Object[][] subParameters = subQuery.getParameters();
					valuesQuerySet.clearSelect();
					querySet.addQuerySet(valuesQuerySet);
					String valuesSelect;
					// Its parameters are taken over into this query's binder, so its markers
					// become tokens in the outer numbering.
					if (subParameters == null || subParameters.length == 0 || subParameters[0] == null || subParameters[0].length == 0)
					{
						valuesSelect = subQuery.getSql();
						if (traceMode != 0)
						{
							valuesSelect = appendParameters(new StringBuffer(), placeHoldersForValues, subQuery.getSql(), subParameters[0]).toString();
						}
					}
					else
					{
						valuesSelect = appendParameters(new StringBuffer(), placeHoldersForValues, subQuery.getSql(), subParameters[0]).toString();
					}
					renderedValue = "" + valuesSelect + "";
				}
				else
				{
					// parameterized values...
					renderedValue = addParameter(sub, placeHoldersForValues, (column == null) ? null : column.getColumnType());
				}
			}
			else if (value instanceof QueryAggregate)
			{
				// aggregate and apply
				SQLAggregate aggregate;
				if (dialect instanceof DialectExtensionAggregates)
				{
					// Aggregates are chosen by name and, for dialects with their own aggregates,
					// by the aggregated column's SQL type, or OTHER without a column.
					BaseQueryColumn aggrColumn = ((QueryAggregate)value).getAggregee().getColumn();
					aggregate = ((DialectExtensionAggregates)dialect).getAggregate(((QueryAggregate)value).getAggregateName(),
						aggrColumn != null ? aggrColumn.getColumnType().getSqlType() : Types.OTHER);
					if (traceMode != 0) aggregate = DialectExtensions.getAggregate(((QueryAggregate)value).getAggregateName());
				}
				else
				{
					aggregate = DialectExtensions.getAggregate(((QueryAggregate)value).getAggregateName());
				}
				// The aggregated value is rendered first and then wrapped by the aggregate.
				renderedValue = aggregate.render(renderValue(querySet, ((QueryAggregate)value).getAggregee(), placeHolders, overrideIndexes, true,
					outerJoinColumnMarker, secondaryTables, placeHoldersForValues, column, false, aliases), functionContext);
			}
			else if (value instanceof QueryFunction)
			{
				// use the dialect function, fall back to the generic one
				SQLFunction function = (SQLFunction)dialect.getFunctions().get(((QueryFunction)value).getFunction().name());

				// Functions the dialect does not define fall back to the generic functions in the
				// static map.
				if (function == null)
				{
					function = genericFunctions.get(((QueryFunction)value).getFunction().name());
				}

				// When the function is to be evaluated, its arguments go into a separate binder so
				// their values stay out of the query's parameters.
				ParameterBinder pb = (buildFuncSql) ? new ParameterBinder(null) : placeHoldersForValues;

				// first we build the sql for each arg
				IQuerySelectValue[] origArguments = ((QueryFunction)value).getArgs();
				List<String> arguments = new ArrayList<String>(origArguments.length);
				for (IQuerySelectValue argument : origArguments)
				{
					arguments.add(renderValue(querySet, argument, placeHolders, overrideIndexes, false, outerJoinColumnMarker, secondaryTables, pb, column, false,
						aliases));
				}

				// Evaluation is possible only for interpretable functions; others give null, and
				// the caller then renders the pattern normally.
				if (buildFuncSql)
				{

					if (function instanceof IInterpretableFunction)
					{
						// The function is evaluated with the argument values collected in the
						// separate binder.
						return ((IInterpretableFunction)function).interpret(pb.arguments(), functionContext);
					}
					return null;
				}
				// Otherwise the function is rendered around its rendered arguments.
				renderedValue = function.render(null, arguments, functionContext);
			}
			else
			{
				throw new RuntimeException(STRINGS[22] + value.getClass().getName());
			}
		}
		else if (value instanceof Placeholder)
		{
			// Placeholders are bound with their value and the target column's type.
			renderedValue = addParameter(((Placeholder)value).getValue(), placeHoldersForValues, (column == null) ? null : column.getColumnType());
		}
		else
		{
			// Any other object is bound as a parameter, typed by the target column when one is
			// given.
			renderedValue = addParameter(value, placeHoldersForValues, (column == null) ? null : column.getColumnType());
		}
		return renderedValue;
	}

	/*
	 * _____________________________________________________________ Helper methods for subqueries
	 */

	private String getTableAlias(final BaseQueryTable table, boolean overrideIndexes, Map<BaseQueryTable, String> aliases)
	{
		// Returns the quoted alias for a table, or "" when columns of that table should be written
		// unqualified.
		String alias = null;
		if (aliases != null)
		{
			// see if it well mapped from before
			alias = aliases.get(table);

			// Tables not in the map were not found by the collector; they get their explicit
			// alias, or with aliases forced their own alias shortened to 30 characters.
			if (alias == null)
			{
				if (!table.isAliasGenerated())
				{
					// use specified one.
					alias = shrinkString(table.getAlias(), 30);
					if (traceMode == 0) return alias == null ? "" : quoteSqlName(alias);
				}
				// Without forced aliases a missing table with a generated alias is written without
				// alias.
				if (!overrideIndexes)
				{
					return alias == null ? "" : quoteSqlName(alias);
				}
				else
				{
					alias = shrinkString(table.getAlias(), 30);
					if (traceMode == 0) return alias == null ? "" : quoteSqlName(alias);
				}
			}
			// an alias equal to the table name is left out when aliases are not forced
			if (!overrideIndexes && alias.equals(table.getName())) alias = null;
		}

		// Example: table "orders" mapped to alias "orders" with aliases not forced gives "", so
		// columns are written unqualified.
		return alias == null ? "" : quoteSqlName(alias);
	}


	private static String getAlias(Object value)
	{
		String alias = null;
		if (value instanceof IQuerySelectValue) alias = ((IQuerySelectValue)value).getAlias();
		// A column alias is written after STRINGS entry 56; no alias gives "".
		return alias == null ? "" : STRINGS[56] + alias;
	}


	/**
	 * Get the HibernateJoinType of a join
	 * 
	 * @param joinType
	 * @param tablename
	 */
	private static int getHibernateJoinType(final int joinType, String tablename)
	{
		// Maps join types 0, 1 and 2 to the same Hibernate constants (inner, left outer, right
		// outer) and 3 to 4 (full join).
		switch (joinType)
		{
			case 0 :
				return 0;
			case 1 :
				return 1;
			case 2 :
				return 2;
			case 3 :
				return 4;
		}
		// Unknown join types are rejected, naming the table of the join.
		throw new IllegalArgumentException(STRINGS[16] + joinType + STRINGS[15] + tablename);
	}

	private static LockMode getHibernateLockMode(int lockMode)
	{
		// Lock modes 0, 1 and 2 map to NONE, UPGRADE and UPGRADE_NOWAIT; any other value is
		// rejected.
		switch (lockMode)
		{
			case 0 :
				return LockMode.NONE;
			case 1 :
				return LockMode.UPGRADE;
			case 2 :
				return LockMode.UPGRADE_NOWAIT;
			default :
				throw new IllegalArgumentException(STRINGS[54] + lockMode);
		}
	}

	public String getAddColumnSql(Table table, Column column, Mapping mapping, String defaultCatalog, String defaultSchema) throws HibernateException
	{
		// Statement starts with STRINGS entry 41, the qualified table name, the dialect's
		// add-column text, the quoted column name and its SQL type.
		StringBuilder columnAddition = new StringBuilder(STRINGS[41]).append(table.getQualifiedName(dialect, defaultCatalog, defaultSchema))
			.append(' ').append(dialect.getAddColumnString()).append(' ').append(column.getQuotedName(dialect)).append(' ').append(
				column.getSqlType(dialect, mapping));

		String defaultValue = column.getDefaultValue();
		// A default value is written after STRINGS entry 45 as given, without quoting.
		if (defaultValue != null) columnAddition.append(STRINGS[45]).append(defaultValue);
		// Nullable columns get the dialect's null text; others get STRINGS entry 43.
		if (column.isNullable())
		{
			columnAddition.append(dialect.getNullColumnString());
			if (traceMode != 0) columnAddition.append(STRINGS[43]);
		}
		else
		{
			columnAddition.append(STRINGS[43]);
		}

		// A unique constraint is added only when the dialect supports it and, for nullable
		// columns, also supports unique on nullable columns.
		boolean useUniqueConstraint = column.isUnique() && dialect.supportsUnique() && (!column.isNullable() || dialect.supportsNotNullUnique());
		if (useUniqueConstraint)
		{
			columnAddition.append(STRINGS[42]);
		}

		// Check constraints are written after STRINGS entry 44 only when the dialect supports
		// column checks.
		if (column.hasCheckConstraint() && dialect.supportsColumnCheck())
		{
			columnAddition.append(STRINGS[44]).append(column.getCheckConstraint()).append("");
		}

		String comment = column.getComment();
		if (comment != null)
		{
			// The comment comes last, in the dialect's column comment form.
			columnAddition.append(dialect.getColumnComment(comment));
		}

		return columnAddition.toString();
	}
}
