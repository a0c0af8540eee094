/*
 * Turns query-model objects (selects, custom selects and updates, updates, inserts and deletes)
 * into dialect-specific SQL text plus bound parameter rows, packaged in a QuerySet that may also
 * carry prepare and cleanup statements. generate dispatches by query type, and each generator
 * renders its values through renderValue. renderValue writes numbered parameter markers and
 * records each value and type in a TypedValueList; createQueryString later removes those markers
 * in text order and builds the parameter rows and type array. Set conditions with more values than
 * inValueCountLimit go through createTempTableCondition, which adds create, insert, update and
 * drop statements and a join on the temp table. The conditions map given to generate is copied,
 * and each generator removes the entries it renders; an entry left over is rejected. The static
 * function map and the temp-name counter are shared by all instances.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.base.query.BaseColumnType;
import com.pritalia.base.query.BaseQueryColumn;
import com.pritalia.base.query.BaseQueryTable;
import com.pritalia.base.query.IBaseSQLCondition;
import com.pritalia.j2db.dataprocessing.RowManager;
import com.pritalia.j2db.dataprocessing.ValueFactory;
import com.pritalia.j2db.dataprocessing.ValueFactory.NullValue;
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
 * Instance fields are final and set only in the constructor; the static state is the function map,
 * filled once in the static block, and an AtomicLong counter.
 */
@ThreadSafe
public class DialectSQLGenerator
{

	/**
	 * Fallback renderers used by renderValue when the dialect's own function map has no entry
	 * under the QueryFunctionType name; entries are added only in the static initializer.
	 */
	private static final Map<String, SQLFunction> genericFunctions = new HashMap<String, SQLFunction>();
	/**
	 * Seeded with the current millisecond time reduced modulo 10,000,000,000, so the starting
	 * suffix has at most ten digits; createTempName takes and increments it atomically, so
	 * concurrent callers get distinct values.
	 */
	private static final AtomicLong tempNameCounter = new AtomicLong(System.currentTimeMillis() % 10000000000L);

	private final Dialect dialect;
	/**
	 * Used by usesIsolatedTempDdl only when the dialect itself returns null for temporary-table
	 * DDL isolation.
	 */
	private final boolean tempDdlIsolated;
	/**
	 * getQualifiedTableName only checks whether this and schemaName are null or empty; when they
	 * are, the table's own catalog or schema prefix is dropped.
	 */
	private final String catalogName;
	private final String schemaName;
	/**
	 * When greater than -1, set conditions with more value rows than this are moved into a temp
	 * table; -1 disables the limit.
	 */
	private final int inValueCountLimit;
	/**
	 * Passed to every aggregate and SQL function renderer, and to interpretable functions when a
	 * pattern must be computed as a value.
	 */
	private final NullSessionFactory functionContext;

	public final static int DEFAULT_SELECT_IN_VALUE_COUNT_LIMIT = 200;

	public static boolean controlFlag;

	/**
	 * Table of SQL fragments and messages, built once by the static block and read by index
	 * throughout the class.
	 */
	private static final String[] strings;

