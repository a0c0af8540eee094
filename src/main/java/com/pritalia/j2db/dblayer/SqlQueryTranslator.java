/*
 * Translates trees of query objects (selects, custom selects and updates, updates, inserts,
 * deletes) into SQL text with bound parameters, packed into a QuerySet that can also carry prepare
 * and cleanup statements. getQuerySet dispatches on the query type. Each builder assigns table
 * aliases and renders values and conditions into buffers, while a ParameterBinder collects
 * parameter values behind numbered markers; createQueryString resolves those markers on the
 * finished text. Conditions are rendered recursively from appendCondition. Large value sets and
 * multi-column subselects go into a temporary table that is created, filled and marked in prepare
 * steps, joined into the query and optionally dropped in cleanup. Extra conditions passed in a map
 * are removed as they are used, and for queries other than custom updates any leftover entry is an
 * error.
 */
package com.pritalia.j2db.dblayer;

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

/**
 * Transforms a tree of query objects into a query string.
 *
 * Operators are encoded as ints: the low byte (0xFF) is the operator, 0x100 adds an or-null check and 0x200 makes the compare case insensitive.
 */
@ThreadSafe
public class SqlQueryTranslator
{
	/**
	 * Texts the class uses by index as SQL fragments, keywords and error messages; every index
	 * read elsewhere lies between 0 and 66. It is filled by the static block below, which comes
	 * before the genericFunctions block in the source and so runs first; that is why the function
	 * definitions can already read entries 62 to 66.
	 */
	private static final String[] stringTable;

	static
	{
		// Holds 67 encoded entries; decode turns each one into its usable form, so stringTable[i]
		// always corresponds to encoded[i].
		String[] encoded = new String[] { //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "" };
		stringTable = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			stringTable[i] = decode(encoded[i]);
		}
	}

	/**
	 * Converts one table entry by XOR-ing each character with one of five fixed keys chosen by
	 * position modulo 5: positions 0, 5 and 10 share a key, positions 1, 6 and 11 use the next,
	 * and so on. The char array is changed in place and the result is interned, so identical
	 * decoded texts share one String instance. Because XOR with the same key undoes itself,
	 * applying the routine twice restores the input.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 109;
					break;
				case 1 :
					key = 14;
					break;
				case 2 :
					key = 122;
					break;
				case 3 :
					key = 7;
					break;
				default :
					key = 36;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Mapping of QueryFunction types to SQLFunction instances that are used when the dialect does not define the function.
	 */
	private static final Map<String, SQLFunction> genericFunctions;

	/**
	 * Fallback function definitions keyed by QueryFunctionType.name(). renderValue first looks in
	 * the dialect's own function map and uses these only when the dialect has no entry of that
	 * name. The map is built once here and only read afterwards.
	 */
	static
	{
		genericFunctions = new HashMap<String, SQLFunction>();

		genericFunctions.put(QueryFunction.QueryFunctionType.distinct.name(), new StandardSQLFunction(stringTable[66]));
		// concat is rendered through a VarArgsSQLFunction with a string result, with
		// stringTable[65] placed between the arguments.
		genericFunctions.put(QueryFunction.QueryFunctionType.concat.name(), new VarArgsSQLFunction(StandardBasicTypes.STRING, "", stringTable[65], "")); //$NON-NLS-1$ //$NON-NLS-2$
		// castfrom uses its own dialect-extension implementation instead of a StandardSQLFunction.
		genericFunctions.put(QueryFunction.QueryFunctionType.castfrom.name(), new CastFromFunction());
		// floor, round and ceil declare an INTEGER result type on the Hibernate function, unlike
		// distinct, which has no declared type.
		genericFunctions.put(QueryFunction.QueryFunctionType.floor.name(), new StandardSQLFunction(stringTable[64], StandardBasicTypes.INTEGER));
		genericFunctions.put(QueryFunction.QueryFunctionType.round.name(), new StandardSQLFunction(stringTable[63], StandardBasicTypes.INTEGER));
		genericFunctions.put(QueryFunction.QueryFunctionType.ceil.name(), new StandardSQLFunction(stringTable[62], StandardBasicTypes.INTEGER));
		// Each of the four arithmetic types gets its own ArithmeticOperation instance.
		genericFunctions.put(QueryFunction.QueryFunctionType.plus.name(), new ArithmeticOperation("")); //$NON-NLS-1$
		genericFunctions.put(QueryFunction.QueryFunctionType.minus.name(), new ArithmeticOperation("")); //$NON-NLS-1$
		genericFunctions.put(QueryFunction.QueryFunctionType.multiply.name(), new ArithmeticOperation("")); //$NON-NLS-1$
		genericFunctions.put(QueryFunction.QueryFunctionType.divide.name(), new ArithmeticOperation("")); //$NON-NLS-1$
	}

	private final Dialect dialect;
	/**
	 * Fallback for isTempTableDdlIsolated. It is used only when the dialect returns null from
	 * performTemporaryTableDDLInIsolation.
	 */
	private final boolean temporaryTableIsolation;
	/**
	 * Static, so every translator instance draws from it, and the names built by createTempName
	 * get distinct numeric suffixes across the JVM. getAndIncrement is atomic, so concurrent
	 * translations never receive the same number. The start value is the current time in
	 * milliseconds modulo 10000000000, so it begins below ten billion.
	 */
	private static final AtomicLong tempNameCounter = new AtomicLong(System.currentTimeMillis() % 10000000000L);

	/**
	 * Tested only for null or empty, in qualifyTableName. When it is empty, table catalogs are
	 * never written. When it is set, the table's own catalog name is what gets written, not this
	 * value.
	 */
	private final String catalogName;
	/**
	 * Used like catalogName: only its presence matters, and the schema written is the table's own.
	 */
	private final String schemaName;
	/**
	 * Largest number of distinct value rows that appendSetCondition renders inline; a larger set
	 * is moved into a joined temporary table. Any negative value turns this switch off, since the
	 * test is selectInValueLimit > -1.
	 */
	private final int selectInValueLimit;
	/**
	 * Wraps the dialect for aggregate and function rendering and for function interpretation in
	 * renderValue; one is created per translator.
	 */
	private final DialectHelper dialectHelper;

	public static final int DEFAULT_SELECT_IN_VALUE_COUNT_LIMIT = 200;


	/**
	 * Stores the settings as given, with no checks. Nearly every method calls the dialect
	 * directly, so it must not be null.
	 */
	public SqlQueryTranslator(Dialect dialect, String catalogName, String schemaName, boolean temporaryTableIsolation, int selectInValueLimit)
	{
		this.dialect = dialect;
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.temporaryTableIsolation = temporaryTableIsolation;
		dialectHelper = new DialectHelper(dialect);
		this.selectInValueLimit = selectInValueLimit;
	}

	/**
	 * Creates the QuerySet for a particular query.
	 *
	 * @param query      query to translate into a QuerySet
	 * @param condition  condition
	 * @param startRow   row to start from (0-based)
	 * @param rowCount   number of rows to return (-1: all rows)
	 * @param forceElementReplace force element TABLE replacements
	 * @param isForRegularQuerySet if this is meant to create a queryset for regular queries
	 * @return a QuerySet
	 * @throws IllegalStateException if the entire condition has not been added
	 * @throws IllegalArgumentException if the query contains something not recognized
	 */
	public QuerySet getQuerySet(ISQLQuery query, Map<IQueryElement, ISQLCondition> condition, int startRow, int rowCount, boolean forceElementReplace,
		boolean isForRegularQuerySet)
	{
		// The first attempt uses the caller's flag. A QueryNotSupportedException is thrown when
		// joins or exists conditions are met while table aliases are not written. It triggers one
		// retry with forceElementReplace true. If the caller had already forced aliases, a retry
		// could not turn out differently, so the exception is wrapped in a RuntimeException
		// instead.
		try
		{
			return buildQuerySet(query, condition, startRow, rowCount, forceElementReplace, isForRegularQuerySet);
		}
		catch (QueryNotSupportedException getsDisabled)
		{
			if (forceElementReplace) throw new RuntimeException(getsDisabled);
			else
			{
				try
				{
					// The retry gets the caller's untouched map again. buildQuerySet works on a
					// copy, so entries consumed by the failed attempt are all present for the
					// second one.
					return buildQuerySet(query, condition, startRow, rowCount, true, isForRegularQuerySet);
				}
				catch (QueryNotSupportedException ex)
				{
					// should not occur
					throw new RuntimeException(ex);
				}
			}
		}
	}

	/**
	 * Dispatches on the concrete query type and then checks that every extra condition was used. A
	 * QueryCustomUpdate returns before the map is copied, so the leftover check below does not
	 * apply to it.
	 */
	private QuerySet buildQuerySet(ISQLQuery query, Map<IQueryElement, ISQLCondition> condition, int startRow, int rowCount, boolean forceElementReplace,
		boolean isForRegularQuerySet) throws QueryNotSupportedException
	{
		QuerySet qs;
		if (query instanceof QueryCustomUpdate)
		{
			return buildCustomUpdate((QueryCustomUpdate)query);
		}
		Map<IQueryElement, ISQLCondition> conditions = null;
		if (condition != null && condition.size() != 0)
		{
			// A private copy lets the builders remove entries as they consume them
			// (condition.remove in the builders, clear in andCondition) without changing the
			// caller's map. A null or empty map becomes null, which all builders treat as no extra
			// conditions.
			conditions = new HashMap<IQueryElement, ISQLCondition>(condition);
		}
		if (query instanceof ISQLSelect)
		{
			// callingQuery 1 marks a top-level select. buildUpdate passes 2, buildInsertSelect 3
			// and buildDelete 4, and appendSetCondition and appendSubselectCondition branch on
			// these values.
			qs = buildSelectSet((ISQLSelect)query, 1, conditions, startRow, rowCount, forceElementReplace, isForRegularQuerySet);
		}
		else if (query instanceof QueryUpdate)
		{
			qs = buildUpdate((QueryUpdate)query, conditions, forceElementReplace);
		}
		else if (query instanceof QueryInsert)
		{
			qs = buildInsert((QueryInsert)query, conditions);
		}
		else if (query instanceof QueryDelete)
		{
			qs = buildDelete((QueryDelete)query, conditions, forceElementReplace);
		}
		else
		{
			throw new IllegalArgumentException(stringTable[29] + query.getClass().getName());
		}
		// Any remaining entry belongs to an element that was never rendered, so its condition
		// would be lost. The query, the leftover conditions and the result are logged before the
		// IllegalStateException is thrown.
		if (conditions != null && conditions.size() > 0)
		{
			Debug.error(stringTable[32] + query + stringTable[30] + conditions + stringTable[31] + qs);
			throw new IllegalStateException(stringTable[28]);
		}
		return qs;
	}

	/**
	 * Shared by the top-level select, insert-select, subselect conditions and subselect values.
	 * Both branches unwrap redundant parentheses before the limit is applied, so the dialect's
	 * limit text surrounds the final, unwrapped SQL. Any other ISQLSelect type is rejected.
	 */
	private QuerySet buildSelectSet(ISQLSelect query, int callingQuery, Map<IQueryElement, ISQLCondition> conditions, int startRow, int rowCount,
		boolean forceElementReplace, boolean isForRegularQuerySet)
	{
		QuerySet qs;
		if (query instanceof QuerySelect)
		{
			qs = buildSelect((QuerySelect)query, callingQuery, conditions, forceElementReplace, isForRegularQuerySet);
			unwrapSqlParentheses(qs.getSelect());
			applyLimit(qs.getSelect(), startRow, rowCount);
		}
		else if (query instanceof QueryCustomSelect)
		{
			qs = buildCustomSelect((QueryCustomSelect)query);
			unwrapSqlParentheses(qs.getSelect());
			applyLimit(qs.getSelect(), startRow, rowCount);
		}
		else
		{
			throw new IllegalArgumentException(stringTable[12] + query.getClass().getName());
		}
		return qs;
	}

	/**
	 * <b>FOR INTERNAL USE ONLY</b>.<br>
	 * Try to remove surrounding parentheses from an SQL query, if any.
	 * @param qs
	 */
	private void unwrapSqlParentheses(QueryString qs)
	{
		// Strips one layer when the SQL is wrapped twice in the same prefix and suffix. The prefix
		// runs up to and including the first '(' and the suffix from the last ')'. Only when the
		// text starts with the prefix twice and ends with the suffix twice is the part between the
		// first '(' and the last ')' kept, so "f(f(x))" with prefix "f(" and suffix ")" becomes
		// "f(x)". Text that starts with '(' is left alone because openIndex must be above 0.
		String sql = qs.getSql();
		int openIndex = sql.indexOf('(');
		int closeIndex = sql.lastIndexOf(')');
		if (openIndex > 0 && closeIndex > openIndex)
		{
			String open = sql.substring(0, openIndex + 1);
			String close = sql.substring(closeIndex);
			if (sql.startsWith(open + open) && sql.endsWith(close + close))
			{
				int openCount = 0;
				int closeCount = 0;
				int index = -1;
				do
				{
					// Counts the '?' placeholders in the prefix and in the suffix. Their
					// parameters belong to the outer copy and must be dropped with it.
					index = open.indexOf('?', index + 1);
					if (index >= 0) openCount++;
				}
				while (index >= 0);
				index = -1;
				do
				{
					index = close.indexOf('?', index + 1);
					if (index >= 0) closeCount++;
				}
				while (index >= 0);
				if (openCount + closeCount > 0)
				{
					Object[][] oldParams = qs.getParameters();
					Object[][] newParams = new Object[oldParams.length][];
					for (int i = 0; i < oldParams.length; i++)
					{
						Object[] par = oldParams[i];
						// check if all open parenthesis parameters match the close parenthesis parameters
						for (int j = 0; j < openCount; j++)
						{
							// In each parameter row, the values for the outer prefix must equal
							// those of the inner prefix that directly follows, and likewise for
							// the two suffix copies at the end of the row. A row that is too
							// short, or any mismatch, leaves SQL and parameters unchanged, because
							// dropping one copy would then change the query.
							if (par.length < 2 * openCount) return;
							Object prm1 = par[j];
							Object prm2 = par[openCount + j];
							if (prm1 != prm2 && (prm1 == null || !prm1.equals(prm2))) return;
						}
						for (int j = 0; j < closeCount; j++)
						{
							if (par.length < 2 * closeCount) return;
							Object prm1 = par[par.length - 2 * closeCount + j];
							Object prm2 = par[par.length - closeCount + j];
							if (prm1 != prm2 && (prm1 == null || !prm1.equals(prm2))) return;
						}

						// remove the parameters of the removed parentheses
						newParams[i] = new Object[oldParams[i].length - (openCount + closeCount)];
						// Copying from offset openCount with the length reduced by both counts
						// drops the outer prefix's parameters at the front and the outer suffix's
						// parameters at the end.
						System.arraycopy(oldParams[i], openCount, newParams[i], 0, oldParams[i].length - (openCount + closeCount));
					}
					// also adjust the ColumnType array
					ColumnType[] newTypes;
					ColumnType[] oldTypes = qs.getTypeInfo();
					if (oldTypes != null && oldTypes.length == oldParams.length)
					{
						newTypes = new ColumnType[oldTypes.length - (openCount + closeCount)];
						System.arraycopy(oldTypes, openCount, newTypes, 0, oldTypes.length - (openCount + closeCount));
					}
					else
					{
						newTypes = oldTypes;
					}
					qs.setParametersAndTypeInfo(newParams, newTypes);

				}
				// When neither prefix nor suffix holds placeholders, only the text changes and the
				// parameters keep their positions.
				qs.setSql(sql.substring(openIndex + 1, closeIndex));
			}
		}
	}

