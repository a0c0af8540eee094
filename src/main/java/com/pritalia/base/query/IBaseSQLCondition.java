package com.pritalia.base.query;

/**
 * A condition in a query, with the operator codes that conditions use.
 * <p>
 * The low byte of an operator is the comparison, the bits above it modify it.
 */
public interface IBaseSQLCondition
{
	int EQUALS_OPERATOR = 0;
	int GT_OPERATOR = 1;
	int LT_OPERATOR = 2;
	int GTE_OPERATOR = 3;
	int LTE_OPERATOR = 4;
	int NOT_OPERATOR = 5;
	int IN_OPERATOR = 6;
	int LIKE_OPERATOR = 7;
	int NOT_IN_OPERATOR = 8;
	int NOT_LIKE_OPERATOR = 9;
	int BETWEEN_OPERATOR = 10;
	int NOT_BETWEEN_OPERATOR = 11;
	int ISNULL_OPERATOR = 12;
	int ISNOTNULL_OPERATOR = 13;

	/** mask of the comparison part of an operator */
	int OPERATOR_MASK = 0xff;
	/** modifier: the condition also holds when the key is null */
	int ORNULL_MODIFIER = 0x100;
	/** modifier: compare case-insensitive */
	int CASEINSENTITIVE_MODIFIER = 0x200;

	/** the sql of each comparison, by operator code */
	String[] OPERATOR_STRINGS = { "=", ">", "<", ">=", "<=", "<>", "in", "like", "not in", "not like", "between", "not between", "is null", "is not null" };

	/** the negation of each comparison, by operator code */
	int[] OPERATOR_NEGATED = { NOT_OPERATOR, LTE_OPERATOR, GTE_OPERATOR, LT_OPERATOR, GT_OPERATOR, EQUALS_OPERATOR, NOT_IN_OPERATOR, NOT_LIKE_OPERATOR, IN_OPERATOR, LIKE_OPERATOR, NOT_BETWEEN_OPERATOR, BETWEEN_OPERATOR, ISNOTNULL_OPERATOR, ISNULL_OPERATOR };
}
