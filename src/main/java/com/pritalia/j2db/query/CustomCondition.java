package com.pritalia.j2db.query;

/**
 * A condition given as sql text.
 */
public final class CustomCondition extends QueryCustomElement implements ISQLCondition
{
	private static final long serialVersionUID = 1L;

	public CustomCondition(String sql, Object[] args)
	{
		super(sql, args);
	}

	/**
	 * @return true when the whole sql is between one pair of parentheses, so it needs none when combined with other conditions
	 */
	public boolean isBracketed()
	{
		String sql = getSql() == null ? "" : getSql().trim();
		if (sql.length() < 2 || sql.charAt(0) != '(' || sql.charAt(sql.length() - 1) != ')') return false;
		int depth = 0;
		for (int i = 0; i < sql.length(); i++)
		{
			char c = sql.charAt(i);
			if (c == '(') depth++;
			else if (c == ')' && --depth == 0 && i < sql.length() - 1) return false; // the first bracket closes before the end
		}
		return depth == 0;
	}
}
