/*
 * Visitor that returns the replacement for each visited value matching the target, and the value
 * itself otherwise, recording whether any replacement happened. A null target matches only null;
 * otherwise matching uses identity, or equals when useEquals is set.
 */
package com.pritalia.j2db.util;

public class ReplacingVisitor implements Visitor
{
	private Object target;
	private Object replacement;
	private boolean useEquals;

	private boolean replaced = false;

	public ReplacingVisitor(Object target, Object replacement, boolean useEquals)
	{
		this.target = target;
		this.replacement = replacement;
		this.useEquals = useEquals;
	}
	
	public Object visit(Object orig)
	{
		boolean replace = false;
		if (target == null)
		{
			replace = orig == null;
		}
		else
		{
			replace = (target == orig) || (useEquals && target.equals(orig));
		}
		if (replace)
		{
			replaced = true;
			return replacement;
		}
		else
		{
			return orig;
		}
	}

	public boolean isReplaced()
	{
		return replaced;
	}
	
}
