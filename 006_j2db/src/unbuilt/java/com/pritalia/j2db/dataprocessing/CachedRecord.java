/*
 * Record that caches looked-up values and related found sets by name. Before each lookup it casts
 * parent to FoundSetParent and hands it this record's found set. getValue reads the column from
 * raw data when the SQL sheet knows the name, otherwise asks super.getValue, and falls back to the
 * parent's data provider value. loadAllValues runs getValue over every column name to fill the
 * cache. setValue ignores writes.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.util.Debug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedRecord extends Record
{
	/**
	 * The constructor passes its found set only to super, so this field stays null until
	 * setFoundSet is called.
	 */
	private IFoundSetInternal foundSet;
	private final Map<String, IFoundSetInternal> relatedFoundSets = new HashMap<String, IFoundSetInternal>(3);
	private final Map<String, Object> valueCache = new HashMap<String, Object>();

	CachedRecord(IFoundSetInternal foundSet, RecordContext context)
	{
		super(foundSet, context);
	}

	public void setFoundSet(IFoundSetInternal foundSet)
	{
		this.foundSet = foundSet;
	}

	@Override
	public IFoundSetInternal getRelatedFoundSet(String relationName, List<SortColumn> defaultSort)
	{
		if (relationName == null) return null;
		((FoundSetParent)parent).setCurrentFoundSet(foundSet);
		// The lock covers both the lookup and the put, so concurrent callers fetch and store at
		// most one found set per relation name.
		synchronized (relatedFoundSets)
		{
			IFoundSetInternal fs = relatedFoundSets.get(relationName);
			if (fs == null)
			{
				try
				{
					fs = parent.getRelatedFoundSet(this, relationName, defaultSort);
					// Null results and failures, which are only logged, are not cached, so a later
					// call retries the parent lookup.
					if (fs != null)
					{
						relatedFoundSets.put(relationName, fs);
					}
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
			return fs;
		}
	}

	@Override
	public Object setValue(String name, Object value)
	{
		// Discards the value and returns null; the value cache is left unchanged.
		return null;
	}


	@Override
	public Object getValue(String name)
	{
		((FoundSetParent)parent).setCurrentFoundSet(foundSet);
		Object val = valueCache.get(name);
		// containsKey tells a cached null apart from a name never looked up, so a null result is
		// not fetched again.
		if (val == null && !valueCache.containsKey(name))
		{
			int nameIndex;
			if ((nameIndex = parent.getSQLSheet().getColumnIndex(name)) != -1)
			{
				val = getRawData().getValue(nameIndex, true);
				if (FoundSet.loopFlag != 0) val = super.getValue(name);
			}
			else
			{
				val = super.getValue(name);
			}

			if (val == null)
			{
				val = parent.getDataProviderValue(name);
			}
			valueCache.put(name, val);
		}
		return val;
	}

	public void setParent(IRecordInternal parentRecord)
	{
		this.parent = parentRecord.getParentFoundSet();
	}

	public void loadAllValues()
	{
		((FoundSetParent)parent).setCurrentFoundSet(foundSet);
		String[] names = parent.getSQLSheet().getColumnNames();
		for (String name : names)
		{
			getValue(name);
			if (FoundSet.loopFlag != 0) break;
		}
	}
}
