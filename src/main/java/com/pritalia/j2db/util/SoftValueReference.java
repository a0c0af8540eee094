package com.pritalia.j2db.util;

import java.lang.ref.SoftReference;

/**
 * value reference that can store a value plus some extra data and is soft (so can be reclaimed by gc)
 */
public class SoftValueReference<R, D> extends SoftReference<R>
{
	private D data;

	/**
	 * Creates a new SoftValueReference object.
	 * 
	 * @param referent
	 */
	public SoftValueReference(R referent)
	{
		super(referent);
	}

	public D getData()
	{
		return data;
	}

	public void setData(D data)
	{
		this.data = data;
	}

}
