package com.pritalia.j2db.dataprocessing;

import java.io.Serializable;

/**
 * The bytes of a blob value, loaded on demand.
 */
public class Blob implements Serializable
{
	private final byte[] data;

	public Blob(byte[] data)
	{
		this.data = data;
	}

	public byte[] getBlobData()
	{
		return data;
	}
}
