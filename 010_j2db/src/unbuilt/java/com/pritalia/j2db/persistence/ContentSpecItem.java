package com.pritalia.j2db.persistence;

/**
 * Definition of a content item.
 */
public class ContentSpecItem
{
	/**
	 * Construct the object and register it in the content spec.
	 *
	 * @param cset the owning content spec.
	 * @param type the item type.
	 * @param length the data type length.
	 * @param name the ContentSpecItem name.
	 * @param flags the ContentSpecItem flags.
	 * @param defaultValue the default value.
	 */
	protected ContentSpecItem(ContentSpec cset, int type, int length, String name, int flags, Object defaultValue)
	{
		this.spec = cset;
		cset.items.put(new Integer(type), this);

		this.sqlType = type;
		this.length = length;
		this.name = name;
		this.flags = flags;
		if (defaultValue == ContentSpec.JAVA_DEFAULT_VALUE)
		{
			this.defaultValue = ContentSpec.getJavaClassMemberDefaultValue(flags);
		}
		else if (defaultValue != null)
		{
			this.defaultValue = defaultValue;
		}
	}

	/**
	 * Get the ContentSpecItem data type.
	 * @return the ContentSpecItem data type.
	 */
	public int getSqlType()
	{
		return this.sqlType;
	}

	/**
	 * Get the ContentSpecItem length.
	 * @return the ContentSpecItem length.
	 */
	public int getLength()
	{
		return this.length;
	}

	/**
	 * Get the ContentSpecItem name.
	 * @return the ContentSpecItem name.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Get the ContentSpecItem flags.
	 * @return the ContentSpecItem flags.
	 */
	public int getFlags()
	{
		return this.flags;
	}

	/**
	 * Get the ContentSpecItem nullable state.
	 * @return the ContentSpecItem nullable state.
	 */
	public boolean isNullable()
	{
		return this.nullable;
	}

	/**
	 * Set the ContentSpecItem nullable state.
	 * @param nullable the ContentSpecItem nullable state.
	 */
	public void setNullable(boolean nullable)
	{
		this.nullable = nullable;
	}

	/**
	 * Get the ContentSpecItem default value textual representation.
	 * @return the ContentSpecItem default value textual representation.
	 */
	public String getDefaultValueText()
	{
		return ((this.defaultValue == null) ? (null) : (this.defaultValue.toString()));
	}


	public Object getDefaultValue()
	{
		return defaultValue;
	}

	protected int sqlType;
	protected int length;
	protected String name;
	protected int flags;
	protected boolean nullable;
	protected int position;
	protected Object defaultValue;
	final ContentSpec spec;
}
