package com.pritalia.j2db.query;

/**
 * A value that a select can return: a column, an aggregate, a function or a fixed value.
 */
public interface IQuerySelectValue extends IQueryElement
{
	/**
	 * @return the alias of the value in the select, null when none
	 */
	String getAlias();

	/**
	 * @return the column this value is based on, null when none
	 */
	QueryColumn getColumn();
}