	/**
	 * <b>FOR INTERNAL USE ONLY</b>.<br>
	 * Applies a limit and an offset on the query as specified by the arguments <code>startRow</code> and <code>rowCount</code>.<br>
	 * This method uses dialect.supportsLimit() and the related limit methods of the dialect to set any needed extra/modified SQL and parameters.
	 *
	 * @param qs query, must be a select
	 * @param startRow the start row, 0-based
	 * @param rowCount the number of rows to return
	 */
	private void applyLimit(QueryString qs, int startRow, int rowCount)
	{
		// rowCount == -1 means no rows limiting
		if (rowCount >= 0 && dialect.supportsLimit())
		{
			// Reached only for a real limit (rowCount 0 or more) on a dialect that supports
			// limits; the QueryString is marked as limited by its own SQL.
			qs.setLimitApplied(true);
			// MaxAdjustment is a value that adjusts the MAX value to be sent to the Dialect so the Dialect obtains the correct number of rows.
			int maxAdjustment;
			// The count given to the dialect depends on how it reads limits. With offset support
			// and no useMaxForLimit it is rowCount minus startRow; otherwise it is rowCount. For
			// startRow 10 and rowCount 30, an offset dialect without max semantics gets
			// getLimitString(sql, 10, 20), while a max-based one gets getLimitString(sql, 10, 30);
			// rows to retrieve is 20 in both cases.
			if (dialect.supportsLimitOffset() && !dialect.useMaxForLimit())
			{
				maxAdjustment = rowCount - startRow;
			}
			else
			{
				maxAdjustment = rowCount;
			}

			if (dialect.supportsLimitOffset())
			{
				qs.setStartRow(0);
				qs.setRowsToRetrieve(rowCount - startRow);
				String limitedQuery = dialect.getLimitString(qs.getSql(), startRow, maxAdjustment);
				qs.setSql(limitedQuery);
			}
			else
			{
				// Without offset support the SQL is limited from row 0 with a count of rowCount,
				// and startRow is kept on the QueryString. The first startRow rows are therefore
				// still returned by the database.
				qs.setStartRow(startRow);
				qs.setRowsToRetrieve(rowCount);
				String limitedQuery = dialect.getLimitString(qs.getSql(), 0, maxAdjustment);
				qs.setSql(limitedQuery);
			}


			// A dialect without variable limits writes the numbers into the SQL text, so no limit
			// parameters are bound.
			if (!dialect.supportsVariableLimit()) return;

			Object[] newParams = null;
			// Two limit values are bound only when an offset is really used, in the order set by
			// bindLimitParametersInReverseOrder. With startRow 0 only the count is bound.
			if (dialect.supportsLimitOffset() && startRow > 0)
			{
				if (dialect.bindLimitParametersInReverseOrder())
				{
					newParams = new Object[] { Integer.valueOf(maxAdjustment), Integer.valueOf(startRow) };
				}
				else
				{
					newParams = new Object[] { Integer.valueOf(startRow), Integer.valueOf(maxAdjustment) };
				}
			}
			else
			{
				newParams = new Object[] { Integer.valueOf(maxAdjustment) };
			}

			Object[] oldParams = qs.getParameters()[0];
			// The limit values go before all existing parameters of the first row when the dialect
			// binds them first, and after them otherwise. A null first row, which
			// createQueryString produces when nothing was bound, counts as empty.
			int idx = dialect.bindLimitParametersFirst() ? 0 : oldParams == null ? 0 : oldParams.length;
			qs.addParameters(new Object[][] { newParams }, null, idx);
		}
		else
		{
			// Make all information available in the QueryString object.
			qs.setRowsToRetrieve(rowCount);
			// Without limit support the SQL is left unchanged and only the requested start row and
			// count are recorded. limitApplied is true only when no limit was asked for (negative
			// rowCount), so a requested but unapplied limit stays visible on the QueryString.
			qs.setStartRow(startRow);
			qs.setLimitApplied(rowCount < 0);
		}
	}

	/**
	 * Creates a QuerySet for a SELECT query.
	 *
	 * @param query a QueryElement tree
	 * @param callingQuery the kind of query this select is created for
	 * @param condition extra conditions (or null)
	 * @return a QuerySet
	 */
	private QuerySet buildSelect(QuerySelect query, int callingQuery, Map<IQueryElement, ISQLCondition> condition, boolean forceElementReplace,
		boolean isForRegularQuerySet)
	{
		// Aliases are written when forced or when more than one table has an alias, since column
		// references must then name their table.
		Map<BaseQueryTable, String> tableAliases = generateTableAliases(query);
		boolean isElementReplaceForSelect = forceElementReplace || tableAliases.size() > 1;
		ParameterBinder pb = new ParameterBinder();
		StringBuffer sb = new StringBuffer();
		List<String[]> fixes = new ArrayList<String[]>();

		// fixes gathers search and replacement pairs queued while joins are rendered. They are
		// applied once to the complete text, because the affected fragment exists only after
		// Hibernate has assembled the statement.
		QuerySet set = appendSelectQuery(sb, query, callingQuery, condition, pb, isElementReplaceForSelect, isForRegularQuerySet, fixes, tableAliases);
		String sql = applyFixes(fixes, sb.toString());
		// Locking applies to the main table only. Its alias, taken with aliases on, gets the
		// Hibernate lock mode, and the lock column list holds the selected columns of that table,
		// each under its column alias when it has one.
		if (query.getLockMode() != 0)
		{
			String alias = getTableAlias(query.getTable(), true, tableAliases);
			Map<String, String[]> aliasedLockColumns = new HashMap<String, String[]>(1);

			LockMode lockMode = getHibernateLockMode(query.getLockMode());
			LockOptions options = new LockOptions(lockMode);
			options.setAliasSpecificLockMode(alias, lockMode);

			List<String> lockColumnNames = new ArrayList<String>();

			for (Iterator<IQuerySelectValue> c = query.getColumns().iterator(); c.hasNext();)
			{
				IQuerySelectValue value = c.next();
				BaseQueryColumn column = value.getColumn();
				// if the column is of the same table we are wanting to lock
				if (column != null)
				{
					if (query.getTable().equals(column.getTable()))
						lockColumnNames.add((column.getAlias() == null) ? column.getName() : column.getAlias());
				}
			}

			String[] lockCols = lockColumnNames.toArray(new String[lockColumnNames.size()]);

			aliasedLockColumns.put(alias, lockCols);

			// Locks are applied to text that still holds binder markers, so createQueryString
			// below sees the markers in whatever order the dialect's text leaves them.
			sql = dialect.applyLocksToSql(sql, options, aliasedLockColumns);
		}

		// Markers are resolved last, on the final text, so parameters follow their order of
		// appearance in the SQL regardless of the order in which the clauses were rendered.
		QueryString qs = createQueryString(sql, false, pb);
		set.setSelect(qs);

		return set;
	}

	/**
	 * Generate aliases for each table when required.
	 */
	private Map<BaseQueryTable, String> generateTableAliases(ISQLQuery query)
	{
		// The TableAliasVisitor fills retval; it is applied to the query itself and then passed to
		// acceptVisitor. Tables with a fixed alias go first and reserve that alias. Tables with a
		// generated alias each get the first free name among their table name, then the name
		// followed by 1, 2 and so on, each shrunk to 30 characters. Two generated tables named
		// orders therefore become orders and orders1.
		Map<String, Set<BaseQueryTable>> retval = new HashMap<String, Set<BaseQueryTable>>();
		IVisitor visitor = new TableAliasVisitor(retval);
		visitor.visit(query);
		query.acceptVisitor(visitor);

		Map<BaseQueryTable, String> nrretval = new HashMap<BaseQueryTable, String>();
		Set<String> uniqueTableNames = new HashSet<String>();
		List<BaseQueryTable> conflictingTables = null;

		for (Map.Entry<String, Set<BaseQueryTable>> entry : retval.entrySet())
		{
			for (Iterator<BaseQueryTable> it2 = entry.getValue().iterator(); it2.hasNext();)
			{
				BaseQueryTable qt = it2.next();
				if (!qt.isAliasGenerated())
				{
					// alias set, put this table first
					// later tables with auto generated names get shrunk based on the table name,
					// so if a fixed alias name is the same as a generated name it could cause problems.
					// for example SELECT * FROM table0, table0 alias0
					nrretval.put(qt, qt.getAlias());
					uniqueTableNames.add(qt.getAlias());
				}
				else
				{
					if (conflictingTables == null) conflictingTables = new ArrayList<BaseQueryTable>();
					conflictingTables.add(qt);
				}
			}
		}

		// these tables have a generated alias name, check for conflicts
		if (conflictingTables != null)
		{
			// Sorting makes the assignment of generated aliases independent of retval's iteration
			// order.
			if (conflictingTables.size() > 1) Collections.sort(conflictingTables, new TableComparator());
			for (Iterator<BaseQueryTable> it2 = conflictingTables.iterator(); it2.hasNext();)
			{
				BaseQueryTable qt = it2.next();
				String tryAlias = shrinkString(qt.getName(), 30);
				for (int i = 1;; i++)
				{
					if (uniqueTableNames.add(tryAlias))
					{
						nrretval.put(qt, tryAlias);
						break;
					}
					else
					{
						tryAlias = shrinkString(qt.getName() + i, 30);
					}
				}
			}
		}

		return nrretval;
	}

