package com.pritalia.j2db.persistence;

import java.io.Serializable;

/**
 * Meta data of a persist: values kept beside the persist itself (read and set through bean getters and setters,
 * see {@link AbstractPersistFactory#getGettersViaIntrospection(Object)}).
 */
public abstract class MetaData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private transient boolean changed = false;

	public boolean isChanged()
	{
		return changed;
	}

	protected void flagChanged()
	{
		changed = true;
	}

	public void clearChanged()
	{
		changed = false;
	}
}
