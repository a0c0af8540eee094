package com.pritalia.j2db.query;

import com.pritalia.base.query.BaseAbstractBaseQuery;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.List;

/**
 * Base of the queries, with the walk of the visitors over query elements.
 */
public abstract class AbstractBaseQuery extends BaseAbstractBaseQuery implements ISQLQuery
{
	private static final long serialVersionUID = 1L;

	/**
	 * Called when the server sets up its query handling. The query classes keep no shared state, so there is nothing to prepare.
	 */
	public static void initialize()
	{
	}

	/**
	 * Let the visitor visit an element and, unless it says otherwise, the elements below it.
	 * 
	 * @return the element the visitor returned, which replaces the visited one
	 */
	@SuppressWarnings("unchecked")
	public static <T> T acceptVisitor(T element, IVisitor visitor)
	{
		if (element == null) return null;
		Object visited = visitor.visit(element);
		boolean goDeeper = true;
		if (visited instanceof IVisitor.VistorResult)
		{
			goDeeper = ((IVisitor.VistorResult)visited).continueTraversal;
			visited = ((IVisitor.VistorResult)visited).object;
		}
		if (goDeeper)
		{
			if (visited instanceof IQueryElement)
			{
				((IQueryElement)visited).acceptVisitor(visitor);
			}
			else if (visited instanceof Object[])
			{
				visitAll((Object[])visited, visitor);
			}
			else if (visited instanceof List)
			{
				visitAll((List<Object>)visited, visitor);
			}
		}
		return (T)visited;
	}

	/**
	 * Visit each element of the array, replacing it by what the visitor returns.
	 */
	public static void visitAll(Object[] array, IVisitor visitor)
	{
		if (array == null) return;
		for (int i = 0; i < array.length; i++)
		{
			array[i] = acceptVisitor(array[i], visitor);
		}
	}

	/**
	 * Visit each element of the list, replacing it by what the visitor returns.
	 */
	public static <T> void visitAll(List<T> list, IVisitor visitor)
	{
		if (list == null) return;
		for (int i = 0; i < list.size(); i++)
		{
			list.set(i, acceptVisitor(list.get(i), visitor));
		}
	}
}
