package com.pritalia.j2db.util.visitor;

/**
 * Visitor over an object structure; the returned object replaces the visited one.
 */
public interface IVisitor
{
	Object visit(Object o);

	/**
	 * Result of a visit that also tells whether the elements below the visited one are visited.
	 */
	public static class VistorResult
	{
		public final Object object;
		public final boolean continueTraversal;

		public VistorResult(Object object, boolean continueTraversal)
		{
			this.object = object;
			this.continueTraversal = continueTraversal;
		}
	}
}
