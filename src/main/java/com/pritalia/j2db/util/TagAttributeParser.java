package com.pritalia.j2db.util;

/**
 * Class parsing html attributes for tags.
 */
class TagAttributeParser
{
	String text;
	String[][] attributes;
	final HtmlParserContext owner;

	/**
	 * Creates a new TagAttributeParser object.
	 * @param text html text to parse
	 */
	public TagAttributeParser(HtmlParserContext owner, String text)
	{
		this.owner = owner;
		this.text = text;
		this.attributes = new String[10][2];
		parse();
	}

	/**
	 * Parse the attributes.
	 */
	private void parse()
	{
		if (text != null)
		{
			text = text.trim();
			//for now brutal, just put them as getName(i) and getValue(i)
			char[] chars = text.toCharArray();

			int i = 0;
			int startpos = 0;
			int attr = 0;
			boolean name = true;
			// false-> value not started, true-> in quoted value
			boolean inquote = false;

			for (i = 0; i < chars.length; i++)
			{
				if (chars[i] == '=')
				{
					//name found
					attributes[attr][0] = (new String(chars, startpos, i - startpos)).toLowerCase();
					name = false;
					startpos = i + 1;
				}
				else if (chars[i] == '"')
				{
					//start or end of value
					if (inquote) //end
					{
						//value found
						attributes[attr][1] = new String(chars, startpos, i - startpos);
						attr++;
						name = true;
						inquote = false;
						startpos = i + 1;
						while (startpos < chars.length && (chars[startpos] == ' ' || chars[startpos] == ','))
						{
							startpos++;
						}
						i = startpos - 1;
					}
					else
					//start
					{
						inquote = true;
						startpos = i + 1;
					}
				}
				else if ((chars[i] == ' ' || chars[i] == ',') && !inquote)
				{
					//end of value or whole name
					if (name)
					{
						//one attribute without value or closing quotes forgetten
						attributes[attr][0] = new String(chars, startpos, i - startpos).toLowerCase();
					}
					else
					{
						//non quote value
						attributes[attr][1] = new String(chars, startpos, i - startpos);
					}
					attr++;
					name = true;
					while (i < chars.length && (chars[i] == ' ' || chars[i] == ','))
					{
						i++;
					}
					startpos = i;
					i--;
				}
			}
			i--;
			if (i > startpos)
			{
				if (!name)
				{
					if (chars[i] == '"')
					{
						attributes[attr++][1] = new String(chars, startpos, i - startpos);
					}
					else
					{
						attributes[attr++][1] = new String(chars, startpos, i - startpos + 1);
					}
				}
				else
				{
					attributes[attr][0] = (new String(chars, startpos, i - startpos + 1)).toLowerCase();
				}
			}
			else if (i == startpos)
			{
				if (!name)
				{
					if (chars[i] == '"')
					{
						attributes[attr++][1] = String.valueOf(chars[i - 1]);
					}
					else
					{
						attributes[attr++][1] = String.valueOf(chars[i]);
					}
				}
				else
				{
					attributes[attr][0] = (String.valueOf(chars[i])).toLowerCase();
				}
			}
		}
	}

	/**
	 * Get a specific name.
	 * @param i
	 * @return
	 */
	public String getName(int i)
	{
		if (i < 0 || i >= 10) return null;
		return attributes[i][0];
	}

	/**
	 * Get a specific value.
	 * @param i
	 * @return
	 */
	public String getValue(int i)
	{
		if (i < 0 || i >= 10) return null;
		return attributes[i][1];
	}

	/**
	 * Get the value for a specific attribute-name.
	 * @param attributename
	 * @return
	 */
	public String getValue(String attributename)
	{
		return getValue(attributename, null);
	}

	/**
	 * Get the valeu for a specific attribute-name, and if that does not exists return defaultValue.
	 * @param attributename
	 * @param defaultValue
	 * @return
	 */
	public String getValue(String attributename, String defaultValue)
	{
		if (attributename == null) return defaultValue;
		attributename = attributename.toLowerCase();
		for (int i = 0; i < 10; i++)
		{
			if (attributes[i][0] == null) return defaultValue;
			if (attributename.equals(attributes[i][0]))
			{
				return attributes[i][1];
			}
		}

		return defaultValue;
	}

	public int getIntValue(String attributename, int defaultValue)
	{
		try
		{
			return Integer.parseInt(getValue(attributename, String.valueOf(defaultValue)));
		}
		catch (Throwable e)
		{
			return defaultValue;
		}
	}
}