	@SuppressWarnings("unchecked")
	private QuerySet appendSelectQuery(StringBuffer buffer, QuerySelect query, int callingQuery, Map<IQueryElement, ISQLCondition> condition,
		ParameterBinder pb, boolean isElementReplaceForSelect, boolean isForRegularQuerySet, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		QuerySet set = new QuerySet();

		// The statement is assembled with Hibernate's QuerySelect. Its join fragment receives the
		// tables and joins, and the select receives the columns, the where, having, order and
		// group parts; toQueryString at the end produces the text.
		org.hibernate.sql.QuerySelect hqs = new org.hibernate.sql.QuerySelect(dialect);
		JoinFragment joinFrag = hqs.getJoinFragment();

		// Custom joins add their foreign-table text as cross joins before the main table is added;
		// the join loop below otherwise passes over them.
		List<ISQLJoin> dbgJoins = query.getJoins();
		if (dbgJoins != null)
		{
			for (Iterator<ISQLJoin> c = dbgJoins.iterator(); c.hasNext();)
			{
				ISQLJoin join = c.next();
				if (join instanceof QueryCustomJoin)
				{
					joinFrag.addCrossJoin(((QueryCustomJoin)join).getForeignTables(), ""); //$NON-NLS-1$
				}
			}
		}

		// from
		joinFrag.addCrossJoin(qualifyTableName(query.getTable()), getTableAlias(query.getTable(), isElementReplaceForSelect, tableAliases));

		// distinct
		hqs.setDistinct(query.isDistinct());

		// columns
		for (Iterator<IQuerySelectValue> c = query.getColumns().iterator(); c.hasNext();)
		{
			IQuerySelectValue column = c.next();

			// Columns are fully qualified only for regular query sets, and getAlias appends the
			// column alias text when there is one.
			String renderValue = renderValue(set, column, condition, isElementReplaceForSelect, isForRegularQuerySet, null, null, pb, null, false,
				tableAliases);
			String alias = getAlias(column);
			hqs.addSelectColumn(renderValue, alias);
		}

		// where clause, including the extra condition for this query
		ISQLCondition cond = condition == null ? null : condition.remove(query);
		// Removing this select's entry from the shared map marks it consumed for buildQuerySet's
		// leftover check. The entry is ANDed with the query's own where condition, and either of
		// them may be null.
		ISQLCondition qcondition = AndCondition.and(query.getWhere(), cond);

		// joins that are added while rendering the conditions
		List<ISQLJoin> gotAddedAsTableCondition = new ArrayList<ISQLJoin>();

		// conditions that cannot be rendered in a join and are added to the where clause
		AndCondition jiu = new AndCondition();

		// gotAddedAsTableCondition collects the temporary-table joins created while rendering
		// where or having, for the second join pass. jiu collects conditions that must go into the
		// where clause instead of a join.
		if (qcondition != null)
		{
			StringBuffer cbuff = new StringBuffer();

			// hasOtherJoins is false for the top-level condition, so a top-level AND or OR group
			// gets no surrounding parentheses.
			QuerySet tableSet = appendCondition(cbuff, qcondition, callingQuery, condition, isElementReplaceForSelect, false, null, null, pb,
				gotAddedAsTableCondition, jiu, fixes, tableAliases);

			set.addQuerySet(tableSet);

			if (cbuff.length() > 0)
			{
				hqs.prependWhereConditions(cbuff.toString());
			}
		}

		// having clause
		AndCondition having = query.getHaving();
		// The having clause shares the binder, the join list and jiu with the where clause, so any
		// temporary tables it needs are joined in the same way.
		if (having != null)
		{
			StringBuffer buff = new StringBuffer();
			QuerySet havingSet = appendCondition(buff, having, callingQuery, condition, isElementReplaceForSelect, false, null, null, pb,
				gotAddedAsTableCondition, jiu, fixes, tableAliases);

			set.addQuerySet(havingSet);

			if (buff.length() > 0)
			{
				List<String> havingClauses = new ArrayList<String>(1);
				havingClauses.add(buff.toString());
				hqs.setHavingTokens(havingClauses.iterator());
			}
		}

		// joins: first the joins of the query, then the joins added while rendering the conditions
		for (int pass = 0; pass < 2; pass++)
		{
			// Pass 0 handles the query's own joins and pass 1 the temporary-table joins added
			// while rendering conditions. Any join requires aliases; without them the
			// QueryNotSupportedException makes getQuerySet retry with aliases on. Each pass starts
			// ordering from the main table alone.
			List<ISQLJoin> joins = pass == 0 ? query.getJoins() : gotAddedAsTableCondition;
			if (joins != null && joins.size() > 0)
			{
				if (!isElementReplaceForSelect)
				{
					throw new QueryNotSupportedException(null);
				}
				Set<BaseQueryTable> knownTables = new HashSet<BaseQueryTable>(joins.size() + 1);
				knownTables.add(query.getTable());
				// orderJoins returns them so that each join's primary table is already in the
				// statement when the join is added.
				for (Iterator<ISQLJoin> it = orderJoins(knownTables, joins, query).iterator(); it.hasNext();)
				{
					ISQLJoin join = it.next();
					if (join instanceof QueryJoin)
					{
						QueryJoin queryJoin = (QueryJoin)join;
						AndCondition joinCondition = queryJoin.getCondition();
						OuterJoinColumnMarker outerJoinMarker = null;
						Set<BaseQueryTable> outerJoinOuterTables = null;
						// For dialects that mark outer-join columns, the join type decides the
						// marked side: 1 marks the foreign table, 2 the primary table, 3 both, and
						// any other type marks nothing.
						if (dialect instanceof DialectExtensionOuterJoinMarker)
						{
							outerJoinMarker = ((DialectExtensionOuterJoinMarker)dialect).getOuterJoinColumnMarker();
							switch (queryJoin.getJoinType())
							{
								case 1 :
									outerJoinOuterTables = new HashSet<BaseQueryTable>();
									outerJoinOuterTables.add(queryJoin.getForeignTable());
									break;
								case 2 :
									outerJoinOuterTables = new HashSet<BaseQueryTable>();
									outerJoinOuterTables.add(queryJoin.getPrimaryTable());
									break;
								case 3 :
									outerJoinOuterTables = new HashSet<BaseQueryTable>();
									outerJoinOuterTables.add(queryJoin.getPrimaryTable());
									outerJoinOuterTables.add(queryJoin.getForeignTable());
									break;
								default :
									break;
							}
						}
						List<ISQLCondition> joinConditions = joinCondition.getConditions();
						List<String> foreignColumns = new ArrayList<String>();
						List<String> primaryColumns = new ArrayList<String>();
						List<ISQLCondition> otherConditions = new ArrayList<ISQLCondition>();
						// An extra condition registered for this join is consumed here. If the
						// dialect cannot take a subselect inside a join and the condition contains
						// one, the condition moves to jiu and so to the where clause; a warning is
						// logged when the join type is not 0.
						ISQLCondition extraJoinCondition = condition == null ? null : condition.remove(join);
						if (extraJoinCondition != null)
						{
							// hasSubselect is a one-element array so that SubselectFinder can
							// report back through it. It stays false when the dialect allows
							// subselects, because the finder then never runs.
							boolean[] hasSubselect = new boolean[1];
							if (dialect instanceof DialectExtensionSupportSubselectInJoin &&
								!((DialectExtensionSupportSubselectInJoin)dialect).supportsSubselectInJoin())
							{
								extraJoinCondition.acceptVisitor(new SubselectFinder(hasSubselect));
							}
							if (hasSubselect[0])
							{
								// the dialect does not allow a subselect in a join, add it to the where clause
								if (queryJoin.getJoinType() != 0)
								{
									Debug.warn(stringTable[26]);
								}
								jiu.addCondition(extraJoinCondition);
							}
							else
							{
								otherConditions.add(extraJoinCondition);
							}
						}
						for (ISQLCondition joinCond : joinConditions)
						{
							// A comparison with operator 0 between two columns becomes a column
							// pair for addJoin when one column belongs to the foreign table;
							// whichever operand is on the foreign table is taken as the foreign
							// column. Comparisons that do not touch the foreign table, and all
							// other conditions, become extra join text.
							if (joinCond instanceof CompareCondition && ((CompareCondition)joinCond).getOperator() == 0 &&
								((CompareCondition)joinCond).getOperand1() instanceof BaseQueryColumn &&
								((CompareCondition)joinCond).getOperand2() instanceof BaseQueryColumn)
							{
								CompareCondition compareCondition = (CompareCondition)joinCond;
								QueryColumn foreignColumn;
								QueryColumn primaryColumn;
								if (((QueryColumn)compareCondition.getOperand1()).getTable().equals(queryJoin.getForeignTable()))
								{
									foreignColumn = (QueryColumn)compareCondition.getOperand1();
									primaryColumn = (QueryColumn)compareCondition.getOperand2();
								}
								else if (((QueryColumn)compareCondition.getOperand2()).getTable().equals(queryJoin.getForeignTable()))
								{
									foreignColumn = (QueryColumn)compareCondition.getOperand2();
									primaryColumn = (QueryColumn)compareCondition.getOperand1();
								}
								else
								{
									otherConditions.add(joinCond);
									continue;
								}
								String foreignColumnName = renderValue(set, foreignColumn, condition, true, true, outerJoinMarker, outerJoinOuterTables, pb,
									null, false, tableAliases);
								// Only the part after the first '.' of the foreign column is kept,
								// because addJoin receives the foreign table's alias separately.
								// The primary column keeps its qualifier.
								foreignColumns.add(foreignColumnName.substring(foreignColumnName.indexOf('.') + 1));
								primaryColumns.add(renderValue(set, primaryColumn, condition, isElementReplaceForSelect, true, outerJoinMarker,
									outerJoinOuterTables, pb, null, false, tableAliases));
							}
							else
							{
								otherConditions.add(joinCond);
							}
						}
						// A join made only of extra conditions has no column pairs. For it, a
						// search and replacement pair from the table is queued, and applyFixes
						// later applies it with replaceFirst to the assembled text.
						if (primaryColumns.size() == 0 && otherConditions.size() > 0)
						{
							fixes.add(new String[] { stringTable[21], stringTable[24] });
						}
						String joinWhere = null;
						if (otherConditions.size() > 0)
						{
							// The extra conditions are parenthesized when they share the join with
							// column pairs, which is what hasOtherJoins true means here.
							joinWhere = conditionToStringWithMarker(new AndCondition(otherConditions), callingQuery, condition, true,
								primaryColumns.size() > 0, outerJoinMarker, outerJoinOuterTables, pb, gotAddedAsTableCondition, jiu, fixes, tableAliases);
						}
						// getHibernateJoinType converts the join type code for the join fragment.
						joinFrag.addJoin(qualifyTableName(queryJoin.getForeignTable()), getTableAlias(queryJoin.getForeignTable(), true, tableAliases),
							primaryColumns.toArray(new String[primaryColumns.size()]), foreignColumns.toArray(new String[foreignColumns.size()]),
							getHibernateJoinType(queryJoin.getJoinType(), queryJoin.getName()), joinWhere);
						continue;
					}
					// Custom joins were already added at the start; any other join type is
					// rejected.
					if (!(join instanceof QueryCustomJoin))
					{
						throw new IllegalArgumentException(stringTable[23] + join.getClass());
					}
				}
			}
		}

		// conditions that were moved out of the joins are added to the where clause
		if (jiu.getConditions().size() > 0)
		{
			// Conditions moved out of joins are rendered after all joins, with no extra-condition
			// map and null lists, and their text is placed before the existing where text.
			StringBuffer jibuff = new StringBuffer();
			QuerySet joinIsOrderByConditionsSubselectSet = appendCondition(jibuff, jiu, callingQuery, null, isElementReplaceForSelect, false, null, null, pb,
				null, null, fixes, tableAliases);

			set.addQuerySet(joinIsOrderByConditionsSubselectSet);

			if (jibuff.length() > 0) hqs.prependWhereConditions(jibuff.toString());
		}

		// order by
		List<IQuerySort> sorts = query.getSorts();
		// Each sort value is written only once, and a repeated one is only logged. QuerySort
		// values other than columns, aggregates and functions are skipped without a message, and
		// custom sorts are copied as given.
		Set<IQuerySelectValue> usedSorts = new HashSet<IQuerySelectValue>();
		for (int i = 0; sorts != null && i < sorts.size(); i++)
		{
			IQuerySort sort = sorts.get(i);

			if (sort instanceof QuerySort)
			{
				QuerySort qsort = (QuerySort)sort;
				// only direct columns, aggregates and functions are added to the order by
				IQuerySelectValue sv = qsort.getColumn();
				if (sv instanceof QueryColumn || sv instanceof QueryAggregate || sv instanceof QueryFunction)
				{
					if (usedSorts.add(sv))
					{
						StringBuffer buff = new StringBuffer();
						buff.append(renderValue(set, sv, condition, isElementReplaceForSelect, true, null, null, pb, null, false, tableAliases));
						// The ascending flag picks one of two direction texts from the table.
						buff.append(qsort.isAscending() ? stringTable[27] : stringTable[25]);
						hqs.addOrderBy(buff.toString());
					}
					else
					{
						Debug.log(stringTable[20] + sv);
					}

				}
			}
			else if (sort instanceof QueryCustomSort)
			{
				// just treat the custom order by as a string
				String order = ((QueryCustomSort)sort).getSort();
				hqs.addOrderBy(order);
			}
			else
			{
				throw new IllegalArgumentException(stringTable[22] + sort.getClass());
			}
		}

		// group by
		List<IQuerySelectValue> groupBy = query.getGroupBy();

		if (groupBy != null)
		{
			Iterator<IQuerySelectValue> iterator = groupBy.iterator();
			// Group-by values go through a GroupByTokenIterator that gets the same query set,
			// conditions, alias flag, binder and aliases as the other clauses.
			hqs.setGroupByTokens(new GroupByTokenIterator(iterator, set, condition, isElementReplaceForSelect, pb, tableAliases));
		}

		// The text, still holding binder markers, is appended to the caller's buffer. Marker
		// resolution is left to the caller, so nested selects keep sharing one binder with the
		// outer statement.
		buffer.append(hqs.toQueryString());

		return set;
	}

	/**
	 * <b>FOR INTERNAL USE ONLY</b>.<br>
	 * Convert a table to a qualified name, handling catalog and schema name as needed.
	 * @param table
	 * @return the qualified name
	 */
	public String qualifyTableName(BaseQueryTable table)
	{
		// A catalog or schema prefix is written only when the translator has a non-empty catalog
		// or schema, the table has its own, and the dialect cannot set it per session; the prefix
		// is then the table's own catalog or schema name. Catalog and schema always pass through
		// quoteSqlName, while the table name does so only when the table needsQuoting. For table t
		// with schema s, a translator schema set and no session schema support, the result is s.t,
		// provided s needs no quoting.
		String tableCatalog = table.getCatalogName();
		String tableSchema = table.getSchemaName();
		if (catalogName == null || catalogName.length() == 0 || (tableCatalog != null && DialectSessionSupport.supportsAlterSessionSetCatalog(dialect)))
		{
			tableCatalog = null;
		}
		if (schemaName == null || schemaName.length() == 0 || (tableSchema != null && DialectSessionSupport.supportsAlterSessionSetSchema(dialect)))
		{
			tableSchema = null;
		}
		String theTableName = table.needsQuoting() ? quoteSqlName(table.getName()) : table.getName();
		return tableCatalog == null ? (tableSchema == null ? theTableName : quoteSqlName(tableSchema) + '.' + theTableName) : quoteSqlName(tableCatalog) +
			'.' + (tableSchema == null ? "" : quoteSqlName(tableSchema) + '.') + theTableName; //$NON-NLS-1$
	}

	/**
	 * Quotes a sql name when needed.
	 * @param name
	 * @return the (quoted) name
	 */
	public String quoteSqlName(String name)
	{
		// A dialect quoting extension decides first, and any non-null answer is used as is.
		// Otherwise keywords and names that fail isValidSQLIdentifier get the dialect's open and
		// close quotes; "my table" is quoted because of its space.
		if (dialect instanceof DialectExtensionQuoting)
		{
			String quoted = ((DialectExtensionQuoting)dialect).quoteIdentifier(name);
			if (quoted != null) return quoted;
		}
		if (SQLKeywords.checkIfKeyword(name) || !isValidSQLIdentifier(name))
		{
			return new StringBuilder(name.length() + 2).append(dialect.openQuote()).append(name).append(dialect.closeQuote()).toString();
		}
		return name;
	}

	/**
	 * Checks if string is valid to be used as SQL identifier.
	 * @param str the string to check
	 * @return true if it is a valid identifier otherwise false
	 */
	public static boolean isValidSQLIdentifier(String str)
	{
		// Applies Java identifier rules except that a leading underscore is rejected. So "_id" is
		// invalid and would be quoted, "a$b" is valid because '$' counts as a Java identifier
		// character, and "1abc" is invalid.
		char[] chars = str.toCharArray();
		if (chars.length == 0) return false;
		if (!Character.isJavaIdentifierStart(chars[0])) return false;
		if (chars[0] == '_') return false;
		for (int i = 0; i < chars.length; i++)
		{
			if (!Character.isJavaIdentifierPart(chars[i])) return false;
		}
		return true;
	}

	/**
	 * Orders the joins so that each join comes after the join that defines its primary table.
	 *
	 * @param knownTables tables that are already defined, the foreign tables of the ordered joins are added
	 * @param joins
	 * @param query
	 */
	private List<ISQLJoin> orderJoins(Set<BaseQueryTable> knownTables, List<ISQLJoin> joins, ISQLQuery query)
	{
		// Orders joins so that each one's primary table is defined before it, and adds every
		// QueryJoin's foreign table to knownTables in place. One pass keeps the input order for
		// all joins whose primary table is known, and the rest are ordered recursively. For [B-C,
		// A-B] with A known, the first pass takes A-B and postpones B-C, which the recursion then
		// places after it.
		if (joins == null) return joins;
		List<ISQLJoin> flattendJoins = QueryCompositeJoin.flatten(joins);
		// With fewer than two joins, the flattened list is returned without checking its primary
		// table.
		if (flattendJoins.size() < 2) return flattendJoins;
		List<ISQLJoin> orderedJoins = new ArrayList<ISQLJoin>();
		List<ISQLJoin> missingJoins = new ArrayList<ISQLJoin>();
		for (Iterator<ISQLJoin> it = flattendJoins.iterator(); it.hasNext();)
		{
			ISQLJoin join = it.next();
			BaseQueryTable table = join.getPrimaryTable();
			if (knownTables.contains(table))
			{
				orderedJoins.add(join);
				if (join instanceof QueryJoin)
				{
					BaseQueryTable foreignTable = ((QueryJoin)join).getForeignTable();
					knownTables.add(foreignTable);
				}
			}
			else
			{
				missingJoins.add(join);
			}
		}
		// A pass that places nothing means no remaining join starts at a known table, so the
		// recursion could never finish; this is reported as an IllegalStateException.
		if (orderedJoins.size() == 0)
		{
			throw new IllegalStateException(stringTable[55] + query);
		}
		orderedJoins.addAll(orderJoins(knownTables, missingJoins, query));
		return orderedJoins;
	}

	/**
	 * The custom text is passed through with null arguments removed, and the remaining arguments
	 * form a single parameter row.
	 */
	private QuerySet buildCustomSelect(QueryCustomSelect query)
	{
		QuerySet set = new QuerySet();
		QueryCustomElement cleanQuery = filterNullArguments((QueryCustomElement)query);
		set.setSelect(new QueryString(cleanQuery.getSql(), new Object[][] { cleanQuery.getArgs() }, false));
		return set;
	}

	/**
	 * Same treatment as buildCustomSelect, but the result is stored as the update statement.
	 */
	private QuerySet buildCustomUpdate(QueryCustomUpdate query)
	{
		QuerySet set = new QuerySet();
		QueryCustomElement cleanedUpQueryCustomElement = filterNullArguments((QueryCustomElement)query);
		set.setUpdate(new QueryString(cleanedUpQueryCustomElement.getSql(), new Object[][] { cleanedUpQueryCustomElement.getArgs() }, false));
		return set;
	}

