package com.pritalia.j2db.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of sql statements run as one job: prepares, then the select or update, then cleanups.
 */
public class QuerySet implements Serializable
{
	private QueryString select;
	private QueryString update;
	private final List<QueryString> prepares = new ArrayList<QueryString>();
	private final List<QueryString> cleanups = new ArrayList<QueryString>();

	public QueryString getSelect()
	{
		return select;
	}

	public void setSelect(QueryString select)
	{
		this.select = select;
	}

	public void clearSelect()
	{
		select = null;
	}

	public QueryString getUpdate()
	{
		return update;
	}

	public void setUpdate(QueryString update)
	{
		this.update = update;
	}

	public void addPrepare(QueryString prepare)
	{
		prepares.add(prepare);
	}

	public void addCleanup(QueryString cleanup)
	{
		cleanups.add(cleanup);
	}

	/**
	 * @return the statements to run before the main one, or null when there are none
	 */
	public QueryString[] getPrepares()
	{
		return prepares.size() == 0 ? null : prepares.toArray(new QueryString[prepares.size()]);
	}

	/**
	 * @return the statements to run after the main one, or null when there are none
	 */
	public QueryString[] getCleanups()
	{
		return cleanups.size() == 0 ? null : cleanups.toArray(new QueryString[cleanups.size()]);
	}

	/**
	 * Take over the prepares and cleanups of another set; its select and update stay there.
	 */
	public void addQuerySet(QuerySet other)
	{
		if (other == null) return;
		prepares.addAll(other.prepares);
		cleanups.addAll(other.cleanups);
	}

	@Override
	public String toString()
	{
		return "prepares=" + prepares + " select=" + select + " update=" + update + " cleanups=" + cleanups;
	}
}
