/*
 * Describes one importable item by type code, flags, name and declared size, with data starting
 * null. The getters expose these fields to package code, and typeCode is also public and writable.
 */
package com.pritalia.j2db.server.xmlxport;

public class ImportEntry
{
	final XMLImporter importer;
	public int typeCode;
	protected int flags;
	protected String name;
	protected int size;
	protected byte[] data;

	ImportEntry(final XMLImporter importer, int type, int flags, String name, int length)
	{
		this.importer = importer;
		this.data = null;
		this.typeCode = type;
		this.flags = flags;
		this.name = name;
		this.size = length;
	}

	int getTypeCode()
	{
		return typeCode;
	}

	int getFlags()
	{
		return flags;
	}

	String getName()
	{
		return name;
	}

	int getSize()
	{
		return size;
	}

	byte[] getData()
	{
		return data;
	}
}