	/**
	 * Removes any parameters for QueryCustom* queries that are null and modifies the sql to account for the removed parameter.
	 * @param query any type of custom query
	 */
	private QueryCustomElement filterNullArguments(QueryCustomElement query)
	{
		// A null argument is removed when alterSQLForNULL can rewrite its comparison into a null
		// check; otherwise it stays. paramIndex counts the placeholders still present, so it
		// advances only for kept arguments. With args [5, null, 7], the null rewrites placeholder
		// 1, and 7 then refers to placeholder 1 as well.
		Object[] args = query.getArgs();
		if (args == null) return query;
		String sql = query.getSql();
		List<Object> cleanedArgs = new ArrayList<Object>();
		int paramIndex = 0;
		boolean beautified = false;
		for (Object arg : args)
		{
			if (isNullValue(arg))
			{
				if (!beautified)
				{
					// The text is normalised once, right before the first rewrite, so
					// alterSQLForNULL always searches one form. The normalised text is kept only
					// if some argument is actually dropped.
					sql = beautifySQL(sql);
					beautified = true;
				}
				String tmpSql = alterSQLForNULL(sql, paramIndex);
				// Unchanged text means the rewrite was refused, so the argument keeps its
				// placeholder and the index moves on.
				if (tmpSql.equals(sql))
				{
					// rejected and no changes to sql.
					cleanedArgs.add(arg);
					paramIndex++;
				}
				sql = tmpSql;
			}
			else
			{
				cleanedArgs.add(arg);
				paramIndex++;
			}
		}

		// When nothing was dropped, the original element is returned with its original text.
		if (cleanedArgs.size() == args.length) return query;
		else return new QueryCustomElement(sql, cleanedArgs.toArray());
	}

	/**
	 * Normalizes the sql text before it is altered for null parameters.
	 * @param sql
	 */
	private static String beautifySQL(String sql)
	{
		// Applies one regular-expression replacement and two literal replacements from the string
		// table. alterSQLForNULL searches the result, so the positions it finds refer to this
		// form.
		sql = sql.replaceAll(stringTable[57], " "); //$NON-NLS-1$
		sql = Utils.stringReplace(sql, stringTable[61], stringTable[59]);
		sql = Utils.stringReplace(sql, stringTable[60], stringTable[58]);
		return sql;
	}

	/**
	 * Rewrites the comparison with the parameter at the specified index into a null check.<br> If this cannot be done because of the format of the
	 * custom sql, the sql is returned unchanged.<br>
	 *
	 * @param sql
	 * @param paramIndex
	 */
	private static String alterSQLForNULL(String sql, int paramIndex)
	{
		int curParamIndex = 0;

		String tmpSql = sql;
		// Looks for stringTable[47] in the lower-cased text; when it is absent, no rewrite is
		// tried.
		int wherePos = tmpSql.toLowerCase().indexOf(stringTable[47]);
		if (wherePos < 0) return sql;
		int idx = 0;
		// Walks the placeholders in order, counting them in curParamIndex until the requested one
		// is reached.
		while ((idx = tmpSql.indexOf('?', idx)) != -1)
		{
			if (paramIndex == curParamIndex)
			{
				// find equals back from '?'
				int eql = tmpSql.lastIndexOf('=', idx);
				// The target qualifies only if the last '=' before it is not preceded by '<' or
				// '>', and only whitespace lies between that '=' and the '?'. If it also lies
				// before wherePos, the whole rewrite is rejected.
				if (eql != -1)
				{
					// if it is not a <= or >=
					if (tmpSql.charAt(eql - 1) != '<' && tmpSql.charAt(eql - 1) != '>')
					{
						// check text between '=' and '?' is it just whitespace?
						String tmp = tmpSql.substring(eql, idx);
						if (tmp.trim().length() == 1)
						{
							if (idx < wherePos)
							{
								return sql; // reject
							}
							// check exclamation mark
							if (tmpSql.charAt(eql - 1) == '!')
							{
								// A preceding '!' is removed together with the '=' and the '?',
								// and stringTable[48] takes their place. Otherwise only the span
								// from '=' to '?' is replaced, with stringTable[46]. Text after
								// the '?' is kept in both cases.
								tmpSql = tmpSql.substring(0, eql - 1) + stringTable[48] + tmpSql.substring(idx + 1);
							}
							else
							{
								tmpSql = tmpSql.substring(0, eql) + stringTable[46] + tmpSql.substring(idx + 1);
							}
							return tmpSql;
						}

					}
				}
				// A placeholder that fails the checks does not advance the count, so the next '?'
				// is examined as the requested parameter. If none qualifies, the loop ends and the
				// text comes back unchanged.
				curParamIndex--;
			}
			curParamIndex++;
			idx++;
		}
		return tmpSql;
	}


	/**
	 * Render a condition to String.
	 */
	private String conditionToString(ISQLCondition condition, int callingQuery, Map<IQueryElement, ISQLCondition> extraWhereClause, boolean isElementReplace,
		ParameterBinder pb, QuerySet set, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		// andCondition folds all extra conditions into this one and clears the map, so every entry
		// counts as consumed. This path serves update and delete statements, which have no join
		// fragment.
		ISQLCondition qcondition = andCondition(condition, extraWhereClause);
		List<ISQLJoin> gotAddedAsTableCondition = new ArrayList<ISQLJoin>();

		if (qcondition != null)
		{
			StringBuffer cbuff = new StringBuffer();

			set.addQuerySet(appendCondition(cbuff, qcondition, callingQuery, extraWhereClause, isElementReplace, false, null, null, pb,
				gotAddedAsTableCondition, new AndCondition(), fixes, tableAliases));

			// Each collected temporary-table join becomes a nested select of the constant 1 from
			// the temp table, restricted by the join's condition and written after stringTable[2].
			// The condition built so far is parenthesized first, and each nested select after it
			// is joined with stringTable[3].
			if (gotAddedAsTableCondition.size() > 0)
			{
				if (cbuff.length() > 0)
				{
					cbuff.insert(0, '(');
					cbuff.append(')');
				}
				for (Iterator<ISQLJoin> it = gotAddedAsTableCondition.iterator(); it.hasNext();)
				{
					ISQLJoin join = it.next();
					QuerySelect subselect = new QuerySelect(((QueryJoin)join).getForeignTable());
					subselect.addColumn(new QueryColumnValue(Integer.valueOf(1), null, true));
					subselect.setCondition(stringTable[1], ((QueryJoin)join).getCondition());

					if (cbuff.length() > 0) cbuff.append(stringTable[3]);
					cbuff.append(stringTable[2]);
					try
					{
						// The nested select shares the binder, so its markers are resolved
						// together with those of the outer statement.
						appendSelectQuery(cbuff, subselect, callingQuery, null, pb, false, false, fixes, tableAliases);
					}
					catch (QueryNotSupportedException e)
					{
						throw new RuntimeException(e);
					}

					cbuff.append(')');
				}
			}
			if (cbuff.length() > 0)
			{
				return cbuff.toString();
			}
		}
		return null;
	}

	private QuerySet buildUpdate(QueryUpdate query, Map<IQueryElement, ISQLCondition> condition, boolean isElementReplaceForUpdate)
	{
		// buildUpdate passes callingQuery 2 to the condition rendering below.
		Map<BaseQueryTable, String> tableAliases = generateTableAliases(query);
		QuerySet qs = new QuerySet();
		ParameterBinder pb = new ParameterBinder();

		Update update = new Update(dialect);

		String updateTablename = qualifyTableName(query.getTable());

		String tableAlias = getTableAlias(query.getTable(), isElementReplaceForUpdate, tableAliases);

		String fajColumnListing = null;

		// With an alias, a dialect extension may supply a from-listing. If it does, the listing is
		// added as an assignment fragment and patched after generation; otherwise the alias simply
		// follows the table name.
		if (tableAlias != null && tableAlias.length() > 0)
		{
			if (dialect instanceof DialectExtensionUpdateWithAlias)
			{
				fajColumnListing = ((DialectExtensionUpdateWithAlias)dialect).getUpdateFromTablename(updateTablename, tableAlias);
			}

			if (fajColumnListing != null)
			{
				update.setTableName(updateTablename);
				update.appendAssignmentFragment(fajColumnListing);
			}
			else
			{
				update.setTableName(updateTablename + ' ' + tableAlias);
			}
		}
		else
		{
			update.setTableName(updateTablename);
		}

		// The where clause is rendered before the assignments even though it ends up after them.
		// This does not matter, because createQueryString orders parameters by marker position in
		// the final text.
		String whereClause = conditionToString(query.getCondition(), 2, condition, isElementReplaceForUpdate, pb, qs, new ArrayList<String[]>(),
			tableAliases);

		if (whereClause != null) update.setWhere(whereClause.toString());

		// columns
		List<BaseQueryColumn> columns = query.getColumns();
		List<IQuerySelectValue> values = query.getValues();
		for (int i = 0; i < columns.size(); i++)
		{
			// Target columns are rendered with no alias map, so they appear unqualified. Each
			// value uses its target column as the type source, so a null value becomes a typed
			// null parameter. values must have at least as many entries as columns.
			update.addColumn(//
				renderValue(qs, columns.get(i), condition, false, false, null, null, pb, null, false, null),//
				renderValue(qs, values.get(i), condition, false, true, null, null, pb, columns.get(i), false, tableAliases)//
			);
		}

		// Update writes the from-listing like an assignment, after the between-columns text; the
		// replacement below turns that text plus the listing into a space plus the listing.
		String hibernateGeneratedSql = update.toStatementString();

		// now if we need to go back and replace some text to make the SQL final
		if (fajColumnListing != null) hibernateGeneratedSql = hibernateGeneratedSql.replace(//
			stringTable[33] + fajColumnListing, //
			' ' + fajColumnListing);

		qs.setUpdate(createQueryString(hibernateGeneratedSql, false, pb));

		return qs;
	}

