/*
 * Turns query object trees into SQL text plus bound parameter rows for a Hibernate Dialect, and
 * returns them as a QuerySet whose prepare and cleanup statements carry any temporary-table or
 * identity-insert work. generateQuerySet dispatches by query type to the select, update, insert,
 * delete and custom builders. Conditions are rendered recursively through appendCondition into a
 * StringBuffer, and every bound value passes through renderValue and addParameter, which leave
 * indexed markers in the text and store the value in a ParameterCollector. createQueryString later
 * turns those markers into positional parameter rows, in the order they appear in the final SQL.
 * Extra conditions handed in per query element are removed from a copied map as they are used, and
 * any left over abort generation; large value sets are moved into temporary tables that are joined
 * back into the query.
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
 * Every instance field is final and set once in the constructor. Per-call working state, such as
 * the ParameterCollector, the alias map, the regex replacement pairs and the custom join list, is
 * created inside each build call and passed down as arguments. Static state is the fragment table,
 * the generic function map and the temp-name counter, plus the mutable public traceEnabled switch.
 */
@ThreadSafe
public class SqlQueryBuilder
{
	/**
	 * SQL keywords and message texts used throughout the class, referenced only by position, so
	 * every entry must keep its index; with eight entries per row and three in the last row,
	 * indices run from 0 to 66. Static fields initialize in textual order, so each entry has gone
	 * through decode before the static block below reads indices 62 to 66.
	 */
	private static final String[] sqlFragments = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("") };

	/**
	 * Fallback function renderers keyed by QueryFunctionType name. renderValue consults them only
	 * when the dialect's own function map has no entry of that name. The static block below fills
	 * the map, and nothing changes it afterwards.
	 */
	private static final Map<String, SQLFunction> genericFunctions = new HashMap<String, SQLFunction>();

	/**
	 * Source of unique suffixes for temporary table, column and alias names, used through
	 * createTempName. (long)10E9 is 10,000,000,000, so taking the clock in milliseconds modulo
	 * that value starts the counter at no more than ten digits. getAndIncrement then hands out
	 * each value once per JVM, even under concurrent calls.
	 */
	private static final AtomicLong tempNameCounter = new AtomicLong(System.currentTimeMillis() % (long)10E9);

	static
	{
		// Each entry pairs a QueryFunctionType name with its renderer. floor, round and ceil are
		// declared with an INTEGER result type, and concat is a variable-argument function
		// returning STRING with fragment 64 between its arguments.
		genericFunctions.put(QueryFunctionType.distinct.name(), new StandardSQLFunction(sqlFragments[65]));
		genericFunctions.put(QueryFunctionType.concat.name(), new VarArgsSQLFunction(StandardBasicTypes.STRING, "", sqlFragments[64], ""));
		genericFunctions.put(QueryFunctionType.castfrom.name(), new CastFromFunction());
		genericFunctions.put(QueryFunctionType.floor.name(), new StandardSQLFunction(sqlFragments[66], StandardBasicTypes.INTEGER));
		genericFunctions.put(QueryFunctionType.round.name(), new StandardSQLFunction(sqlFragments[63], StandardBasicTypes.INTEGER));
		genericFunctions.put(QueryFunctionType.ceil.name(), new StandardSQLFunction(sqlFragments[62], StandardBasicTypes.INTEGER));
		genericFunctions.put(QueryFunctionType.plus.name(), new ArithmeticOperation(""));
		genericFunctions.put(QueryFunctionType.minus.name(), new ArithmeticOperation(""));
		genericFunctions.put(QueryFunctionType.multiply.name(), new ArithmeticOperation(""));
		genericFunctions.put(QueryFunctionType.divide.name(), new ArithmeticOperation(""));
	}

	private final Dialect dialect;
	/**
	 * Fallback for useIsolatedTempDdl, consulted only when the dialect's
	 * performTemporaryTableDDLInIsolation returns null.
	 */
	private final boolean temporaryTableIsolation;
	/**
	 * When null or empty, qualifyTable never prints a table's own catalog name, and schema below
	 * follows the same rule. These values are only tested; they are never inserted into the SQL
	 * themselves.
	 */
	private final String catalog;
	private final String schema;
	/**
	 * Upper bound on the deduplicated rows of a set condition before appendSetCondition switches
	 * to a temporary table. Any negative value disables the switch, and 0 sends every non-empty
	 * set to a temporary table.
	 */
	private final int selectInValueLimit;
	/**
	 * Built once from the dialect and passed to every aggregate and function render call.
	 */
	private final FunctionContext functionContext;

	/**
	 * Default maximum number of values in a set condition before a temporary table is used instead; a negative limit disables the temporary table.
	 */
	public final static int DEFAULT_SELECT_IN_VALUE_COUNT_LIMIT = 200;

	// switches to alternative code paths; off by default
	public static boolean traceEnabled;

	// the fragments are stored xor-encoded
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// Each char is XORed with one of five keys picked by its position modulo 5, so the key
		// sequence repeats every five characters. Since XOR is its own inverse, the same routine
		// both produces and reads the stored form. An empty input returns an empty string.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 84;
					break;
				case 1 :
					key = 123;
					break;
				case 2 :
					key = 47;
					break;
				case 3 :
					key = 43;
					break;
				default :
					key = 58;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning makes equal fragments share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Stores the configuration as given, without validation. A FunctionContext wrapping the
	 * dialect is created here once.
	 */
	public SqlQueryBuilder(Dialect dialect, String catalog, String schema, boolean temporaryTableIsolation, int selectInValueLimit)
	{
		this.dialect = dialect;
		this.catalog = catalog;
		this.schema = schema;
		this.temporaryTableIsolation = temporaryTableIsolation;
		functionContext = new FunctionContext(dialect);
		this.selectInValueLimit = selectInValueLimit;
	}

	/**
	 * Public entry point. buildQuerySet copies the conditions map before consuming entries, so a
	 * retry still sees every caller condition and the caller's map is never modified.
	 * SqlGenerationException is thrown where joins or exists subqueries need table aliases but
	 * aliases were not forced; passing containsPreliminarySelectForCount as true forces them.
	 */
	public QuerySet generateQuerySet(ISQLQuery query, Map<IQueryElement, ISQLCondition> conditions, int startRow, int rowsToRetrieve,
		boolean containsPreliminarySelectForCount, boolean checkBlobs)
	{
		/*
		 * When generation fails, it is retried once with containsPreliminarySelectForCount forced to true.
		 */
		try
		{
			return buildQuerySet(query, conditions, startRow, rowsToRetrieve, containsPreliminarySelectForCount, checkBlobs);
		}
		catch (SqlGenerationException e)
		{
			// Aliases were already forced, so a second attempt would take the same path; the
			// failure is rethrown unchecked.
			if (containsPreliminarySelectForCount)
				throw new RuntimeException(e);

			try
			{
				/*
				 * retry with containsPreliminarySelectForCount forced to true
				 */
				return buildQuerySet(query, conditions, startRow, rowsToRetrieve, true, checkBlobs);
			}
			catch (SqlGenerationException e2)
			{
				// A failure with aliases forced is final and is wrapped in a RuntimeException, so
				// callers never see SqlGenerationException.
				throw new RuntimeException(e2);
			}
		}
	}

	/**
	 * Custom updates return before the conditions map is copied or checked, so extra conditions
	 * passed with them are ignored. For every other type the map is copied, each builder removes
	 * the entries it renders, and anything still present afterwards is logged and raised as
	 * IllegalStateException.
	 */
	private QuerySet buildQuerySet(ISQLQuery query, Map<IQueryElement, ISQLCondition> conditions, int startRow, int rowsToRetrieve,
		boolean containsPreliminarySelectForCount, boolean checkBlobs) throws SqlGenerationException
	{
		if (query instanceof QueryCustomUpdate)
		{
			return buildCustomUpdateSet((QueryCustomUpdate)query);
		}

		// A null or empty map becomes null, which lets every builder skip its remove and merge
		// steps.
		Map<IQueryElement, ISQLCondition> unusedConditions = conditions == null || conditions.size() == 0 ? null : new HashMap<IQueryElement, ISQLCondition>(
			conditions);
		QuerySet qs;
		if (query instanceof ISQLSelect)
		{
			// Selects are built in mode 1. Updates, deletes and insert-selects use their own query
			// type codes further down: 2, 4 and 3.
			qs = buildSelectSet((ISQLSelect)query, 1, unusedConditions, startRow, rowsToRetrieve, containsPreliminarySelectForCount, checkBlobs);
		}
		else if (query instanceof QueryUpdate)
		{
			qs = buildUpdateSet((QueryUpdate)query, unusedConditions, containsPreliminarySelectForCount);
		}
		else if (query instanceof QueryInsert)
		{
			qs = buildInsertSet((QueryInsert)query, unusedConditions);
		}
		else if (query instanceof QueryDelete)
		{
			qs = buildDeleteSet((QueryDelete)query, unusedConditions, containsPreliminarySelectForCount);
		}
		else
		{
			// Any other ISQLQuery implementation is rejected with its class name.
			throw new IllegalArgumentException(sqlFragments[27] + query.getClass().getName());
		}

		// Entries left here were keyed to elements no builder consumed, for example a condition
		// keyed to a select that is not the one being built and not one of its joins.
		if (unusedConditions != null && unusedConditions.size() > 0)
		{
			Debug.error(sqlFragments[25] + query + sqlFragments[29] + unusedConditions + sqlFragments[26] + qs);
			throw new IllegalStateException(sqlFragments[28]);
		}

		return qs;
	}

	/**
	 * mode is passed on as the query type code used while rendering conditions. The paren
	 * unwrapping inspects the first '(' and last ')' of the bare select text, so it runs before
	 * applyLimit adds any limit text.
	 */
	private QuerySet buildSelectSet(ISQLSelect sqlSelect, int mode, Map<IQueryElement, ISQLCondition> conditions, int startRow, int rowsToRetrieve,
		boolean containsPreliminarySelectForCount, boolean checkColumns)
	{
		QuerySet qs;
		if (sqlSelect instanceof QuerySelect)
		{
			qs = buildQuerySelectSet((QuerySelect)sqlSelect, mode, conditions, containsPreliminarySelectForCount, checkColumns);
		}
		else if (sqlSelect instanceof QueryCustomSelect)
		{
			// Custom selects take their SQL and arguments as given, apart from null arguments
			// being rewritten by prepareCustomElement.
			qs = buildCustomSelectSet((QueryCustomSelect)sqlSelect);
		}
		else
		{
			throw new IllegalArgumentException(sqlFragments[16] + sqlSelect.getClass().getName());
		}

		QueryString select = qs.getSelect();
		unwrapDuplicateParens(select);
		applyLimit(select, startRow, rowsToRetrieve);
		return qs;
	}

	/**
	 * Removes one copy of an outer wrapper that is repeated directly inside itself. For "f(f(x))"
	 * the wrapper is "f(" plus ")"; the text starts with "f(f(" and ends with "))", so the result
	 * is "f(x)". Parameters bound inside the removed copy are dropped only when they equal those
	 * of the kept copy in every row; otherwise the SQL is left untouched.
	 */
	private void unwrapDuplicateParens(QueryString select)
	{
		String sql = select.getSql();

		int firstParen = sql.indexOf('(');
		int lastParen = sql.lastIndexOf(')');
		// Three cases leave the SQL as it is: no '(' at all, a '(' as the very first character, or
		// no ')' after the first '('.
		if (firstParen <= 0 || lastParen <= firstParen)
		{
			return;
		}

		String leftBrackets = sql.substring(0, firstParen + 1);
		String rightBrackets = sql.substring(lastParen);

		// only unwrap when the outer part is repeated directly inside
		if (!sql.startsWith(leftBrackets + leftBrackets) || !sql.endsWith(rightBrackets + rightBrackets))
		{
			return;
		}

		// Counts '?' in the prefix and in the suffix; these are the parameters that belong to one
		// copy of the wrapper.
		int leftPlaceholders = 0;
		int pos = -1;
		while ((pos = leftBrackets.indexOf('?', pos + 1)) >= 0)
		{
			leftPlaceholders++;
		}

		int rightPlaceholders = 0;
		pos = -1;
		while ((pos = rightBrackets.indexOf('?', pos + 1)) >= 0)
		{
			rightPlaceholders++;
		}

		if (leftPlaceholders + rightPlaceholders > 0)
		{
			Object[][] parameters = select.getParameters();
			// the parameters of the removed part must be identical to the ones of the kept part
			for (Object[] element : parameters)
			{
				for (int j = 0; j < leftPlaceholders; j++)
				{
					// A row shorter than both copies' parameters cannot be compared, so nothing is
					// changed.
					if (element.length < 2 * leftPlaceholders)
					{
						return;
					}

					Object p1 = element[j];
					Object p2 = element[leftPlaceholders + j];
					// Null-tolerant equality: two nulls match, while null against a value does
					// not.
					if (p1 != p2 && (p1 == null || !p1.equals(p2)))
					{
						return;
					}
				}
				for (int j = 0; j < rightPlaceholders; j++)
				{
					if (element.length < 2 * rightPlaceholders)
					{
						return;
					}

					// Suffix parameters are the last ones in each row, so the two copies are
					// compared counting from the end.
					Object p1 = element[element.length - 2 * rightPlaceholders + j];
					Object p2 = element[element.length - rightPlaceholders + j];
					if (p1 != p2 && (p1 == null || !p1.equals(p2)))
					{
						return;
					}
				}
			}

			// Copying starts after the first leftPlaceholders entries and leaves off the last
			// rightPlaceholders ones. With one prefix parameter and none in the suffix, the row
			// [a, a, b] becomes [a, b].
			int placeHoldersToDelete = leftPlaceholders + rightPlaceholders;
			Object[][] newParameters = new Object[parameters.length][];
			for (int i = 0; i < newParameters.length; i++)
			{
				newParameters[i] = new Object[parameters[i].length - placeHoldersToDelete];
				System.arraycopy(parameters[i], leftPlaceholders, newParameters[i], 0, parameters[i].length - placeHoldersToDelete);
			}

			ColumnType[] typeInfo = select.getTypeInfo();
			if (typeInfo != null && typeInfo.length == parameters.length)
			{
				ColumnType[] chopped = new ColumnType[typeInfo.length - placeHoldersToDelete];
				System.arraycopy(typeInfo, leftPlaceholders, chopped, 0, typeInfo.length - placeHoldersToDelete);
				typeInfo = chopped;
			}
			select.setParametersAndTypeInfo(newParameters, typeInfo);
		}

		// The outer prefix up to its '(' and the suffix from its ')' are cut off, leaving one copy
		// of the wrapper.
		select.setSql(sql.substring(firstParen + 1, lastParen));
	}

	/**
	 * rowsToRetrieve acts as an end row here: when the dialect takes an offset, the count handed
	 * to it is rowsToRetrieve minus startRow. Example: startRow 20 and rowsToRetrieve 30, on a
	 * dialect with offset support and no max-for-limit, give limit 10, getLimitString(sql, 20,
	 * 10), and a QueryString with start row 0 and 10 rows. A negative rowsToRetrieve, or a dialect
	 * without limit support, leaves the SQL unchanged.
	 */
	private void applyLimit(QueryString select, int startRow, int rowsToRetrieve)
	{
		if (rowsToRetrieve >= 0 && dialect.supportsLimit())
		{
			select.setLimitApplied(true);
			int limit;
			if (dialect.supportsLimitOffset() && !dialect.useMaxForLimit())
			{
				limit = rowsToRetrieve - startRow;
				if (traceEnabled)
				{
					limit = rowsToRetrieve;
				}
			}
			else
			{
				// Dialects that take a maximum row number, or that have no offset, receive the end
				// row itself: 30 in the example above.
				limit = rowsToRetrieve;
			}
			if (dialect.supportsLimitOffset())
			{
				select.setStartRow(0);
				select.setRowsToRetrieve(rowsToRetrieve - startRow);
				select.setSql(dialect.getLimitString(select.getSql(), startRow, limit));
				if (traceEnabled)
				{
					select.setStartRow(startRow);
					select.setRowsToRetrieve(rowsToRetrieve);
					select.setSql(dialect.getLimitString(select.getSql(), 0, limit));
				}
			}
			else
			{
				// Without offset support, the SQL only caps the fetch at rowsToRetrieve rows
				// counted from the first one, and startRow stays on the QueryString.
				select.setStartRow(startRow);
				select.setRowsToRetrieve(rowsToRetrieve);
				select.setSql(dialect.getLimitString(select.getSql(), 0, limit));
			}

			// With variable limits the dialect's limit text holds parameter markers, so their
			// values are bound here. Both offset and limit are bound only when an offset is in
			// use, in the order the dialect wants; otherwise the limit alone is bound.
			if (dialect.supportsVariableLimit())
			{
				Object[] limitParams;
				if (dialect.supportsLimitOffset() && startRow > 0)
				{
					if (dialect.bindLimitParametersInReverseOrder())
					{
						limitParams = new Object[] { limit, startRow };
					}
					else
					{
						limitParams = new Object[] { startRow, limit };
					}
					if (traceEnabled)
					{
						limitParams = new Object[] { limit };
					}
				}
				else
				{
					limitParams = new Object[] { limit };
				}
				Object[] fp = select.getParameters()[0];
				// idx is 0 when the dialect binds limit parameters first; otherwise it is the
				// length of the first parameter row, so 3 existing parameters give idx 3.
				int idx = (dialect.bindLimitParametersFirst() ? 0 : (fp == null ? 0 : fp.length));
				select.addParameters(new Object[][] { limitParams }, null, idx);
			}
		}
		else
		{
			select.setRowsToRetrieve(rowsToRetrieve);
			select.setStartRow(startRow);
			// No limit in the SQL: the flag is true only for a negative rowsToRetrieve, where no
			// row cap exists at all.
			select.setLimitApplied(rowsToRetrieve < 0);
		}
	}

	/**
	 * Renders the select with Hibernate's select builder and applies the collected regex
	 * replacement pairs. Dialect lock clauses are added next when a lock mode is set, and only
	 * then are parameter markers turned into positional parameters. forceAlias is true when more
	 * than one table takes part or aliases were requested, which joins and exists conditions
	 * require.
	 */
	private QuerySet buildQuerySelectSet(QuerySelect select, int mode, Map<IQueryElement, ISQLCondition> conditions, boolean containsPreliminarySelectForCount,
		boolean checkColumns)
	{
		Map<BaseQueryTable, String> tableAliases = createTableAliases(select);
		// For a single-table select without forced aliases, getTableAlias drops an alias equal to
		// the table name, so columns print without a table prefix.
		boolean forceAlias = containsPreliminarySelectForCount || tableAliases.size() > 1;
		ParameterCollector collector = new ParameterCollector();
		StringBuffer sql = new StringBuffer();
		ArrayList<String[]> fixes = new ArrayList<String[]>();

		QuerySet qs = appendSelectSql(sql, select, mode, conditions, collector, forceAlias, checkColumns, fixes, tableAliases);
		// Replacement pairs are collected during rendering and applied in list order, each to the
		// first regex match in the finished text.
		String modifiedSQL = applyFixes(fixes, sql.toString());

		int lockMode = select.getLockMode();
		// Lock codes 1 and 2 map to Hibernate UPGRADE and UPGRADE_NOWAIT; any other non-zero code
		// throws in getHibernateLockMode.
		if (lockMode != 0)
		{
			String alias = getTableAlias(select.getTable(), true, tableAliases);
			Map<String, String[]> lockAliases = new HashMap<String, String[]>(1);
			LockMode hibernateLockMode = getHibernateLockMode(lockMode);
			LockOptions lockOptions = new LockOptions(hibernateLockMode);
			lockOptions.setAliasSpecificLockMode(alias, hibernateLockMode);
			List<String> columnLst = new ArrayList<String>();
			// Only columns of the main table are listed for the lock, each under its column alias
			// when it has one and under its name otherwise.
			for (Iterator<IQuerySelectValue> it = select.getColumns().iterator(); it.hasNext();)
			{
				IQuerySelectValue o = it.next();
				BaseQueryColumn col = o.getColumn();
				if (col != null && select.getTable().equals(col.getTable()))
				{
					columnLst.add((col.getAlias() == null ? col.getName() : col.getAlias()));
				}
			}
			lockAliases.put(alias, columnLst.toArray(new String[columnLst.size()]));
			modifiedSQL = dialect.applyLocksToSql(modifiedSQL, lockOptions, lockAliases);
		}

		// Markers are resolved last, so parameter order follows the SQL as it stands after
		// replacements and lock clauses.
		qs.setSelect(createQueryString(modifiedSQL, false, collector));

		return qs;
	}

	/**
	 * Assigns one alias per table in the query. Aliases given explicitly are kept and reserved
	 * first; generated ones are then derived from the table name, shortened to 30 characters, with
	 * a counter appended on clashes. Example: an explicit alias orders plus two generated tables
	 * named orders give orders, orders1 and orders2.
	 */
	private Map<BaseQueryTable, String> createTableAliases(ISQLQuery query)
	{
		Map<String, Set<BaseQueryTable>> aliasCounter = new HashMap<String, Set<BaseQueryTable>>();
		IVisitor aliasCollector = new AliasCollector(aliasCounter);
		// The visitor is applied to the query itself and then through the query's own traversal,
		// filling aliasCounter with the tables found, grouped by alias.
		aliasCollector.visit(query);
		query.acceptVisitor(aliasCollector);

		// the aliases are created after all tables have been collected, generated aliases must not clash with given ones

		Map<BaseQueryTable, String> tableAliases = new HashMap<BaseQueryTable, String>();
		Set<String> usedAliases = new HashSet<String>();
		List<BaseQueryTable> tablesWithGeneratedAliases = null;
		for (Map.Entry<String, Set<BaseQueryTable>> entry : aliasCounter.entrySet())
		{
			for (BaseQueryTable table : entry.getValue())
			{
				if (!table.isAliasGenerated())
				{
					tableAliases.put(table, table.getAlias());
					usedAliases.add(table.getAlias());
				}
				else
				{
					if (tablesWithGeneratedAliases == null)
					{
						tablesWithGeneratedAliases = new ArrayList<BaseQueryTable>();
					}
					tablesWithGeneratedAliases.add(table);
				}
			}
		}
		if (tablesWithGeneratedAliases != null)
		{
			// sort the tables so the generated aliases are assigned in a fixed order
			if (tablesWithGeneratedAliases.size() > 1) Collections.sort(tablesWithGeneratedAliases, new TableOrderComparator());

			for (BaseQueryTable table : tablesWithGeneratedAliases)
			{
				// shrinkString cuts characters after the fifth, so an appended counter stays at
				// the end even for long names.
				String alias = shrinkString(table.getName(), 30);
				int i = 1;
				while (!usedAliases.add(alias))
				{
					// i grows until the candidate is new, since usedAliases.add returns false for
					// a name already taken.
					alias = shrinkString(table.getName() + i++, 30);
				}
				tableAliases.put(table, alias);
			}
		}

		return tableAliases;
	}

	/**
	 * Appends one complete select to the buffer and returns the QuerySet holding side statements
	 * produced while rendering, such as temporary table setup. The pieces are fed to Hibernate's
	 * select builder in this order: custom join tables, main table, select columns, where and
	 * extra conditions, having, declared joins, joins added during condition rendering, cross-join
	 * conditions, order by, group by. Parameter markers stay in the text for the caller to
	 * resolve.
	 */
	private QuerySet appendSelectSql(StringBuffer select, QuerySelect sqlSelect, int mode, Map<IQueryElement, ISQLCondition> conditions,
		ParameterCollector collector, boolean forceAlias, boolean checkColumns, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		QuerySet qs = new QuerySet();

		// hibernate select used to assemble the sql
		org.hibernate.sql.QuerySelect query = new org.hibernate.sql.QuerySelect(dialect);
		JoinFragment join = query.getJoinFragment();

		List<ISQLJoin> queryJoins = sqlSelect.getJoins();
		if (queryJoins != null)
		{
			for (ISQLJoin queryJoin : queryJoins)
			{
				if (queryJoin instanceof QueryCustomJoin)
				{
					join.addCrossJoin(((QueryCustomJoin)queryJoin).getForeignTables(), ""); // custom joins are added first
				}
			}
		}

		// The main table is added as a cross join after the custom join tables, with an alias only
		// as getTableAlias decides for forceAlias.
		join.addCrossJoin(qualifyTable(sqlSelect.getTable()), getTableAlias(sqlSelect.getTable(), forceAlias, tableAliases));

		query.setDistinct(sqlSelect.isDistinct());

		for (IQuerySelectValue column : sqlSelect.getColumns())
		{
			// Here forceAlias drives the table prefix, and checkColumns enables wrapping of LOB
			// columns for dialects that cannot compare or sort them.
			query.addSelectColumn(renderValue(qs, column, conditions, forceAlias, checkColumns, null, null, collector, null, false, tableAliases),
				getAlias(column));
		}

		// An extra condition keyed by this select is removed from the map and ANDed with the
		// select's own where, so buildQuerySet's leftover check treats it as used.
		ISQLCondition firstCondition = AndCondition.and(sqlSelect.getWhere(), conditions == null ? null : conditions.remove(sqlSelect));

		// Both are filled while conditions render: customJoins receives temporary table joins, and
		// crossJoinConditions receives conditions that go into the where clause instead of a
		// join's on clause.
		List<ISQLJoin> customJoins = new ArrayList<ISQLJoin>();
		AndCondition crossJoinConditions = new AndCondition();

		if (firstCondition != null)
		{
			StringBuffer firstConditionSql = new StringBuffer();
			qs.addQuerySet(appendCondition(firstConditionSql, firstCondition, mode, conditions, forceAlias, false, null, null, collector, customJoins,
				crossJoinConditions, fixes, tableAliases));

			if (firstConditionSql.length() > 0)
			{
				// add the condition to the begin of the statement
				query.prependWhereConditions(firstConditionSql.toString());
			}
		}
		AndCondition having = sqlSelect.getHaving();
		// Having conditions share the same collector, alias map and side lists as the where
		// clause, and Hibernate receives the rendered text as one token.
		if (having != null)
		{
			StringBuffer havingSql = new StringBuffer();
			qs.addQuerySet(appendCondition(havingSql, having, mode, conditions, forceAlias, false, null, null, collector, customJoins, crossJoinConditions,
				fixes, tableAliases));

			if (havingSql.length() > 0)
			{
				List<String> havingStatement = new ArrayList<String>(1);
				havingStatement.add(havingSql.toString());
				query.setHavingTokens(havingStatement.iterator());
			}
		}

		// Level 0 renders the query's declared joins. Level 1 renders the joins appended to
		// customJoins while rendering where, having and join conditions, including any added
		// during level 0, because that list is read only after level 0 ends.
		for (int level = 0; level < 2; level++)
		{
			List<ISQLJoin> curJoins = (level == 0 ? sqlSelect.getJoins() : customJoins);
			if (curJoins != null && curJoins.size() > 0)
			{
				// Joins need table aliases; throwing here makes generateQuerySet retry with
				// aliases forced.
				if (!forceAlias) throw new SqlGenerationException();
				// Seeded with the main table, so orderJoins emits joins from it first.
				Set<BaseQueryTable> visitedTables = new HashSet<BaseQueryTable>(curJoins.size() + 1);
				visitedTables.add(sqlSelect.getTable());

				for (ISQLJoin curJoinObj : orderJoins(visitedTables, curJoins, sqlSelect))
				{
					if (curJoinObj instanceof QueryJoin)
					{
						QueryJoin queryJoin = (QueryJoin)curJoinObj;
						AndCondition criterion = queryJoin.getCondition();
						final OuterJoinColumnMarker outerJoinColumnMarker;
						Set<BaseQueryTable> outerJoinTables = null;
						// Dialects with outer-join column markers mark the columns of the outer
						// side. Join type 1 marks the foreign table, 2 the primary table and 3
						// both, while type 0 leaves the set null and nothing is marked.
						if (dialect instanceof DialectExtensionOuterJoinMarker)
						{
							outerJoinColumnMarker = ((DialectExtensionOuterJoinMarker)dialect).getOuterJoinColumnMarker();
							switch (queryJoin.getJoinType())
							{
								case 1 :
									outerJoinTables = new HashSet<BaseQueryTable>();
									outerJoinTables.add((BaseQueryTable)queryJoin.getForeignTable());
									break;
								case 2 :
									outerJoinTables = new HashSet<BaseQueryTable>();
									outerJoinTables.add((BaseQueryTable)queryJoin.getPrimaryTable());
									break;
								case 3 :
									outerJoinTables = new HashSet<BaseQueryTable>();
									outerJoinTables.add((BaseQueryTable)queryJoin.getPrimaryTable());
									outerJoinTables.add((BaseQueryTable)queryJoin.getForeignTable());
									break;
							}
						}
						else
						{
							outerJoinColumnMarker = null;
						}
						List<ISQLCondition> criteria = criterion.getConditions();
						List<String> referencedColumns = new ArrayList<String>();
						List<String> conditionColumns = new ArrayList<String>();
						List<ISQLCondition> conditionComparisonValues = new ArrayList<ISQLCondition>();

						// An extra condition keyed by this join is removed from the map and added
						// to the join's conditions. If the dialect cannot take a subselect in a
						// join and the condition contains one, it moves to the where clause
						// through crossJoinConditions, with a warning for any join type other than
						// 0.
						ISQLCondition firstJoinCondition = conditions == null ? null : conditions.remove(queryJoin);
						if (firstJoinCondition != null)
						{
							boolean hasSubselect[] = new boolean[1];
							if (dialect instanceof DialectExtensionSupportSubselectInJoin &&
								!((DialectExtensionSupportSubselectInJoin)dialect).supportsSubselectInJoin()) firstJoinCondition.acceptVisitor(new SubselectChecker(
								hasSubselect));
							if (hasSubselect[0])
							{
								if (queryJoin.getJoinType() != 0)
								{
									Debug.warn(sqlFragments[36]);
								}
								crossJoinConditions.addCondition(firstJoinCondition);
								if (traceEnabled) conditionComparisonValues.add(firstJoinCondition);
							}
							else
							{
								conditionComparisonValues.add(firstJoinCondition);
							}
						}

						for (ISQLCondition element : criteria)
						{
							// only column = column comparisons are passed to hibernate as join columns
							if (element instanceof CompareCondition && ((CompareCondition)element).getOperator() == 0 &&
								((CompareCondition)element).getOperand1() instanceof BaseQueryColumn &&
								((CompareCondition)element).getOperand2() instanceof BaseQueryColumn)
							{
								CompareCondition cc = (CompareCondition)element;
								final QueryColumn referencedColumn;
								final QueryColumn conditionColumn;

								// The operand on the join's foreign table becomes the referenced
								// column. A column pair that does not touch that table stays an
								// ordinary comparison.
								if (((QueryColumn)cc.getOperand1()).getTable().equals(queryJoin.getForeignTable()))
								{
									referencedColumn = (QueryColumn)cc.getOperand1();
									conditionColumn = (QueryColumn)cc.getOperand2();
								}
								else if (((QueryColumn)cc.getOperand2()).getTable().equals(queryJoin.getForeignTable()))
								{
									referencedColumn = (QueryColumn)cc.getOperand2();
									conditionColumn = (QueryColumn)cc.getOperand1();
								}
								else
								{
									conditionComparisonValues.add(element);
									continue;
								}

								String name;
								// Rendered with aliases forced, then everything up to the first
								// '.' is removed, turning o.id into id, because Hibernate's
								// addJoin prefixes these columns with the join alias itself.
								name = renderValue(qs, referencedColumn, conditions, true, true, outerJoinColumnMarker, outerJoinTables, collector, null,
									false, tableAliases);
								// remove the foreign table alias
								int idx;
								if ((idx = name.indexOf('.')) != -1) name = name.substring(idx + 1);
								referencedColumns.add(name);
								conditionColumns.add(renderValue(qs, conditionColumn, conditions, forceAlias, true, outerJoinColumnMarker, outerJoinTables,
									collector, null, false, tableAliases));
							}
							else
								conditionComparisonValues.add(element);
						}

						// Applies when the join has no column pair but does have other
						// comparisons; the replacement pair takes effect only when applyFixes runs
						// on the finished select.
						if (conditionColumns.size() == 0 && conditionComparisonValues.size() > 0)
						{
							// hibernate needs a column comparison for its join
							fixes.add(new String[] { sqlFragments[37], sqlFragments[32] });
						}
						String conditionStr = null;
						if (conditionComparisonValues.size() > 0)
						{
							// The remaining comparisons become the join's extra on text, with
							// aliases forced. The blobCheck argument is true when column pairs
							// exist, which parenthesizes a condition with several parts.
							conditionStr = buildConditionString(new AndCondition(conditionComparisonValues), mode, conditions, true,
								conditionColumns.size() > 0, outerJoinColumnMarker, outerJoinTables, collector, customJoins, crossJoinConditions, fixes,
								tableAliases);
						}
						// Join codes pass through getHibernateJoinType, where 3 becomes 4.
						join.addJoin(qualifyTable(queryJoin.getForeignTable()), getTableAlias(queryJoin.getForeignTable(), true, tableAliases),
							conditionColumns.toArray(new String[conditionColumns.size()]), referencedColumns.toArray(new String[referencedColumns.size()]),
							getHibernateJoinType(queryJoin.getJoinType(), queryJoin.getName()), conditionStr);
					}
					else if (!(curJoinObj instanceof QueryCustomJoin))
					{
						// QueryCustomJoin entries were already added as cross joins at the start
						// and are skipped; any other join class is rejected.
						throw new IllegalArgumentException(sqlFragments[33] + curJoinObj.getClass());
					}
				}
			}
		}
		// Rendered with no extra-conditions map, so nothing more is consumed from it, and
		// prepended ahead of the where text added earlier.
		if (crossJoinConditions.getConditions().size() > 0)
		{
			StringBuffer firstConditionSql = new StringBuffer();
			qs.addQuerySet(appendCondition(firstConditionSql, crossJoinConditions, mode, (Map<IQueryElement, ISQLCondition>)null, forceAlias, false, null,
				null, collector, null, null, fixes, tableAliases));

			if (firstConditionSql.length() > 0)
			{
				query.prependWhereConditions(firstConditionSql.toString());
			}
		}

		// prepare the order
		List<IQuerySort> sorts = sqlSelect.getSorts();
		// Tracks sort columns by equality, so a column sorted twice contributes only its first
		// direction; repeats are logged instead.
		Set<Object> usedSortColumns = new HashSet<Object>();
		for (int it = 0; sorts != null && it < sorts.size(); it++)
		{
			IQuerySort sort = sorts.get(it);
			if (sort instanceof QuerySort)
			{
				QuerySort qSort = (QuerySort)sort;
				IQuerySelectValue column = qSort.getColumn();
				// other sort values are skipped
				if (column instanceof QueryColumn || column instanceof QueryAggregate || column instanceof QueryFunction)
				{
					if (usedSortColumns.add(column))
					{
						StringBuffer orderSB = new StringBuffer();
						orderSB.append(renderValue(qs, column, conditions, forceAlias, true, null, null, collector, null, false, tableAliases));

						// The direction suffix is fragment 34 for ascending and fragment 35
						// otherwise.
						orderSB.append(qSort.isAscending() ? sqlFragments[34] : sqlFragments[35]);
						query.addOrderBy(orderSB.toString());
					}
					else Debug.log(sqlFragments[39] + column);
				}
			}
			else if (sort instanceof QueryCustomSort)
			{
				// Custom sort text is added verbatim, without parameter binding or alias handling.
				query.addOrderBy(((QueryCustomSort)sort).getSort());
			}
			else
			{
				throw new IllegalArgumentException(sqlFragments[38] + sort.getClass());
			}
		}

		List<IQuerySelectValue> groupByColumns = sqlSelect.getGroupBy();
		if (groupByColumns != null)
		{
			// Group-by columns are handed over as an iterator built on the same query set,
			// collector and alias map, so any parameters they bind join this statement's
			// collector.
			query.setGroupByTokens(new ResultIterator(groupByColumns.iterator(), qs, conditions, forceAlias, collector, tableAliases));
		}

		// The text still holds parameter markers; callers resolve them with createQueryString or
		// by rebinding them.
		select.append(query.toQueryString());
		return qs;
	}

	/**
	 * A table's own catalog is printed only when this builder has a non-empty catalog and the
	 * dialect cannot set the catalog for the session; the schema follows the same rule. Example
	 * with no builder catalog: builder schema app and table schema sales give sales.orders without
	 * session schema support, and just orders with it. Catalog and schema always pass through
	 * quoteIfNeeded; the table name does only when the table needs quoting.
	 */
	public String qualifyTable(BaseQueryTable table)
	{
		String catalogName = table.getCatalogName();
		String schemaName = table.getSchemaName();
		if (catalog == null || catalog.length() == 0 || catalogName != null && DialectSessionSupport.supportsAlterSessionSetCatalog(dialect))
		{
			catalogName = null;
		}
		if (schema == null || schema.length() == 0 || schemaName != null && DialectSessionSupport.supportsAlterSessionSetSchema(dialect))
		{
			schemaName = null;
		}
		String tableName = table.needsQuoting() ? quoteIfNeeded(table.getName()) : table.getName();
		if (catalogName == null)
		{
			if (schemaName == null)
			{
				return tableName;
			}
			return quoteIfNeeded(schemaName) + '.' + tableName;
		}
		// With a catalog but no schema the result is catalog.table.
		return quoteIfNeeded(catalogName) + '.' + (schemaName == null ? "" : quoteIfNeeded(schemaName) + '.') + tableName;
	}

	/**
	 * A dialect quoting hook wins whenever it returns non-null, even for plain names. Otherwise a
	 * name that is not a listed keyword and passes isValidSQLIdentifier is returned as is.
	 * Anything else, such as my-col, is wrapped in the dialect's open and close quote characters.
	 */
	public String quoteIfNeeded(String name)
	{
		if (dialect instanceof DialectExtensionQuoting)
		{
			String quoted = ((DialectExtensionQuoting)dialect).quoteIdentifier(name);
			if (quoted != null)
			{
				return quoted;
			}
		}
		if (!SQLKeywords.checkIfKeyword(name) && isValidSQLIdentifier(name))
		{
			return name;
		}
		return new StringBuilder(name.length() + 2).append(dialect.openQuote()).append(name).append(dialect.closeQuote()).toString();
	}

	/**
	 * Accepts names that are legal Java identifiers and do not start with an underscore, and
	 * rejects the empty string. So _id and 2col fail, while a$b passes because '$' is a Java
	 * identifier character.
	 */
	public static boolean isValidSQLIdentifier(String name)
	{
		char[] chars = name.toCharArray();
		if (chars.length == 0)
		{
			return false;
		}
		if (!Character.isJavaIdentifierStart(chars[0]))
		{
			return false;
		}
		if (chars[0] == '_')
		{
			return false;
		}
		for (char c : chars)
		{
			if (!Character.isJavaIdentifierPart(c))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns joins in an order where each join's primary table is the main table or the foreign
	 * table of an earlier QueryJoin. One pass keeps resolvable joins in their original order and
	 * defers the rest to a recursive call. Example: main table T with joins [B to C, T to B] gives
	 * [T to B, B to C]. A pass that resolves nothing throws, but a single leftover join is
	 * returned by the size check without being tested.
	 */
	private List<ISQLJoin> orderJoins(Set<BaseQueryTable> visitedTables, List<ISQLJoin> joins, ISQLQuery querySelect)
	{
		if (joins == null) return joins;
		// Composite joins are flattened first, so each part is placed on its own.
		List<ISQLJoin> flattenedJoins = QueryCompositeJoin.flatten(joins);
		if (flattenedJoins.size() < 2) return flattenedJoins;

		List<ISQLJoin> joinList = new ArrayList<ISQLJoin>();
		List<ISQLJoin> unresolvedJoins = new ArrayList<ISQLJoin>();

		for (ISQLJoin jo : flattenedJoins)
		{
			if (!visitedTables.contains(jo.getPrimaryTable()))
			{
				unresolvedJoins.add(jo);
			}
			else
			{
				joinList.add(jo);
				if (jo instanceof QueryJoin)
				{
					visitedTables.add(((QueryJoin)jo).getForeignTable());
				}
			}
		}

		if (joinList.size() == 0)
		{
			throw new IllegalStateException(sqlFragments[10] + querySelect);
		}

		joinList.addAll(orderJoins(visitedTables, unresolvedJoins, querySelect));

		return joinList;
	}

	/**
	 * The custom element's arguments become the single parameter row; limit handling still follows
	 * in buildSelectSet.
	 */
	private QuerySet buildCustomSelectSet(QueryCustomSelect customQuery)
	{
		QuerySet qs = new QuerySet();
		QueryCustomElement customSelect = prepareCustomElement(customQuery);
		qs.setSelect(new QueryString(customSelect.getSql(), new Object[][] { customSelect.getArgs() }, false));
		return qs;
	}

	/**
	 * Works like buildCustomSelectSet but stores the result as the update statement; no limit or
	 * conditions apply.
	 */
	private QuerySet buildCustomUpdateSet(QueryCustomUpdate customUpdate)
	{
		QuerySet qs = new QuerySet();
		QueryCustomElement customUpdateElement = prepareCustomElement(customUpdate);
		qs.setUpdate(new QueryString(customUpdateElement.getSql(), new Object[][] { customUpdateElement.getArgs() }, false));
		return qs;
	}

	/**
	 * Removes null arguments by rewriting their comparisons in the SQL. index is the position of
	 * the current argument's '?' among those still in the text; a removed argument's '?'
	 * disappears, so the next argument reuses the same index. Example: for args [1, null, 2], if
	 * the second '?' can be rewritten, [1, 2] remain and index stays 1 for the third argument. An
	 * argument whose comparison cannot be rewritten is kept.
	 */
	private QueryCustomElement prepareCustomElement(QueryCustomElement customChunk)
	{
		Object[] args = customChunk.getArgs();
		if (args == null)
		{
			return customChunk;
		}

		Object[] origArgs = args;
		String sql = customChunk.getSql();
		List<Object> nonNullArgs = new ArrayList<Object>();

		// reformat sql for easier in-place placeholder retrieval
		boolean fixedSql = false;
		int index = 0;
		for (Object arg : args)
		{
			if (isNullOrPlaceholder(arg))
			{
				if (!fixedSql)
				{
					// The SQL is normalized once, just before the first rewrite attempt.
					sql = beautifySQL(sql);
					fixedSql = true;
				}
				String alteredSql = alterSQLForNULL(sql, index);
				if (alteredSql.equals(sql))
				{
					++index;
					nonNullArgs.add(arg);
				}
				sql = alteredSql;
				if (traceEnabled)
				{
					++index;
					nonNullArgs.add(arg);
				}
			}
			else
			{
				++index;
				nonNullArgs.add(arg);
			}
		}
		// Nothing was removed, so the original element, including its unnormalized SQL, is reused.
		if (nonNullArgs.size() == origArgs.length)
		{
			return customChunk;
		}

		customChunk = new QueryCustomElement(sql, nonNullArgs.toArray());
		return customChunk;
	}

	/**
	 * Collapses matches of the fragment 4 regex to a single space, then applies two literal
	 * substitutions, giving alterSQLForNULL a predictable layout around each '?'.
	 */
	private static String beautifySQL(String sql)
	{
		sql = sql.replaceAll(sqlFragments[4], " ");
		sql = Utils.stringReplace(sql, sqlFragments[2], sqlFragments[1]);
		sql = Utils.stringReplace(sql, sqlFragments[3], sqlFragments[0]);
		return sql;
	}

	/**
	 * Rewrites the comparison that owns '?' number index, counting from 0. The '=' must be the
	 * last one before that '?' with only whitespace between them, must not belong to <= or >=, and
	 * the '?' must lie after the first occurrence of fragment 43 in the lowercased text. A '!=' is
	 * replaced from the '!' with fragment 42, a plain '=' with fragment 41, and in both cases the
	 * '?' itself is consumed.
	 */
	private static String alterSQLForNULL(String custom, int index)
	{
		int nullCnt = 0;
		int idx = 0;
		String mod = custom;
		// Lowercasing makes the search case-insensitive; without a match the text comes back
		// unchanged.
		int start = custom.toLowerCase().indexOf(sqlFragments[43]);
		if (start < 0)
		{
			return custom;
		}
		while ((idx = mod.indexOf('?', idx)) != -1)
		{
			if (index == nullCnt)
			{
				// found! need replacement
				int eqi = mod.lastIndexOf('=', idx);
				if (eqi != -1 && mod.charAt(eqi - 1) != '<' && mod.charAt(eqi - 1) != '>')
				{
					String eqStr = mod.substring(eqi, idx);
					eqStr = eqStr.trim();
					if (eqStr.length() == 1)
					{
						if (idx < start)
						{
							break;
						}
						if (mod.charAt(eqi - 1) == '!')
						{
							mod = mod.substring(0, eqi - 1) + sqlFragments[42] + mod.substring(idx + 1);
							break;
						}
						mod = mod.substring(0, eqi) + sqlFragments[41] + mod.substring(idx + 1);
						break;
					}
				}
				nullCnt--;
			}
			idx++;
			nullCnt++;
		}
		return mod;
	}

	/**
	 * Builds the where text for update (type 2) and delete (type 4) statements, which have no join
	 * clause. andCondition first merges and clears all extra conditions. Joins produced while
	 * rendering, such as temporary table joins, are collected locally and appended as subqueries
	 * selecting 1 from the joined table under the join condition, after the existing condition has
	 * been parenthesized. Returns null when nothing was rendered.
	 */
	private String buildConditionText(ISQLCondition where, int queryType, Map<IQueryElement, ISQLCondition> conditions, boolean containsPreliminarySelectForCount,
		ParameterCollector parameters, QuerySet qs, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		ISQLCondition firstCondition = andCondition(where, conditions);
		List<ISQLJoin> unusedCondition = new ArrayList<ISQLJoin>();

		StringBuffer sql = null;
		if (firstCondition != null)
		{
			sql = new StringBuffer();
			qs.addQuerySet(appendCondition(sql, firstCondition, queryType, conditions, containsPreliminarySelectForCount, false, null, null, parameters,
				unusedCondition, new AndCondition(), fixes, tableAliases));
			if (unusedCondition.size() > 0)
			{
				if (sql.length() > 0)
				{
					sql.insert(0, '(');
					sql.append(')'); // parenthesis the whole existing condition
				}

				for (ISQLJoin ki : unusedCondition)
				{
					// Entries are cast to QueryJoin, the join class createTempTableSet adds.
					QueryJoin queryJoin = (QueryJoin)ki;

					// translate join, into an exists query
					QuerySelect emulationQuery = new QuerySelect(queryJoin.getForeignTable());
					emulationQuery.addColumn(new QueryColumnValue(Integer.valueOf(1), null, true));
					emulationQuery.setCondition(sqlFragments[40], queryJoin.getCondition());

					if (sql.length() > 0) sql.append(sqlFragments[30]);
					// Opened with fragment 22, the same opening appendExistsCondition uses, and
					// closed by the ')' after the subselect.
					sql.append(sqlFragments[22]);
					try
					{
						// The subselect shares the outer collector, so its parameters take their
						// places in the same statement.
						appendSelectSql(sql, emulationQuery, queryType, null, parameters, false, false, fixes, tableAliases);
					}
					catch (SqlGenerationException e)
					{
						throw new RuntimeException(e);
					}
					sql.append(')');
				}
			}
			if (sql.length() > 0) return sql.toString();
		}

		return null;
	}

	/**
	 * Builds an update statement with its set list and where clause. With an alias, a dialect
	 * supporting update aliases may return a from-fragment that is appended as an assignment;
	 * otherwise the alias is written after the table name. Assigned column names render without
	 * table prefixes because a null alias map is passed for them.
	 */
	private QuerySet buildUpdateSet(QueryUpdate query, Map<IQueryElement, ISQLCondition> conditions, boolean forceAlias)
	{
		Map<BaseQueryTable, String> tableAliases = createTableAliases(query);
		QuerySet qs = new QuerySet();
		ParameterCollector collector = new ParameterCollector();

		Update update = new Update(dialect);
		String qualifiedTable = qualifyTable(query.getTable());
		String alias = getTableAlias(query.getTable(), forceAlias, tableAliases);
		String updateFrom = null;
		if (alias != null && alias.length() > 0)
		{
			if (dialect instanceof DialectExtensionUpdateWithAlias)
			{
				updateFrom = ((DialectExtensionUpdateWithAlias)dialect).getUpdateFromTablename(qualifiedTable, alias);
			}
			if (updateFrom != null)
			{
				update.setTableName(qualifiedTable);
				update.appendAssignmentFragment(updateFrom);
				if (traceEnabled) update.setTableName(qualifiedTable + ' ' + alias);
			}
			else update.setTableName(qualifiedTable + ' ' + alias);
		}
		else
		{
			update.setTableName(qualifiedTable);
		}

		// All extra conditions are merged into the where clause here, which empties the map.
		String where = buildConditionText(query.getCondition(), 2, conditions, forceAlias, collector, qs, new ArrayList<String[]>(), tableAliases);
		if (where != null)
		{
			update.setWhere(where.toString());
		}

		List< ? > columns = query.getColumns();
		List< ? > column_values = query.getValues();

		// Columns and values are paired by index, so both lists must have the same length and
		// order. Each value is rendered against its target column, so a null becomes a typed null
		// parameter.
		for (int i = 0; i < columns.size(); i++)
		{
			update.addColumn(renderValue(qs, columns.get(i), conditions, false, false, null, null, collector, null, false, null),
				renderValue(qs, column_values.get(i), conditions, false, true, null, null, collector, (BaseQueryColumn)columns.get(i), false, tableAliases));
		}

		String statement = update.toStatementString();
		// Hibernate's Update writes the from-fragment like another assignment, preceded by the
		// fragment 19 separator; that separator is swapped for a space.
		if (updateFrom != null)
		{
			statement = statement.replace(sqlFragments[19] + updateFrom, " " + updateFrom); // join the update-from fragment to the preceding text
		}
		qs.setUpdate(createQueryString(statement, false, collector));

		return qs;
	}

	/**
	 * Inserts either the rows of a subselect or literal values given column by column, where
	 * values[i] holds every value for columns[i]. On identity-insert dialects, enable and disable
	 * statements are added when an identity column receives explicit values. A cleanup statement
	 * may also reset the identity.
	 */
	private QuerySet buildInsertSet(QueryInsert query, Map<IQueryElement, ISQLCondition> conditions)
	{
		Object values = query.getValues();
		if (values instanceof Placeholder)
		{
			values = ((Placeholder)values).getValue();
		}

		boolean identityNeeded = true;
		QuerySet qs;
		// A placeholder around the values has already been unwrapped, so a subselect or value
		// matrix inside it takes the same paths.
		if (values instanceof ISQLSelect)
		{
			qs = buildInsertSelectSet(query, (ISQLSelect)values, conditions);
		}
		else if (values instanceof Object[][])
		{
			qs = new QuerySet();
			qs.setUpdate(buildInsertValuesString(qs, query, (Object[][])values, createTableAliases(query), conditions));
			// identityNeeded becomes true as soon as an identity column holds a value that is not
			// a DbIdentValue. With only DbIdentValue entries the switch statements are skipped.
			if (dialect instanceof DialectExtensionIdentityInsert)
			{
				identityNeeded = false;
				QueryColumn[] columns = query.getColumns();
				for (int i = 0; i < columns.length && !identityNeeded; i++)
				{
					if (columns[i].isIdentity())
					{
						// values[i] is the value list of column i, matching the column-major
						// layout.
						Object[] valRow = ((Object[][])values)[i];
						for (int j = 0, len = valRow.length; j < len; j++)
						{
							if (!(valRow[j] instanceof ValueFactory.DbIdentValue))
							{
								identityNeeded = true;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			// Any other values type is rejected with its class name.
			throw new IllegalArgumentException(sqlFragments[55] + values.getClass().getName());
		}

		// Subselect inserts keep identityNeeded true, so any identity column among the targets
		// triggers the statements.
		if (dialect instanceof DialectExtensionIdentityInsert && identityNeeded)
		{
			QueryColumn[] columns = query.getColumns();
			for (QueryColumn col : columns)
			{
				if (col.isIdentity())
				{
					String qualifiedTable = qualifyTable(query.getTable());
					final String enableString = ((DialectExtensionIdentityInsert)dialect).getEnableIdeintityInsertString(qualifiedTable);
					final String disableString = ((DialectExtensionIdentityInsert)dialect).getDisableIdeintityInsertString(qualifiedTable);

					if (((DialectExtensionIdentityInsert)dialect).appendSettingToSql())
					{
						// the settings are put in the same statement as the insert
						qs.getUpdate().setSql((enableString == null ? "" : (enableString + ' ')) + qs.getUpdate().getSql() +
							(disableString == null ? "" : (' ' + disableString)));
					}
					else
					{
						// default behavior
						if (enableString != null) qs.addPrepare(new QueryString(enableString, false));
						if (disableString != null) qs.addCleanup(new QueryString(disableString, false));
					}

					// A null set string ends the loop with no reset. Otherwise the reset is a
					// cleanup statement whose single parameter is the QueryString of a select
					// applying aggregate 1 to the identity column, generated with no limit.
					String setString = ((DialectExtensionIdentityInsert)dialect).getIdentitySetString(col.getTable().getName(), col.getName(),
						col.getColumnType().getSqlType());
					if (setString == null)
					{
						break;
					}
					QuerySelect selectLastIdentity = new QuerySelect(col.getTable());
					selectLastIdentity.addColumn(new QueryAggregate(1, col, null));
					QuerySet lastIdentityQuerySet = generateQuerySet(selectLastIdentity, null, 0, -1, false, true);
					qs.addCleanup(new QueryString(setString, new Object[][] { { lastIdentityQuerySet.getSelect() } }, false));

					// only the first identity column is handled
					break;
				}
			}
		}
		return qs;
	}

	/**
	 * Renders the select in mode 3 with no limit and aliases forced, then builds the insert text
	 * from fragments 18, 13 and 17 around the table and column list, followed by the select. The
	 * select's parameter rows move to the insert, but its type info does not. The select is
	 * cleared, so only the insert and the select's side statements remain.
	 */
	private QuerySet buildInsertSelectSet(QueryInsert query, ISQLSelect sqlSelect, Map<IQueryElement, ISQLCondition> conditions)
	{
		QuerySet qs;
		try
		{
			qs = buildSelectSet(sqlSelect, 3, conditions, 0, -1, true, false);
		}
		catch (SqlGenerationException e)
		{
			throw new RuntimeException(e);
		}
		QueryString select = qs.getSelect();

		QueryColumn[] columns = query.getColumns();
		StringBuilder insertsql = new StringBuilder();
		insertsql.append(sqlFragments[18]);
		insertsql.append(qualifyTable(query.getTable()));
		insertsql.append(sqlFragments[13]);

		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0) insertsql.append(sqlFragments[19]);
			// Column names render with no alias map, so they carry no table prefix.
			insertsql.append(renderValue(qs, columns[i], conditions, false, false, null, null, null, null, false, null));
		}

		insertsql.append(sqlFragments[17]);
		insertsql.append(select.getSql());

		qs.clearSelect();
		qs.setUpdate(new QueryString(insertsql.toString(), select.getParameters(), false));

		return qs;
	}

	/**
	 * Each column's value list is rendered as one parameter holding the whole Object[];
	 * createQueryString later spreads those arrays into one parameter row per inserted row.
	 * Example: columns a and b with values [1, 2, 3] and [x, y, z] give three rows [1, x], [2, y]
	 * and [3, z]. The identity test below looks only at values[i][0].
	 */
	private QueryString buildInsertValuesString(QuerySet querySet, QueryInsert query, Object[][] values, Map<BaseQueryTable, String> tableAliases,
		Map<IQueryElement, ISQLCondition> conditions)
	{
		Insert insert = new Insert(dialect);
		ParameterCollector collector = new ParameterCollector();

		insert.setTableName(qualifyTable(query.getTable()));

		QueryColumn[] columns = query.getColumns();
		for (int i = 0; i < columns.length; i++)
		{
			// don't insert the identity column when its value is generated by the database
			if (!columns[i].isIdentity() || !(values[i][0] instanceof ValueFactory.DbIdentValue))
			{
				insert.addColumn(renderValue(querySet, columns[i], conditions, false, false, null, null, collector, null, false, null), renderValue(querySet,
					values[i], conditions, false, true, null, null, collector, columns[i], false, tableAliases));
			}
		}

		if (conditions != null)
		{
			// An extra condition keyed by this insert is removed without being rendered, since an
			// insert has no where clause, so the leftover check passes.
			conditions.remove(query);
		}

		return createQueryString(insert.toStatementString(), false, collector);
	}

	/**
	 * Builds a delete statement for one table. With an alias, a dialect supporting update aliases
	 * supplies the table text; other dialects get the alias after the table name. All extra
	 * conditions are merged into the where clause through buildConditionText with query type 4.
	 */
	private QuerySet buildDeleteSet(QueryDelete query, Map<IQueryElement, ISQLCondition> conditions, boolean forceAlias)
	{
		Map<BaseQueryTable, String> tableAliases = createTableAliases(query);
		QuerySet qs = new QuerySet();
		ParameterCollector collector = new ParameterCollector();

		Delete delete = new Delete();
		String qualifiedTable = qualifyTable(query.getTable());
		String alias = getTableAlias(query.getTable(), forceAlias, tableAliases);
		String deleteTable;
		if (alias != null && alias.length() > 0)
		{
			if (dialect instanceof DialectExtensionUpdateWithAlias)
			{
				deleteTable = ((DialectExtensionUpdateWithAlias)dialect).getDeleteTablename(qualifiedTable, alias);
			}
			else
			{
				deleteTable = qualifiedTable + ' ' + alias;
				if (traceEnabled) deleteTable = qualifiedTable;
			}
		}
		else
		{
			deleteTable = qualifiedTable;
		}
		delete.setTableName(deleteTable);

		String where = buildConditionText(query.getCondition(), 4, conditions, forceAlias, collector, qs, new ArrayList<String[]>(), tableAliases);
		if (where != null)
		{
			delete.setWhere(where.toString());
		}

		qs.setUpdate(createQueryString(delete.toStatementString(), false, collector));

		return qs;
	}

	/**
	 * Resolves parameter markers in text order. Each match of the fragment 51 regex names a
	 * collector index in group 1; its value and type go into positional lists, and the marker text
	 * is replaced. Text order matters because, for example, where conditions are rendered before
	 * join conditions, yet joins come first in the finished SQL. The first marker sets the row
	 * count: an Object[] value yields one row per element, later arrays spread element i into row
	 * i, and plain values go to row 0 only.
	 */
	private QueryString createQueryString(String sql, boolean containsTableChange, ParameterCollector collector)
	{
		Pattern pattern = Pattern.compile(sqlFragments[51]);
		Matcher matcher = pattern.matcher(sql);

		List<Object>[] aux = null;
		List<BaseColumnType> typeInfo = null;
		int noParameters = -1;

		// Skipped when nothing was collected; args then becomes a single null row and info stays
		// null.
		if (collector.getParameterCount() != 0)
		{
			StringBuffer sb = new StringBuffer(sql.length());
			while (matcher.find())
			{
				Pair< ? , ? > p = collector.getParameter(Integer.parseInt(matcher.group(1)));
				if (aux == null)
				{
					// first encountered parameter reference
					noParameters = 1;
					if (p.getLeft() instanceof Object[])
					{
						noParameters = ((Object[])p.getLeft()).length;
						if (traceEnabled)
						{
							noParameters = 1;
						}
					}

					aux = new List[noParameters];
					for (int i = 0; i < noParameters; i++)
					{
						aux[i] = new ArrayList<Object>(collector.getParameterCount());
					}

					typeInfo = new ArrayList<BaseColumnType>();
				}

				if (p.getLeft() instanceof Object[])
				{
					for (int i = 0; i < noParameters; i++)
					{
						aux[i].add(((Object[])p.getLeft())[i]);
					}
					if (traceEnabled)
					{
						aux[0].add(p.getLeft());
					}
				}
				else
				{
					aux[0].add(p.getLeft());
				}

				typeInfo.add((BaseColumnType)p.getRight());

				matcher.appendReplacement(sb, "");
			}
			// appendTail copies the text after the last marker.
			matcher.appendTail(sb);

			sql = sb.toString();
		}

		Object[][] args;
		if (aux == null)
		{
			args = new Object[1][];
		}
		else
		{
			args = new Object[noParameters][];
			for (int i = 0; i < noParameters; i++)
			{
				args[i] = aux[i].toArray(new Object[aux[i].size()]);
			}
		}

		ColumnType[] info = typeInfo == null ? null : typeInfo.toArray(new ColumnType[typeInfo.size()]);

		return new QueryString(sql, args, info, containsTableChange);
	}

	/**
	 * Replaces successive matches of the fragment 59 regex in statement with fresh parameter
	 * markers, binding parameters[i] to the i-th match, and appends the result to sql. Extra
	 * matches stay as text, and surplus parameters are ignored. quoteReplacement keeps any '$' or
	 * backslash in the marker from being read as a group reference.
	 */
	private StringBuffer appendBoundSql(StringBuffer sql, ParameterCollector collector, String statement, Object[] parameters)
	{
		Pattern pattern = Pattern.compile(sqlFragments[59]);
		Matcher matcher = pattern.matcher(statement);

		for (int i = 0; i < parameters.length && matcher.find(); i++)
		{
			matcher.appendReplacement(sql, Matcher.quoteReplacement(addParameter(parameters[i], collector, null)));
		}
		matcher.appendTail(sql);

		return sql;
	}

	/**
	 * Applies regular expression replacements to the generated sql, each replacing the first match.
	 */
	private static String applyFixes(List<String[]> fixes, String result)
	{
		// A null list means no replacements. Each pair holds a regex and a literal replacement and
		// changes only the first match, so two identical pairs change two successive occurrences.
		if (fixes != null)
		{
			for (int i = 0; i < fixes.size(); i++)
			{
				String[] set = fixes.get(i);
				// quoteReplacement keeps the replacement literal, while set[0] is still read as a
				// regular expression.
				result = result.replaceFirst(set[0], Matcher.quoteReplacement(set[1]));
			}
		}
		return result;
	}

	/**
	 * Returns null when the condition is null or renders no text, so callers can pass the result
	 * straight on as an absent on clause.
	 */
	private String buildConditionString(ISQLCondition condition, int queryType, Map<IQueryElement, ISQLCondition> conditions, boolean containsPreliminarySelectForCount,
		boolean blobCheck, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> outerJoinTables, ParameterCollector collector,
		List<ISQLJoin> customJoins, AndCondition crossJoinConditions, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		String result = null;
		if (condition != null)
		{
			StringBuffer sb = new StringBuffer();
			appendCondition(sb, condition, queryType, conditions, containsPreliminarySelectForCount, blobCheck, outerJoinColumnMarker, outerJoinTables,
				collector, customJoins, crossJoinConditions, fixes, tableAliases);
			if (sb.length() > 0)
			{
				result = sb.toString();
			}
		}

		return result;
	}

	/**
	 * Dispatches on condition type and returns the side statements produced, or null when there
	 * are none. Boolean conditions render a constant comparison, custom conditions bind their own
	 * arguments, and exists conditions render a nested select; any other class is rejected.
	 */
	private QuerySet appendCondition(StringBuffer sql, ISQLCondition condition, int queryType, Map<IQueryElement, ISQLCondition> conditions,
		boolean containsPreliminarySelectForCount, boolean blobCheck, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> outerJoinTables,
		ParameterCollector collector, List<ISQLJoin> customJoins, AndCondition crossJoinConditions, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		if (condition instanceof AndOrCondition)
		{
			return appendAndOrCondition(sql, (AndOrCondition)condition, queryType, conditions, containsPreliminarySelectForCount, blobCheck,
				outerJoinColumnMarker, outerJoinTables, collector, customJoins, crossJoinConditions, fixes, tableAliases);
		}
		else if (condition instanceof SetCondition)
		{
			return appendSetCondition(sql, (SetCondition)condition, queryType, conditions, containsPreliminarySelectForCount, blobCheck, outerJoinColumnMarker,
				outerJoinTables, collector, customJoins, crossJoinConditions, fixes, tableAliases);
		}
		else if (condition instanceof BooleanCondition)
		{
			return appendEmptyCondition(sql, ((BooleanCondition)condition).getValue());
		}
		else if (condition instanceof CustomCondition)
		{
			return appendCustomCondition(sql, (CustomCondition)condition, blobCheck, collector);
		}
		else if (condition instanceof ExistsCondition)
		{
			// containsPreliminarySelectForCount arrives there as forceAlias, so exists subqueries
			// also trigger the alias retry when it is false.
			return appendExistsCondition(sql, (ExistsCondition)condition, queryType, conditions, containsPreliminarySelectForCount, collector, fixes,
				tableAliases);
		}
		else
		{
			throw new IllegalArgumentException(sqlFragments[15] + condition.getClass().getName());
		}
	}

	/**
	 * Joins rendered child conditions with the condition's infix, leaving out children that write
	 * nothing so no infix dangles. Example: children a, (empty), c render as a AND c under an AND
	 * infix, and a, (empty) renders as just a. The group is parenthesized when blobCheck is set
	 * and it has several children. Children are rendered with blobCheck set whenever there is more
	 * than one, so nested groups get their own parentheses.
	 */
	private QuerySet appendAndOrCondition(StringBuffer sql, AndOrCondition condition, int queryType, Map<IQueryElement, ISQLCondition> conditions,
		boolean containsPreliminarySelectForCount, boolean blobCheck, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> outerJoinTables,
		ParameterCollector collector, List<ISQLJoin> customJoins, AndCondition crossJoinConditions, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		QuerySet qs = null;

		List<ISQLCondition> criterias = condition.getConditions();
		if (criterias.size() == 0)
		{
			// An empty group writes nothing and returns null.
			return null;
		}

		int orgSize = sql.length();

		if (blobCheck && criterias.size() > 1)
		{
			sql.append('(');
		}

		boolean first = true;
		int lastNotEmptyStart = -1;
		int whiteSpaceStart = sql.length();
		for (ISQLCondition crit : criterias)
		{
			// An infix is written only if the previous child added text. lastNotEmptyStart records
			// where that infix begins, so it can be removed if no later text follows.
			if (!first && sql.length() > whiteSpaceStart)
			{
				lastNotEmptyStart = sql.length();
				sql.append(' ').append(condition.getInfix()).append(' ');
			}
			first = false;
			whiteSpaceStart = sql.length();

			QuerySet qs1 = appendCondition(sql, crit, queryType, conditions, containsPreliminarySelectForCount, (blobCheck || criterias.size() > 1),
				outerJoinColumnMarker, outerJoinTables, collector, customJoins, crossJoinConditions, fixes, tableAliases);
			if (qs1 != null)
			{
				// Side statements of all children are merged into the first non-null QuerySet.
				if (qs == null)
				{
					qs = qs1;
				}
				else
				{
					qs.addQuerySet(qs1);
				}
			}
		}
		// No child wrote anything, so the buffer is reset to its length on entry, which also
		// removes an opening parenthesis.
		if (lastNotEmptyStart == -1 && sql.length() == whiteSpaceStart)
		{
			// nothing was written, remove the opening parenthesis as well
			sql.setLength(orgSize);
			if (!traceEnabled) return qs;
		}
		// The last child wrote nothing, so the trailing infix is cut off.
		if (sql.length() == whiteSpaceStart)
		{
			sql.setLength(lastNotEmptyStart);
		}

		if (blobCheck && criterias.size() > 1)
		{
			sql.append(')');
		}

		return qs;
	}

	/*
	 * A negated set condition is rendered as the set condition combined with a null comparison of the column.
	 */
	private QuerySet appendSetFallback(StringBuffer sql, int queryType, Map<IQueryElement, ISQLCondition> conditions, boolean containsPreliminarySelectForCount, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> outerJoinTables,
		ParameterCollector collector, List<ISQLJoin> customJoins, AndCondition crossJoinConditions, int operator, IQuerySelectValue column, Object values, boolean isAnd, List<String[]> fixes,
		Map<BaseQueryTable, String> tableAliases)
	{
		// The combinator is the opposite of isAnd: OR when isAnd is true, AND otherwise. The null
		// comparison uses operator 0 with isAnd and 5 without, and appendOperatorCondition turns
		// either into a null test. blobCheck is passed as true, so the pair is parenthesized.
		AndOrCondition fallback = isAnd ? new OrCondition() : new AndCondition();

		// Clearing bit 0x100 stops the inner set condition from reaching this fallback again.
		SetCondition set_condition = new SetCondition(operator & ~0x100, new IQuerySelectValue[] { column }, values, isAnd);
		fallback.addCondition(set_condition);

		int fallback_operator = isAnd ? 0 : 5;
		fallback.addCondition(new CompareCondition(fallback_operator, column, null));

		return appendCondition(sql, fallback, queryType, conditions, containsPreliminarySelectForCount, true, outerJoinColumnMarker, outerJoinTables,
			collector, customJoins, crossJoinConditions, fixes, tableAliases);
	}

	/**
	 * Renders a set condition over columns and a column-major value matrix,
	 * multiple_values[k][row]. The low eight bits of each operator are the comparison code; bit
	 * 0x100 requests the null fallback and bit 0x200 applies the upper function to both sides.
	 * Paths in order: subselect, no columns, no rows, identity without key, deduplication,
	 * temporary table above selectInValueLimit, null fallback, IN list, and the general row-by-row
	 * expansion.
	 */
	private QuerySet appendSetCondition(StringBuffer sql, SetCondition condition, int queryType, Map<IQueryElement, ISQLCondition> conditions,
		boolean containsPreliminarySelectForCount, boolean blobCheck, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> outerJoinTables,
		ParameterCollector collector, List<ISQLJoin> customJoins, AndCondition crossJoinConditions, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		int[] operators = condition.getOperators();
		IQuerySelectValue[] columns = (IQuerySelectValue[])condition.getKeys();
		Object values = condition.getValues();
		boolean and_condition = condition.isAndCondition();

		// A single QueryColumnValue holding a set Placeholder is unwrapped to that placeholder, so
		// the code below resolves it like one given directly.
		if ((values instanceof Object[][]) && ((Object[][])values).length == 1)
		{
			Object[] aiv = ((Object[][])values)[0];
			if (aiv != null && aiv.length == 1 && aiv[0] instanceof QueryColumnValue)
			{
				QueryColumnValue v = (QueryColumnValue)aiv[0];
				if (v.getValue() instanceof Placeholder && ((Placeholder)v.getValue()).isSet())
				{
					values = v.getValue();
				}
			}
		}

		// A placeholder's value, possibly a dynamic value, is resolved. For one column a plain
		// array becomes a column of rows and a scalar a 1x1 matrix, so a value [1, 2] gives {{1,
		// 2}}, two rows.
		if (values instanceof Placeholder)
		{
			values = ((Placeholder)values).getValue();
			if (values instanceof IDynamicValue)
			{
				values = ((IDynamicValue)values).getValue();
			}

			if (!(values instanceof ISQLSelect) && !(values instanceof Object[][]) && columns.length == 1)
			{
				if (values instanceof Object[])
				{
					values = new Object[][] { (Object[])values }; // Wrap a Object[] in an Object[][]
					if (traceEnabled)
					{
						values = new Object[][] { { values } };
					}
				}
				else
				{
					values = new Object[][] { { values } }; // Wrap a value in an Object[][] of 1x1 dimensions
				}
			}
		}

		if (values instanceof ISQLSelect)
		{
			return appendSubselectCondition(sql, queryType, columns, operators, (ISQLSelect)values, and_condition, conditions,
				containsPreliminarySelectForCount, outerJoinColumnMarker, outerJoinTables, collector, customJoins, crossJoinConditions, fixes, tableAliases);
		}

		int cnt = columns.length;
		// With no columns, appendEmptyCondition writes its true form.
		if (cnt == 0)
		{
			appendEmptyCondition(sql, true);
			return null;
		}

		Object[][] multiple_values = (Object[][])values;
		int single_operator = (operators[0] & 0xff);

		int lines = multiple_values[0].length;
		// With no rows, operators 0 and 6 get the false form of appendEmptyCondition and all other
		// operators the true form.
		if (lines == 0)
		{
			appendEmptyCondition(sql, single_operator != 0 && single_operator != 6);
			return null;
		}

		for (int l = 0; l < lines; l++)
		{
			for (int r = 0; r < cnt; r++)
			{
				if (multiple_values[r][l] instanceof ValueFactory.DbIdentValue && ((ValueFactory.DbIdentValue)multiple_values[r][l]).getPkValue() == null)
				{
					// special case: id was null, no matches can be found any way
					appendEmptyCondition(sql, false);
					return null;
				}
			}
		}

		if (lines > 1)
		{
			// remove duplicate value rows
			boolean rebuild = false;

			List<Object>[] data = new List[multiple_values.length];
			for (int i = 0; i < data.length; i++)
			{
				data[i] = new ArrayList<Object>(multiple_values[0].length);
			}

			Set<Object> pks = new HashSet<Object>(multiple_values[0].length);

			Object[] temp = new Object[multiple_values.length];
			for (int p = 0; p < multiple_values[0].length; p++)
			{
				for (int i = 0; i < multiple_values.length; i++)
				{
					temp[i] = multiple_values[i][p];
				}
				// Rows are compared through RowManager.createPKHashKey over their values in every
				// column. The first occurrence is kept and order is preserved, so rows (1,a),
				// (2,b), (1,a) become (1,a), (2,b). The matrix is rebuilt only when a duplicate
				// was found.
				if (pks.add(RowManager.createPKHashKey(temp)))
				{
					for (int i = 0; i < multiple_values.length; i++)
					{
						data[i].add(multiple_values[i][p]);
					}
				}
				else
				{
					rebuild = true;
				}
			}

			if (rebuild)
			{
				Object[][] rebuilt = new Object[columns.length][];
				for (int i = 0; i < multiple_values.length; i++)
				{
					rebuilt[i] = data[i].toArray();
				}
				multiple_values = rebuilt;
			}
		}

		// The limit applies to the deduplicated row count. For update and delete (types 2 and 4)
		// nothing is written here; the temporary table join goes to customJoins, and
		// buildConditionText turns it into a subquery. Other query types render the temporary
		// table's marker conditions here from a local condition.
		int max_elem_cnt_in_list = selectInValueLimit;
		if (max_elem_cnt_in_list > -1 && multiple_values[0].length > max_elem_cnt_in_list)
		{
			// too many values, use a temporary table
			if (queryType != 4 && queryType != 2)
			{
				AndCondition temp_crit = new AndCondition();
				QuerySet qs = createTempTableSet(columns, operators, multiple_values, and_condition, null, customJoins, temp_crit);
				appendCondition(sql, temp_crit, queryType, conditions, containsPreliminarySelectForCount, blobCheck, outerJoinColumnMarker, outerJoinTables,
					collector, customJoins, temp_crit, fixes, tableAliases);
				return qs;
			}

			return createTempTableSet(columns, operators, multiple_values, and_condition, null, customJoins, crossJoinConditions);
		}
		else if (columns.length == 1 && ((operators[0] & 0x100) != 0))
		{
			return appendSetFallback(sql, queryType, conditions, containsPreliminarySelectForCount, outerJoinColumnMarker, outerJoinTables, collector, customJoins, crossJoinConditions,
				operators[0], columns[0], multiple_values, and_condition, fixes, tableAliases);
		}

		QuerySet qs = new QuerySet();

		// An IN list is used for one column with at least two rows: operator 0 or 6 in an
		// and-condition, or 5 or 8 otherwise.
		boolean use_in = (columns.length == 1 && multiple_values[0].length > 1 &&
			((single_operator == 0 || single_operator == 6) && and_condition || (single_operator == 5 || single_operator == 8) && !and_condition));
		if (use_in)
		{
			// Dialects that reject functions inside IN lists fall back to row-by-row comparisons
			// when the upper flag 0x200 is set or any value is a QueryFunction.
			if (dialect instanceof DialectExtensionDisallowFunctionsInInclause)
			{
				// no in-list when functions are involved
				use_in = ((operators[0] & 0x200) == 0);
				for (int i = 0; use_in && i < multiple_values[0].length; i++)
				{
					if (multiple_values[0][i] instanceof QueryFunction)
					{
						use_in = false;
					}
				}
			}
		}
		if (use_in)
		{
			// Null values cannot sit inside the list, so they are removed and a null test of the
			// column is rendered beside it. Example: values [1, null, 2] give a parenthesized null
			// test and combinator followed by an IN list of 1 and 2. A single remaining value
			// becomes one ordinary comparison, and with none left only the null test is written.
			boolean containsNull = false;
			Object[] ts = multiple_values[0];
			for (int i = 0; i < ts.length; i++)
			{
				if (isNullOrPlaceholder(ts[i]))
				{
					containsNull = true;
					List<Object> vals = new ArrayList<Object>(ts.length);
					for (Object l : ts)
					{
						if (!isNullOrPlaceholder(l))
						{
							vals.add(l);
						}
					}
					ts = vals.toArray();
					break;
				}
			}
			if (ts.length > 1)
			{
				// create (column in (values ...)) or (column not in (values ...))
				if ((single_operator == 0 || single_operator == 6) && and_condition || (single_operator == 5 || single_operator == 8) && !and_condition)
				{
					if (containsNull)
					{
						sql.append('(');
						appendOperatorCondition(qs, sql, queryType, operators[0], columns[0], null, null, conditions, containsPreliminarySelectForCount,
							outerJoinColumnMarker, outerJoinTables, collector, fixes, tableAliases);
						// The combinator between the null test and the list is fragment 56 for an
						// and-condition and fragment 30 otherwise.
						sql.append(and_condition ? sqlFragments[56] : sqlFragments[30]);
					}
					if ((single_operator == 0 || single_operator == 6) && and_condition)
					{
						// Operator 0 or 6 uses the list keyword in fragment 58, and operator 5 or
						// 8 uses fragment 57; only the flag bits of the operator are passed on.
						appendInList(qs, sql, columns[0], sqlFragments[58], (operators[0] & ~0xff), ts, conditions, containsPreliminarySelectForCount,
							collector, tableAliases);
						if (traceEnabled)
						{
							appendInList(qs, sql, columns[0], sqlFragments[57], (operators[0] & ~0xff), ts, conditions, containsPreliminarySelectForCount,
								collector, tableAliases);
						}
					}
					else
					{
						appendInList(qs, sql, columns[0], sqlFragments[57], (operators[0] & ~0xff), ts, conditions, containsPreliminarySelectForCount,
							collector, tableAliases);
					}
					if (containsNull)
					{
						sql.append(')');
					}
				}
				return qs;
			}
			else if (ts.length == 1)
			{
				sql.append('(');
			}
			if (containsNull)
			{
				appendOperatorCondition(qs, sql, queryType, operators[0], columns[0], null, null, conditions, containsPreliminarySelectForCount,
					outerJoinColumnMarker, outerJoinTables, collector, fixes, tableAliases);
			}
			if (ts.length == 1)
			{
				sql.append(and_condition ? sqlFragments[56] : sqlFragments[30]);
				appendOperatorCondition(qs, sql, queryType, operators[0], columns[0], ts[0], null, conditions, containsPreliminarySelectForCount,
					outerJoinColumnMarker, outerJoinTables, collector, fixes, tableAliases);
				sql.append(')');
			}
			return qs;
		}

		// The general expansion joins rows with fragment 56 in an and-condition and with fragment
		// 30 otherwise, and joins the columns of one row with the other fragment. Rows of several
		// columns are parenthesized, and so is the whole list when blobCheck is set and there are
		// several rows.
		if (blobCheck && multiple_values[0].length > 1)
		{
			sql.append('(');
		}

		for (int lc = 0; lc < multiple_values[0].length; lc++)
		{
			if (lc > 0)
			{
				sql.append(and_condition ? sqlFragments[56] : sqlFragments[30]);
			}

			boolean encap = columns.length > 1;
			if (encap)
			{
				sql.append('(');
			}

			for (int k = 0; k < cnt; k++)
			{
				if (k > 0)
				{
					sql.append(and_condition ? sqlFragments[30] : sqlFragments[56]);
				}

				IQuerySelectValue column = columns[k];
				Object value = multiple_values[k][lc];

				int op = (operators[k] & 0xff);
				Object endValue = null;
				// for these operators a value pair holds the value and the end value
				if ((op == 10 || op == 11 || op == 7 || op == 9) && (multiple_values[k][lc] instanceof Object[]))
				{
					// Example: operator 10 with the pair [5, 10] renders value 5 and end value 10;
					// for 7 and 9 the second element is the escape character.
					value = ((Object[])multiple_values[k][lc])[0];
					endValue = ((Object[])multiple_values[k][lc])[1];
					if (traceEnabled)
					{
						value = multiple_values[k][lc];
						endValue = null;
					}
				}

				appendOperatorCondition(qs, sql, queryType, operators[k], column, value, endValue, conditions, containsPreliminarySelectForCount,
					outerJoinColumnMarker, outerJoinTables, collector, fixes, tableAliases);
			}

			if (encap)
			{
				sql.append(')');
			}
		}

		if (blobCheck && multiple_values[0].length > 1)
		{
			sql.append(')');
		}

		return qs;
	}

	/**
	 * prepareCustomElement first removes null arguments. The text is parenthesized when blobCheck
	 * is set and the condition is not already bracketed. Arguments are rebound as fresh markers in
	 * the shared collector, and without arguments the text is copied verbatim. No side statements
	 * are produced, so null is returned.
	 */
	private QuerySet appendCustomCondition(StringBuffer sql, CustomCondition condition, boolean blobCheck, ParameterCollector collector)
	{
		QueryCustomElement customCondition = prepareCustomElement(condition);
		String cond_condition = customCondition.getSql();
		if (blobCheck && !condition.isBracketed())
		{
			cond_condition = '(' + cond_condition + ')';
		}
		if (customCondition.getArgs() == null || customCondition.getArgs().length == 0)
		{
			sql.append(cond_condition);
		}
		else
		{
			appendBoundSql(sql, collector, cond_condition, customCondition.getArgs());
		}
		return null;
	}

	/**
	 * Requires forced aliases; otherwise SqlGenerationException triggers the alias retry in
	 * generateQuerySet. The nested select is rendered into the same buffer with the same collector
	 * and alias map, so its parameters and aliases belong to the outer statement. Fragment 23 is
	 * written first only when getExists() is false.
	 */
	private QuerySet appendExistsCondition(StringBuffer sql, ExistsCondition condition, int queryType, Map<IQueryElement, ISQLCondition> conditions, boolean forceAlias, ParameterCollector collector, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		if (!forceAlias) throw new SqlGenerationException();

		if (!condition.getExists())
		{
			sql.append(sqlFragments[23]);
		}
		sql.append(sqlFragments[22]);

		QuerySet qs;
		try
		{
			qs = appendSelectSql(sql, (QuerySelect)condition.getSqlSelect(), queryType, conditions, collector, true, false, fixes, tableAliases);
		}
		catch (SqlGenerationException e)
		{
			throw new RuntimeException(e);
		}
		sql.append(')');

		// Only the side statements of the nested select are passed up; no select is kept on the
		// returned set.
		qs.setSelect(null);

		return qs;
	}

	/**
	 * For one column and operator 0 to 6 or 8, renders the column, operator and subselect in
	 * parentheses inline; other operators or several columns feed a temporary table instead. Bit
	 * 0x100 first diverts to appendSetFallback. The subselect is built without limit, and its
	 * first parameter row is rebound as markers in the outer collector, so its values keep their
	 * place in the outer statement.
	 */
	private QuerySet appendSubselectCondition(StringBuffer sql, int queryType, IQuerySelectValue[] columns, int[] operators, ISQLSelect subselect,
		boolean and_condition, Map<IQueryElement, ISQLCondition> conditions, boolean blobCheck, OuterJoinColumnMarker outerJoinColumnMarker,
		Set<BaseQueryTable> outerJoinTables, ParameterCollector collector, List<ISQLJoin> customJoins, AndCondition crossJoinConditions, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
	{
		if (columns.length == 1)
		{
			if ((operators[0] & 0x100) != 0)
			{
				return appendSetFallback(sql, queryType, conditions, blobCheck, outerJoinColumnMarker, outerJoinTables, collector, customJoins,
					crossJoinConditions, operators[0], columns[0], subselect, and_condition, fixes, tableAliases);
			}

			int operator = (operators[0] & 0xff);
			if (operator == 0 || operator == 5 || operator == 6 || operator == 8 || operator == 1 || operator == 2 || operator == 3 || operator == 4)
			{
				QuerySet qs = buildSelectSet(subselect, queryType, conditions, 0, -1, blobCheck, true);
				QueryString subqs = qs.getSelect();
				Object[][] params = subqs.getParameters();
				sql.append(renderValue(qs, applyUpperFlag(columns[0], operators[0]), conditions, blobCheck, true, null, null, collector, columns[0].getColumn(),
					false, tableAliases));
				sql.append(' ').append(IBaseSQLCondition.OPERATOR_STRINGS[operator]);
				// Updates on dialects that need a derived table wrap the subselect between
				// fragments 11 and 12 and give it a fresh temporary alias.
				boolean aliasRequired = (queryType == 2 && dialect instanceof DialectExtensionUseDerivedTableForUpdate &&
					((DialectExtensionUseDerivedTableForUpdate)dialect).useDerivedTableForUpdate());

				sql.append(sqlFragments[13]);
				if (aliasRequired)
				{
					sql.append(sqlFragments[11]);
				}

				// Without parameters the subselect text is copied as is.
				if (params == null || params.length == 0 || params[0] == null || params[0].length == 0)
				{
					sql.append(subqs.getSql());
					if (traceEnabled) appendBoundSql(sql, collector, subqs.getSql(), params[0]);
				}
				else
				{
					appendBoundSql(sql, collector, subqs.getSql(), params[0]);
				}

				if (aliasRequired)
				{
					sql.append(sqlFragments[12]).append(createTempName(sqlFragments[14], 30));
				}

				sql.append(')');
				// The inner select text is already inlined, so only its side statements are
				// returned.
				qs.clearSelect();
				return qs;
			}
		}

		return createTempTableSet(columns, operators, subselect, and_condition, conditions, customJoins, crossJoinConditions);
	}

	/**
	 * The dialect's own setting wins; only a null answer falls back to the constructor flag.
	 */
	private boolean useIsolatedTempDdl()
	{
		if (dialect.performTemporaryTableDDLInIsolation() != null)
		{
			return dialect.performTemporaryTableDDLInIsolation().booleanValue();
		}
		return temporaryTableIsolation;
	}

	/**
	 * Creates a temporary table with one column per set column, taking the SQL type and length of
	 * each, plus an INTEGER marker column. Prepare statements create the table, insert the rows or
	 * subselect results through buildInsertSet, and set the marker to 1 on every row. A join from
	 * the first column's table to the temporary table goes to customJoins, and marker conditions
	 * go to crossJoinConditions. Cleanup drops the table when the dialect has no temporary tables
	 * or asks for a drop after use.
	 */
	private QuerySet createTempTableSet(IQuerySelectValue[] column, int[] operators, Object select, boolean and_condition,
		Map<IQueryElement, ISQLCondition> conditions, List<ISQLJoin> customJoins, AndOrCondition crossJoinConditions)
	{
		QuerySet qs = new QuerySet();

		Table table = new Table();
		// Names are made unique by createTempName; with temporary table support the name also
		// passes through the dialect's generateTemporaryTableName.
		String tableName = createTempName(sqlFragments[21], 30);
		boolean supportsTemporaryTables = dialect.supportsTemporaryTables();
		if (supportsTemporaryTables)
		{
			table.setName(dialect.generateTemporaryTableName(tableName));
			if (traceEnabled)
			{
				table.setName(tableName);
			}
		}
		else
		{
			table.setName(tableName);
		}
		// Column names are limited to the dialect's maximum column length, or to 30 characters
		// when it declares none.
		final int MAX_COL_LEN = (dialect instanceof DialectExtensionDataTypeLimits) ? ((DialectExtensionDataTypeLimits)dialect).maxColumnLength() : 30;
		String tempCriColumnName = createTempName(sqlFragments[20], MAX_COL_LEN);
		QueryTable qtable = new QueryTable(table.getName(), null, null, null, !supportsTemporaryTables);

		List<QueryColumn> newSelects = new ArrayList<QueryColumn>();
		AndCondition join_condition = new AndCondition();
		for (int i = 0; i < column.length; i++)
		{
			final QueryColumn p = (QueryColumn)column[i];
			QueryColumn c = new QueryColumn(qtable, -1, createTempName(p.getName() + '_', MAX_COL_LEN), p.getColumnType().getSqlType(),
				p.getColumnType().getLength(), p.getColumnType().getScale());
			addTempColumn(table, quoteIfNeeded(c.getName()), c.getColumnType());
			newSelects.add(c);

			// Each temporary column is compared to its source column with the set's operator in an
			// and-condition and with its OPERATOR_NEGATED counterpart otherwise. Bit 0x200 is
			// kept, so upper-case handling still applies.
			int curcr = ((and_condition ? (operators[i] & 0xff) : IBaseSQLCondition.OPERATOR_NEGATED[operators[i] & 0xff]) |
				// dual side of and/or
				(operators[i] & 0x200));
			join_condition.addCondition(new CompareCondition(curcr, c, column[i]));
		}

		QueryColumn troot = new QueryColumn(qtable, -1, tempCriColumnName, Types.INTEGER, 0);
		addTempColumn(table, quoteIfNeeded(troot.getName()), troot.getColumnType());

		String table_sql = supportsTemporaryTables ? table.sqlTemporaryTableCreateString(dialect, null) : table.sqlCreateString(dialect, null, null, null);

		// The DDL runs in isolation according to useIsolatedTempDdl.
		qs.addPrepare(new QueryString(table_sql, useIsolatedTempDdl()));
		qs.addQuerySet(buildInsertSet(new QueryInsert(qtable, newSelects.toArray(new QueryColumn[newSelects.size()]), select), conditions));
		if (troot != null)
		{
			QueryUpdate query = new QueryUpdate(qtable);
			// Every inserted row gets marker 1, which lets the marker conditions below tell joined
			// rows apart from rows without a temporary match.
			query.addValue(troot, 1);
			qs.addQuerySet(buildUpdateSet(query, null, false));
		}
		// join the temporary table into the query
		customJoins.add(new QueryJoin(tableName, ((QueryColumn)column[0]).getTable(), qtable, join_condition, 1));
		// For an and-condition, the marker test uses code 13; a column with bit 0x100 instead gets
		// that test ORed with a null test of the column, and then no plain marker test is added.
		// Other sets add marker tests with code 12, with null tests of flagged columns between
		// them.
		if (and_condition)
		{
			boolean additionalBooleanExpressionsForFasterPostgresql = false;
			for (int i = 0; i < operators.length; i++)
			{
				if (((operators[i] & 0x100) != 0))
				{
					crossJoinConditions.addCondition(OrCondition.or(new CompareCondition(13, troot, null), new CompareCondition(0, column[i], null)));
					additionalBooleanExpressionsForFasterPostgresql = true;
				}
			}
			if (!additionalBooleanExpressionsForFasterPostgresql)
			{
				crossJoinConditions.addCondition(new CompareCondition(13, troot, null));
			}
		}
		else
		{
			crossJoinConditions.addCondition(new CompareCondition(12, troot, null));
			OrCondition ornull = new OrCondition();
			for (int i = 0; i < operators.length; i++)
			{
				if (((operators[i] & 0x100) != 0))
				{
					ornull.addCondition(new CompareCondition(13, column[i], null));
				}
			}
			if (ornull.getConditions().size() > 0)
			{
				crossJoinConditions.addCondition(ornull);
			}
			crossJoinConditions.addCondition(new CompareCondition(12, troot, null));
		}
		// The drop runs in isolation unless a DialectExtensionTempTableSupport dialect says
		// otherwise.
		if (!supportsTemporaryTables || dialect.dropTemporaryTableAfterUse())
		{
			String drop_table_sql = table.sqlDropString(dialect, null, null);
			qs.addCleanup(new QueryString(drop_table_sql, !(dialect instanceof DialectExtensionTempTableSupport) ||
				((DialectExtensionTempTableSupport)dialect).dropTempTableInIsolation()));
		}
		return qs;
	}

	/**
	 * Keeps the letters, digits and underscores of the prefix, puts T in front when the prefix is
	 * empty or does not start with a letter, appends the next counter value and shortens the
	 * result to maxLen. Example: prefix 1st-col_ with counter 12345 gives T1stcol_12345.
	 */
	private static String createTempName(String prefix, int maxLen)
	{
		StringBuilder endname = new StringBuilder();
		char[] ca = prefix.toCharArray();
		if (ca.length == 0 || !Character.isLetter(ca[0]))
		{
			endname.append('T');
		}
		for (char c : ca)
		{
			if (Character.isDigit(c) || Character.isLetter(c) || c == '_') endname.append(c);
		}
		endname.append(tempNameCounter.getAndIncrement());
		return shrinkString(endname, maxLen);
	}

	/**
	 * Shortens the text to maxLength by removing characters after the first five, so the start and the end stay recognizable.
	 */
	public static String shrinkString(CharSequence str, int maxLength)
	{
		// Null passes through as null.
		if (str == null) return null;
		int l = str.length();
		if (l <= maxLength) return str.toString();

		// Removes l - maxLength characters starting at index 5. Example: abcdefghij with maxLength
		// 6 deletes indexes 5 to 8 and returns abcdej. A StringBuilder argument is shortened in
		// place; other sequences are copied first.
		return (str instanceof StringBuilder ? (StringBuilder)str : new StringBuilder(str)).delete(5, l - maxLength + 5).toString();
	}

	/**
	 * Merges all extra conditions into the given one and clears the map, which marks them as used
	 * for buildQuerySet's leftover check. With no base condition and exactly one extra, that one
	 * is returned as is. Otherwise an AndCondition holds the base followed by every extra in map
	 * iteration order. A null or empty map returns the base unchanged.
	 */
	private static ISQLCondition andCondition(ISQLCondition sqlCondition, Map<IQueryElement, ISQLCondition> conditions)
	{
		if (conditions != null && conditions.size() != 0)
		{
			ISQLCondition and_condition;
			if (sqlCondition == null && conditions.size() == 1)
			{
				and_condition = conditions.values().iterator().next();
			}
			else
			{
				AndCondition comp = new AndCondition();
				if (sqlCondition != null)
				{
					comp.addCondition(sqlCondition);
				}
				for (ISQLCondition c : conditions.values())
				{
					comp.addCondition(c);
				}
				and_condition = comp;
			}
			conditions.clear();
			return and_condition;
		}
		return sqlCondition;
	}

	/**
	 * Wraps the column in a ColumnTypeValue typed as DBDependentHandler.PritaliaColumnType,
	 * passing the column's JDBC type code as a string type parameter under the fragment 50 key.
	 */
	public SimpleValue createColumnValue(Table table, Column column)
	{
		SimpleValue columnValue = new ColumnTypeValue(null, table);
		columnValue.setTypeName(DBDependentHandler.PritaliaColumnType.class.getName());
		final Properties typeParams = new Properties();
		typeParams.put(sqlFragments[50], String.valueOf(column.getSqlTypeCode()));
		columnValue.setTypeParameters(typeParams);
		return columnValue;
	}

	/**
	 * Temporary columns are always nullable and take their type code and length from the source
	 * column type.
	 */
	private void addTempColumn(final Table table, final String columnName, BaseColumnType columnType)
	{
		final Column column = new Column(columnName);
		column.setSqlTypeCode(columnType.getSqlType());
		column.setTypeIndex(0);
		column.setLength(columnType.getLength());
		column.setNullable(true);
		column.setValue(createColumnValue(table, column));
		table.addColumn(column);
	}

	/**
	 * Bit 0x200 wraps the value in an upper function. Plain values are first wrapped in a
	 * QueryColumnValue, so renderValue binds them as a parameter inside the function call. Without
	 * the bit the value is returned unchanged.
	 */
	private Object applyUpperFlag(Object column, int flags)
	{
		if ((flags & 0x200) == 0) return column;

		if (column instanceof IQuerySelectValue) return new QueryFunction(QueryFunctionType.upper, (IQuerySelectValue)column, null);

		return new QueryFunction(QueryFunctionType.upper, new QueryColumnValue(column, null), null);
	}

	/**
	 * Writes the column, the given list keyword and fragment 13, then the values separated by
	 * fragment 19 and a closing ')'. Every value passes through applyUpperFlag and is typed by the
	 * column's underlying column.
	 */
	private void appendInList(QuerySet qs, StringBuffer sql, IQuerySelectValue column, String inString, int flags, Object[] vals,
		Map<IQueryElement, ISQLCondition> conditions, boolean blobCheck, ParameterCollector collector, Map<BaseQueryTable, String> tableAliases)
		throws SqlGenerationException
	{
		sql.append(renderValue(qs, applyUpperFlag(column, flags), conditions, blobCheck, true, null, null, collector, null, false, tableAliases)).append(' ').append(
			inString).append(sqlFragments[13]);
		for (int l = 0; l < vals.length; l++)
		{
			if (l > 0) sql.append(sqlFragments[19]);
			sql.append(renderValue(qs, applyUpperFlag(vals[l], flags), conditions, blobCheck, true, null, null, collector, column.getColumn(), false,
				tableAliases));
		}
		sql.append(')');
	}


	/**
	 * Renders one comparison. Codes 12 and 13, or codes 0, 5, 6 and 8 with a null on either side,
	 * become a null test of the non-null side: 0 and 6 map to 12, and 5 and 8 to 13. Bit 0x100
	 * goes to appendSetFallback with a one-element value array. Otherwise the column, operator and
	 * value are written, with 6 printed like 0 and 8 like 5. Like operators 7 and 9 may add an
	 * escape clause, and operators 10 and 11 add an end value after fragment 30.
	 */
	private void appendOperatorCondition(QuerySet qs, StringBuffer sql, int querytype, int flags, IQuerySelectValue column, Object value, Object endValue,
		Map<IQueryElement, ISQLCondition> conditions, boolean blobCheck, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> outerJoinTables,
		ParameterCollector collector, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases) throws SqlGenerationException
	{
		int operator = (flags & 0xff);

		if (operator == 12 || operator == 13 ||
			((operator == 0 || operator == 6 || operator == 5 || operator == 8) && (isNullOrPlaceholder(column) || isNullOrPlaceholder(value))))
		{
			// special cases
			// convert = null to is null and != null to is not null, on the side that is not null
			int nullOperator = operator;
			Object subject = column;
			if (operator == 0 || operator == 6 || operator == 5 || operator == 8)
			{
				// Example: a column compared to null with code 0 renders the column followed by
				// OPERATOR_STRINGS[12]; when the column side is the null one, the value is
				// rendered instead.
				nullOperator = (operator != 0 && operator != 6) ? 13 : 12;
				subject = isNullOrPlaceholder(column) ? value : column;
				if (traceEnabled)
				{
					nullOperator = operator;
					subject = column;
				}
			}
			sql.append(renderValue(qs, subject, conditions, blobCheck, true, outerJoinColumnMarker, outerJoinTables, collector, null, false, tableAliases)).append(
				' ').append(IBaseSQLCondition.OPERATOR_STRINGS[nullOperator]);
		}
		else if ((flags & 0x100) != 0)
		{
			appendSetFallback(sql, querytype, conditions, blobCheck, outerJoinColumnMarker, outerJoinTables, collector, null, null, flags, column, new Object[] { value }, true, fixes, tableAliases);
		}
		else
		{
			sql.append(renderValue(qs, applyUpperFlag(column, flags), conditions, blobCheck, true, outerJoinColumnMarker, outerJoinTables, collector,
				value instanceof IQuerySelectValue ? ((IQuerySelectValue)value).getColumn() : null, false, tableAliases)).append(' ').append(
				IBaseSQLCondition.OPERATOR_STRINGS[traceEnabled ? operator : operator == 6 ? 0 : operator == 8 ? 5 : operator]).append(' ');

			Object comparisonValue = applyUpperFlag(value, flags);

			String sqlBoundExpressions = null;
			// For dialects that accept only an expression as a like pattern, a function pattern is
			// evaluated into one string by renderValue's interpretation mode and bound as a
			// VARCHAR parameter with length Integer.MAX_VALUE.
			if ((operator == 7 || operator == 9) && comparisonValue instanceof QueryFunction && dialect instanceof DialectExtensionLikePatternExpressionOnly)
			{
				sqlBoundExpressions = renderValue(qs, comparisonValue, conditions, blobCheck, true, outerJoinColumnMarker, outerJoinTables, null,
					column.getColumn(), true, tableAliases);
			}

			if (sqlBoundExpressions != null)
			{
				sql.append(addParameter(sqlBoundExpressions, collector, ColumnType.getInstance(Types.VARCHAR, Integer.MAX_VALUE, 0)));
				if (traceEnabled)
				{
					sql.append(renderValue(qs, comparisonValue, conditions, blobCheck, true, outerJoinColumnMarker, outerJoinTables, collector,
						column.getColumn(), false, tableAliases));
				}
			}
			else
			{
				sql.append(renderValue(qs, comparisonValue, conditions, blobCheck, true, outerJoinColumnMarker, outerJoinTables, collector, column.getColumn(),
					false, tableAliases));
			}

			if (operator == 7 || operator == 9)
			{
				if (endValue != null)
				{
					// the end value holds the escape character
					String escapeString = endValue.toString();
					// An empty escape string adds nothing more.
					if (escapeString.length() <= 0) return;
					sql.append(' ');
					char escape = escapeString.charAt(0);

					// A dialect-specific escape clause takes the place of the default one built
					// from fragment 31, the escape character and a closing quote.
					if (dialect instanceof DialectExtensionLikeEscape)
					{
						sql.append(((DialectExtensionLikeEscape)dialect).getLikeEscapeString(escape));
						if (!traceEnabled) return;
					}
					sql.append(sqlFragments[31]).append(escape).append('\'');
					if (!traceEnabled) return;
				}
			}

			if (operator == 10 || operator == 11)
			{
				sql.append(sqlFragments[30]);
				sql.append(renderValue(qs, applyUpperFlag(endValue, flags), conditions, blobCheck, true, outerJoinColumnMarker, outerJoinTables, collector,
					column.getColumn(), false, tableAliases));
			}
		}
	}

	/**
	 * Check if the sql argument is null.
	 */
	private boolean isNullOrPlaceholder(Object sql)
	{
		// Unwraps placeholders and column values recursively, so a placeholder or column value
		// whose content is null or a NullValue counts as null too.
		return sql == null || (sql instanceof ValueFactory.NullValue) ||
			(sql instanceof Placeholder && isNullOrPlaceholder(((Placeholder)sql).getValue())) ||
			(sql instanceof QueryColumnValue && isNullOrPlaceholder(((QueryColumnValue)sql).getValue()));
	}

	private QuerySet appendEmptyCondition(StringBuffer sql, boolean trueCondition)
	{
		// Writes a constant comparison from fragment 46, the first operator string, and fragment
		// 44 or 45; it returns null because it creates no side statements.
		sql.append(sqlFragments[46]).append(IBaseSQLCondition.OPERATOR_STRINGS[0]).append(trueCondition ? sqlFragments[44] : sqlFragments[45]);
		return null;
	}

	/**
	 * Renders a value as SQL text. Columns print with table alias and quoting, optional LOB
	 * wrapping when allowPlaceHolder is set and the dialect cannot compare LOBs, and the outer
	 * join marker for marked tables. Column values bind as parameters unless they are null, fixed
	 * or a subselect. Aggregates and functions render their arguments recursively. Anything that
	 * is not a select value is bound as a parameter typed by comparedToColumn. Here blobCheck
	 * forces table aliases through getTableAlias.
	 */
	private String renderValue(QuerySet querySet, Object value, Map<IQueryElement, ISQLCondition> conditions, boolean blobCheck, boolean allowPlaceHolder,
		OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> outerJoinTables, ParameterCollector collector, BaseQueryColumn comparedToColumn,
		boolean escapeForLikeBoundStatement, Map<BaseQueryTable, String> tableAliases) throws SqlGenerationException
	{
		if (value instanceof IQuerySelectValue)
		{
			if (value instanceof BaseQueryColumn)
			{
				BaseQueryColumn column = (BaseQueryColumn)value;
				String sql;
				// An empty alias means the column prints unqualified.
				String tableAlias = getTableAlias(column.getTable(), blobCheck, tableAliases);
				if (tableAlias.length() > 0)
				{
					sql = tableAlias + '.' + quoteIfNeeded(column.getName());
					if (traceEnabled) sql = quoteIfNeeded(column.getName());
				}
				else
				{
					sql = quoteIfNeeded(column.getName());
				}

				if (allowPlaceHolder && (column.getColumnType().getSqlType() == Types.CLOB || column.getColumnType().getSqlType() == Types.BLOB) &&
					dialect instanceof DialectExtensionSupportConditionOrOrderOnBlobOrClob &&
					!((DialectExtensionSupportConditionOrOrderOnBlobOrClob)dialect).supportConditionOrOrderOnBlobOrClob())
				{
					sql = new StringBuilder(sqlFragments[52]).append(sql).append(sqlFragments[53]).toString();
				}

				if (outerJoinColumnMarker != null && outerJoinTables != null && outerJoinTables.contains(column.getTable()))
				{
					sql = outerJoinColumnMarker.getOuterJoinString(sql);
				}
				return sql;
			}

			if (value instanceof QueryColumnValue)
			{
				QueryColumnValue columnValue = (QueryColumnValue)value;
				value = columnValue.getValue();
				if (value instanceof Placeholder)
				{
					// override the raw value with possible resolved placeholder
					value = ((Placeholder)value).getValue();
				}

				// now we have the real value in object
				if (value == null) return sqlFragments[48];

				// Fixed values are written verbatim through toString without binding; null was
				// already written above as the fragment 48 literal.
				if (columnValue.isFixedvalue()) return value.toString();

				if (value instanceof ISQLSelect)
				{
					// Nested selects are built without limit. Their side statements are merged
					// into the caller's set, and their first parameter row is rebound into this
					// collector.
					QuerySet aquerySet = buildSelectSet((ISQLSelect)value, 1, conditions, 0, -1, blobCheck, false);
					QueryString subqs = aquerySet.getSelect();
					Object[][] uparams = subqs.getParameters();
					aquerySet.clearSelect();
					querySet.addQuerySet(aquerySet);

					String s;
					if (uparams == null || uparams.length == 0 || uparams[0] == null || uparams[0].length == 0)
					{
						s = subqs.getSql();
						if (traceEnabled)
						{
							s = appendBoundSql(new StringBuffer(), collector, subqs.getSql(), uparams[0]).toString();
						}
					}
					else
					{
						s = appendBoundSql(new StringBuffer(), collector, subqs.getSql(), uparams[0]).toString();
					}

					return "" + s + "";
				}

				return addParameter(value, collector, (comparedToColumn == null ? null : comparedToColumn.getColumnType()));
			}

			if (value instanceof QueryAggregate)
			{
				QueryAggregate function = (QueryAggregate)value;
				SQLAggregate aggr_function;
				// Dialects with their own aggregates pick one by aggregate name and the SQL type
				// of the aggregated column, using Types.OTHER when the aggregee is not a column;
				// other dialects use the generic registry.
				if (dialect instanceof DialectExtensionAggregates)
				{
					BaseQueryColumn column = function.getAggregee().getColumn();
					aggr_function = ((DialectExtensionAggregates)dialect).getAggregate(function.getAggregateName(), column == null ? Types.OTHER
						: column.getColumnType().getSqlType());
					if (traceEnabled) aggr_function = DialectExtensions.getAggregate(function.getAggregateName());
				}
				else
				{
					aggr_function = DialectExtensions.getAggregate(function.getAggregateName());
				}
				return aggr_function.render(renderValue(
					querySet, function.getAggregee(), conditions, blobCheck, true, outerJoinColumnMarker, outerJoinTables, collector, comparedToColumn, false,
					tableAliases), functionContext);
			}

			if (value instanceof QueryFunction)
			{
				QueryFunction function = (QueryFunction)value;
				// The dialect's function map is consulted first, the generic map second.
				SQLFunction sqlFunction = (SQLFunction)dialect.getFunctions().get(function.getFunction().name());
				if (sqlFunction == null) sqlFunction = genericFunctions.get(function.getFunction().name());
				// needed for values around the like operation (binding them as values to parameters)
				ParameterCollector subCollector = escapeForLikeBoundStatement ? new ParameterCollector() : collector;
				IQuerySelectValue[] args = function.getArgs();
				List<String> renderedArgs = new ArrayList<String>(args.length);
				// Function arguments render with allowPlaceHolder false, so LOB columns are not
				// wrapped inside function calls.
				for (IQuerySelectValue arg : args)
				{
					renderedArgs.add(renderValue(querySet, arg, conditions, blobCheck, false, outerJoinColumnMarker, outerJoinTables, subCollector,
						comparedToColumn, false, tableAliases));
				}

				// In interpretation mode the arguments were bound to a private collector, and an
				// interpretable function turns those values into one string; any other function
				// yields null.
				if (escapeForLikeBoundStatement)
				{
					if (sqlFunction instanceof IInterpretableFunction)
					{
						final String likeString = ((IInterpretableFunction)sqlFunction).interpret(subCollector.parameters, functionContext);
						return likeString;
					}
					return null;
				}
				else
				{
					return sqlFunction.render(null, renderedArgs, functionContext);
				}
			}

			// Other select value kinds are not supported.
			throw new RuntimeException(sqlFragments[54] + value.getClass().getName());
		}

		if (value instanceof Placeholder)
		{
			// A bare placeholder binds its current value; a null with a known column type becomes
			// a typed null.
			return addParameter(((Placeholder)value).getValue(), collector, (comparedToColumn == null ? null : comparedToColumn.getColumnType()));
		}
		else
		{
			return addParameter(value, collector, (comparedToColumn == null ? null : comparedToColumn.getColumnType()));
		}
	}

	/**
	 * Binds a value and returns the marker text: fragment 47, the collector index and '}', which
	 * createQueryString resolves later. The index is the collector's count before adding, so the
	 * first value bound to a fresh collector gets 0. A null without a column type is written as
	 * the fragment 48 literal and binds nothing, while a null with a type binds a NullValue of
	 * that SQL type. The DUMMY column type is recorded as no type.
	 */
	private static String addParameter(Object value, ParameterCollector collector, BaseColumnType columnType)
	{
		if (value == null && columnType == null)
		{
			return sqlFragments[48];
		}
		else
		{
			int idx = collector.getParameterCount();
			String res = sqlFragments[47] + idx + '}';
			collector.addParameter(value == null ? ValueFactory.createNullValue(columnType.getSqlType()) : value, (columnType != null && !columnType.equals(ColumnType.DUMMY)) ? columnType : null);
			return res;
		}
	}

	/**
	 * Returns the quoted alias to prefix a table's columns with, or an empty string. With no alias
	 * map it is always empty, as for update set lists and insert column lists. A mapped alias
	 * equal to the table name is dropped unless aliases are forced, so orders aliased orders
	 * prints unqualified in a single-table select. Tables missing from the map fall back to their
	 * own alias shortened to 30 characters, except a generated alias when aliases are not forced.
	 */
	private String getTableAlias(BaseQueryTable table, boolean blobCheck, Map<BaseQueryTable, String> tableAliases)
	{
		if (tableAliases == null) return "";
		String alias = tableAliases.get(table);
		if (alias == null)
		{
			if (!table.isAliasGenerated())
			{
				alias = shrinkString(table.getAlias(), 30);
				if (!traceEnabled)
				{
					return alias == null ? "" : quoteIfNeeded(alias);
				}
			}
			if (!blobCheck)
			{
				return alias == null ? "" : quoteIfNeeded(alias);
			}
			alias = shrinkString(table.getAlias(), 30);
			if (!traceEnabled)
			{
				return alias == null ? "" : quoteIfNeeded(alias);
			}
		}

		// an alias equal to the table name is only kept when aliases are forced
		if (!blobCheck && alias.equals(table.getName()))
		{
			alias = null;
		}
		return alias == null ? "" : quoteIfNeeded(alias);
	}

	/**
	 * Builds the select-column alias clause: fragment 24 followed by the alias, or empty when
	 * there is none.
	 */
	private static String getAlias(Object value)
	{
		String rv = null;
		if (value instanceof IQuerySelectValue)
		{
			rv = ((IQuerySelectValue)value).getAlias();
		}
		return rv == null ? "" : sqlFragments[24] + rv; //$NON-NLS-1$
	}

	/**
	 * Passes codes 0, 1 and 2 through and maps 3 to 4; the result goes straight to Hibernate's
	 * addJoin. Unknown codes throw with the join name.
	 */
	private static int getHibernateJoinType(int joinType, String name)
	{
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
				throw new IllegalArgumentException(sqlFragments[60] + joinType + sqlFragments[61] + name);
		}
	}

	/**
	 * Code 0 maps to no lock; unknown codes throw.
	 */
	private static LockMode getHibernateLockMode(int mode)
	{
		switch (mode)
		{
			case 0 :
				return LockMode.NONE;
			case 1 :
				return LockMode.UPGRADE;
			case 2 :
				return LockMode.UPGRADE_NOWAIT;
			default :
				throw new IllegalArgumentException(sqlFragments[49] + mode);
		}
	}

	/**
	 * Builds the statement that adds the column to the table.
	 */
	public String buildAddColumnSql(Table table, Column column, Mapping p, String defaultCatalog, String defaultSchema) throws HibernateException
	{
		// Fragment 7, the dialect-qualified table name, the dialect's add-column keyword, the
		// quoted column name and its SQL type come first. Default value, nullability, unique,
		// check and comment clauses follow when present and supported.
		StringBuilder sb = new StringBuilder(sqlFragments[7]).append(table.getQualifiedName(dialect, defaultCatalog, defaultSchema)).append(' ').append(
			dialect.getAddColumnString()).append(' ').append(column.getQuotedName(dialect)).append(' ').append(column.getSqlType(dialect, p));

		String defaultValue = column.getDefaultValue();
		if (defaultValue != null)
		{
			sb.append(sqlFragments[5]).append(defaultValue);
		}

		// Nullable columns take the dialect's null-column string; non-nullable ones take fragment
		// 8.
		if (column.isNullable())
		{
			sb.append(dialect.getNullColumnString());
			if (traceEnabled)
			{
				sb.append(sqlFragments[8]);
			}
		}
		else
		{
			sb.append(sqlFragments[8]);
		}

		// Unique is added only when the dialect supports it, and then only if the column is not
		// nullable or the dialect's supportsNotNullUnique allows it.
		if (column.isUnique() && dialect.supportsUnique() && (!column.isNullable() || dialect.supportsNotNullUnique()))
		{
			sb.append(sqlFragments[9]);
		}
		if (column.hasCheckConstraint() && dialect.supportsColumnCheck())
		{
			sb.append(sqlFragments[6]).append(column.getCheckConstraint()).append(""); //$NON-NLS-1$
		}

		String columnComment = column.getComment();
		// The comment text is rendered through the dialect.
		if (columnComment != null) sb.append(dialect.getColumnComment(columnComment));

		return sb.toString();
	}
}
