/*
 * Read-only sort key holding a name, title, label, sequence number and column set, ordered field
 * by field. Instances come only from the private constructor, for example through clone, which
 * copies the columns into a new TreeSet and shares the RelatedRowCache reference.
 */
package com.pritalia.j2db.dataprocessing;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class SortKey implements Comparable, Cloneable
{
	final RelatedRowCache indexManager;
	private String name;
	private String title;
	private Set columns;
	private String label;
	private long sequence;

	private SortKey(RelatedRowCache indexManager, String name, String title, Set columns, String label, long sequence)
	{
		this.indexManager = indexManager;
		this.name = name;
		this.title = title;
		this.columns = columns;
		this.label = label;
		this.sequence = sequence;
	}

	/**
	 * Compares name, then title, label and sequence, and returns the first nonzero result; a null
	 * field throws NullPointerException, and a non-SortKey argument fails the cast.
	 */
	public int compareTo(Object o)
	{
		SortKey other = (SortKey)o;
		int compare = name.compareTo(other.name);
		if (compare != 0) return compare;
		compare = title.compareTo(other.title);
		if (compare != 0) return compare;
		compare = label.compareTo(other.label);
		if (compare != 0) return compare;
		compare = new Long(sequence).compareTo(new Long(other.sequence));
		if (compare != 0) return compare;
		// last resort: order by the hash of the column set
		compare = new Integer(columns.hashCode()).compareTo(new Integer(other.columns.hashCode()));
		return compare;
	}

	public Object clone()
	{
		return new SortKey(indexManager, name, title, new TreeSet(columns), label, sequence);
	}

	public String getName()
	{
		return name;
	}

	public String getTitle()
	{
		return title;
	}

	public Set getColumns()
	{
		// Callers cannot change the set through this view, but later changes to the underlying set
		// still show through it.
		return Collections.unmodifiableSet(columns);
	}

	public String getLabel()
	{
		return label;
	}

	public long getSequence()
	{
		return sequence;
	}
}