	private QuerySet buildInsert(QueryInsert query, Map<IQueryElement, ISQLCondition> condition)
	{
		// The values may come wrapped in a Placeholder. A select becomes an insert-select, and a
		// two-dimensional array an insert whose values are indexed [column][row].
		Object qe = query.getValues();
		if (qe instanceof Placeholder) qe = ((Placeholder)qe).getValue();
		QuerySet qs;
		boolean needsIdentitySetting = true;
		if (qe instanceof ISQLSelect)
		{
			qs = buildInsertSelect(query, (ISQLSelect)qe, condition);
		}
		else if (qe instanceof Object[][])
		{
			qs = new QuerySet();
			Map<BaseQueryTable, String> tableAliases = generateTableAliases(query);
			qs.setUpdate(buildInsertValues(qs, query, (Object[][])qe, tableAliases, condition));
			// For identity-insert dialects, the setting is needed only when some identity column
			// gets, in some row, a value that is not a DbIdentValue. When all its values are
			// DbIdentValue, no setting is added.
			if (dialect instanceof DialectExtensionIdentityInsert)
			{
				needsIdentitySetting = false;
				QueryColumn[] cols = query.getColumns();
				for (int i = 0; !needsIdentitySetting && i < cols.length; i++)
				{
					if (cols[i].isIdentity())
					{
						Object[] row = ((Object[][])qe)[i];
						for (int j = 0, n = row.length; j < n; j++)
						{
							if (!(row[j] instanceof ValueFactory.DbIdentValue))
							{
								needsIdentitySetting = true;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			throw new IllegalArgumentException(stringTable[8] + qe.getClass().getName());
		}
		// Nothing more is added unless the dialect has the identity-insert extension and the
		// setting is needed.
		if (!(dialect instanceof DialectExtensionIdentityInsert) || !needsIdentitySetting) return qs;

		// identity column
		QueryColumn[] cols = query.getColumns();

		// Only the first identity column is handled. Its enable and disable texts either surround
		// the insert SQL itself, when appendSettingToSql is true, or become separate prepare and
		// cleanup statements. If the dialect also supplies an identity-set text, a cleanup
		// statement is added whose single parameter is a select of aggregate type 1 over that
		// column.
		for (QueryColumn element : cols)
		{
			if (element.isIdentity())
			{
				String table = qualifyTableName(query.getTable());
				String enableIdeintityInsert = ((DialectExtensionIdentityInsert)dialect).getEnableIdeintityInsertString(table);
				String disableIdeintityInsert = ((DialectExtensionIdentityInsert)dialect).getDisableIdeintityInsertString(table);
				if (((DialectExtensionIdentityInsert)dialect).appendSettingToSql())
				{
					qs.getUpdate().setSql((enableIdeintityInsert == null ? "" : enableIdeintityInsert + ' ') + qs.getUpdate().getSql() + //$NON-NLS-1$
						(disableIdeintityInsert == null ? "" : ' ' + disableIdeintityInsert)); //$NON-NLS-1$
				}
				else
				{
					if (enableIdeintityInsert != null) qs.addPrepare(new QueryString(enableIdeintityInsert, false));
					if (disableIdeintityInsert != null) qs.addCleanup(new QueryString(disableIdeintityInsert, false));
				}
				String identitySetString = ((DialectExtensionIdentityInsert)dialect).getIdentitySetString(element.getTable().getName(), element.getName(),
					element.getColumnType().getSqlType());
				if (identitySetString == null) break;
				QuerySelect select = new QuerySelect(element.getTable());
				select.addColumn(new QueryAggregate(1, element, null));
				// The inner select goes through getQuerySet with no limit, so it gets its own
				// aliases, its own binder and the alias retry.
				QuerySet innerQueryset = getQuerySet(select, null, 0, -1, false, true);
				qs.addCleanup(new QueryString(identitySetString, new Object[][] { { innerQueryset.getSelect() } }, false));
				break;
			}
		}
		return qs;
	}

	/**
	 * Append an INSERT SELECT statement.
	 */
	private QuerySet buildInsertSelect(QueryInsert query, ISQLSelect subselect, Map<IQueryElement, ISQLCondition> condition)
	{
		QuerySet qs;
		try
		{
			// The select is built with callingQuery 3, aliases forced and no limit, so applyLimit
			// adds no parameters and its parameter rows match its text.
			qs = buildSelectSet(subselect, 3, condition, 0, -1, true, false);
		}
		catch (QueryNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
		QueryString selectqs = qs.getSelect();

		// insert table & columns
		QueryColumn[] columns = query.getColumns();
		StringBuilder buff = new StringBuilder();
		buff.append(stringTable[45]);
		buff.append(qualifyTableName(query.getTable()));
		buff.append(stringTable[34]);

		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0) buff.append(stringTable[33]); // between columns

			// Target columns are rendered with no binder and no aliases, which gives bare column
			// names.
			String alias = renderValue(qs, columns[i], condition, false, false, null, null, null, null, false, null);
			buff.append(alias);
		}

		buff.append(stringTable[44]);

		buff.append(selectqs.getSql());

		// The select's markers are already resolved, so its SQL and parameters are reused
		// directly. The select is then removed from the set, leaving the insert as the only
		// update.
		qs.clearSelect();

		qs.setUpdate(new QueryString(buff.toString(), selectqs.getParameters(), false));
		return qs;
	}

	/**
	 * Builds an insert statement with values.
	 *
	 * @param qs
	 * @param query
	 * @param values
	 * @param tableAliases
	 * @param condition
	 * @return a QueryString object representing the insert
	 */
	private QueryString buildInsertValues(QuerySet qs, QueryInsert query, Object[][] values, Map<BaseQueryTable, String> tableAliases,
		Map<IQueryElement, ISQLCondition> condition)
	{

		Insert insert = new Insert(dialect);
		ParameterBinder pb = new ParameterBinder();
		insert.setTableName(qualifyTableName(query.getTable()));

		QueryColumn[] columns = query.getColumns();
		for (int i = 0; i < columns.length; i++)
		{
			// An identity column is left out when its first row holds a DbIdentValue. Each value
			// entry is an array with one value per row, which createQueryString spreads over that
			// many parameter rows.
			if (!columns[i].isIdentity() || !(values[i][0] instanceof ValueFactory.DbIdentValue))
				insert.addColumn(renderValue(qs, columns[i], condition, false, false, null, null, pb, null, false, null),
					renderValue(qs, values[i], condition, false, true, null, null, pb, columns[i], false, tableAliases));
		}

		// The insert's extra condition is removed without being rendered, so it does not trigger
		// buildQuerySet's leftover check.
		if (condition != null) condition.remove(query);

		return createQueryString(insert.toStatementString(), false, pb);
	}

	/**
	 * Append a DELETE statement.
	 * @param obfuscate whether table aliases are used
	 */
	private QuerySet buildDelete(QueryDelete query, Map<IQueryElement, ISQLCondition> extraWhereClause, boolean obfuscate)
	{
		// Builds a delete with callingQuery 4. The third argument decides whether table aliases
		// are written, and an alias-aware dialect extension may format the table together with its
		// alias.
		Map<BaseQueryTable, String> tableAliases = generateTableAliases(query);
		QuerySet qs = new QuerySet();
		ParameterBinder pb = new ParameterBinder();
		Delete delete = new Delete();


		String fromString = qualifyTableName(query.getTable());
		String fromTableAndAlias = null;

		String alias = getTableAlias(query.getTable(), obfuscate, tableAliases);
		if (alias != null && alias.length() > 0)
		{
			if (dialect instanceof DialectExtensionUpdateWithAlias)
			{
				fromTableAndAlias = ((DialectExtensionUpdateWithAlias)dialect).getDeleteTablename(fromString, alias);
			}
			else
			{
				fromTableAndAlias = (fromString + ' ' + alias);
			}
		}
		else
		{
			fromTableAndAlias = fromString;
		}

		delete.setTableName(fromTableAndAlias);

		String whereClause = conditionToString(query.getCondition(), 4, extraWhereClause, obfuscate, pb, qs, new ArrayList<String[]>(), tableAliases);
		if (whereClause != null) delete.setWhere(whereClause.toString());


		qs.setUpdate(createQueryString(delete.toStatementString(), false, pb));
		return qs;
	}

	private QueryString createQueryString(String sql, boolean isFixedSQL, ParameterBinder pb)
	{
		// Scans for binder markers (pattern stringTable[38], binder index in group 1) in text
		// order, replaces each match through appendReplacement, and gathers its value and type.
		// The first value decides the number of parameter rows: an Object[] of length n gives n
		// rows, anything else gives one. Array values are spread one element per row, and scalar
		// values go to row 0. Two markers holding {a1, a2} and {b1, b2} give rows [a1, b1] and
		// [a2, b2].
		Pattern pattern = Pattern.compile(stringTable[38]);
		Matcher m = pattern.matcher(sql);
		List<Object>[] parameterList = null;
		List<BaseColumnType> columnTypeList = null;
		int columnMax = -1;
		if (pb.size() != 0)
		{
			StringBuffer buff = new StringBuffer(sql.length());

			while (m.find())
			{
				int idx = Integer.parseInt(m.group(1));
				Pair<Object, BaseColumnType> pair = pb.get(idx);
				if (parameterList == null)
				{
					columnMax = (pair.getLeft() instanceof Object[]) ? ((Object[])pair.getLeft()).length : 1;
					parameterList = new List[columnMax];
					for (int i = 0; i < columnMax; i++)
					{
						parameterList[i] = new ArrayList<Object>(pb.size());
					}
					columnTypeList = new ArrayList<BaseColumnType>();
				}
				if (pair.getLeft() instanceof Object[])
				{
					for (int i = 0; i < columnMax; i++)
					{
						parameterList[i].add(((Object[])pair.getLeft())[i]);
					}
				}
				else
				{
					parameterList[0].add(pair.getLeft());
				}
				columnTypeList.add(pair.getRight());
				m.appendReplacement(buff, ""); //$NON-NLS-1$
			}

			m.appendTail(buff);
			sql = buff.toString();
		}

		Object[][] parameters = null;
		// When nothing was bound, the result has one parameter row that is null, which applyLimit
		// treats as empty.
		if (parameterList == null)
		{
			parameters = new Object[1][];
		}
		else
		{
			parameters = new Object[columnMax][];
			for (int i = 0; i < columnMax; i++)
			{
				parameters[i] = parameterList[i].toArray(new Object[parameterList[i].size()]);
			}
		}

		// Type info has one entry per marker, or is null when nothing was bound.
		ColumnType[] columnInfo = null;
		if (columnTypeList != null)
		{
			columnInfo = columnTypeList.toArray(new ColumnType[columnTypeList.size()]);
		}

		return new QueryString(sql, parameters, columnInfo, isFixedSQL);
	}

	/**
	 * Re-embeds SQL whose placeholders are already resolved, such as a subselect or custom text,
	 * into a larger statement. Each match of stringTable[19], in order, is replaced by a fresh
	 * binder marker for the next argument. Matching stops when the arguments run out, and the rest
	 * is copied unchanged. quoteReplacement stops '$' or '\' in the marker from being read as
	 * group references.
	 */
	private StringBuffer bindParameters(StringBuffer buff, ParameterBinder pb, String customSql, Object[] customArgs)
	{
		Pattern pattern = Pattern.compile(stringTable[19]);
		Matcher m = pattern.matcher(customSql);
		int customQueryVarIdx = 0;
		while (customQueryVarIdx < customArgs.length && m.find())
		{
			m.appendReplacement(buff, Matcher.quoteReplacement(addParameter(customArgs[customQueryVarIdx++], pb, null)));
		}
		m.appendTail(buff);
		return buff;
	}


	/**
	 * The fix array's index 0 value is the search value and the index 1 is the replacement value for the replace.
	 *
	 * @param fixes
	 * @param sql
	 */
	private static String applyFixes(List<String[]> fixes, String sql)
	{
		// Each pair is applied once with replaceFirst, in list order. The search value is a
		// regular expression and the replacement is taken literally, so two equal pairs change the
		// first two occurrences.
		String retval = sql;
		int counter = 0;
		while (fixes != null && counter < fixes.size())
		{
			String[] element = fixes.get(counter);
			retval = retval.replaceFirst(element[0], Matcher.quoteReplacement(element[1]));
			counter++;
		}
		return retval;
	}

	private String conditionToStringWithMarker(ISQLCondition condition, int callingQuery, Map<IQueryElement, ISQLCondition> joinWhereClause,
		boolean isElementReplace, boolean hasOtherJoins, OuterJoinColumnMarker outerJoinMarker, Set<BaseQueryTable> outerJoinOuterTables, ParameterBinder pb,
		List<ISQLJoin> tableJoinWhereClauseConditionsAdded, AndCondition join_isOrderByConditionsSubselect, List<String[]> fixes,
		Map<BaseQueryTable, String> tableAliases)
	{
		// Returns null both for a missing condition and for a condition that renders no text.
		if (condition == null) return null;
		StringBuffer buff = new StringBuffer();
		appendCondition(buff, condition, callingQuery, joinWhereClause, isElementReplace, hasOtherJoins, outerJoinMarker, outerJoinOuterTables, pb,
			tableJoinWhereClauseConditionsAdded, join_isOrderByConditionsSubselect, fixes, tableAliases);
		if (buff.length() == 0) return null;
		else return buff.toString();
	}

	/**
	 * Recursively traverse the condition tree and build a condition string.
	 *
	 * @param buff the buffer the resulting condition string is appended to
	 * @param element the condition to output
	 * @param callingQuery the kind of query the condition is created for
	 * @param joinWhereClause extra conditions
	 * @param hasOtherJoins true when the condition is combined with other conditions
	 * @return querySet with Service parameters
	 *
	 * @throws IllegalArgumentException if the query contains something not recognized
	 */
	private QuerySet appendCondition(StringBuffer buff, ISQLCondition element, int callingQuery, Map<IQueryElement, ISQLCondition> joinWhereClause,
		boolean isElementReplace, boolean hasOtherJoins, OuterJoinColumnMarker outerJoinMarker, Set<BaseQueryTable> outerJoinOuterTables, ParameterBinder pb,
		List<ISQLJoin> tableJoinWhereClauseConditionsAdded, AndCondition join_isOrderByConditionsSubselect, List<String[]> fixes,
		Map<BaseQueryTable, String> tableAliases)
	{
		// Dispatches on the condition type. And/or groups and set conditions get the full join
		// context, and unknown types are rejected.
		if (element instanceof AndOrCondition)
		{
			return appendAndOrCondition(buff, (AndOrCondition)element, callingQuery, //
				joinWhereClause, isElementReplace, hasOtherJoins, outerJoinMarker, outerJoinOuterTables, pb, tableJoinWhereClauseConditionsAdded,
				join_isOrderByConditionsSubselect, fixes, tableAliases);
		}
		else if (element instanceof SetCondition)
		{
			return appendSetCondition(buff, (SetCondition)element, callingQuery, joinWhereClause, isElementReplace, hasOtherJoins, outerJoinMarker,
				outerJoinOuterTables, pb, tableJoinWhereClauseConditionsAdded, join_isOrderByConditionsSubselect, fixes, tableAliases);
		}
		else if (element instanceof BooleanCondition)
		{
			return appendFalseCondition(buff, ((BooleanCondition)element).getValue());
		}
		else if (element instanceof CustomCondition)
		{
			return appendCustomCondition(buff, (CustomCondition)element, hasOtherJoins, pb);
		}
		else if (element instanceof ExistsCondition)
		{
			return appendExistsCondition(buff, (ExistsCondition)element, callingQuery, joinWhereClause, isElementReplace, pb, fixes, tableAliases);
		}
		else
		{
			throw new IllegalArgumentException(stringTable[0] + element.getClass().getName());
		}
	}

	private QuerySet appendAndOrCondition(StringBuffer buff, AndOrCondition element, int callingQuery, //
		Map<IQueryElement, ISQLCondition> joinWhereClause, boolean isElementReplace, boolean hasOtherJoins, OuterJoinColumnMarker outerJoinMarker,
		Set<BaseQueryTable> outerJoinOuterTables, ParameterBinder pb, List<ISQLJoin> tableJoinWhereClauseConditionsAdded,
		AndCondition join_isOrderByConditionsSubselect, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		QuerySet qs = null;
		List<ISQLCondition> list = element.getConditions();
		// An empty group renders nothing and returns null.
		if (list.size() == 0) return null;

		int predOffset = buff.length();
		// Parentheses are needed only when this group sits among other conditions and has more
		// than one member. Members are told they have siblings whenever the group has more than
		// one.
		boolean inParentheses = hasOtherJoins && list.size() > 1;
		if (inParentheses) buff.append('(');
		int operatorOffset = -1;

		int pos = buff.length();
		for (Iterator<ISQLCondition> i = list.iterator(); i.hasNext();)
		{
			ISQLCondition subCondition = i.next();
			// A separator is written only after a member that produced text. If a member renders
			// nothing, the pending separator is reused by the next one, so x, an empty member and
			// z give "x infix z". If the last member renders nothing, the trailing separator is
			// cut off at operatorOffset.
			if (buff.length() > pos)
			{
				operatorOffset = buff.length();
				buff.append(' ').append(element.getInfix()).append(' ');
			}
			pos = buff.length();
			QuerySet sqs = appendCondition(buff, subCondition, callingQuery, joinWhereClause, isElementReplace, hasOtherJoins || list.size() > 1,
				outerJoinMarker, outerJoinOuterTables, pb, tableJoinWhereClauseConditionsAdded, join_isOrderByConditionsSubselect, fixes, tableAliases);
			if (sqs != null)
			{
				// Sub-query sets are merged into the first non-null one.
				if (qs == null) qs = sqs;
				else qs.addQuerySet(sqs);
			}
		}
		// When no member produced text, the buffer is cut back to predOffset, which also removes
		// an opening parenthesis.
		if (operatorOffset == -1 && buff.length() == pos)
		{
			// nothing added
			buff.setLength(predOffset);
		}
		else
		{
			// something was added
			if (buff.length() == pos) buff.setLength(operatorOffset);
			if (inParentheses) buff.append(')');
		}
		return qs;
	}

	/**
	 * Renders a set condition without the or-null modifier, combined with a null check on the column.
	 *
	 * @param buff
	 * @param callingQuery the kind of query the condition is created for
	 * @return querySet with Service parameters
	 */
	private QuerySet appendOperatorCondition(StringBuffer buff, int callingQuery, //
		Map<IQueryElement, ISQLCondition> joinWhereClause, boolean isElementReplace, OuterJoinColumnMarker outerJoinMarker,
		Set<BaseQueryTable> outerJoinOuterTables, ParameterBinder pb, List<ISQLJoin> tableJoinWhereClauseConditionsAdded,
		AndCondition join_isOrderByConditionsSubselect, int operator, IQuerySelectValue column, Object values, boolean isORSet, List<String[]> fixes,
		Map<BaseQueryTable, String> tableAliases)
	{
		// Splits off the or-null flag: the set is rendered without 0x100 next to a null comparison
		// on the same column. An OR set gets the set OR a comparison with operator 0 against null,
		// and an AND set gets the set AND operator 5 against null; appendComparison turns these
		// into operators 12 and 13. hasOtherJoins true puts the pair in parentheses.
		AndOrCondition condition = isORSet ? (AndOrCondition)new OrCondition() : new AndCondition();
		SetCondition setCondition = new SetCondition(operator & ~0x100, new IQuerySelectValue[] { column }, values, isORSet);
		condition.addCondition(setCondition);
		condition.addCondition(new CompareCondition(isORSet ? 0 : 5, column, null));
		return appendCondition(buff, condition, callingQuery, joinWhereClause, isElementReplace, true, outerJoinMarker, outerJoinOuterTables, pb,
			tableJoinWhereClauseConditionsAdded, join_isOrderByConditionsSubselect, fixes, tableAliases);
	}


	private QuerySet appendSetCondition(StringBuffer buff, SetCondition condition, int callingQuery, //
		Map<IQueryElement, ISQLCondition> joinWhereClause, boolean isElementReplace, boolean hasOtherJoins, OuterJoinColumnMarker outerJoinMarker,
		Set<BaseQueryTable> outerJoinOuterTables, ParameterBinder pb, List<ISQLJoin> tableJoinWhereClauseConditionsAdded,
		AndCondition join_isOrderByConditionsSubselect, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		// Values are indexed [key][row]. isORSet takes the value of condition.isAndCondition().
		final int[] operators = condition.getOperators();
		IQuerySelectValue[] keys = (IQuerySelectValue[])condition.getKeys();
		Object values = condition.getValues();
		boolean isORSet = condition.isAndCondition();

		// a single value set holding a placeholder with a subselect
		if (values instanceof Object[][] && ((Object[][])values).length == 1)
		{
			// A set with one row and one value, where that value is a QueryColumnValue holding a
			// set Placeholder with a select, is treated as a subselect condition.
			Object[] dummyValues = ((Object[][])values)[0];
			if (dummyValues != null && dummyValues.length == 1 && dummyValues[0] instanceof QueryColumnValue)
			{
				QueryColumnValue qcv = (QueryColumnValue)dummyValues[0];
				if (qcv.getValue() instanceof Placeholder && ((Placeholder)qcv.getValue()).isSet() && ((Placeholder)qcv.getValue()).getValue() instanceof ISQLSelect)
				{
					values = ((Placeholder)qcv.getValue()).getValue();
				}
			}
		}

		if (values instanceof Placeholder)
		{
			values = ((Placeholder)values).getValue();

			if (values instanceof IDynamicValue) values = ((IDynamicValue)values).getValue();
		}

		// Subselect values go to appendSubselectCondition, which renders them inline or through a
		// temporary table.
		if (values instanceof ISQLSelect)
			return appendSubselectCondition(buff, callingQuery, keys, operators, (ISQLSelect)values, isORSet, joinWhereClause, isElementReplace, outerJoinMarker,
				outerJoinOuterTables, pb, tableJoinWhereClauseConditionsAdded, join_isOrderByConditionsSubselect, fixes, tableAliases);

		// With no keys, appendFalseCondition(true) is written.
		if (keys.length == 0)
		{
			appendFalseCondition(buff, true);
			return null;
		}
		Object[][] valueSet = (Object[][])values;

		int firstOperator = operators[0] & 0xFF;
		// An empty value list writes appendFalseCondition with false when the first operator is 0
		// or 6, and with true for all other operators.
		if (valueSet[0].length == 0)
		{
			appendFalseCondition(buff, firstOperator != 0 && firstOperator != 6);
			return null;
		}
		// an identity value without a pk value can never match
		for (int i = 0; i < valueSet[0].length; i++)
		{
			// A DbIdentValue without a primary key value, in any row and key, makes the whole set
			// render as appendFalseCondition(false).
			for (int j = 0; j < keys.length; j++)
			{
				if (valueSet[j][i] instanceof ValueFactory.DbIdentValue && ((ValueFactory.DbIdentValue)valueSet[j][i]).getPkValue() == null)
				{
					appendFalseCondition(buff, false);
					return null;
				}
			}
		}
		// Duplicate rows are removed using RowManager.createPKHashKey over all key values of a
		// row, keeping first occurrences in order. With two keys, rows (1,a), (1,a), (2,b) leave
		// (1,a) and (2,b). The arrays are replaced only when something was removed.
		if (valueSet[0].length > 1)
		{
			// remove duplicate value rows
			int usedValues = 0;
			List[] values2 = new List[valueSet.length];
			for (int j = 0; j < valueSet.length; j++)
			{
				values2[j] = new ArrayList(valueSet[0].length);
			}
			Set<Object> tested = new HashSet<Object>(valueSet[0].length);
			Object[] combinedKey = new Object[valueSet.length];

			for (int i = 0; i < valueSet[0].length; i++)
			{
				for (int z = 0; z < valueSet.length; z++)
				{
					combinedKey[z] = valueSet[z][i];
				}
				if (tested.add(RowManager.createPKHashKey(combinedKey)))
				{
					for (int j = 0; j < valueSet.length; j++)
					{
						values2[j].add(valueSet[j][i]);
					}
					usedValues++;
				}
			}

			if (usedValues != valueSet[0].length)
			{
				Object[][] newValues = new Object[keys.length][];
				for (int i = 0; i < valueSet.length; i++)
				{
					newValues[i] = values2[i].toArray();
				}
				valueSet = newValues;
			}
		}

		// too many values, use a temp table join
		if (selectInValueLimit > -1 && valueSet[0].length > selectInValueLimit)
		{
			// Beyond selectInValueLimit rows the values go into a temporary table. Outside update
			// (2) and delete (4), the temp table's conditions are rendered here from c3 and the
			// join is left for appendSelectQuery's second pass. For update and delete nothing is
			// written here, and the conditions go to the caller's
			// join_isOrderByConditionsSubselect.
			if (callingQuery != 4 && callingQuery != 2)
			{
				AndCondition c3 = new AndCondition();
				QuerySet qsetImpl = buildTempTableJoin(keys, operators, valueSet, isORSet, null, tableJoinWhereClauseConditionsAdded, c3);
				appendCondition(buff, c3, callingQuery, joinWhereClause, isElementReplace, hasOtherJoins, outerJoinMarker, outerJoinOuterTables, pb,
					tableJoinWhereClauseConditionsAdded, c3, fixes, tableAliases);
				return qsetImpl;
			}
			return buildTempTableJoin(keys, operators, valueSet, isORSet, null, tableJoinWhereClauseConditionsAdded, join_isOrderByConditionsSubselect);
		}
		else if (keys.length == 1 && (operators[0] & 0x100) != 0)
			return appendOperatorCondition(buff, callingQuery, joinWhereClause, isElementReplace, outerJoinMarker, outerJoinOuterTables, pb,
				tableJoinWhereClauseConditionsAdded, join_isOrderByConditionsSubselect, operators[0], keys[0], valueSet, isORSet, fixes, tableAliases);
		else
		{
			QuerySet subQuerySet = new QuerySet();

			Object[] col0Set = valueSet[0];
			// A value list is used for one key with several values when the operator is 0 or 6 in
			// an OR set, or 5 or 8 in an AND set.
			boolean inCondition = keys.length == 1 && col0Set.length > 1 &&
				(((operators[0] & 0xff) == 0 || (operators[0] & 0xff) == 6) && isORSet || ((operators[0] & 0xff) == 5 || (operators[0] & 0xff) == 8) && !isORSet);

			// check if there are functions in the value set that cannot be handled in an in-clause
			if (inCondition && dialect instanceof DialectExtensionDisallowFunctionsInInclause)
			{
				// Dialects that disallow functions in such lists fall back to separate comparisons
				// when the case-insensitive flag is set or any value is a QueryFunction.
				inCondition = (operators[0] & 0x200) == 0;
				for (int i = 0; inCondition && i < col0Set.length; i++)
				{
					if (col0Set[i] instanceof QueryFunction)
					{
						inCondition = false;
					}
				}
			}
			if (inCondition)
			{
				// Null values are taken out of the list; they are rendered as one separate null
				// comparison, joined by the set's connector.
				boolean containsNull = false;
				for (int i = 0; !containsNull && i < col0Set.length; i++)
				{
					if (isNullValue(col0Set[i]))
					{
						// remove the null values from the value set
						List<Object> valueList = new ArrayList<Object>(col0Set.length);
						for (Object value : col0Set)
						{
							if (!isNullValue(value)) valueList.add(value);
						}

						col0Set = valueList.toArray();
						containsNull = true;
					}
				}
				// With at most one non-null value left, no list is written. Values [1, null] in an
				// OR set render as a parenthesized null comparison, then stringTable[10], then the
				// comparison with 1. If only nulls were given, just the null comparison is
				// written, without parentheses.
				if (col0Set.length <= 1)
				{
					if (col0Set.length == 1) buff.append('(');
					if (containsNull)
					{
						appendComparison(subQuerySet, buff, callingQuery, operators[0], keys[0], null, null, joinWhereClause, isElementReplace, outerJoinMarker,
							outerJoinOuterTables, pb, fixes, tableAliases);
					}
					if (col0Set.length == 1)
					{
						buff.append(isORSet ? stringTable[10] : stringTable[3]);
						appendComparison(subQuerySet, buff, callingQuery, operators[0], keys[0], col0Set[0], null, joinWhereClause, isElementReplace,
							outerJoinMarker, outerJoinOuterTables, pb, fixes, tableAliases);
						buff.append(')');
					}
					return subQuerySet;
				}
				int operator = operators[0] & 0xff;
				if (((operator == 0 || operator == 6) && isORSet) || ((operator == 5 || operator == 8) && !isORSet))
				{
					if (containsNull)
					{
						buff.append('(');
						appendComparison(subQuerySet, buff, callingQuery, operators[0], keys[0], null, null, joinWhereClause, isElementReplace, outerJoinMarker,
							outerJoinOuterTables, pb, fixes, tableAliases);
						buff.append(isORSet ? stringTable[10] : stringTable[3]);
					}
					if ((operator == 0 || operator == 6) && isORSet)
					{
						// stringTable[9] serves operators 0 and 6 and stringTable[11] serves 5 and
						// 8. Only the modifier bits are passed, so wrapUpperCase still sees 0x200.
						appendInCondition(subQuerySet, buff, keys[0], stringTable[9], operators[0] & ~0xFF, col0Set, joinWhereClause, isElementReplace, pb,
							tableAliases);
					}
					else
					{
						appendInCondition(subQuerySet, buff, keys[0], stringTable[11], operators[0] & ~0xFF, col0Set, joinWhereClause, isElementReplace, pb,
							tableAliases);
					}
					if (containsNull)
					{
						buff.append(')');
					}
				}
				return subQuerySet;
			}
			else
			{
				// write condition as
				// (c1 = v1.1 AND c2 = v2.1) OR (c1 = v1.2 AND c2 = v2.2)
				if (hasOtherJoins && valueSet[0].length > 1) buff.append('(');
				// Rows are joined with stringTable[10] and the keys within a row with
				// stringTable[3] for OR sets, and the other way round for AND sets.
				for (int i = 0; i < valueSet[0].length; i++)
				{
					if (i > 0) buff.append(isORSet ? stringTable[10] : stringTable[3]);
					if (keys.length > 1) buff.append('(');
					for (int j = 0; j < keys.length; j++)
					{
						if (j > 0) buff.append(isORSet ? stringTable[3] : stringTable[10]);

						IQuerySelectValue lhs = keys[j];
						Object rhs;
						Object ror = null;
						int operator = operators[j] & 0xFF;
						// For operators 10, 11, 7 and 9, an Object[] value holds the value and a
						// second part that is passed as ror: a second operand for 10 and 11, and
						// an escape character for 7 and 9.
						if ((operator == 10 || operator == 11 || operator == 7 || operator == 9) && valueSet[j][i] instanceof Object[])
						{
							rhs = ((Object[])valueSet[j][i])[0];
							ror = ((Object[])valueSet[j][i])[1];
						}
						else
						{
							rhs = valueSet[j][i];
						}

						appendComparison(subQuerySet, buff, callingQuery, operators[j], lhs, rhs, ror, joinWhereClause, isElementReplace, outerJoinMarker,
							outerJoinOuterTables, pb, fixes, tableAliases);
					}
					if (keys.length > 1) buff.append(')');
				}
				if (hasOtherJoins && valueSet[0].length > 1) buff.append(')');

				return subQuerySet;
			}
		}
	}

	private QuerySet appendCustomCondition(StringBuffer buff, CustomCondition condition, boolean hasOtherJoins, ParameterBinder pb)
	{
		// Null arguments are filtered first. The text is parenthesized when it sits among other
		// conditions and is not already bracketed, and the remaining arguments are bound again
		// through the binder. No query set is returned.
		QueryCustomElement cleanQuery = filterNullArguments((QueryCustomElement)condition);
		String customQuery = cleanQuery.getSql();
		if (hasOtherJoins && !condition.isBracketed()) customQuery = '(' + customQuery + ')';
		if (cleanQuery.getArgs() == null || cleanQuery.getArgs().length == 0)
		{
			buff.append(customQuery);
		}
		else
		{
			bindParameters(buff, pb, customQuery, cleanQuery.getArgs());
		}
		return null;
	}

	private QuerySet appendExistsCondition(StringBuffer buff, ExistsCondition element, int callingQuery, Map<IQueryElement, ISQLCondition> whereClause,
		boolean isElementReplace, ParameterBinder pb, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		// Exists conditions require aliases; without them the exception makes getQuerySet retry
		// with aliases on.
		if (!isElementReplace)
		{
			throw new QueryNotSupportedException(null);
		}
		QuerySet qs = null;

		// stringTable[56] is written first when getExists is false.
		if (!element.getExists()) buff.append(stringTable[56]);
		buff.append(stringTable[2]);
		try
		{
			// The subselect is rendered with aliases on and shares the binder, fixes and alias map
			// with the outer query. Its select is cleared afterwards because its text is already
			// inline, so only its side statements are returned.
			qs = appendSelectQuery(buff, (QuerySelect)element.getSqlSelect(), callingQuery, whereClause, pb, true, false, fixes, tableAliases);
		}
		catch (QueryNotSupportedException e)
		{
			// should not occur
			throw new RuntimeException(e);
		}

		buff.append(')');
		qs.setSelect(null);
		return qs;
	}


	/**
	 * Renders a condition with a sub-select, or joins with a temporary table when that is not possible.
	 */
	private QuerySet appendSubselectCondition(StringBuffer buff, int callingQuery, IQuerySelectValue[] keys, int[] operators, ISQLSelect subQuery,
		boolean isORSet, Map<IQueryElement, ISQLCondition> whereClause, boolean isElementReplace, OuterJoinColumnMarker outerJoinMarker,
		Set<BaseQueryTable> outerJoinOuterTables, ParameterBinder pb, List<ISQLJoin> tableJoinWhereClauseConditionsAdded,
		AndCondition join_isOrderByConditionsSubselect, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		// With one key, the or-null flag is split off first, and operators 0 through 6 and 8 are
		// rendered inline. Every other case, including several keys, joins a temporary table
		// filled from the subselect.
		if (keys.length == 1)
		{
			if ((operators[0] & 0x100) != 0)
				return appendOperatorCondition(buff, callingQuery, whereClause, isElementReplace, outerJoinMarker, outerJoinOuterTables, pb,
					tableJoinWhereClauseConditionsAdded, join_isOrderByConditionsSubselect, operators[0], keys[0], subQuery, isORSet, fixes, tableAliases);
			int operator = operators[0] & 0xFF;
			if (operator == 0 || operator == 5 || operator == 6 || operator == 8 || operator == 1 || operator == 2 || operator == 3 || operator == 4)
			{
				// The subselect is built with the caller's callingQuery and no limit. Its
				// parameters are bound again through bindParameters, so its markers sit at the
				// right place in the outer text.
				QuerySet q = buildSelectSet(subQuery, callingQuery, whereClause, 0, -1, isElementReplace, true);
				QueryString qs = q.getSelect();
				Object[][] params = qs.getParameters();
				buff.append(renderValue(q, wrapUpperCase(keys[0], operators[0]), whereClause, isElementReplace, true, null, null, pb, keys[0].getColumn(),
					false, tableAliases));
				buff.append(' ');
				// Unlike appendComparison, operators 6 and 8 use their own OPERATOR_STRINGS
				// entries here.
				buff.append(IBaseSQLCondition.OPERATOR_STRINGS[operator]);
				buff.append(stringTable[34]);

				// for updates some dialects need the subselect wrapped in a derived table
				final boolean optimizationBug = callingQuery == 2 && dialect instanceof DialectExtensionUseDerivedTableForUpdate &&
					((DialectExtensionUseDerivedTableForUpdate)dialect).useDerivedTableForUpdate();
				// For updates on dialects whose extension asks for it, the subselect is enclosed
				// by stringTable[36] and stringTable[37], followed by a fresh temp name.
				if (optimizationBug) buff.append(stringTable[36]);

				if (params == null || params.length == 0 || params[0] == null || params[0].length == 0)
				{
					buff.append(qs.getSql());
				}
				else bindParameters(buff, pb, qs.getSql(), params[0]);

				if (optimizationBug) buff.append(stringTable[37]).append(createTempName(stringTable[35], 30));

				buff.append(')');
				// Only the subselect's side statements are returned, since its text is already in
				// buff.
				q.clearSelect();
				return q;
			}
		}

		// a set operator is used or multiple columns are involved, join using a temporary table
		return buildTempTableJoin(keys, operators, subQuery, isORSet, whereClause, tableJoinWhereClauseConditionsAdded, join_isOrderByConditionsSubselect);
	}

	private boolean isTempTableDdlIsolated()
	{
		// A non-null dialect answer wins; null falls back to the constructor flag.
		if (dialect.performTemporaryTableDDLInIsolation() != null) return dialect.performTemporaryTableDDLInIsolation().booleanValue();
		return temporaryTableIsolation;
	}

	/**
	 * Build an inner join using a temporary table.
	 * (data may be inserted as a sub-select or a pre-selected value set)
	 */
	private QuerySet buildTempTableJoin(IQuerySelectValue[] keys, int[] operators, Object values, boolean isORSet, //
		Map<IQueryElement, ISQLCondition> whereClause, List<ISQLJoin> tableJoinWhereClauseConditionsAdded, AndOrCondition joinOps)
	{
		// Creates a table holding a copy of each key column plus an integer marker column. The
		// create statement is a prepare step, the insert and marker update follow as query sets,
		// and a drop may be added as cleanup. The join to the table goes into
		// tableJoinWhereClauseConditionsAdded, and the tests on the marker column go into joinOps.
		QuerySet qs = new QuerySet();
		Table tempTable = new Table();

		String tableName = createTempName(stringTable[18], 30);
		boolean supportsTemporaryTable = dialect.supportsTemporaryTables();
		// Dialects with temporary tables name the table through generateTemporaryTableName;
		// otherwise the generated name is used directly, and the QueryTable's last constructor
		// flag is set.
		if (supportsTemporaryTable)
		{
			tempTable.setName(dialect.generateTemporaryTableName(tableName));
		}
		else
		{
			tempTable.setName(tableName);
		}
		int maxColumnLength = 30;
		if (dialect instanceof DialectExtensionDataTypeLimits)
		{
			maxColumnLength = ((DialectExtensionDataTypeLimits)dialect).maxColumnLength();
		}

		String ternaryTableColumnName = createTempName(stringTable[17], maxColumnLength);

		QueryTable joinTable = new QueryTable(tempTable.getName(), null, null, null, !supportsTemporaryTable);
		QueryColumn joinColumn;
		List<QueryColumn> columns = new ArrayList<QueryColumn>();
		AndCondition joinTableConditions = new AndCondition();

		for (int i = 0; i < keys.length; i++)
		{
			QueryColumn column = (QueryColumn)keys[i];
			// Each key column gets a copy in the temp table with a new generated name and the same
			// sql type, length and scale.
			QueryColumn copy = new QueryColumn(joinTable, -1, createTempName(column.getName() + '_', maxColumnLength), column.getColumnType().getSqlType(), //
				column.getColumnType().getLength(), //
				column.getColumnType().getScale());

			addColumnToTable(tempTable, quoteSqlName(copy.getName()), copy.getColumnType());
			columns.add(copy);

			// The join comparison keeps the key's operator for OR sets and uses its
			// OPERATOR_NEGATED entry for AND sets. The 0x200 flag is kept and 0x100 dropped,
			// because or-null is handled by the marker tests below.
			int operator = (isORSet ? operators[i] & 0xFF : IBaseSQLCondition.OPERATOR_NEGATED[operators[i] & 0xFF]) | (operators[i] & 0x200);
			joinTableConditions.addCondition(new CompareCondition(operator, copy, keys[i]));
		}

		// extra column that is set after the insert, used to check for matched rows
		joinColumn = new QueryColumn(joinTable, -1, ternaryTableColumnName, Types.INTEGER, 0);
		// The marker column comes after the key columns. The update below sets it to 1 in every
		// row, since that QueryUpdate has no condition.
		addColumnToTable(tempTable, quoteSqlName(joinColumn.getName()), joinColumn.getColumnType());

		String createTableStmt = supportsTemporaryTable ? tempTable.sqlTemporaryTableCreateString(dialect, null) : tempTable.sqlCreateString(dialect,
			null, null, null);

		// Creation runs as a prepare statement, isolated as isTempTableDdlIsolated decides. The
		// insert then fills the table from the value rows or the subselect; whereClause is passed
		// on so a subselect can consume its extra conditions.
		qs.addPrepare(new QueryString(createTableStmt, isTempTableDdlIsolated()));
		qs.addQuerySet(buildInsert(new QueryInsert(joinTable, columns.toArray(new QueryColumn[columns.size()]), values), whereClause));

		if (joinColumn != null)
		{
			QueryUpdate qu = new QueryUpdate(joinTable);
			qu.addValue(joinColumn, 1);
			qs.addQuerySet(buildUpdate(qu, null, false));
		}

		// The join has type 1, links the first key's table to the temp table, and is built with
		// tableName, the base name rather than the dialect's temporary name.
		QueryJoin gotAddedAsWhereClause = new QueryJoin(tableName, ((QueryColumn)keys[0]).getTable(), joinTable, joinTableConditions, 1);
		tableJoinWhereClauseConditionsAdded.add(gotAddedAsWhereClause);

		// OR sets require marker operator 13, and for each or-null key that test is ORed with an
		// operator 0 null comparison on the key. AND sets require marker operator 12, add an OR of
		// operator 13 comparisons when there are or-null keys, and then add the marker test a
		// second time.
		if (isORSet)
		{
			boolean containsNull = false;
			for (int i = 0; i < operators.length; i++)
			{
				if ((operators[i] & 0x100) != 0)
				{
					joinOps.addCondition(OrCondition.or(new CompareCondition(13, joinColumn, null), new CompareCondition(0, keys[i], null)));

					containsNull = true;
				}
			}
			if (!containsNull)
			{
				joinOps.addCondition(new CompareCondition(13, joinColumn, null));
			}
		}
		else
		{
			joinOps.addCondition(new CompareCondition(12, joinColumn, null));
			OrCondition subCondition = new OrCondition();
			for (int i = 0; i < operators.length; i++)
			{
				if ((operators[i] & 0x100) != 0)
				{
					subCondition.addCondition(new CompareCondition(13, keys[i], null));
				}
			}
			if (subCondition.getConditions().size() > 0)
			{
				joinOps.addCondition(subCondition);
			}
			joinOps.addCondition(new CompareCondition(12, joinColumn, null));
		}


		// A drop is added as cleanup when the dialect has no temporary tables or asks for a drop
		// after use. It runs isolated unless the temp-table extension says otherwise.
		if (!supportsTemporaryTable || dialect.dropTemporaryTableAfterUse())
		{
			String sql = tempTable.sqlDropString(dialect, null, null);
			qs.addCleanup(new QueryString(sql, !(dialect instanceof DialectExtensionTempTableSupport) ||
				((DialectExtensionTempTableSupport)dialect).dropTempTableInIsolation()));
		}

		return qs;
	}

	private static String createTempName(String tableName, int maxLength)
	{
		// Writes 'T' first when the name is empty or does not start with a letter, keeps only
		// letters, digits and '_', appends the next counter value and shrinks the result to
		// maxLength. "1st-col_" with counter 42 becomes "T1stcol_42".
		StringBuilder builder = new StringBuilder();
		char[] chars = tableName.toCharArray();
		if ((chars.length == 0) || !Character.isLetter(chars[0])) builder.append('T');
		// drop not allowed characters
		for (char c : chars)
		{
			if (Character.isDigit(c) || Character.isLetter(c) || c == '_')
			{
				builder.append(c);
			}
		}
		builder = builder.append(tempNameCounter.getAndIncrement());
		return shrinkString(builder, maxLength);
	}

	/**
	 * <b>FOR INTERNAL USE ONLY</b>.<br>
	 * Shrinks a string to the specified length by removing characters after the first 5.<br>
	 * @param str
	 * @param length
	 */
	public static String shrinkString(CharSequence str, int length)
	{
		// Keeps the first 5 characters and the tail, removing just enough characters from position
		// 5 onward to reach the length. 35 characters at length 30 give letterCount 10, so
		// characters 5 to 9 are removed. A StringBuilder argument is changed in place.
		if (str == null) return null;
		int strLen = str.length();
		if (strLen <= length) return str.toString();
		int letterCount = (strLen - length) + 5;
		return (str instanceof StringBuilder ? (StringBuilder)str : new StringBuilder(str)).delete(5, letterCount).toString();
	}

	private static ISQLCondition andCondition(ISQLCondition lhs, Map<IQueryElement, ISQLCondition> condition)
	{
		// Shortcut returns if null
		if (condition == null || condition.size() == 0) return lhs;

		// The map is cleared on every non-empty path, so all its conditions count as consumed. A
		// single extra condition with no lhs is returned as is; otherwise an AndCondition holds
		// lhs first, then the map's values in iteration order.
		ISQLCondition retval;

		// Shortcut returns if one
		if (lhs == null && condition.size() == 1)
		{
			retval = condition.values().iterator().next();
			condition.clear();
			return retval;
		}

		AndCondition and = new AndCondition();
		if (lhs != null) and.addCondition(lhs);
		for (ISQLCondition cond : condition.values())
		{
			and.addCondition(cond);
		}
		retval = and;
		condition.clear();
		return retval;
	}

	/**
	 * Creates a "simple value" with a "Pritalia type name".
	 * @param table
	 * @param column
	 */
	public SimpleValue createColumnValue(Table table, Column column)
	{
		// The value names PritaliaColumnType as its Hibernate type and passes the column's sql
		// type code as a property under stringTable[15].
		SimpleValue cv = new PritaliaColumnValue(null, table);
		cv.setTypeName(DBDependentHandler.PritaliaColumnType.class.getName());
		Properties p = new Properties();
		p.put(stringTable[15], String.valueOf(column.getSqlTypeCode()));
		cv.setTypeParameters(p);
		return cv;
	}


	private void addColumnToTable(Table table, String name, BaseColumnType type)
	{
		// Only the sql type code and the length are taken from the type; the column is always
		// nullable and gets type index 0.
		Column column = new Column(name);
		column.setSqlTypeCode(type.getSqlType());
		column.setTypeIndex(0);
		column.setLength(type.getLength());
		column.setNullable(true);

		column.setValue(createColumnValue(table, column));
		table.addColumn(column);
	}

	private Object wrapUpperCase(Object value, int operator)
	{
		// Without 0x200 the value is returned unchanged. With it, a select value is wrapped
		// directly in an upper function, and any other value is first wrapped in a
		// QueryColumnValue.
		if ((operator & 0x200) == 0) return value;

		if (value instanceof IQuerySelectValue) return new QueryFunction(QueryFunction.QueryFunctionType.upper, (IQuerySelectValue)value, null);
		else return new QueryFunction(QueryFunction.QueryFunctionType.upper, new QueryColumnValue(value, null), null);
	}

	/** @throws QueryNotSupportedException */
	private void appendInCondition(QuerySet qs, StringBuffer buff, IQuerySelectValue lhs, String operatorName, int operator, Object[] rhs,
		Map<IQueryElement, ISQLCondition> whereClause, boolean isElementReplace, ParameterBinder pb, Map<BaseQueryTable, String> tableAliases)
		throws QueryNotSupportedException
	{
		// Writes the left side, the operator text, stringTable[34], the values separated by
		// stringTable[33], and a closing ')'. Each value takes its parameter type from the left
		// side's column.
		buff.append(renderValue(qs, wrapUpperCase(lhs, operator), whereClause, isElementReplace, true, null, null, pb, null, false, tableAliases));
		buff.append(' ');
		buff.append(operatorName);
		buff.append(stringTable[34]);
		for (int i = 0; i < rhs.length; i++)
		{
			if (i > 0) buff.append(stringTable[33]);
			String op = renderValue(qs, wrapUpperCase(rhs[i], operator), whereClause, isElementReplace, true, null, null, pb, lhs.getColumn(), false,
				tableAliases);
			buff.append(op);
		}
		buff.append(')');
	}

	/** @throws QueryNotSupportedException */
	private void appendComparison(QuerySet qs, StringBuffer buff, int callingQuery, int operator, IQuerySelectValue lhs, Object rhs, //
		Object ror, Map<IQueryElement, ISQLCondition> whereClause, boolean isElementReplace, OuterJoinColumnMarker outerJoinMarker,
		Set<BaseQueryTable> outerJoinOuterTables, ParameterBinder pb, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
		throws QueryNotSupportedException
	{
		int op = operator & 0xFF;
		// The normal path is taken unless the operator is 12 or 13, or one side is a null value
		// under operator 0, 5, 6 or 8; those cases go to the null check at the end.
		if (op != 12 && op != 13 && ((op != 0 && op != 5 && op != 6 && op != 8) || (!isNullValue(lhs) && !isNullValue(rhs))))
		{
			int modifiers = operator & ~0xFF;
			// An or-null flag hands the single value over to appendOperatorCondition, with null
			// for the join list and for the moved-condition holder.
			if ((modifiers & 0x100) != 0)
			{
				appendOperatorCondition(buff, callingQuery, whereClause, isElementReplace, outerJoinMarker, outerJoinOuterTables, pb, null, null, operator, lhs,
					new Object[] { rhs }, true, fixes, tableAliases);
				return;
			}
			// The left side uses the right side's column as type source when the right side is a
			// select value, and the right side uses the left side's column.
			buff.append(renderValue(qs, wrapUpperCase(lhs, modifiers), whereClause, isElementReplace, true, outerJoinMarker, outerJoinOuterTables, pb,
				rhs instanceof IQuerySelectValue ? ((IQuerySelectValue)rhs).getColumn() : null, false, tableAliases));

			buff.append(' ');
			String operatorString;
			// Operator 6 is written with entry 0 and operator 8 with entry 5; case handling comes
			// from wrapUpperCase on both sides.
			if (op == 6)
			{
				operatorString = IBaseSQLCondition.OPERATOR_STRINGS[0];
			}
			else if (op == 8)
			{
				operatorString = IBaseSQLCondition.OPERATOR_STRINGS[5];
			}
			else
			{
				operatorString = IBaseSQLCondition.OPERATOR_STRINGS[op];
			}
			buff.append(operatorString);
			buff.append(' ');

			String alternateRender = null;
			Object qualifieRHS = wrapUpperCase(rhs, modifiers);
			// For dialects that accept only a plain pattern, a function on the right side of
			// operators 7 and 9 is interpreted into a value and bound as a VARCHAR parameter. If
			// interpretation gives null, the normal rendering is used.
			if ((op == 7 || op == 9) && qualifieRHS instanceof QueryFunction && dialect instanceof DialectExtensionLikePatternExpressionOnly)
			{
				alternateRender = renderValue(qs, qualifieRHS, whereClause, isElementReplace, true, outerJoinMarker, outerJoinOuterTables, null,
					lhs.getColumn(), true, tableAliases);
			}

			if (alternateRender != null)
			{
				buff.append(addParameter(alternateRender, pb, ColumnType.getInstance(Types.VARCHAR, Integer.MAX_VALUE, 0)));
			}
			else
			{
				buff.append(renderValue(qs, qualifieRHS, whereClause, isElementReplace, true, outerJoinMarker, outerJoinOuterTables, pb, lhs.getColumn(),
					false, tableAliases));
			}

			// For 7 and 9, the first character of ror is the escape character. It is written
			// through the dialect extension when present, or after stringTable[54] inside quotes
			// otherwise; an empty ror adds nothing.
			if ((op == 7 || op == 9) && ror != null)
			{
				String s = ror.toString();
				if (s.length() <= 0) return;
				buff.append(' ');

				char ch = s.charAt(0);
				if (dialect instanceof DialectExtensionLikeEscape)
				{
					buff.append(((DialectExtensionLikeEscape)dialect).getLikeEscapeString(ch));
				}
				else
				{
					buff.append(stringTable[54]).append(ch).append('\'');
				}
				return;
			}

			// Operators 10 and 11 append stringTable[3] and then the second operand taken from
			// ror.
			if (op == 10 || op == 11)
			{
				buff.append(stringTable[3]);
				buff.append(renderValue(qs, wrapUpperCase(ror, modifiers), whereClause, isElementReplace, true, outerJoinMarker, outerJoinOuterTables, pb,
					lhs.getColumn(), false, tableAliases));
			}
			return;
		}

		// compare with null, render as a null check
		int actualOp;
		Object actualVal;
		// Operators 0 and 6 become 12, and 5 and 8 become 13, applied to the non-null side, so
		// column a compared by operator 0 with null is written as a followed by
		// OPERATOR_STRINGS[12]. Operators 12 and 13 write the left side with their own string.
		if (op == 0 || op == 6 || op == 5 || op == 8)
		{
			actualOp = (op != 0 && op != 6) ? 13 : 12;
			actualVal = isNullValue(lhs) ? rhs : lhs;
		}
		else
		{
			actualOp = op;
			actualVal = lhs;
		}
		buff.append(renderValue(qs, actualVal, whereClause, isElementReplace, true, outerJoinMarker, outerJoinOuterTables, pb, null, false, tableAliases));
		buff.append(' ');
		buff.append(IBaseSQLCondition.OPERATOR_STRINGS[actualOp]);
	}

	private boolean isNullValue(Object value)
	{
		// A null wrapped in Placeholders or QueryColumnValues, at any depth, also counts as null.
		return value == null || value instanceof ValueFactory.NullValue || (value instanceof Placeholder && isNullValue(((Placeholder)value).getValue())) ||
			(value instanceof QueryColumnValue && isNullValue(((QueryColumnValue)value).getValue()));
	}

	private QuerySet appendFalseCondition(StringBuffer buff, boolean value)
	{
		// Writes a constant comparison from the table; value picks stringTable[41] or
		// stringTable[42] as its right side. The method always returns null.
		buff.append(stringTable[43]);
		buff.append(IBaseSQLCondition.OPERATOR_STRINGS[0]);
		buff.append(value ? stringTable[41] : stringTable[42]);
		return null;
	}

	/**
	 * @param qs - parents querySet in order to pass down reference of the queryString to add params to as needed
	 * @param rhs - value to render
	 * @param whereClause - extra conditions, used when rendering subselects
	 * @param isInElementReplace - whether table aliases are used
	 * @param fullyQualified - whether the value is used in a condition or sort
	 * @param pb the parameter binder the parameters are added to
	 * @param ror - column the value is compared with, used for the parameter type
	 * @param direct - render a function in interpreted form
	 * @throws QueryNotSupportedException
	 * @throws IllegalArgumentException if the query contains something not recognized
	 */
	private String renderValue(QuerySet qs, Object rhs, Map<IQueryElement, ISQLCondition> whereClause, boolean isInElementReplace, boolean fullyQualified,
		OuterJoinColumnMarker outerJoinMarker, Set<BaseQueryTable> outerJoinOuterTables, ParameterBinder pb, BaseQueryColumn ror, boolean direct,
		Map<BaseQueryTable, String> tableAliases) throws QueryNotSupportedException

	{
		// A column gets the table alias prefix when one applies. It is wrapped in stringTable[7]
		// and stringTable[5] when it is fully qualified, of CLOB or BLOB type, and the dialect
		// cannot compare or order those types. It gets the outer-join marker when its table is on
		// the marked side.
		if (rhs instanceof IQuerySelectValue)
		{
			if (rhs instanceof BaseQueryColumn)
			{
				String tableAlias;
				BaseQueryColumn column = (BaseQueryColumn)rhs;

				tableAlias = getTableAlias(column.getTable(), isInElementReplace, tableAliases);


				String columnName;
				if (tableAlias.length() > 0)
				{
					columnName = tableAlias + '.' + quoteSqlName(column.getName());
				}
				else
				{
					columnName = quoteSqlName(column.getName());
				}

				String sql = columnName;

				if (fullyQualified && (column.getColumnType().getSqlType() == Types.CLOB || column.getColumnType().getSqlType() == Types.BLOB) &&
					dialect instanceof DialectExtensionSupportConditionOrOrderOnBlobOrClob &&
					!((DialectExtensionSupportConditionOrOrderOnBlobOrClob)dialect).supportConditionOrOrderOnBlobOrClob())
				{
					sql = stringTable[7] + sql + stringTable[5];
				}
				if (outerJoinMarker != null && outerJoinOuterTables != null && outerJoinOuterTables.contains(column.getTable())) return outerJoinMarker.getOuterJoinString(sql);

				return sql;
			}
			else if (rhs instanceof QueryColumnValue)
			{
				// For a column value, null gives stringTable[4] inline and fixed values are
				// written as text. Selects are built with callingQuery 1 and bound again. Anything
				// else becomes a parameter typed by ror.
				Object value = ((QueryColumnValue)rhs).getValue();
				if (value instanceof Placeholder)
				{
					value = ((Placeholder)value).getValue();
				}
				if (value == null) return stringTable[4];

				if (((QueryColumnValue)rhs).isFixedvalue()) return value.toString();

				else if (value instanceof ISQLSelect)
				{
					QuerySet q = buildSelectSet((ISQLSelect)value, 1, whereClause, 0, -1, isInElementReplace, false);
					QueryString subselect = q.getSelect();
					Object[][] params = subselect.getParameters();
					// The subselect's side statements are merged into the parent query set, while
					// its text is placed inline.
					q.clearSelect();
					qs.addQuerySet(q);

					String sql;
					if (params == null || params.length == 0 || params[0] == null || params[0].length == 0)
					{
						sql = subselect.getSql();
					}
					else
					{
						sql = bindParameters(new StringBuffer(), pb, subselect.getSql(), params[0]).toString();
					}
					return "" + sql + ""; //$NON-NLS-1$ //$NON-NLS-2$
				}
				else
				{
					return addParameter(value, pb, ror == null ? null : ror.getColumnType());
				}

			}
			else if (rhs instanceof QueryAggregate)
			{
				QueryAggregate a = (QueryAggregate)rhs;
				String fragment;
				SQLAggregate sqlAggregate = null;
				if (dialect instanceof DialectExtensionAggregates)
				{
					// A dialect aggregate extension chooses by aggregate name and the aggregee's
					// sql type, using Types.OTHER when the aggregee has no column; otherwise the
					// generic aggregate of that name is used.
					BaseQueryColumn cv = a.getAggregee().getColumn();
					int type = cv == null ? Types.OTHER : cv.getColumnType().getSqlType();
					sqlAggregate = ((DialectExtensionAggregates)dialect).getAggregate(a.getAggregateName(), type);
				}
				else
				{
					sqlAggregate = DialectExtensions.getAggregate(a.getAggregateName());
				}

				fragment = renderValue(qs, a.getAggregee(), whereClause, isInElementReplace, true, outerJoinMarker, outerJoinOuterTables, pb, ror, false,
					tableAliases);

				return sqlAggregate.render(fragment, dialectHelper);
			}
			else if (rhs instanceof QueryFunction)
			{
				QueryFunction sf = (QueryFunction)rhs;
				SQLFunction function = null;
				// The dialect's function of that name takes precedence over the generic one.
				function = (SQLFunction)dialect.getFunctions().get(sf.getFunction().name());
				if (function == null) function = genericFunctions.get(sf.getFunction().name());

				// In direct mode, arguments are bound to a private binder so their values can be
				// given to IInterpretableFunction.interpret instead of becoming query parameters.
				// A function that cannot be interpreted gives null, and appendComparison then
				// falls back to normal rendering.
				ParameterBinder pb1 = direct ? new ParameterBinder() : pb;
				IQuerySelectValue[] originalArgs = sf.getArgs();
				String fragment;
				List<Object> args = new ArrayList<Object>(originalArgs.length);
				for (IQuerySelectValue originalArg : originalArgs)
				{
					// Arguments are rendered without full qualification.
					fragment = renderValue(qs, originalArg, whereClause, isInElementReplace, false, outerJoinMarker, outerJoinOuterTables, pb1, ror, false,
						tableAliases);
					args.add(fragment);
				}

				if (direct)
				{
					if (function instanceof IInterpretableFunction) return ((IInterpretableFunction)function).interpret(pb1.getParameters(), dialectHelper);
					else return null;
				}
				else
				{
					return function.render(null, args, dialectHelper);
				}
			}
			else
			{
				throw new RuntimeException(stringTable[6] + rhs.getClass().getName());
			}
		}
		else if (rhs instanceof Placeholder)
		{
			return addParameter(((Placeholder)rhs).getValue(), pb, ror == null ? null : ror.getColumnType());
		}
		else
		{
			return addParameter(rhs, pb, ror == null ? null : ror.getColumnType());
		}
	}

	/**
	 * Adds the value as parameter and returns the marker that is replaced by a parameter when the query string is created.
	 */
	private static String addParameter(Object value, ParameterBinder pb, BaseColumnType type)
	{
		// A null value with no type is written inline as stringTable[4] and binds nothing; with a
		// type it becomes a typed null value. A marker is stringTable[39], the binder index and
		// '}', with indexes counted from 0 in order of addition. The DUMMY type is stored as no
		// type.
		if (value == null && type == null) return stringTable[4];
		int index = pb.size();
		String marker = stringTable[39] + index + '}';
		pb.add(value == null ? ValueFactory.createNullValue(type.getSqlType()) : value, type != null && !type.equals(ColumnType.DUMMY) ? type : null);
		return marker;
	}

	private String getTableAlias(BaseQueryTable table, boolean isElementReplace, Map<BaseQueryTable, String> tableAliases)
	{
		// A null map means no alias; this gives bare target columns in inserts and updates.
		if (tableAliases == null) return ""; //$NON-NLS-1$
		String alias = tableAliases.get(table);
		// A table missing from the map uses its own alias, shrunk to 30 characters, when that
		// alias is fixed or aliases are on. A mapped alias equal to the table name is dropped when
		// aliases are off, so its columns render unqualified. The alias is returned quoted, or as
		// no text when there is none.
		if (alias == null)
		{
			if (!table.isAliasGenerated() || isElementReplace)
			{
				alias = shrinkString(table.getAlias(), 30);
			}
		}
		else if (!isElementReplace && alias.equals(table.getName()))
		{
			alias = null;
		}
		return alias == null ? "" : quoteSqlName(alias); //$NON-NLS-1$
	}

	private static String getAlias(Object object)
	{
		String alias = null;

		alias = object instanceof IQuerySelectValue ? ((IQuerySelectValue)object).getAlias() : null;

		// Returns stringTable[40] followed by the alias, or no text when the value has no alias.
		return alias == null ? "" : stringTable[40] + alias; //$NON-NLS-1$
	}

	private static int getHibernateJoinType(int joinType, String name)
	{
		// Codes 0, 1 and 2 pass through unchanged and 3 becomes 4. Any other code is rejected,
		// with the join name in the message.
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
			default :
				throw new IllegalArgumentException(stringTable[14] + joinType + stringTable[13] + name);
		}
	}

	private static LockMode getHibernateLockMode(int lockMode)
	{
		// Lock mode codes 0, 1 and 2 map to NONE, UPGRADE and UPGRADE_NOWAIT; other codes are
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
				throw new IllegalArgumentException(stringTable[16] + lockMode);
		}
	}

	/**
	 * Creates the sql to add a column to a table.
	 */
	public String getAddColumnSql(Table table, Column column, Mapping p, String defaultCatalog, String defaultSchema) throws HibernateException
	{
		// Built from stringTable[52], the qualified table name, the dialect's add-column text, the
		// quoted column name and its sql type, followed by the default, nullability, unique, check
		// and comment parts.
		StringBuilder sb = new StringBuilder(stringTable[52]).append(table.getQualifiedName(dialect, defaultCatalog, defaultSchema)).append(' ').append(
			dialect.getAddColumnString()).append(' ').append(//
				column.getQuotedName(dialect)).append(' ').append(//
				column.getSqlType(dialect, p));

		String defaultValue = column.getDefaultValue();
		if (defaultValue != null)
		{
			sb.append(stringTable[51]).append(defaultValue);
		}

		if (column.isNullable())
		{
			sb.append(dialect.getNullColumnString());
		}
		else
		{
			sb.append(stringTable[50]);
		}

		// The unique part is added only when the column is unique, the dialect supports unique,
		// and either the column is not nullable or the dialect supportsNotNullUnique.
		boolean useUniqueConstraint = column.isUnique() && dialect.supportsUnique() && (!column.isNullable() || dialect.supportsNotNullUnique());
		if (useUniqueConstraint)
		{
			sb.append(stringTable[53]);
		}

		// The check constraint is written only when the column has one and the dialect supports
		// column checks.
		if (column.hasCheckConstraint() && dialect.supportsColumnCheck())
		{
			sb.append(stringTable[49]).append(column.getCheckConstraint()).append(""); //$NON-NLS-1$
		}

		String columnComment = column.getComment();
		if (columnComment != null)
		{
			sb.append(dialect.getColumnComment(columnComment));
		}

		return sb.toString();
	}
}
