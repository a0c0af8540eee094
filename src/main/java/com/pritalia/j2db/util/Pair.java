/*
 * Holds two mutable values. Equality and hash code use both values, and ordering puts nulls first
 * and compares values that are not Comparable by their toString text.
 */
package com.pritalia.j2db.util;

import java.io.Serializable;

/**
 * Two values held together; usable as map key (equals/hashCode) and in sorted maps (compareTo on left, then right).
 */
public class Pair<L, R> implements Serializable, Comparable<Pair<L, R>>
{
	private L left;
	private R right;

	public Pair(L left, R right)
	{
		this.left = left;
		this.right = right;
	}

	public L getLeft()
	{
		return left;
	}

	public R getRight()
	{
		return right;
	}

	/**
	 * Changing a value of a pair held as a map key changes its hash code and its order, so the map
	 * no longer finds it.
	 */
	public void setLeft(L left)
	{
		this.left = left;
	}

	public void setRight(R right)
	{
		this.right = right;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof Pair)) return false;
		Pair< ? , ? > other = (Pair< ? , ? >)obj;
		return Utils.equalObjects(left, other.left) && Utils.equalObjects(right, other.right);
	}

	@Override
	public int hashCode()
	{
		// Left hash 2 and right hash 3 give 31*2+3 = 65; a null side counts as 0.
		return 31 * (left == null ? 0 : left.hashCode()) + (right == null ? 0 : right.hashCode());
	}

	@SuppressWarnings("unchecked")
	public int compareTo(Pair<L, R> other)
	{
		int c = compare(left, other.left);
		return c != 0 ? c : compare(right, other.right);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b)
	{
		if (a == b) return 0;
		if (a == null) return -1;
		if (b == null) return 1;
		// Only a's type decides the comparison: when a is Comparable, its compareTo receives b as
		// it is.
		if (a instanceof Comparable) return ((Comparable)a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}

	@Override
	public String toString()
	{
		return "(" + left + ", " + right + ")";
	}
}
