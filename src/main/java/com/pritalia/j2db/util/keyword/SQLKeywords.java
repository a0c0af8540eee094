/*
 * Case-insensitive lookup of a name in a fixed set of standard SQL reserved words. Ident uses it
 * to append an underscore to normalized names that collide with one of them.
 */
package com.pritalia.j2db.util.keyword;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Reserved words of standard SQL; names that equal one of them must not be used unquoted as table or column names.
 */
public class SQLKeywords
{
	/**
	 * Every entry is lower case because lookups lowercase the name first, and the HashSet gives
	 * constant-time membership tests. The set is built once and afterwards only read.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(new String[] { //
	"absolute", "action", "add", "all", "allocate", "alter", "and", "any", "are", "as", "asc", "assertion", "at", "authorization", "avg", //
	"begin", "between", "bit", "bit_length", "both", "by", "cascade", "cascaded", "case", "cast", "catalog", "char", "char_length", "character", //
	"character_length", "check", "close", "coalesce", "collate", "collation", "column", "commit", "connect", "connection", "constraint", //
	"constraints", "continue", "convert", "corresponding", "count", "create", "cross", "current", "current_date", "current_time", //
	"current_timestamp", "current_user", "cursor", "date", "day", "deallocate", "dec", "decimal", "declare", "default", "deferrable", "deferred", //
	"delete", "desc", "describe", "descriptor", "diagnostics", "disconnect", "distinct", "domain", "double", "drop", "else", "end", "end-exec", //
	"escape", "except", "exception", "exec", "execute", "exists", "external", "extract", "false", "fetch", "first", "float", "for", "foreign", //
	"found", "from", "full", "get", "global", "go", "goto", "grant", "group", "having", "hour", "identity", "immediate", "in", "indicator", //
	"initially", "inner", "input", "insensitive", "insert", "int", "integer", "intersect", "interval", "into", "is", "isolation", "join", "key", //
	"language", "last", "leading", "left", "level", "like", "local", "lower", "match", "max", "min", "minute", "module", "month", "names", //
	"national", "natural", "nchar", "next", "no", "not", "null", "nullif", "numeric", "octet_length", "of", "on", "only", "open", "option", "or", //
	"order", "outer", "output", "overlaps", "pad", "partial", "position", "precision", "prepare", "preserve", "primary", "prior", "privileges", //
	"procedure", "public", "read", "real", "references", "relative", "restrict", "revoke", "right", "rollback", "rows", "schema", "scroll", //
	"second", "section", "select", "session", "session_user", "set", "size", "smallint", "some", "space", "sql", "sqlcode", "sqlerror", //
	"sqlstate", "substring", "sum", "system_user", "table", "temporary", "then", "time", "timestamp", "timezone_hour", "timezone_minute", "to", //
	"trailing", "transaction", "translate", "translation", "trim", "true", "union", "unique", "unknown", "update", "upper", "usage", "user", //
	"using", "value", "values", "varchar", "varying", "view", "when", "whenever", "where", "with", "work", "write", "year", "zone" }));

	/**
	 * Only whole words match, after trimming and lowercasing: " Order " becomes "order" and
	 * returns true, while "orders" or "order_id" return false. Locale.ENGLISH keeps the result
	 * independent of the default locale; under Turkish rules "INT" would lowercase with a dotless
	 * i and no longer match.
	 */
	public static boolean checkIfKeyword(String name)
	{
		// A null name is never a keyword.
		if (name == null) return false;
		return KEYWORDS.contains(name.trim().toLowerCase(Locale.ENGLISH));
	}
}