	static
	{
		String[] encoded = new String[] { //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "" };
		// Each encoded entry is passed through decode and stored at the same index, so indexes in
		// strings match the encoded array.
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(encoded[i]);
		}

		// Registers generic renderers keyed by QueryFunctionType name; castfrom uses
		// CastFromFunction and the four arithmetic types use ArithmeticOperation, while the rest
		// are standard or var-args Hibernate functions built on entries of the strings table.
		genericFunctions.put(QueryFunctionType.distinct.name(), new StandardSQLFunction(strings[68]));
		genericFunctions.put(QueryFunctionType.concat.name(), new VarArgsSQLFunction(StandardBasicTypes.STRING, "", strings[66], ""));
		genericFunctions.put(QueryFunctionType.castfrom.name(), new CastFromFunction());
		genericFunctions.put(QueryFunctionType.floor.name(), new StandardSQLFunction(strings[65], StandardBasicTypes.INTEGER));
		genericFunctions.put(QueryFunctionType.round.name(), new StandardSQLFunction(strings[69], StandardBasicTypes.INTEGER));
		genericFunctions.put(QueryFunctionType.ceil.name(), new StandardSQLFunction(strings[67], StandardBasicTypes.INTEGER));
		genericFunctions.put(QueryFunctionType.plus.name(), new ArithmeticOperation(""));
		genericFunctions.put(QueryFunctionType.minus.name(), new ArithmeticOperation(""));
		genericFunctions.put(QueryFunctionType.multiply.name(), new ArithmeticOperation(""));
		genericFunctions.put(QueryFunctionType.divide.name(), new ArithmeticOperation(""));
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, cycling through five fixed
	 * values, and returns the interned result.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 5;
					break;
				case 1 :
					key = 87;
					break;
				case 2 :
					key = 8;
					break;
				case 3 :
					key = 77;
					break;
				default :
					key = 92;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Stores the dialect and settings; functionContext wraps the same dialect so that function and
	 * aggregate rendering sees the dialect in use.
	 */
	public DialectSQLGenerator(Dialect dialect, String catalogName, String schemaName, boolean tempTableDDLInIsolation, int inValueCountLimit)
	{
		this.dialect = dialect;
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		tempDdlIsolated = tempTableDDLInIsolation;
		this.functionContext = new NullSessionFactory(dialect);
		this.inValueCountLimit = inValueCountLimit;
	}

	/**
	 * The first attempt honours forceTablePrefix; an SQLGenerationException, thrown where joins or
	 * exists subselects need prefixed columns, triggers one retry with prefixes forced. A failure
	 * with prefixes already forced, or a failed retry, becomes a RuntimeException.
	 */
	public QuerySet generate(ISQLQuery query, Map<IQueryElement, ISQLCondition> conditions, int startRow, int rowsToRetrieve, boolean forceTablePrefix,
		boolean blobCheck)
	{
		try
		{
			return generateByQueryType(query, conditions, startRow, rowsToRetrieve, forceTablePrefix, blobCheck);
		}
		catch (SQLGenerationException e)
		{
			if (forceTablePrefix)
			{
				throw new RuntimeException(e);
			}
			else
			{
				try
				{
					return generateByQueryType(query, conditions, startRow, rowsToRetrieve, true, blobCheck);
				}
				catch (SQLGenerationException e1)
				{
					throw new RuntimeException(e1);
				}
			}
		}
	}

	private QuerySet generateByQueryType(ISQLQuery query, Map<IQueryElement, ISQLCondition> conditions, int startRow, int rowsToRetrieve,
		boolean forceTablePrefix, boolean blobCheck) throws SQLGenerationException
	{
		// Custom updates return before the conditions map is copied, so extra conditions are
		// neither applied nor checked for leftovers on this path.
		if (query instanceof QueryCustomUpdate) return generateCustomUpdate((QueryCustomUpdate)query);

		// copy to avoid side effects.
		Map<IQueryElement, ISQLCondition> cons = (conditions == null) || (conditions.size() == 0) ? null : new HashMap<IQueryElement, ISQLCondition>(conditions);

		QuerySet querySet;
		// Selects start with statement type 1; updates and deletes later pass 2 and 4 into
		// condition rendering, and an insert-from-select passes 3.
		if (query instanceof ISQLSelect)
		{
			querySet = generateSelectQuery((ISQLSelect)query, 1, cons, startRow, rowsToRetrieve, forceTablePrefix, blobCheck);
		}
		else if (query instanceof QueryUpdate)
		{
			querySet = generateUpdate((QueryUpdate)query, cons, forceTablePrefix);
		}
		else if (query instanceof QueryInsert)
		{
			querySet = generateInsert((QueryInsert)query, cons);
		}
		else if (query instanceof QueryDelete)
		{
			querySet = generateDelete((QueryDelete)query, cons, forceTablePrefix);
		}
		else
		{
			throw new IllegalArgumentException(strings[50] + query.getClass().getName());
		}

		// Each generator removes the entries it renders; anything left means a condition keyed to
		// an element not reached while rendering, so the query is logged and rejected instead of
		// running without it.
		if (cons != null && cons.size() > 0)
		{
			Debug.error(strings[47] + query + strings[46] + cons + strings[48] + querySet);
			throw new IllegalStateException(strings[49]);
		}
		return querySet;
	}

	/**
	 * Both select branches strip a redundant outer wrapping before adding the row limit, because
	 * the limit string changes the text that stripWrappingParentheses compares.
	 */
	private QuerySet generateSelectQuery(ISQLSelect select, int sqlStatementType, Map<IQueryElement, ISQLCondition> conditions, int startRow,
		int rowsToRetrieve, boolean forceTablePrefix, boolean blobCheck) throws SQLGenerationException
	{
		QuerySet querySet;
		if (select instanceof QuerySelect)
		{
			querySet = generateSelect((QuerySelect)select, sqlStatementType, conditions, forceTablePrefix, blobCheck);
			stripWrappingParentheses(querySet.getSelect());
			applyRowLimit(querySet.getSelect(), startRow, rowsToRetrieve);
		}
		else if (select instanceof QueryCustomSelect)
		{
			querySet = generateCustomSelect((QueryCustomSelect)select);
			stripWrappingParentheses(querySet.getSelect());
			applyRowLimit(querySet.getSelect(), startRow, rowsToRetrieve);
		}
		else
		{
			throw new IllegalArgumentException(strings[42] + select.getClass().getName());
		}
		return querySet;
	}

	/**
	 * Remove the repeated outer part of a query string (up to the first '(' and from the last ')'),
	 * together with the duplicated parameters of that part.
	 */
	private void stripWrappingParentheses(QueryString qs)
	{
		// csqn is the text up to and including the first '(' and csqn2 the text from the last ')'.
		// The SQL is stripped only if it starts with csqn twice and ends with csqn2 twice; for
		// "f(f(x))" the result is "f(x)".
		String sql = qs.getSql();
		int open = sql.indexOf('(');
		int close = sql.lastIndexOf(')');
		// An open position of 0 or less means no '(' or nothing before it, and a close at or
		// before open means there is no enclosed text.
		if (open <= 0 || close <= open) return;
		String csqn = sql.substring(0, open + 1);
		String csqn2 = sql.substring(close);
		if (!sql.startsWith(csqn + csqn)) return; // not parenthesized.
		if (!sql.endsWith(csqn2 + csqn2)) return; // not parenthesized.

		// Counts the parameter placeholders in the outer prefix and suffix; these are duplicated
		// by the inner copy of the same text and must be removed with it.
		int paramsToDelete1 = 0;
		int p = -1;
		while ((p = csqn.indexOf('?', p + 1)) >= 0)
			paramsToDelete1++;

		int paramsToDelete2 = 0;
		p = -1;
		while ((p = csqn2.indexOf('?', p + 1)) >= 0)
			paramsToDelete2++;

		int paramsToDelete = paramsToDelete1 + paramsToDelete2;
		if (paramsToDelete > 0)
		{
			Object[][] params = qs.getParameters();
			// For every parameter row, the first paramsToDelete1 values must equal the next
			// paramsToDelete1 values, and the last paramsToDelete2 values must equal the ones just
			// before them; a short row or any mismatch returns before anything has been changed.
			for (int i = 0; i < params.length; i++)
			{
				Object[] ps = params[i];
				for (int j = 0; j < paramsToDelete1; j++)
				{
					if (ps.length < 2 * paramsToDelete1)
					{
						return; // no possible match, not safe to just strip parentheses...
					}
					Object p0 = ps[j];
					Object p1 = ps[j + paramsToDelete1];
					if (!(p0 == p1 || (p0 != null && p0.equals(p1))))
					{
						return; // outer and inner params don't match, not safe to strip parentheses.
					}
				}
				for (int j = 0; j < paramsToDelete2; j++)
				{
					if (ps.length < 2 * paramsToDelete2)
					{
						return; // no possible match, not safe to just strip parentheses...
					}
					Object p0 = ps[ps.length - 2 * paramsToDelete2 + j];
					Object p1 = ps[ps.length - paramsToDelete2 + j];
					if (!(p0 == p1 || (p0 != null && p0.equals(p1))))
					{
						return; // outer and inner params don't match, not safe to strip parentheses.
					}
				}
			}

			// now really do it ...
			Object[][] params_stripped = new Object[params.length][];
			// Copies each row from offset paramsToDelete1, dropping the outer prefix values at the
			// start and the suffix values at the end; row [a,a,b,c,c] with one prefix and one
			// suffix parameter becomes [a,b,c].
			for (int i = 0; i < params_stripped.length; i++)
			{
				params_stripped[i] = new Object[params[i].length - paramsToDelete];
				System.arraycopy(params[i], paramsToDelete1, params_stripped[i], 0, params[i].length - paramsToDelete);
			}
			ColumnType[] typeInfo = qs.getTypeInfo();
			if (typeInfo != null && typeInfo.length == params.length)
			{
				ColumnType[] typeInfo_stripped = new ColumnType[typeInfo.length - paramsToDelete];
				System.arraycopy(typeInfo, paramsToDelete1, typeInfo_stripped, 0, typeInfo.length - paramsToDelete);
				typeInfo = typeInfo_stripped;
			}
			qs.setParametersAndTypeInfo(params_stripped, typeInfo);
		}
		// The SQL is cut to the text between the first '(' and the last ')', which removes exactly
		// one copy of the prefix and suffix.
		qs.setSql(sql.substring(open + 1, close));
	}

	private void applyRowLimit(QueryString qs, int startRow, int rowsToRetrieve)
	{
		// A negative rowsToRetrieve means no limit; without dialect limit support the start and
		// count are only stored on the QueryString, and it is marked limit-applied only when no
		// limit was requested.
		if (rowsToRetrieve < 0 || !dialect.supportsLimit())
		{
			qs.setRowsToRetrieve(rowsToRetrieve);
			qs.setStartRow(startRow);
			qs.setLimitApplied(rowsToRetrieve < 0);
			return; // no limit/offset handling needed
		}

		qs.setLimitApplied(true);

		int lastRow;
		// rowsToRetrieve works as an end row here: with offset support and no max-style limit the
		// second bound is a count, otherwise the end row itself. For start 20 and 50 that gives 30
		// or 50.
		if (dialect.supportsLimitOffset() && !dialect.useMaxForLimit())
		{
			lastRow = rowsToRetrieve - startRow;
		}
		else
		{
			lastRow = rowsToRetrieve;
		}
		// With offset support the SQL skips the leading rows itself, so the stored start becomes 0
		// and the count shrinks; otherwise the limit counts from row 0 and startRow stays stored
		// for the consumer.
		if (dialect.supportsLimitOffset())
		{
			qs.setStartRow(0);
			qs.setRowsToRetrieve(rowsToRetrieve - startRow);
			qs.setSql(dialect.getLimitString(qs.getSql(), startRow, lastRow));
		}
		else
		{
			qs.setStartRow(startRow);
			qs.setRowsToRetrieve(rowsToRetrieve);
			qs.setSql(dialect.getLimitString(qs.getSql(), 0, lastRow));
		}

		// Dialects without variable limits have the numbers inside the limit string, so no bind
		// values are added.
		if (!dialect.supportsVariableLimit()) return;

		Object[] args;
		// Two bind values are needed only when an offset is used and startRow is above 0; their
		// order follows the dialect.
		if (dialect.supportsLimitOffset() && startRow > 0)
		{
			if (dialect.bindLimitParametersInReverseOrder())
			{
				args = new Object[] { lastRow, startRow };
			}
			else
			{
				args = new Object[] { startRow, lastRow };
			}
		}
		else
		{
			args = new Object[] { lastRow };
		}

		// Limit values go at position 0 when the dialect binds them first, otherwise after the
		// existing values of the first parameter row, which is null when the query had no
		// parameters.
		Object[] prepend = qs.getParameters()[0];
		int pos = dialect.bindLimitParametersFirst() ? 0 : (prepend == null ? 0 : prepend.length);
		qs.addParameters(new Object[][] { args }, null, pos);
	}

	private QuerySet generateSelect(QuerySelect selectAndWhere, int sqlStatementType, Map<IQueryElement, ISQLCondition> conditions, boolean forceTablePrefix,
		boolean blobCheck) throws SQLGenerationException
	{
		QuerySet querySet;
		Map<BaseQueryTable, String> tableAliases = buildTableAliases(selectAndWhere);
		// Prefixes are used when forced or when the query involves more than one aliased table,
		// since bare column names could then be ambiguous.
		boolean prefix = forceTablePrefix;
		if (!prefix)
		{
			prefix = tableAliases.size() > 1;
		}

		TypedValueList params = new TypedValueList();
		StringBuffer sqlBuffer = new StringBuffer();
		List<String[]> fixes = new ArrayList<String[]>();
		// Values are rendered as numbered markers into params; the fixes list collects textual
		// replacements that only apply after the full SQL text exists.
		querySet = appendSelectBody(sqlBuffer, selectAndWhere, sqlStatementType, conditions, params, prefix, blobCheck, fixes, tableAliases);

		String sql = sqlBuffer.toString();
		// Each collected pair replaces the first match of its regex with literal text, in the
		// order the pairs were added.
		sql = applyFixes(fixes, sql);

		// A nonzero lock value maps to a Hibernate LockMode for the main table alias, and lockCols
		// lists the selected columns of the main table only, by alias when one is set.
		int locks = selectAndWhere.getLockMode();
		if (locks != 0)
		{
			String table = getTableAlias(selectAndWhere.getTable(), true, tableAliases);
			Map<String, String[]> lockCols = new HashMap<String, String[]>(1);
			LockMode lockMode = getHibernateLockMode(locks);
			LockOptions lockOptions = new LockOptions(lockMode);
			lockOptions.setAliasSpecificLockMode(table, lockMode);
			List<String> cols = new ArrayList<String>();
			for (IQuerySelectValue val : selectAndWhere.getColumns())
			{
				// get the columns on the locks table only.
				BaseQueryColumn column = val.getColumn();
				if (column == null) continue;
				if (selectAndWhere.getTable().equals(column.getTable()))
				{
					cols.add(column.getAlias() == null ? column.getName() : column.getAlias());
				}
			}
			lockCols.put(table, cols.toArray(new String[cols.size()]));
			sql = dialect.applyLocksToSql(sql, lockOptions, lockCols);
		}

		// Markers are resolved last, after locks and replacements, so parameter order follows the
		// final SQL text.
		querySet.setSelect(createQueryString(sql, false, params));
		return querySet;
	}

	private Map<BaseQueryTable, String> buildTableAliases(ISQLQuery query)
	{
		Map<String, Set<BaseQueryTable>> tables = new HashMap<String, Set<BaseQueryTable>>();
		IVisitor tableCollector = new TableAliasCollector(tables);
		// The root query is passed to visit and then walked with acceptVisitor, filling tables
		// with every table the query touches.
		tableCollector.visit(query);
		query.acceptVisitor(tableCollector);
		Map<BaseQueryTable, String> tableAliases = new HashMap<BaseQueryTable, String>();
		Set<String> aliases = new HashSet<String>();
		List<BaseQueryTable> genAliases = null;
		for (Map.Entry<String, Set<BaseQueryTable>> items : tables.entrySet())
		{
			for (BaseQueryTable table : items.getValue())
			{
				// Tables with explicit aliases keep them and reserve them in aliases, so generated
				// names can never collide with them.
				if (table.isAliasGenerated())
				{
					// generated aliases get a name based on the table name, truncated to 30 chars.
					if (genAliases == null)
					{
						genAliases = new ArrayList<BaseQueryTable>();
					}
					genAliases.add(table);
				}
				else
				{
					tableAliases.put(table, table.getAlias());
					aliases.add(table.getAlias());
				}
			}
		}

		if (genAliases != null)
		{
			if (genAliases.size() > 1)
			{
				// Sorting with AliasComparator gives generated aliases an order that does not
				// depend on hash-map iteration.
				Collections.sort(genAliases, new AliasComparator());
			}
			Iterator<BaseQueryTable> iterator = genAliases.iterator();
			while (iterator.hasNext())
			{
				BaseQueryTable table = iterator.next();
				int counter = 1;
				String alias = shrinkString(table.getName(), 30);
				while (true)
				{
					if (aliases.add(alias))
					{
						tableAliases.put(table, alias);
						break;
					}
					else
					{
						// On a collision the name gets a growing numeric suffix, each try shrunk
						// to 30 characters; with explicit alias "orders" taken, a generated one
						// for table orders becomes "orders1", then "orders2".
						alias = shrinkString(new StringBuilder(String.valueOf(table.getName())).append(counter++).toString(), 30);
					}
				}
			}
		}

		return tableAliases;
	}

	private QuerySet appendSelectBody(StringBuffer sqlBuffer, QuerySelect querySelect, int sqlStatementType, Map<IQueryElement, ISQLCondition> conditions,
		TypedValueList parameters, boolean prefixes, boolean blobCheck, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
		throws SQLGenerationException
	{
		// Builds one Hibernate QuerySelect: custom joins and the main table as cross joins,
		// columns, WHERE, HAVING, key joins in two passes, temp-table conditions, ORDER BY and
		// GROUP BY. The returned QuerySet only gathers prepare and cleanup statements from nested
		// parts.
		QuerySet querySet = new QuerySet();
		org.hibernate.sql.QuerySelect innerSelect = new org.hibernate.sql.QuerySelect(dialect);

		JoinFragment queryJoinFragment = innerSelect.getJoinFragment();
		List<ISQLJoin> joins = querySelect.getJoins();
		if (joins != null)
		{
			for (ISQLJoin join : joins)
			{
				if (join instanceof QueryCustomJoin)
				{
					// Custom joins are added up front as cross joins with an empty alias; the join
					// passes below skip them.
					queryJoinFragment.addCrossJoin(((QueryCustomJoin)join).getForeignTables(), ""); //$NON-NLS-1$
				}
			}
		}

		// add the main table to the from join object, hibernate will generate the join
		queryJoinFragment.addCrossJoin(getQualifiedTableName(querySelect.getTable()), getTableAlias(querySelect.getTable(), prefixes, tableAliases));

		// select columns
		innerSelect.setDistinct(querySelect.isDistinct());

		// Select columns are rendered with blob checking on, so clob or blob columns may be
		// wrapped for dialects that require it.
		for (IQuerySelectValue column : querySelect.getColumns())
		{
			String columnName = renderValue(column, prefixes, blobCheck, null, null, parameters, null, false, tableAliases);
			String alias = getAlias(column);
			innerSelect.addSelectColumn(columnName, alias);
		}

		// Removing this select's entry from the shared map is what lets the leftover check in
		// generateByQueryType pass.
		ISQLCondition cidc = conditions == null ? null : conditions.remove(querySelect);

		ISQLCondition where = AndCondition.and(querySelect.getWhere(), cidc);

		// where clause
		List<ISQLJoin> cachedJoinCondition = new ArrayList<ISQLJoin>();
		AndCondition crossTablesJoinConditions = new AndCondition(); // join sub clauses that end up to a temp table cross join.
		if (where != null)
		{
			StringBuffer whereClause = new StringBuffer();
			// Rendering the WHERE clause may create temp tables; their joins collect in
			// cachedJoinCondition and the conditions on them in crossTablesJoinConditions, to be
			// handled after the joins.
			QuerySet qs = appendCondition(whereClause, where, sqlStatementType, conditions, prefixes, false, null, null, parameters, cachedJoinCondition,
				crossTablesJoinConditions, fixes, tableAliases);
			querySet.addQuerySet(qs);

			if (whereClause.length() > 0)
			{
				innerSelect.prependWhereConditions(whereClause.toString());
			}
		}

		// having clause
		AndCondition having = querySelect.getHaving();
		if (having != null)
		{
			StringBuffer havingClause = new StringBuffer();
			QuerySet qs = appendCondition(havingClause, having, sqlStatementType, conditions, prefixes, false, (OuterJoinColumnMarker)null,
				(Set<BaseQueryTable>)null, parameters, cachedJoinCondition, crossTablesJoinConditions, fixes, tableAliases);
			querySet.addQuerySet(qs);

			if (havingClause.length() > 0)
			{
				List<String> havingConditions = new ArrayList<String>(1);
				havingConditions.add(havingClause.toString());
				innerSelect.setHavingTokens(havingConditions.iterator());
			}
		}

		// The first pass renders the query's own joins and the second the temp-table joins
		// collected while rendering WHERE and HAVING, so temp joins come after the tables they
		// refer to.
		for (int i = 0; i < 2; i++)
		{
			List<ISQLJoin> joinsFromWhere;
			if (i == 0)
			{
				joinsFromWhere = querySelect.getJoins(); // the joins of the query
			}
			else
			{
				joinsFromWhere = cachedJoinCondition; // the joins collected from the conditions
			}

			if (joinsFromWhere != null && joinsFromWhere.size() > 0)
			{
				// Joins need table-prefixed columns; throwing here makes generate retry the whole
				// query with prefixes forced.
				if (!prefixes)
				{
					throw new SQLGenerationException(null);
				}

				// Each pass starts a fresh set from the main table; orderJoinsByDependency grows
				// it as joins are placed.
				Set<BaseQueryTable> joinedTables = new HashSet<BaseQueryTable>(joinsFromWhere.size() + 1);
				joinedTables.add(querySelect.getTable());
				for (ISQLJoin queryJoin : orderJoinsByDependency(joinedTables, joinsFromWhere, querySelect))
				{
					if (queryJoin instanceof QueryJoin)
					{
						QueryJoin join = (QueryJoin)queryJoin;
						AndCondition on = join.getCondition();
						OuterJoinColumnMarker outerJoinColumnMarker = null;
						Set<BaseQueryTable> oracle8thStyleOuterJoinTables = null;
						// For dialects with an outer join marker, the tables whose columns get the
						// marker depend on the join type: the foreign table for 1, the primary
						// table for 2, both for 3, none otherwise.
						if (dialect instanceof DialectExtensionOuterJoinMarker)
						{
							outerJoinColumnMarker = ((DialectExtensionOuterJoinMarker)dialect).getOuterJoinColumnMarker();

							switch (join.getJoinType())
							{
								case 1 :
									oracle8thStyleOuterJoinTables = new HashSet<BaseQueryTable>();
									oracle8thStyleOuterJoinTables.add(join.getForeignTable());
									break;
								case 2 :
									oracle8thStyleOuterJoinTables = new HashSet<BaseQueryTable>();
									oracle8thStyleOuterJoinTables.add(join.getPrimaryTable());
									break;
								case 3 :
									oracle8thStyleOuterJoinTables = new HashSet<BaseQueryTable>();
									oracle8thStyleOuterJoinTables.add(join.getPrimaryTable());
									oracle8thStyleOuterJoinTables.add(join.getForeignTable());
									break;
								default :
							}
						}

						List<ISQLCondition> joinConditions = on.getConditions();

						List<String> pks = new ArrayList<String>();
						List<String> fks = new ArrayList<String>();
						List<ISQLCondition> joinConditionsStayingInOn = new ArrayList<ISQLCondition>();

						// An extra condition keyed to this join goes into ON, unless the dialect
						// rejects subselects in joins and SelectDetector finds one; then it moves
						// to the WHERE-side conditions, with a warning for join types other than
						// 0.
						ISQLCondition joinCond = (conditions == null ? null : conditions.remove(queryJoin));
						if (joinCond != null)
						{
							boolean[] in = new boolean[1];
							if (dialect instanceof DialectExtensionSupportSubselectInJoin &&
								!((DialectExtensionSupportSubselectInJoin)dialect).supportsSubselectInJoin())
							{
								// the dialect doesn't support subselects in join conditions, check if we have a subselect
								joinCond.acceptVisitor(new SelectDetector(in));
							}

							if (in[0])
							{
								if (join.getJoinType() != 0)
								{
									Debug.warn(strings[18]);
								}

								crossTablesJoinConditions.addCondition(joinCond);
							}
							else
							{
								joinConditionsStayingInOn.add(joinCond);
							}
						}

						// Only comparisons with operator 0 between two columns, one of them on the
						// foreign table, become Hibernate key pairs; everything else stays in the
						// ON text built from joinConditionsStayingInOn.
						for (ISQLCondition c : joinConditions)
						{
							// be able to use hibernate methods to add the join to the query
							if (c instanceof CompareCondition && ((CompareCondition)c).getOperator() == 0 &&
								((CompareCondition)c).getOperand1() instanceof BaseQueryColumn &&
								((CompareCondition)c).getOperand2() instanceof BaseQueryColumn)
							{
								CompareCondition comp = (CompareCondition)c;

								QueryColumn pkColumn;
								QueryColumn fkColumn;

								if (((QueryColumn)comp.getOperand1()).getTable().equals(join.getForeignTable()))
								{
									pkColumn = (QueryColumn)comp.getOperand1();
									fkColumn = (QueryColumn)comp.getOperand2();
								}
								else if (((QueryColumn)comp.getOperand2()).getTable().equals(join.getForeignTable()))
								{
									pkColumn = (QueryColumn)comp.getOperand2();
									fkColumn = (QueryColumn)comp.getOperand1();
								}
								else
								{
									joinConditionsStayingInOn.add(c);
									continue;
								}

								String aliasedPk = renderValue(pkColumn, true, true, outerJoinColumnMarker, oracle8thStyleOuterJoinTables, parameters, null,
									false, tableAliases);

								// The key column is always rendered with its prefix, then cut
								// after the first '.', because Hibernate adds the foreign table
								// alias itself.
								pks.add(aliasedPk.substring(aliasedPk.indexOf('.') + 1)); // only the column name, without the table prefix
								fks.add(renderValue(fkColumn, prefixes, true, outerJoinColumnMarker, oracle8thStyleOuterJoinTables, parameters, null, false,
									tableAliases));
							}
							else
							{
								joinConditionsStayingInOn.add(c);
							}
						}

						// With no key pairs but other ON conditions, a replacement is registered
						// for the final SQL text.
						if (fks.size() == 0 && joinConditionsStayingInOn.size() > 0)
						{
							fixes.add(new String[] { strings[17], strings[13] });
						}

						String extraOnConditions = null;
						if (joinConditionsStayingInOn.size() > 0)
						{
							extraOnConditions = conditionToString(new AndCondition(joinConditionsStayingInOn), sqlStatementType, conditions, true, false,
								outerJoinColumnMarker, oracle8thStyleOuterJoinTables, parameters, cachedJoinCondition, crossTablesJoinConditions, fixes,
								tableAliases);
						}

						// fks and pks were filled together, so the arrays stay paired index by
						// index for Hibernate's join.
						queryJoinFragment.addJoin(getQualifiedTableName(join.getForeignTable()), getTableAlias(join.getForeignTable(), true, tableAliases),
							fks.toArray(new String[fks.size()]), pks.toArray(new String[pks.size()]), getHibernateJoinType(
								join.getJoinType(), join.getName()), extraOnConditions);
					}
					else if (queryJoin instanceof QueryCustomJoin)
					{
						// nothing to do, already added
					}
					else
					{
						throw new IllegalArgumentException(strings[12] + queryJoin.getClass());
					}
				}
			}
		}

		// Temp-table conditions are rendered last, with null join lists, and prepended to WHERE.
		if (crossTablesJoinConditions.getConditions().size() > 0)
		{
			StringBuffer xTabCond = new StringBuffer();
			QuerySet qset = appendCondition(xTabCond, crossTablesJoinConditions, sqlStatementType, null, prefixes, false, (OuterJoinColumnMarker)null,
				(Set<BaseQueryTable>)null, parameters, null, null, fixes, tableAliases);
			querySet.addQuerySet(qset);
			if (xTabCond.length() > 0)
			{
				innerSelect.prependWhereConditions(xTabCond.toString());
			}
		}

		// order by clause
		List< ? > sorts = querySelect.getSorts();
		// Each sort value is rendered only once; repeats are logged and skipped, and QuerySort
		// values of other types add nothing.
		Set<IQuerySelectValue> aggrsortColumns = new HashSet<IQuerySelectValue>();
		for (int i = 0; sorts != null && i < sorts.size(); i++)
		{
			IQuerySort sort = (IQuerySort)sorts.get(i);

			if (sort instanceof QuerySort)
			{
				QuerySort querySort = (QuerySort)sort;
				IQuerySelectValue columnAggregate = querySort.getColumn();
				if (columnAggregate instanceof QueryColumn || columnAggregate instanceof QueryAggregate || columnAggregate instanceof QueryFunction)
				{
					if (aggrsortColumns.add(columnAggregate))
					{
						StringBuffer expression = new StringBuffer();
						expression.append(renderValue(columnAggregate, prefixes, true, null, null, parameters, null, false, tableAliases));
						// The direction suffix comes from the strings table, chosen by
						// isAscending.
						expression.append(querySort.isAscending() ? strings[16] : strings[11]);

						innerSelect.addOrderBy(expression.toString());
					}
					else
					{
						Debug.log(strings[14] + columnAggregate);
					}
				}
			}
			else if (sort instanceof QueryCustomSort)
			{
				innerSelect.addOrderBy(((QueryCustomSort)sort).getSort());
			}
			else
			{
				throw new IllegalArgumentException(strings[15] + sort.getClass());
			}
		}

		// group by clause
		List< ? > groups = querySelect.getGroupBy();
		if (groups != null)
		{
			Iterator< ? > groupByIt = groups.iterator();
			// Group-by items are handed over as an iterator carrying the prefix flag, parameter
			// list and aliases.
			innerSelect.setGroupByTokens(new ResultIterator(groupByIt, prefixes, parameters, tableAliases));
		}

		// The SQL still contains parameter markers here; generateSelect resolves them after locks
		// and replacements.
		sqlBuffer.append(innerSelect.toQueryString());

		return querySet;
	}

	public String getQualifiedTableName(BaseQueryTable table)
	{
		String catName = table.getCatalogName();
		String schName = table.getSchemaName();
		// ignore default catalog/schema
		if (catalogName == null || catalogName.length() == 0 || (catName != null && DialectHelper.supportsAlterSessionSetCatalog(dialect)))
		{
			catName = null;
		}
		if (schemaName == null || schemaName.length() == 0 || (schName != null && DialectHelper.supportsAlterSessionSetSchema(dialect)))
		{
			schName = null;
		}
		// The table name is quoted only when the table asks for it, while catalog and schema
		// always go through quoteIdentifier2, which quotes only parts that need it.
		String tableName = table.needsQuoting() ? quoteIdentifier2(table.getName()) : table.getName();
		if (catName == null)
		{
			if (schName == null)
			{
				return tableName;
			}
			else
			{
				return new StringBuilder(quoteIdentifier2(schName)).append('.').append(tableName).toString();
			}
		}
		else
		{
			return new StringBuilder(quoteIdentifier2(catName)).append('.').append(
				schName == null ? "" : //$NON-NLS-1$
					new StringBuilder(quoteIdentifier2(schName)).append('.')
						.toString()).append(tableName).toString();
		}
	}

	public String quoteIdentifier2(String name)
	{
		// A dialect with its own quoting wins whenever it returns non-null.
		if (dialect instanceof DialectExtensionQuoting)
		{
			String quotedName = ((DialectExtensionQuoting)dialect).quoteIdentifier(name);
			if (quotedName != null) return quotedName;
		}

		// quote each dot-separated part that needs it
		String[] parts = name.split(strings[8]);
		StringBuilder sb = null;
		// Parts that are keywords or invalid identifiers get the dialect's quotes; a single valid
		// part returns the original string, and otherwise the parts are rejoined with '.'. For
		// example "_x" is quoted because of its leading underscore.
		for (int j = 0; j < parts.length; j++)
		{
			if (j > 0)
			{
				sb.append('.');
			}
			String str = parts[j];
			if (SQLKeywords.checkIfKeyword(str) || !isValidSQLIdentifier(str)) // names can not start with _
			{
				if (j == 0)
				{
					sb = new StringBuilder();
				}
				sb.append(dialect.openQuote());
				sb.append(str);
				sb.append(dialect.closeQuote());
			}
			else if (parts.length == 1)
			{
				return name;
			}
			else
			{
				if (j == 0)
				{
					sb = new StringBuilder();
				}
				sb.append(str);
			}
		}

		return sb.toString();
	}

	/*
	 * Check whether the name is a valid Java identifier. Must start with java letter, be
	 * followed by java letter or digit. (Technically speaking these functions check if it's a
	 * valid Unicode identifier.)
	 */
	public static boolean isValidSQLIdentifier(String ident)
	{
		char[] ca = ident.toCharArray();

		// An empty name is invalid, so quoteIdentifier2 quotes empty parts.
		if (ca.length == 0) return false;

		if (!Character.isJavaIdentifierStart(ca[0]))
		{
			return false;
		}

		// identifiers starting with _ are not accepted
		if (ca[0] == '_')
		{
			return false;
		}

		// The loop checks every character with the Java identifier-part rule: "a1" passes, "a-b"
		// fails, and "1a" already failed the start check.
		for (int i = 0; i < ca.length; i++)
		{
			if (!Character.isJavaIdentifierPart(ca[i]))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Put the collection of join objects in an order where used PKs for a join are already added
	 * (exists already in the resulting from join fragment).
	 * 
	 * @param joined
	 * @param joins
	 * @param select
	 */
	private List<ISQLJoin> orderJoinsByDependency(Set<BaseQueryTable> joined, List<ISQLJoin> joins, ISQLQuery select)
	{
		// Each round places the joins whose primary table is already joined, adding their foreign
		// tables, and recurses on the rest. With main table A and joins [B-C, A-B], round one
		// places A-B and round two places B-C.
		if (joins == null) return joins;

		List<ISQLJoin> flattedJoins = QueryCompositeJoin.flatten(joins);
		// A list with fewer than two joins is returned as is, without checking its primary table.
		if (flattedJoins.size() < 2) return flattedJoins;

		List<ISQLJoin> ordered = new ArrayList<ISQLJoin>();
		List<ISQLJoin> leftover = new ArrayList<ISQLJoin>();

		for (ISQLJoin join : flattedJoins)
		{
			if (joined.contains(join.getPrimaryTable()))
			{
				ordered.add(join);
				if (join instanceof QueryJoin)
				{
					joined.add(((QueryJoin)join).getForeignTable());
				}
			}
			else
			{
				leftover.add(join);
			}
		}

		// A round that places no join means the leftover joins cannot reach the joined tables, so
		// the query is rejected.
		if (ordered.size() == 0)
		{
			throw new IllegalStateException(strings[33] + select);
		}
		ordered.addAll(orderJoinsByDependency(joined, leftover, select));

		return ordered;
	}

	private QuerySet generateCustomSelect(QueryCustomSelect select)
	{
		// Custom SQL becomes a single parameter row after null arguments are resolved; no markers
		// or row limits are involved here.
		QuerySet querySet = new QuerySet();
		QueryCustomElement resolvedElem = resolveCustomElementArgs(select);
		querySet.setSelect(new QueryString(resolvedElem.getSql(), new Object[][] { resolvedElem.getArgs() }, false));
		return querySet;
	}

	private QuerySet generateCustomUpdate(QueryCustomUpdate update)
	{
		QuerySet querySet = new QuerySet();
		QueryCustomElement resolvedElem = resolveCustomElementArgs(update);
		querySet.setUpdate(new QueryString(resolvedElem.getSql(), new Object[][] { resolvedElem.getArgs() }, false));
		return querySet;
	}

	private QueryCustomElement resolveCustomElementArgs(QueryCustomElement qce)
	{
		// Rewrites the comparison at each null-like argument's '?' through alterSQLForNULL and
		// drops that argument. argIdx is not advanced for a dropped argument, because its '?' no
		// longer exists in the SQL.
		Object[] oldArgs = qce.getArgs();
		if (oldArgs == null) return qce; // no args to deal with
		String sql = qce.getSql();

		List<Object> newArgs = new ArrayList<Object>();
		boolean beautified = false;
		int argIdx = 0;
		for (Object arg : oldArgs)
		{
			if (isNullValue(arg))
			{
				if (!beautified)
				{
					// The SQL is normalized only once, just before the first null rewrite attempt.
					sql = beautifySQL(sql);
					beautified = true;
				}
				String alteredSQL = alterSQLForNULL(sql, argIdx);
				// Unchanged SQL means the '?' could not be rewritten, so the null argument stays
				// bound and the index moves on.
				if (alteredSQL.equals(sql))
				{
					argIdx++;
					newArgs.add(arg);
				}
				else
				{
					sql = alteredSQL;
				}
			}
			else
			{
				argIdx++;
				newArgs.add(arg);
			}
		}
		// If no argument was dropped the original element is returned, which also keeps its
		// original, un-normalized SQL.
		if (newArgs.size() == oldArgs.length)
			return qce;
		else
			return new QueryCustomElement(sql, newArgs.toArray());
	}

	private static String beautifySQL(String sql)
	{
		// Applies one regex replacement with a single space, then two literal replacements from
		// the strings table.
		sql = sql.replaceAll(strings[21], " "); //$NON-NLS-1$
		sql = Utils.stringReplace(sql, strings[20], strings[19]);
		sql = Utils.stringReplace(sql, strings[22], strings[23]);

		return sql;
	}

	private static String alterSQLForNULL(String sql, int argIdx)
	{
		int idx = 0;
		int count = 0;
		String oldsql = sql;
		// Nothing is rewritten unless the lower-cased SQL contains the keyword text from
		// strings[51]; its position also bounds which '?' may be rewritten.
		int whereIdx = oldsql.toLowerCase().indexOf(strings[51]);
		if (whereIdx < 0) return oldsql;
		while ((idx = sql.indexOf('?', idx)) != -1)
		{
			if (argIdx == count++)
			{
				// The target '?' is rewritten only if the nearest '=' before it is not part of
				// '<=' or '>=' and only whitespace lies between them.
				int equalsIdx = sql.lastIndexOf('=', idx);
				if (equalsIdx != -1 && sql.charAt(equalsIdx - 1) != '<' && sql.charAt(equalsIdx - 1) != '>' && sql.substring(equalsIdx, idx).trim().length() == 1)
				{
					// A '?' before the keyword position is left alone, and the search stops.
					if (idx < whereIdx) break;
					// With '!' before '=', the text from '!' through '?' is replaced; otherwise
					// from '=' through '?', each with its own fragment.
					if (sql.charAt(equalsIdx - 1) == '!')
					{
						sql = sql.substring(0, equalsIdx - 1) + strings[52] + sql.substring(idx + 1);
						break;
					}
					else
					{
						sql = sql.substring(0, equalsIdx) + strings[53] + sql.substring(idx + 1);
						break;
					}

				}
				count--;
			}
			idx++;
		}
		return sql;
	}

	private String conditionToJoinSql(ISQLCondition cond, int sqlStatementType, Map<IQueryElement, ISQLCondition> conditions, boolean strictPrefixes,
		TypedValueList parameters, QuerySet querySet, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases) throws SQLGenerationException
	{
		String joinSql;
		// andCondition merges and clears all remaining conditions from the map, which is how
		// updates and deletes pass the leftover check.
		cond = andCondition(cond, conditions);
		if (cond == null) return null;
		List<ISQLJoin> crossTables = new ArrayList<ISQLJoin>();
		StringBuffer joinBuffer = new StringBuffer();
		QuerySet qs = appendCondition(joinBuffer, cond, sqlStatementType, conditions, strictPrefixes, false, null, null, parameters, crossTables,
			new AndCondition(), fixes, tableAliases);
		querySet.addQuerySet(qs);

		if (crossTables.size() > 0)
		{
			// append an exists subselect for each cross table
			if (joinBuffer.length() > 0)
			{
				// Existing text is wrapped so that its own AND/OR mix stays grouped before the
				// subselects are appended.
				joinBuffer.insert(0, '(');
				joinBuffer.append(')');
			}
			for (ISQLJoin join : crossTables)
			{
				// construct a dummy QuerySelect on the cross table
				QuerySelect select = new QuerySelect(((QueryJoin)join).getForeignTable());
				// Each temp-table join becomes a select of the constant 1 on the temp table, with
				// the join condition set under the key strings[56].
				select.addColumn(new QueryColumnValue(Integer.valueOf(1), null, true));
				select.setCondition(strings[56], ((QueryJoin)join).getCondition());

				if (joinBuffer.length() > 0)
				{
					joinBuffer.append(strings[31]);
				}
				joinBuffer.append(strings[57]);
				try
				{
					// The subselect is rendered without prefixes; an SQLGenerationException here
					// becomes a RuntimeException, so generate does not retry it.
					appendSelectBody(joinBuffer, select, sqlStatementType, null, parameters, false, false, fixes, tableAliases);
				}
				catch (SQLGenerationException e)
				{
					throw new RuntimeException(e);
				}
				joinBuffer.append(')');
			}
		}
		if (joinBuffer.length() > 0) joinSql = joinBuffer.toString();
		else joinSql = null;
		return joinSql;
	}

	private QuerySet generateUpdate(QueryUpdate update, Map<IQueryElement, ISQLCondition> conditions, boolean forceTablePrefix) throws SQLGenerationException
	{
		Map<BaseQueryTable, String> tableAliases = buildTableAliases(update);
		QuerySet querySet = new QuerySet();
		TypedValueList params = new TypedValueList();

		Update upd = new Update(dialect);

		String tableName = getQualifiedTableName(update.getTable());
		String alias = getTableAlias(update.getTable(), forceTablePrefix, tableAliases);
		String fromPart = null;
		// With an alias, a dialect extension may supply a from-part, which is appended to the
		// assignment list and moved out of it after rendering; otherwise the alias follows the
		// table name.
		if (alias != null && alias.length() > 0)
		{
			if (dialect instanceof DialectExtensionUpdateWithAlias)
			{
				fromPart = ((DialectExtensionUpdateWithAlias)dialect).getUpdateFromTablename(tableName, alias);
			}
			if (fromPart != null)
			{
				upd.setTableName(tableName);
				upd.appendAssignmentFragment(fromPart);
			}
			else
			{
				upd.setTableName(tableName + ' ' + alias);
			}
		}
		else
		{
			upd.setTableName(tableName);
		}

		// Statement type 2 keeps large value sets of set conditions as conditions for the caller,
		// with a temp table created for them.
		String where = conditionToJoinSql(update.getCondition(), 2, conditions, forceTablePrefix, params, querySet, new ArrayList<String[]>(), tableAliases);
		if (where != null)
		{
			upd.setWhere(where.toString());
		}

		List<QueryColumn> columns = update.getColumns();
		List<IQuerySelectValue> values = update.getValues();

		// Columns and values pair by index; target columns render with a null alias map and so get
		// no prefix, and each value uses its column's type for parameter typing.
		for (int i = 0; i < columns.size(); i++)
		{
			QueryColumn column = columns.get(i);
			IQuerySelectValue value = values.get(i);
			String columnString = renderValue(column, false, false, null, null, params, null, false, null);
			String valueString = renderValue(value, false, true, null, null, params, column, false, tableAliases);
			upd.addColumn(columnString, valueString);
		}

		String sql = upd.toStatementString();
		if (fromPart != null)
		{
			// The appended from-part ends up after the list separator in the SET list; this
			// replace puts it after a single space instead.
			sql = sql.replace(strings[27] + fromPart, " " + fromPart); //$NON-NLS-1$
		}

		querySet.setUpdate(createQueryString(sql, false, params));
		return querySet;
	}

	private QuerySet generateInsert(QueryInsert insert, Map<IQueryElement, ISQLCondition> conditions)
	{
		Object values = insert.getValues();
		// A Placeholder is unwrapped first, so the type test sees the real select or value array.
		if (values instanceof Placeholder) values = ((Placeholder)values).getValue();

		final QuerySet q;
		boolean needHack = true;
		// An insert-from-select keeps needHack true, so identity handling always applies to it on
		// identity-insert dialects.
		if (values instanceof ISQLSelect)
		{
			q = generateInsertFromSelect(insert, (ISQLSelect)values, conditions);
		}
		else if (values instanceof Object[][])
		{
			q = new QuerySet();
			q.setUpdate(generateInsertValues(insert, (Object[][])values, buildTableAliases(insert), conditions));

			if (dialect instanceof DialectExtensionIdentityInsert)
			{
				// identity inserts are only needed when an identity column gets a real value
				needHack = false;
				QueryColumn[] columns = insert.getColumns();
				// values[i] holds column i's values across rows; identity handling is needed once
				// an identity column has any value that is not a DbIdentValue.
				for (int i = 0; i < columns.length && !needHack; i++)
				{
					if (columns[i].isIdentity())
					{
						for (Object val : ((Object[][])values)[i])
						{
							if (!(val instanceof ValueFactory.DbIdentValue))
							{
								needHack = true;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			throw new IllegalArgumentException(strings[63] + values.getClass().getName());
		}

		// Only the first identity column is handled: enable and disable statements are wrapped
		// around the SQL or added as prepare and cleanup, then an optional identity-set statement
		// is added as cleanup.
		if (dialect instanceof DialectExtensionIdentityInsert && needHack)
		{
			QueryColumn[] columns = insert.getColumns();
			for (int i = 0; i < columns.length; i++)
			{
				QueryColumn column = columns[i];
				if (column.isIdentity())
				{
					String qualifiedTableName = getQualifiedTableName(insert.getTable());
					String enable = ((DialectExtensionIdentityInsert)dialect).getEnableIdeintityInsertString(qualifiedTableName);
					String disable = ((DialectExtensionIdentityInsert)dialect).getDisableIdeintityInsertString(qualifiedTableName);
					if (((DialectExtensionIdentityInsert)dialect).appendSettingToSql())
					{
						q.getUpdate().setSql(
							(enable == null ? "" : enable + ' ') + //$NON-NLS-1$
								q.getUpdate().getSql() +
								(disable == null ? "" : ' ' //$NON-NLS-1$
									+ disable));
					}
					else
					{
						if (enable != null) q.addPrepare(new QueryString(enable, false));
						if (disable != null) q.addCleanup(new QueryString(disable, false));
					}

					String updateSQL = ((DialectExtensionIdentityInsert)dialect).getIdentitySetString(column.getTable().getName(), column.getName(),
						column.getColumnType().getSqlType());

					// A null identity-set string ends the handling after the enable and disable
					// statements.
					if (updateSQL == null) break;

					// The identity-set statement's parameter is a select of aggregate type 1 over
					// the identity column, generated without row limit.
					QuerySelect s = new QuerySelect(column.getTable());
					s.addColumn(new QueryAggregate(1, column, null));
					QuerySet querySet = generate(s, null, 0, -1, false, true);

					q.addCleanup(new QueryString(updateSQL, new Object[][] { new Object[] { querySet.getSelect() } }, false));
					break;
				}
			}
		}

		return q;
	}

	private QuerySet generateInsertFromSelect(QueryInsert insert, ISQLSelect sel, Map<IQueryElement, ISQLCondition> conditions)
	{
		QuerySet querySet;
		try
		{
			// The select is generated with statement type 3, forced prefixes and no row limit; its
			// prepare and cleanup statements stay in the returned QuerySet.
			querySet = generateSelectQuery(sel, 3, conditions, 0, -1, true, false);
		}
		catch (SQLGenerationException e)
		{
			throw new RuntimeException(e);
		}

		QueryString select = querySet.getSelect();
		QueryColumn[] columns = insert.getColumns();
		StringBuilder sql = new StringBuilder();

		sql.append(strings[44]);
		sql.append(getQualifiedTableName(insert.getTable()));
		sql.append(strings[28]);

		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0) sql.append(strings[27]);
			// Target columns are rendered with a null parameter list and null aliases, since plain
			// columns add no parameters.
			sql.append(renderValue(columns[i], false, false, null, null, null, null, false, null));
		}

		sql.append(strings[45]);
		sql.append(select.getSql());

		// The select is cleared because its SQL and parameters now live inside the insert
		// statement.
		querySet.clearSelect();
		querySet.setUpdate(new QueryString(sql.toString(), select.getParameters(), false));
		return querySet;
	}

	private QueryString generateInsertValues(QueryInsert insert, Object[][] values, Map<BaseQueryTable, String> tableAliases,
		Map<IQueryElement, ISQLCondition> conditions)
	{
		Insert innerInsert = new Insert(dialect);
		TypedValueList params = new TypedValueList();

		innerInsert.setTableName(getQualifiedTableName(insert.getTable()));

		QueryColumn[] columns = insert.getColumns();
		for (int i = 0; i < columns.length; i++)
		{
			QueryColumn column = columns[i];
			// Identity columns whose first value is a DbIdentValue are omitted, leaving their
			// values to the database.
			if (!column.isIdentity() || !(values[i][0] instanceof ValueFactory.DbIdentValue))
			{
				String columnString = renderValue(column, false, false, null, null, params, null, false, null);
				// The whole per-column array becomes one marker; createQueryString spreads it into
				// one parameter row per value row, so columns a,b with [[1,2],[x,y]] give rows
				// [1,x] and [2,y].
				String valueString = renderValue(values[i], false, true, null, null, params, column, false, tableAliases);
				innerInsert.addColumn(columnString, valueString);
			}
		}
		if (conditions != null)
		{
			// The insert's own entry is removed without being rendered, so it does not trip the
			// leftover check.
			conditions.remove(insert);
		}
		return createQueryString(innerInsert.toStatementString(), false, params);
	}

	private QuerySet generateDelete(QueryDelete delete, Map<IQueryElement, ISQLCondition> conditions, boolean forceTablePrefix) throws SQLGenerationException
	{
		Map<BaseQueryTable, String> tableAliases = buildTableAliases(delete);
		QuerySet querySet = new QuerySet();
		TypedValueList params = new TypedValueList();

		Delete del = new Delete();

		String tableName = getQualifiedTableName(delete.getTable());
		String alias = getTableAlias(delete.getTable(), forceTablePrefix, tableAliases);
		if (alias != null && alias.length() > 0)
		{
			// With an alias, a dialect extension may supply the whole delete table text; otherwise
			// the alias follows the table name.
			if (dialect instanceof DialectExtensionUpdateWithAlias)
			{
				tableName = ((DialectExtensionUpdateWithAlias)dialect).getDeleteTablename(tableName, alias);
			}
			else
			{
				tableName = tableName + ' ' + alias;
			}
		}
		del.setTableName(tableName);

		String where = conditionToJoinSql(delete.getCondition(), 4, conditions, forceTablePrefix, params, querySet, new ArrayList<String[]>(), tableAliases);
		if (where != null)
		{
			del.setWhere(where.toString());
		}

		querySet.setUpdate(createQueryString(del.toStatementString(), false, params));
		return querySet;
	}

	/**
	 * Replace the parameter placeholders in the sql with plain parameters and collect their values and types.
	 */
	@SuppressWarnings("unchecked")
	private QueryString createQueryString(String sql, boolean checkAllParams, TypedValueList parameters)
	{
		// Group 1 of each match is an index into parameters; markers are handled in text order, so
		// the parameter order follows the final SQL.
		Pattern pattern = Pattern.compile(strings[26]);
		Matcher matcher = pattern.matcher(sql);

		List<Object>[] queryParams = null;
		List<BaseColumnType> typeInfo = null;
		int paramSize = -1;

		if (parameters.size() != 0)
		{
			StringBuffer sb = new StringBuffer(sql.length());
			while (matcher.find())
			{
				int index = Integer.parseInt(matcher.group(1));
				Pair<Object, BaseColumnType> pair = parameters.get(index);
				if (queryParams == null)
				{
					// The first marker fixes the row count: an array value gives one row per
					// element, a scalar gives a single row.
					if (pair.getLeft() instanceof Object[])
					{
						paramSize = ((Object[])pair.getLeft()).length;
					}
					else
					{
						paramSize = 1;
					}
					queryParams = new List[paramSize];
					for (int i = 0; i < paramSize; i++)
						queryParams[i] = new ArrayList<Object>(parameters.size());
					typeInfo = new ArrayList<BaseColumnType>();
				}
				// Array values spread one element per row, while scalars are added to row 0 only.
				if (pair.getLeft() instanceof Object[])
				{
					for (int i = 0; i < paramSize; i++)
						queryParams[i].add(((Object[])pair.getLeft())[i]);
				}
				else
				{
					queryParams[0].add(pair.getLeft());
				}

				typeInfo.add(pair.getRight());
				// Each matched marker is replaced with empty text, and its type is recorded at the
				// same position.
				matcher.appendReplacement(sb, ""); //$NON-NLS-1$
			}
			matcher.appendTail(sb);
			sql = sb.toString();
		}

		Object[][] params;
		if (queryParams == null)
		{
			// Without parameters the result has a single null row, which applyRowLimit treats as
			// no existing values.
			params = new Object[1][];
		}
		else
		{
			params = new Object[paramSize][];
			for (int i = 0; i < paramSize; i++)
				params[i] = queryParams[i].toArray(new Object[queryParams[i].size()]);
		}

		ColumnType[] queryTypeInfo = null;
		if (typeInfo != null) queryTypeInfo = typeInfo.toArray(new ColumnType[typeInfo.size()]);

		return new QueryString(sql, params, queryTypeInfo, checkAllParams);
	}

	private void appendParameterizedText(StringBuffer sb, TypedValueList typedValues, String p, Object[] params)
	{
		Pattern pattern = Pattern.compile(strings[43]);
		Matcher matcher = pattern.matcher(p);
		for (int i = 0; i < params.length; i++)
		{
			// Each match in p, in order, is replaced with a new marker for the next argument;
			// replacement stops when either the matches or the arguments run out.
			if (!matcher.find()) break;
			matcher.appendReplacement(sb, Matcher.quoteReplacement(addParameter(params[i], typedValues, null)));
		}
		matcher.appendTail(sb);
	}

	private static String applyFixes(List<String[]> fixes, String sql)
	{
		for (int i = 0; fixes != null && i < fixes.size(); i++)
		{
			String[] fixString = fixes.get(i);
			// The first element is a regex and the second is inserted literally through
			// quoteReplacement.
			sql = sql.replaceFirst(fixString[0], Matcher.quoteReplacement(fixString[1]));
		}

		return sql;
	}

	private String conditionToString(ISQLCondition whereAndHaving, int sqlStatementType, Map<IQueryElement, ISQLCondition> conditions, boolean strictPrefixes,
		boolean blobCheck, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> oracle8StyleOuterJoinTables, TypedValueList params,
		List<ISQLJoin> crossTablesConds, AndCondition crossTablesJoinConditions, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
		throws SQLGenerationException
	{
		// Null conditions and conditions that render nothing both give null, so callers can skip
		// the clause.
		if (whereAndHaving == null) return null;
		StringBuffer sb = new StringBuffer();
		appendCondition(sb, whereAndHaving, sqlStatementType, conditions, strictPrefixes, blobCheck, outerJoinColumnMarker,
			oracle8StyleOuterJoinTables, params, crossTablesConds, crossTablesJoinConditions, fixes, tableAliases);
		if (sb.length() == 0) return null;
		return sb.toString();
	}

	private QuerySet appendCondition(StringBuffer sb, ISQLCondition condition, int sqlStatementType, Map<IQueryElement, ISQLCondition> conditions,
		boolean strictPrefixes, boolean blobCheck, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> oracle8StyleOuterJoinTables,
		TypedValueList parameters, List<ISQLJoin> crossTablesConds, AndCondition crossTablesJoinConditions, List<String[]> fixes,
		Map<BaseQueryTable, String> tableAliases) throws SQLGenerationException
	{
		// Only branches that may create temp tables or subselects return a QuerySet; boolean and
		// custom conditions return null.
		if (condition instanceof AndOrCondition)
		{
			return appendAndOrCondition(sb, (AndOrCondition)condition, sqlStatementType, conditions, strictPrefixes, blobCheck, outerJoinColumnMarker,
				oracle8StyleOuterJoinTables, parameters, crossTablesConds, crossTablesJoinConditions, fixes, tableAliases);
		}
		else if (condition instanceof SetCondition)
		{
			return appendSetCondition(sb, (SetCondition)condition, sqlStatementType, conditions, strictPrefixes, blobCheck, outerJoinColumnMarker,
				oracle8StyleOuterJoinTables, parameters, crossTablesConds, crossTablesJoinConditions, fixes, tableAliases);
		}
		else if (condition instanceof BooleanCondition)
		{
			return appendBooleanCondition(sb, ((BooleanCondition)condition).getValue());
		}
		else if (condition instanceof CustomCondition)
		{
			return appendCustomCondition(sb, (CustomCondition)condition, blobCheck, parameters);
		}
		else if (condition instanceof ExistsCondition)
		{
			return appendExistsCondition(sb, (ExistsCondition)condition, sqlStatementType, conditions, strictPrefixes, parameters, fixes, tableAliases);
		}
		else
		{
			throw new IllegalArgumentException(strings[58] + condition.getClass().getName());
		}
	}

	private QuerySet appendAndOrCondition(StringBuffer sb, AndOrCondition andOr, int sqlStatementType, Map<IQueryElement, ISQLCondition> conditions,
		boolean strictPrefixes, boolean blobCheck, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> oracle8StyleOuterJoinTables,
		TypedValueList parameters, List<ISQLJoin> crossTablesConds, AndCondition crossTablesJoinConditions, List<String[]> fixes,
		Map<BaseQueryTable, String> tableAliases) throws SQLGenerationException
	{
		List<ISQLCondition> conditionSet = andOr.getConditions();

		// An empty group renders nothing and returns null.
		if (conditionSet.size() == 0)
		{
			return null;
		}

		int sbOriginalSize = sb.length();

		// With blob checking on, groups of several conditions are parenthesized, and children
		// render with blob checking on as well, so nested groups get parentheses too.
		if (blobCheck && conditionSet.size() > 1) sb.append('(');

		QuerySet querySet = null;

		int sbsize2 = sb.length();
		int conditionsLenght = -1;
		for (ISQLCondition subCondition : conditionSet)
		{
			// The infix is written before each child only if the previous child added text; for
			// [A, empty, C] the result is "A infix C", and a trailing infix after an empty last
			// child is cut off again.
			if (sb.length() > sbsize2)
			{
				conditionsLenght = sb.length();
				sb.append(' ').append(andOr.getInfix()).append(' ');
			}
			sbsize2 = sb.length();
			QuerySet qs = appendCondition(sb, subCondition, sqlStatementType, conditions, strictPrefixes, blobCheck || conditionSet.size() > 1,
				outerJoinColumnMarker, oracle8StyleOuterJoinTables, parameters, crossTablesConds, crossTablesJoinConditions, fixes, tableAliases);
			if (qs != null)
			{
				if (querySet == null)
				{
					querySet = qs;
				}
				else
				{
					querySet.addQuerySet(qs);
				}
			}
		}

		// If no child added text, the buffer returns to its original length, removing the opening
		// parenthesis too.
		if (conditionsLenght == -1 && sb.length() == sbsize2)
		{
			sb.setLength(sbOriginalSize); // nothing was added, remove the opening bracket as well
			return querySet;
		}
		if (sb.length() == sbsize2)
		{
			sb.setLength(conditionsLenght); // remove the last infix
		}
		if (blobCheck && conditionSet.size() > 1) sb.append(')');
		return querySet;

	}

	private QuerySet appendFlaggedCondition(StringBuffer sb, int sqlStatementType, Map<IQueryElement, ISQLCondition> conditions, boolean prefixes,
		OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> oracle8StyleOuterJoinTables, TypedValueList paramsNew, List<ISQLJoin> crossTableConds,
		AndCondition crossTablesJoinConditions, int parentOp, IQuerySelectValue column, Object value, boolean and, List<String[]> fixes,
		Map<BaseQueryTable, String> tableAliases) throws SQLGenerationException
	{
		// create a dummy and/or condition from this set condition without the flag, combined with a null check
		AndOrCondition aoc = and ? new OrCondition() : new AndCondition();
		// Rebuilds the set condition without flag 0x100 and combines it with a null comparison: OR
		// with operator 0 for and-conditions, AND with operator 5 otherwise; blob checking on
		// forces parentheses.
		aoc.addCondition(new SetCondition(parentOp & ~0x100, new IQuerySelectValue[] { column }, value, and));
		aoc.addCondition(new CompareCondition(and ? 0 : 5, column, null));
		return appendCondition(sb, aoc, sqlStatementType, conditions, prefixes, true, outerJoinColumnMarker, oracle8StyleOuterJoinTables, paramsNew,
			crossTableConds, crossTablesJoinConditions, fixes, tableAliases);
	}

	@SuppressWarnings({ "unchecked" })
	private QuerySet appendSetCondition(StringBuffer sb, SetCondition set, int sqlStatementType, Map<IQueryElement, ISQLCondition> conditions, boolean prefixes,
		boolean blobCheck, OuterJoinColumnMarker outerJoinColumnMarker, Set<BaseQueryTable> oracle8StyleOuterJoinTables, TypedValueList parameters,
		List<ISQLJoin> crossTablesConds, AndCondition crossTablesJoinConditions, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
		throws SQLGenerationException
	{
		int[] operators = set.getOperators();
		IQuerySelectValue[] keys = (IQuerySelectValue[])set.getKeys();
		Object values = set.getValues();
		boolean and = set.isAndCondition();

		// Placeholders, and dynamic values inside them, are unwrapped before the type tests.
		if (values instanceof Placeholder)
		{
			values = ((Placeholder)values).getValue();
			if (values instanceof IDynamicValue<?>)
			{
				values = ((IDynamicValue<Object>)values).getValue();
			}
		}

		if (values instanceof ISQLSelect)
		{
			return appendSubselectCondition(sb, sqlStatementType, keys, operators, (ISQLSelect)values, and, conditions, prefixes, outerJoinColumnMarker,
				oracle8StyleOuterJoinTables, parameters, crossTablesConds, crossTablesJoinConditions, fixes, tableAliases);
		}

		// No keys renders a constant true condition.
		if (keys.length == 0)
		{
			appendBooleanCondition(sb, true);
			return null;
		}

		// lists[j][i] is the i-th value for key j, so lists[0].length is the number of value rows.
		Object[][] lists = (Object[][])values;

		// An empty value list renders a constant: false when the low byte of the first operator is
		// 0, true otherwise, as with operator 5.
		if (lists[0].length == 0)
		{
			appendBooleanCondition(sb, (operators[0] & 0xff) != 0);
			return null;
		}

		for (int i = 0; i < lists[0].length; i++)
		{
			for (int j = 0; j < keys.length; j++)
			{
				// A DbIdentValue without a primary key value cannot match any row, so the whole
				// condition becomes false.
				if (lists[j][i] instanceof ValueFactory.DbIdentValue && ((ValueFactory.DbIdentValue)lists[j][i]).getPkValue() == null)
				{
					appendBooleanCondition(sb, false);
					return null;
				}
			}
		}

		// Duplicate value rows are removed using RowManager.createPKHashKey over all keys of a
		// row; single-key values [1,2,1] become [1,2], and lists is replaced only when a duplicate
		// was found.
		if (lists[0].length > 1)
		{
			// remove duplicate value combinations
			boolean ignoreDoubleKeys = false;
			List<Object>[] distinctSets = new List[lists.length];
			for (int i = 0; i < distinctSets.length; i++)
			{
				distinctSets[i] = new ArrayList<Object>(lists[0].length);
			}
			Object[] dkk = new Object[distinctSets.length];
			Set<String> doubleKeys = new HashSet<String>(lists[0].length);
			for (int i = 0; i < lists[0].length; i++)
			{
				// combine keys...
				for (int j = 0; j < lists.length; j++)
				{
					dkk[j] = lists[j][i];
				}
				String doubleKey = RowManager.createPKHashKey(dkk);
				if (doubleKeys.add(doubleKey))
				{
					for (int j = 0; j < lists.length; j++)
					{
						distinctSets[j].add(lists[j][i]);
					}
				}
				else
				{
					ignoreDoubleKeys = true;
				}
			}

			if (ignoreDoubleKeys)
			{
				Object[][] distinctLists = new Object[keys.length][];
				for (int i = 0; i < distinctSets.length; i++)
				{
					distinctLists[i] = distinctSets[i].toArray();
				}
				lists = distinctLists;
			}
		}

		// Over the limit, statements other than types 2 and 4 render the temp-table join condition
		// right here, while updates and deletes hand it to the caller's crossTablesJoinConditions.
		if (inValueCountLimit > -1 && (lists[0].length > inValueCountLimit))
		{
			if (sqlStatementType != 4 && sqlStatementType != 2)
			{
				AndCondition cjoin = new AndCondition();
				QuerySet qs = createTempTableCondition(keys, operators, lists, and, null, crossTablesConds, cjoin, tableAliases);

				// append the cross table join condition
				appendCondition(sb, cjoin, sqlStatementType, conditions, prefixes, blobCheck, outerJoinColumnMarker, oracle8StyleOuterJoinTables,
					parameters, crossTablesConds, cjoin, fixes, tableAliases);

				return qs;
			}
			return createTempTableCondition(keys, operators, lists, and, null, crossTablesConds, crossTablesJoinConditions, tableAliases);
		}

		// A single key with flag 0x100 goes through appendFlaggedCondition.
		if ((keys.length == 1) && ((operators[0] & 0x100) != 0))
		{
			return appendFlaggedCondition(sb, sqlStatementType, conditions, prefixes, outerJoinColumnMarker, oracle8StyleOuterJoinTables, parameters,
				crossTablesConds, crossTablesJoinConditions, operators[0], keys[0], lists, and, fixes, tableAliases);
		}

		Object[] oadd_list = lists[0];

		// An IN-style list needs one key and several values; dialects that disallow functions in
		// IN clauses fall back to single comparisons when modifier 0x200 is set or any value is a
		// QueryFunction.
		boolean isInList = (keys.length == 1) && (oadd_list.length > 1);

		if (isInList && dialect instanceof DialectExtensionDisallowFunctionsInInclause)
		{
			isInList = ((operators[0] & 0x200) == 0);
			for (int k = 0; isInList && k < oadd_list.length; k++)
			{
				if (oadd_list[k] instanceof QueryFunction) isInList = false;
			}
		}

		if (isInList)
		{
			boolean haveNull = false;
			for (int i = 0; i < oadd_list.length; i++)
			{
				// Null-like values are taken out of the list and compared separately, with
				// haveNull recording that they were there.
				if (isNullValue(oadd_list[i]))
				{
					// null values are compared separately
					List<Object> list = new ArrayList<Object>(oadd_list.length);
					for (Object obj : oadd_list)
					{
						if (!isNullValue(obj)) list.add(obj);
					}
					oadd_list = list.toArray();
					haveNull = true;
					break;
				}
			}
			// With at most one non-null value left, the result is a null comparison, or "(null
			// comparison glue value comparison)" for values like [null, 7].
			if (oadd_list.length <= 1)
			{
				if (oadd_list.length == 1)
				{
					sb.append('(');
				}
				if (haveNull)
				{
					appendComparison(sb, sqlStatementType, operators[0], keys[0], null, null, conditions, prefixes, outerJoinColumnMarker,
						oracle8StyleOuterJoinTables, parameters, fixes, tableAliases);
				}
				if (oadd_list.length == 1)
				{
					sb.append(and ? strings[30] : strings[31]);

					Object value = oadd_list[0];
					appendComparison(sb, sqlStatementType, operators[0], keys[0], value, null, conditions, prefixes, outerJoinColumnMarker,
						oracle8StyleOuterJoinTables, parameters, fixes, tableAliases);
					sb.append(')');
				}
				return null;
			}
			// Only low byte 0 with and, or 5 without and, use the list functions from strings[29]
			// or strings[32]; other combinations fall through to single comparisons.
			if (((operators[0] & 0xff) == 0 && and) || ((operators[0] & 0xff) == 5 && !and))
			{
				if (haveNull)
				{
					sb.append('(');
					appendComparison(sb, sqlStatementType, operators[0], keys[0], null, null, conditions, prefixes, outerJoinColumnMarker,
						oracle8StyleOuterJoinTables, parameters, fixes, tableAliases);
					sb.append(and ? strings[30] : strings[31]);
				}
				if ((operators[0] & 0xff) == 0 && and)
				{
					appendInListFunction(sb, keys[0], strings[29], operators[0] & ~0xff, oadd_list, prefixes, parameters, tableAliases);
				}
				else
				{
					appendInListFunction(sb, keys[0], strings[32], operators[0] & ~0xff, oadd_list, prefixes, parameters, tableAliases);
				}
				if (haveNull)
				{
					sb.append(')');
				}
				return null;
			}
		}

		// Value rows are joined by one glue and keys within a row by the other, with parentheses
		// around multi-key rows; for and=false, rows use strings[31] and keys strings[30].
		if (blobCheck && lists[0].length > 1) sb.append('(');
		for (int j = 0; j < lists[0].length; j++)
		{
			if (j > 0)
			{
				sb.append(and ? strings[30] : strings[31]);
			}
			if (keys.length > 1) sb.append('(');
			for (int i = 0; i < keys.length; i++)
			{
				if (i > 0)
				{
					sb.append(and ? strings[31] : strings[30]);
				}

				IQuerySelectValue key = keys[i];
				int operationMask = operators[i] & 0xff;
				Object value;
				Object value2 = null;
				// between and like operators may have a pair of values
				if ((operationMask == 10 || operationMask == 11 || operationMask == 7 || operationMask == 9) && (lists[i][j] instanceof Object[]))
				{
					value = ((Object[])lists[i][j])[0];
					value2 = ((Object[])lists[i][j])[1];
				}
				else
				{
					value = lists[i][j];
				}
				appendComparison(sb, sqlStatementType, operators[i], key, value, value2, conditions, prefixes, outerJoinColumnMarker,
					oracle8StyleOuterJoinTables, parameters, fixes, tableAliases);
			}
			if (keys.length > 1) sb.append(')');
		}
		if (blobCheck && lists[0].length > 1) sb.append(')');

		return null;
	}

	private QuerySet appendCustomCondition(StringBuffer sb, CustomCondition condition, boolean blobCheck, TypedValueList parameters)
	{
		QueryCustomElement resolvedElem = resolveCustomElementArgs(condition);
		String sql = resolvedElem.getSql();
		// Wrapping happens only with blob checking on and when the condition is not already
		// bracketed.
		if (blobCheck && !condition.isBracketed()) sql = '(' + sql + ')';
		Object[] params = resolvedElem.getArgs();

		if (params == null || params.length == 0)
		{
			sb.append(sql);
		}
		else
		{
			appendParameterizedText(sb, parameters, sql, params);
		}
		return null;
	}

	private QuerySet appendExistsCondition(StringBuffer sb, ExistsCondition existsCondition, int sqlStatementType,
		Map<IQueryElement, ISQLCondition> conditions, boolean prefixes, TypedValueList parameters, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
		throws SQLGenerationException
	{
		// Exists subselects need prefixed columns; throwing here makes generate retry with
		// prefixes.
		if (!prefixes)
		{
			throw new SQLGenerationException(null);
		}
		if (!existsCondition.getExists())
		{
			sb.append(strings[64]);
		}
		sb.append(strings[57]);

		QuerySet querySet;
		try
		{
			// The subselect body is always rendered with prefixes; its select is then cleared, so
			// only its prepare and cleanup statements reach the caller.
			querySet = appendSelectBody(sb, (QuerySelect)existsCondition.getSqlSelect(), sqlStatementType, conditions, parameters, true, false, fixes,
				tableAliases);
		}
		catch (SQLGenerationException e)
		{
			throw new RuntimeException(e);
		}

		sb.append(')');
		querySet.setSelect(null);

		return querySet;
	}

	private QuerySet appendSubselectCondition(StringBuffer sb, int sqlStatementType, IQuerySelectValue[] keys, int[] operators, ISQLSelect subquery,
		boolean and, Map<IQueryElement, ISQLCondition> conditions, boolean prefixes, OuterJoinColumnMarker outerJoinColumnMarker,
		Set<BaseQueryTable> oracle8StyleOuterJoinTables, TypedValueList paramsNew, List<ISQLJoin> crossTableConds, AndCondition crossTablesJoinConditions,
		List<String[]> fixes, Map<BaseQueryTable, String> tableMapping) throws SQLGenerationException
	{
		if (keys.length == 1)
		{
			if ((operators[0] & 0x100) != 0)
			{
				return appendFlaggedCondition(sb, sqlStatementType, conditions, prefixes, outerJoinColumnMarker, oracle8StyleOuterJoinTables, paramsNew,
					crossTableConds, crossTablesJoinConditions, operators[0], keys[0], subquery, and, fixes, tableMapping);
			}

			int op = operators[0] & 0xff;
			// A single key with operator 0 or 5 compares against an inline subselect; other
			// operators, or several keys, go through a temp table.
			if (op == 0 || op == 5)
			{
				// key in (subselect)
				QuerySet qs = generateSelectQuery(subquery, sqlStatementType, conditions, 0, -1, prefixes, true);

				QueryString selectStr = qs.getSelect();
				Object[][] paramsSelect = selectStr.getParameters();

				sb.append(renderValue(applyUpperCase(keys[0], operators[0]), prefixes, true, null, null, paramsNew, keys[0].getColumn(), false, tableMapping));
				sb.append(op == 0 ? strings[2] : strings[1]);
				sb.append('(');
				// For updates on dialects that use a derived table for updates, the subselect is
				// wrapped with strings[0] and given a generated alias.
				boolean useAliasForSubquery = (sqlStatementType == 2) && (dialect instanceof DialectExtensionUseDerivedTableForUpdate) &&
					((DialectExtensionUseDerivedTableForUpdate)dialect).useDerivedTableForUpdate();
				if (useAliasForSubquery)
				{
					sb.append(strings[0]);
				}
				// add subselect
				if (paramsSelect == null || paramsSelect.length == 0 || paramsSelect[0] == null || paramsSelect[0].length == 0)
				{
					sb.append(selectStr.getSql());
				}
				else
				{
					appendParameterizedText(sb, paramsNew, selectStr.getSql(), paramsSelect[0]);
				}
				if (useAliasForSubquery)
				{
					sb.append(strings[4]).append(createTempName(strings[3], 30));
				}

				sb.append(')');
				// The select is cleared because its SQL is now inline; its temp-table statements
				// remain in the returned set.
				qs.clearSelect();
				return qs;
			}
		}
		return createTempTableCondition(keys, operators, subquery, and, conditions, crossTableConds, crossTablesJoinConditions, tableMapping);
	}

	private boolean usesIsolatedTempDdl()
	{
		// The dialect's answer wins; null falls back to the constructor setting.
		if (dialect.performTemporaryTableDDLInIsolation() != null) return dialect.performTemporaryTableDDLInIsolation().booleanValue();

		return tempDdlIsolated;
	}

	/**
	 * Put the values (a list of values or a subselect) in a temp table and add a join on that temp table.
	 */
	private QuerySet createTempTableCondition(IQuerySelectValue[] origionalKeysArray, int[] operators, Object object, boolean and,
		Map<IQueryElement, ISQLCondition> conditions, List<ISQLJoin> crossTablesConds, AndOrCondition crossTablesJoinConditions,
		Map<BaseQueryTable, String> tableAliases) throws SQLGenerationException
	{
		// Creates a temp table with one column per key and an integer value column, fills it from
		// the values or the subselect, sets the value column, joins it to the first key's table
		// and adds conditions on the value column.
		QuerySet querySet = new QuerySet();

		Table table = new Table();

		String lTempTableName = createTempName(strings[61], 30);

		// Dialects with temporary tables get their own name form and create statement; otherwise a
		// regular table is created and always dropped afterwards.
		boolean createTable = dialect.supportsTemporaryTables();
		if (createTable)
		{
			table.setName(dialect.generateTemporaryTableName(lTempTableName));
		}
		else
		{
			table.setName(lTempTableName);
		}

		int columnLimit = dialect instanceof DialectExtensionDataTypeLimits ? ((DialectExtensionDataTypeLimits)dialect).maxColumnLength() : 30;
		String TEMP_VAL = createTempName(strings[62], columnLimit);

		QueryTable tempQueryTable = new QueryTable(table.getName(), null, null, null, !createTable);

		List<QueryColumn> tempQueryColumns = new ArrayList<QueryColumn>();
		AndCondition crossTableJoins = new AndCondition();
		for (int j = 0; j < origionalKeysArray.length; j++)
		{
			QueryColumn column = (QueryColumn)origionalKeysArray[j];
			QueryColumn tempColumn = new QueryColumn(tempQueryTable, -1, createTempName(column.getName() + '_', columnLimit),
				column.getColumnType().getSqlType(), column.getColumnType().getLength(), column.getColumnType().getScale());
			addTempTableColumn(table, quoteIdentifier2(tempColumn.getName()), tempColumn.getColumnType());
			tempQueryColumns.add(tempColumn);
			// With and, the low byte is kept; otherwise it is negated through OPERATOR_NEGATED.
			// Modifier 0x200 is kept and flag 0x100 dropped, so 0x205 with and stays 0x205.
			int operator = (and ? operators[j] & 0xff : IBaseSQLCondition.OPERATOR_NEGATED[operators[j] & 0xff]) | operators[j] & 0x200;
			crossTableJoins.addCondition(new CompareCondition(operator, tempColumn, origionalKeysArray[j]));
		}

		QueryColumn VALUE_PK_COLUMN = new QueryColumn(tempQueryTable, -1, TEMP_VAL, 4, 0);
		addTempTableColumn(table, quoteIdentifier2(VALUE_PK_COLUMN.getName()), VALUE_PK_COLUMN.getColumnType());

		String tempTableCreateString = createTable ? table.sqlTemporaryTableCreateString(dialect, null) : table.sqlCreateString(dialect, null, null, null);

		// Table creation goes into prepare, with isolation decided by usesIsolatedTempDdl.
		querySet.addPrepare(new QueryString(tempTableCreateString, usesIsolatedTempDdl()));

		querySet.addQuerySet(generateInsert(new QueryInsert(tempQueryTable, tempQueryColumns.toArray(new QueryColumn[tempQueryColumns.size()]), object),
			conditions));

		if (VALUE_PK_COLUMN != null)
		{
			// fill the value column for all inserted rows
			QueryUpdate updateTable = new QueryUpdate(tempQueryTable);
			// The update has no condition, so the value column is set to 1 on every inserted row
			// after the insert.
			updateTable.addValue(VALUE_PK_COLUMN, Integer.valueOf(1));
			querySet.addQuerySet(generateUpdate(updateTable, null, false));
		}

		// The join uses type 1, with the temp table as its foreign table and the un-prefixed temp
		// name as its name.
		crossTablesConds.add(new QueryJoin(lTempTableName, ((QueryColumn)origionalKeysArray[0]).getTable(), tempQueryTable, crossTableJoins, 1));

		// With and, the value column gets an operator 13 test, or, for each flagged key, an OR of
		// that test with a null comparison on the key; otherwise it gets operator 12 tests plus
		// null tests on flagged keys.
		if (and)
		{
			boolean rowExistsFLAGSCheck = false;
			for (int i = 0; i < operators.length; i++)
			{
				if ((operators[i] & 0x100) != 0)
				{
					rowExistsFLAGSCheck = true;
					crossTablesJoinConditions.addCondition(OrCondition.or(new CompareCondition(13, VALUE_PK_COLUMN, null),
						new CompareCondition(0, origionalKeysArray[i], null)));
				}
			}
			if (!rowExistsFLAGSCheck)
			{
				crossTablesJoinConditions.addCondition(new CompareCondition(13, VALUE_PK_COLUMN, null));
			}
		}
		else
		{
			crossTablesJoinConditions.addCondition(new CompareCondition(12, VALUE_PK_COLUMN, null));

			OrCondition nullConditions = new OrCondition();
			for (int i = 0; i < operators.length; i++)
			{
				if ((operators[i] & 0x100) != 0)
				{
					nullConditions.addCondition(new CompareCondition(13, origionalKeysArray[i], null));
				}
			}
			if (nullConditions.getConditions().size() > 0) crossTablesJoinConditions.addCondition(nullConditions);

			crossTablesJoinConditions.addCondition(new CompareCondition(12, VALUE_PK_COLUMN, null));
		}

		// A drop is added to cleanup for regular tables, or when the dialect drops temporary
		// tables after use; isolation is on unless a temp-table extension says otherwise.
		if (!createTable || dialect.dropTemporaryTableAfterUse())
		{
			String dropTempTableString = table.sqlDropString(dialect, null, null);

			querySet.addCleanup(new QueryString(dropTempTableString, !(dialect instanceof DialectExtensionTempTableSupport) ||
				((DialectExtensionTempTableSupport)dialect).dropTempTableInIsolation()));
		}
		return querySet;
	}

	private static String createTempName(String prefix, int i)
	{
		// Keeps letters, digits and '_', prefixes 'T' when the first character is not a letter,
		// then appends the counter; prefix "9ab" gives "T9ab" plus the counter value.
		StringBuilder tempName = new StringBuilder();
		char[] chars = prefix.toCharArray();
		if (chars.length == 0 || !Character.isLetter(chars[0])) tempName.append('T');
		for (char c : chars)
		{
			if (Character.isDigit(c) || Character.isLetter(c) || c == '_') tempName.append(c);
		}

		tempName.append(tempNameCounter.getAndIncrement());
		return shrinkString(tempName, i);
	}

	/**
	 * Long strings keep their first 5 characters and lose the ones after them until len remain; a
	 * 40-character name shrunk to 30 loses characters 5 to 14. A StringBuilder argument is changed
	 * in place.
	 */
	public static String shrinkString(CharSequence string, int len)
	{
		if (string == null) return null;
		int l = string.length();
		if (l <= len) return string.toString();
		StringBuilder sb;
		if (string instanceof StringBuilder) sb = (StringBuilder)string;
		else sb = new StringBuilder(string);

		sb.delete(5, l - len + 5);
		return sb.toString();
	}

	private static ISQLCondition andCondition(ISQLCondition cond, Map<IQueryElement, ISQLCondition> conditions)
	{

		// An absent or empty map leaves cond unchanged; otherwise the map is always cleared.
		if ((conditions == null) || (conditions.size() == 0)) return cond;

		ISQLCondition condition;
		// A single extra condition with no base condition is returned as is; otherwise everything
		// is combined in one AndCondition.
		if ((cond == null) && (conditions.size() == 1))
		{
			condition = conditions.values().iterator().next();
			conditions.clear();
			return condition; // no need to make And
		}

		AndCondition condition2 = new AndCondition();
		if (cond != null)
		{
			condition2.addCondition(cond);
		}
		for (ISQLCondition cond2 : conditions.values())
		{
			condition2.addCondition(cond2);
		}
		condition = condition2;
		conditions.clear();

		return condition;
	}

	public SimpleValue createColumnValue(Table table, Column column)
	{
		// The value's type is PritaliaColumnType, with the column's SQL type code stored under the
		// strings[25] property.
		SimpleValue value = new FactoryTypedValue(null, table);
		value.setTypeName(DBDependentHandler.PritaliaColumnType.class.getName());

		Properties typeParameters = new Properties();
		typeParameters.put(strings[25], String.valueOf(column.getSqlTypeCode()));
		value.setTypeParameters(typeParameters);

		return value;
	}

	private void addTempTableColumn(Table table, String columnName, BaseColumnType columnType)
	{
		// Temp-table columns are nullable and take their SQL type and length from the key column's
		// type.
		Column column = new Column(columnName);
		column.setSqlTypeCode(columnType.getSqlType());
		column.setTypeIndex(0);
		column.setLength(columnType.getLength());
		column.setNullable(true);
		column.setValue(createColumnValue(table, column));
		table.addColumn(column);
	}

	private Object applyUpperCase(Object value, int operator)
	{
		// Only modifier 0x200 applies upper; select values are wrapped directly, and other values
		// first become a QueryColumnValue.
		if ((operator & 0x200) == 0) return value;

		if (value instanceof IQuerySelectValue)
		{
			return new QueryFunction(QueryFunctionType.upper, (IQuerySelectValue)value, null);
		}

		return new QueryFunction(QueryFunctionType.upper, new QueryColumnValue(value, null), null);
	}

	private void appendInListFunction(StringBuffer sb, IQuerySelectValue keysColumn, String functionName, int operator, Object[] values, boolean prefix,
		TypedValueList parameters, Map<BaseQueryTable, String> tableAliases)
	{
		// Renders key, function name, list opener, values separated by strings[27], then ')';
		// value parameters are typed by the key's column.
		sb.append(renderValue(applyUpperCase(keysColumn, operator), prefix, true, null, null, parameters, null, false, tableAliases));

		sb.append(' ').append(functionName).append(strings[28]);

		for (int i = 0; i < values.length; i++)
		{
			if (i > 0) sb.append(strings[27]);
			sb.append(renderValue(applyUpperCase(values[i], operator), prefix, true, null, null, parameters, keysColumn.getColumn(), false, tableAliases));
		}

		sb.append(')');
	}

	private void appendComparison(StringBuffer sb, int sqlStatementType, int op, IQuerySelectValue key, Object value, Object value2,
		Map<IQueryElement, ISQLCondition> conditions, boolean prefix, OuterJoinColumnMarker outerJoinColumnMarker,
		Set<BaseQueryTable> oracle8StyleOuterJoinTables, TypedValueList paramsNew, List<String[]> fixes, Map<BaseQueryTable, String> tableAliases)
		throws SQLGenerationException
	{
		int operator = op & 0xff;
		// Operators 12 and 13, or 0 and 5 with a null side, become a null test: 0 maps to 12 and 5
		// to 13, and the non-null side is rendered.
		if (operator == 12 || operator == 13 || ((operator == 0 || operator == 5) && (isNullValue(key) || isNullValue(value))))
		{
			// comparison with null
			Object nullChecked;
			if (operator == 0 || operator == 5)
			{
				operator = (operator == 0) ? 12 : 13;
				nullChecked = (isNullValue(key) ? value : key);
			}
			else
			{
				nullChecked = key;
			}

			sb.append(renderValue(nullChecked, prefix, true, outerJoinColumnMarker, oracle8StyleOuterJoinTables, paramsNew, null, false, tableAliases)).append(' ');
			sb.append(IBaseSQLCondition.OPERATOR_STRINGS[operator]);
		}
		else
		{
			// Modifiers are the bits above the low byte; flag 0x100 reroutes the value into a
			// flagged set condition.
			int modifiers = op & ~0xff;
			// a flagged condition value is rebuilt as a flagged set condition
			if ((modifiers & 0x100) != 0)
			{
				appendFlaggedCondition(sb, sqlStatementType, conditions, prefix, outerJoinColumnMarker, oracle8StyleOuterJoinTables, paramsNew, null, null, op,
					key, new Object[] { value }, true, fixes, tableAliases);
				return;
			}

			// A parameter key takes its type from the compared column when the value is a select
			// value.
			sb.append(renderValue(applyUpperCase(key, modifiers), prefix, true, outerJoinColumnMarker, oracle8StyleOuterJoinTables, paramsNew,
				value instanceof IQuerySelectValue ? ((IQuerySelectValue)value).getColumn() : null, false, tableAliases)).append(' ');
			sb.append(IBaseSQLCondition.OPERATOR_STRINGS[operator]);
			sb.append(' ');

			String pattern = null;
			Object compareValue = applyUpperCase(value, modifiers);
			// For operators 7 and 9 on dialects that take plain patterns only, a function value is
			// interpreted into text and bound as one parameter with type 12.
			if ((operator == 7 || operator == 9) && compareValue instanceof QueryFunction && dialect instanceof DialectExtensionLikePatternExpressionOnly)
			{
				// the dialect only supports a plain pattern, interpret the function to a value
				pattern = renderValue(compareValue, prefix, true, outerJoinColumnMarker, oracle8StyleOuterJoinTables, null, key.getColumn(), true,
					tableAliases);
			}
			if (pattern != null)
			{
				sb.append(addParameter(pattern, paramsNew, ColumnType.getInstance(12, Integer.MAX_VALUE, 0)));
			}
			else
			{
				sb.append(renderValue(compareValue, prefix, true, outerJoinColumnMarker, oracle8StyleOuterJoinTables, paramsNew, key.getColumn(), false,
					tableAliases));
			}

			// For 7 and 9 the first character of value2 becomes the escape; for 10 and 11, value2
			// is the second bound after strings[31].
			if ((operator == 7 || operator == 9) && value2 != null)
			{
				String escape = value2.toString();
				if (escape.length() > 0)
				{
					sb.append(' ');
					char escapeChar = escape.charAt(0);
					if (dialect instanceof DialectExtensionLikeEscape)
					{
						sb.append(((DialectExtensionLikeEscape)dialect).getLikeEscapeString(escapeChar));
					}
					else
					{
						sb.append(strings[60]).append(escapeChar).append('\'');
					}
				}
			}
			else if (operator == 10 || operator == 11)
			{
				sb.append(strings[31]);
				sb.append(renderValue(applyUpperCase(value2, modifiers), prefix, true, outerJoinColumnMarker, oracle8StyleOuterJoinTables, paramsNew,
					key.getColumn(), false, tableAliases));
			}
		}
	}

	private boolean isNullValue(Object value)
	{
		// Null-like means null, a NullValue, or a Placeholder or QueryColumnValue wrapping one,
		// checked recursively.
		return value == null || value instanceof NullValue || (value instanceof Placeholder && isNullValue(((Placeholder)value).getValue())) ||
			(value instanceof QueryColumnValue && isNullValue(((QueryColumnValue)value).getValue()));
	}

	private QuerySet appendBooleanCondition(StringBuffer sb, boolean value)
	{
		// Renders strings[7], operator 0 and strings[5] or strings[6], depending on value.
		sb.append(strings[7]);
		sb.append(IBaseSQLCondition.OPERATOR_STRINGS[0]);
		sb.append(value ? strings[5] : strings[6]);
		return null;
	}

	private String renderValue(Object value, boolean prefix, boolean blobCheck, OuterJoinColumnMarker outerJoinColumnMarker,
		Set<BaseQueryTable> oracle8StyleOuterJoinTables, TypedValueList parameters, BaseQueryColumn column, boolean fillParametersAsValues,
		Map<BaseQueryTable, String> tableAliases)
	{
		String val = null;
		if (value instanceof IQuerySelectValue)
		{
			if (value instanceof BaseQueryColumn)
			{
				BaseQueryColumn col = (BaseQueryColumn)value;
				String tableAlias = getTableAlias(col.getTable(), prefix, tableAliases);
				// An empty alias yields the bare quoted column name.
				if (tableAlias.length() > 0) val = new StringBuilder(tableAlias).append('.').append(quoteIdentifier2(col.getName())).toString();
				else val = quoteIdentifier2(col.getName());

				// Types 2005 and 2004 are wrapped only when blob checking is on and the dialect
				// reports no support for them in conditions or sorts.
				if (blobCheck && (col.getColumnType().getSqlType() == 2005 || col.getColumnType().getSqlType() == 2004) &&
					dialect instanceof DialectExtensionSupportConditionOrOrderOnBlobOrClob &&
					!((DialectExtensionSupportConditionOrOrderOnBlobOrClob)dialect).supportConditionOrOrderOnBlobOrClob())
				{
					// clob/blob columns are wrapped for dialects that do not support them in conditions or sorts
					val = strings[36] + val + strings[34];
				}

				// first check for 8th style join using our marker
				if (outerJoinColumnMarker != null && oracle8StyleOuterJoinTables != null && oracle8StyleOuterJoinTables.contains(col.getTable()))
				{
					return outerJoinColumnMarker.getOuterJoinString(val);
				}
				return val;
			}
			else if (value instanceof QueryColumnValue)
			{
				Object o = ((QueryColumnValue)value).getValue();
				if (o instanceof Placeholder) o = ((Placeholder)o).getValue();
				// A null value renders strings[9] inline, a fixed value its own text, and anything
				// else a parameter typed by column.
				return o == null ? strings[9] : ((QueryColumnValue)value).isFixedvalue() ? o.toString() : addParameter(o, parameters, column == null
					? null : column.getColumnType());
			}
			else if (value instanceof QueryAggregate)
			{
				SQLAggregate aggregate;
				QueryAggregate queryAggregate = (QueryAggregate)value;
				if (dialect instanceof DialectExtensionAggregates)
				{
					BaseQueryColumn aggregeeColumn = queryAggregate.getAggregee().getColumn();
					// Dialect aggregates are chosen by name and the aggregee's SQL type, or 1111
					// when it has no column.
					aggregate = ((DialectExtensionAggregates)dialect).getAggregate(queryAggregate.getAggregateName(),
						(aggregeeColumn == null ? 1111 : aggregeeColumn.getColumnType().getSqlType()));
				}
				else
				{
					aggregate = DialectExtensions.getAggregate(queryAggregate.getAggregateName());
				}

				return aggregate.render(renderValue(queryAggregate.getAggregee(), prefix, true, outerJoinColumnMarker, oracle8StyleOuterJoinTables, parameters,
					column, false, tableAliases), functionContext);
			}
			else if (value instanceof QueryFunction)
			{
				QueryFunction queryFunction = (QueryFunction)value;

				// The dialect's function wins over the generic map.
				SQLFunction f = (SQLFunction)dialect.getFunctions().get(queryFunction.getFunction().name());
				if (f == null)
				{
					f = genericFunctions.get(queryFunction.getFunction().name());
				}

				// When interpreting, arguments render into a scratch list whose values feed
				// IInterpretableFunction; a non-interpretable function then returns null.
				TypedValueList params = fillParametersAsValues ? new TypedValueList() : parameters;
				IQuerySelectValue[] originalArgs = queryFunction.getArgs();
				List<Object> values = new ArrayList<Object>(originalArgs.length);
				for (IQuerySelectValue arg : originalArgs)
				{
					values.add(renderValue(arg, prefix, false, outerJoinColumnMarker, oracle8StyleOuterJoinTables, params, column, false, tableAliases));
				}

				if (fillParametersAsValues)
				{
					if (f instanceof IInterpretableFunction) return ((IInterpretableFunction)f).interpret(params.toList(), functionContext);
					return null;
				}

				return f.render(null, values, functionContext);
			}
			else
			{
				throw new RuntimeException(strings[35] + value.getClass().getName());
			}
		}
		else if (value instanceof Placeholder)
		{
			return addParameter(((Placeholder)value).getValue(), parameters, column == null ? null : column.getColumnType());
		}
		else
		{
			return addParameter(value, parameters, column == null ? null : column.getColumnType());
		}
	}

	private static String addParameter(Object value, TypedValueList parameters, BaseColumnType type)
	{
		// A null value with no type renders strings[9] inline and binds nothing.
		if (value == null && type == null)
		{
			return strings[9];
		}

		// The marker index is the list size before adding, so markers number from 0 in creation
		// order; the third parameter gets index 2.
		String parameterName = strings[10] + parameters.size() + '}';

		// A typed null becomes a NullValue of that SQL type, and a DUMMY type is stored as null.
		parameters.add((value == null ? ValueFactory.createNullValue(type.getSqlType()) : value), ((type == null || type.equals(ColumnType.DUMMY)) ? null : type));
		return parameterName;
	}

	private String getTableAlias(BaseQueryTable table, boolean prefix, Map<BaseQueryTable, String> tableAliases)
	{
		// A null alias map always gives an empty prefix.
		if (tableAliases == null) return ""; //$NON-NLS-1$
		String alias = tableAliases.get(table);
		if (alias == null)
		{
			// An unmapped table uses its own alias shrunk to 30, unless that alias is generated
			// and prefixes are off.
			if (!table.isAliasGenerated() || prefix)
			{
				alias = shrinkString(table.getAlias(), 30);
			}
		}
		else if (!prefix && alias.equals(table.getName()))
		{
			// Without prefixes, an alias equal to the table name is dropped; table t aliased "t"
			// renders unprefixed.
			alias = null; // no prefix required
		}
		return alias == null ? "" : quoteIdentifier2(alias);
	}

	private static String getAlias(Object value)
	{
		String alias = null;
		if (value instanceof IQuerySelectValue)
		{
			alias = ((IQuerySelectValue)value).getAlias();
		}
		// The alias text is appended after strings[59], or nothing when the value has no alias.
		return alias == null ? "" : strings[59] + alias; //$NON-NLS-1$
	}

	private static int getHibernateJoinType(int joinType, String name)
	{
		// Types 0, 1 and 2 pass through unchanged and 3 becomes 4; any other type is rejected,
		// naming the join.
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
				throw new IllegalArgumentException(strings[54] + joinType + strings[55] + name);
		}
	}

	private static LockMode getHibernateLockMode(int locks)
	{
		// Values 0, 1 and 2 map to NONE, UPGRADE and UPGRADE_NOWAIT; anything else is rejected.
		switch (locks)
		{
			case 0 :
				return LockMode.NONE;
			case 1 :
				return LockMode.UPGRADE;
			case 2 :
				return LockMode.UPGRADE_NOWAIT;
			default :
				throw new IllegalArgumentException(strings[24] + locks);
		}
	}

	public String getAddColumnSql(Table table, Column column, Mapping p, String catalogPrefix, String schemaPrefix) throws HibernateException
	{

		// The statement is built from strings[41], the qualified table, the dialect's add-column
		// text, the quoted column name and its SQL type.
		StringBuilder addColumnQuery = new StringBuilder(strings[41]).append(
			table.getQualifiedName(dialect, catalogPrefix, schemaPrefix)).append(' ').append(dialect.getAddColumnString()).append(' ').append(
			column.getQuotedName(dialect)).append(' ').append(column.getSqlType(dialect, p));

		String defaultValue = column.getDefaultValue();
		if (defaultValue != null)
		{
			addColumnQuery.append(strings[39]).append(defaultValue);

		}
		if (column.isNullable())
		{
			addColumnQuery.append(dialect.getNullColumnString());
		}
		else
		{
			addColumnQuery.append(strings[40]);
		}

		// Unique is emitted only when the dialect supports it, and for nullable columns only when
		// the dialect also supports unique on nullable columns.
		boolean useUniqueConstraint = column.isUnique() && dialect.supportsUnique() && (!column.isNullable() || dialect.supportsNotNullUnique());
		if (useUniqueConstraint)
		{
			addColumnQuery.append(strings[38]);
		}
		// A check constraint is added only when the dialect supports column checks.
		if (column.hasCheckConstraint() && dialect.supportsColumnCheck())
		{
			addColumnQuery.append(strings[37]).append(column.getCheckConstraint()).append("");

		}

		String columnComment = column.getComment();
		// The column comment text comes from the dialect.
		if (columnComment != null)
		{
			addColumnQuery.append(dialect.getColumnComment(columnComment));
		}

		return addColumnQuery.toString();
	}

}
