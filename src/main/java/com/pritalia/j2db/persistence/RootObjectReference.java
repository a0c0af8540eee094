/*
 * Serializable reference to a root object, made up of a name, a UUID, metadata and a sequence
 * number. These values are either read from the metadata or passed in separately.
 */
package com.pritalia.j2db.persistence;

import com.pritalia.j2db.util.UUID;

import java.io.Serializable;

public class RootObjectReference implements Serializable
{

	private String name;
	private UUID uuid;
	private RootObjectMetaData metaData;
	private int sequence;
	private static final String DEFAULT_TEXT = decode("");

	/**
	 * Name and UUID are read from the metadata once, here, and are not refreshed if it later
	 * reports other values.
	 */
	public RootObjectReference(RootObjectMetaData metaData, int sequence)
	{
		this.name = metaData.getName();
		this.uuid = metaData.getRootObjectUuid();
		this.metaData = metaData;
		this.sequence = sequence;
	}

	public RootObjectReference(String name, UUID uuid, RootObjectMetaData metaData, int sequence)
	{
		this.name = name;
		this.uuid = uuid;
		this.metaData = metaData;
		this.sequence = sequence;
	}


	public UUID getUuid()
	{
		return uuid;
	}

	public String getName()
	{
		return name;
	}

	public RootObjectMetaData getMetaData()
	{
		return metaData;
	}

	public int getSequence()
	{
		return sequence;
	}


	/**
	 * The hash depends only on the UUID, so references with equal UUIDs hash alike whatever their
	 * name or sequence.
	 */
	@Override
	public int hashCode()
	{
		return uuid.hashCode();
	}

	@Override
	public String toString()
	{
		// Display text prefers the metadata name over the stored name, then the UUID, and falls
		// back to the constant default text.
		if (metaData != null) return metaData.getName();
		if (name != null) return name;
		if (uuid != null) return uuid.toString();
		return DEFAULT_TEXT;
	}

	/**
	 * Decodes an XOR-encoded string literal.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key is chosen by position modulo 5, so the five keys repeat along the string;
			// for example, index 7 gives 7 % 5 = 2 and uses the case 2 key.
			switch (i % 5)
			{
				case 0 :
					key = 126;
					break;
				case 1 :
					key = 11;
					break;
				case 2 :
					key = 3;
					break;
				case 3 :
					key = 113;
					break;
				default :
					key = 84;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
