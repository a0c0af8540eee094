package com.pritalia.j2db.persistence;

/**
 * Wrapper for the XML header element.
 *
 */
class XmlHeader
{
	/**
	 * Construct XML header element with default values.
	 */
	XmlHeader(XMLImporter importer)
	{
		this(importer, 1, 7, null, -1);
	}

	/**
	 * Construct XML header element.
	 *
	 * @param type the element type.
	 * @param size the size.
	 * @param name optional qualifier.
	 * @param flags optional qualifying flags.
	 */
	XmlHeader(XMLImporter importer, int type, int size, String name, int flags)
	{
		this.importer = importer;
		this.data = null;
		this.type = type;
		this.size = size;
		this.name = name;
		this.flags = flags;
	}

	/**
	 * Get the element type
	 *
	 * @return the element type.
	 */
	int getType()
	{
		return type;
	}

	/**
	 * Get the element size.
	 *
	 * @return the element size.
	 */
	int getSize()
	{
		return size;
	}

	/**
	 * Get the optional header qualifier.
	 *
	 * @return the optional header qualifier.
	 */
	String getName()
	{
		return name;
	}

	/**
	 * Get the optional header flags.
	 *
	 * @return the optional header flags (-1 for none).
	 */
	int getFlags()
	{
		return flags;
	}

	/**
	 * Get the binary data contained in the header.
	 *
	 * @return the binary data contained in the header (NULL if not available).
	 */
	byte[] getData()
	{
		return data;
	}

	protected int type;
	protected int size;
	protected String name;
	protected int flags;
	protected byte[] data;
	final XMLImporter importer;
}
