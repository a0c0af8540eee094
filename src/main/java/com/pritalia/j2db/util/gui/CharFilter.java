package com.pritalia.j2db.util.gui;

import java.text.ParseException;

/**
 * One position of a MaskFormatter mask: which characters it takes and how it shows them.
 * This base takes any character (the '*' of a mask) within the formatter's valid and invalid characters.
 * A filter that acceptsAll() is a literal: it stands for its own character, which transform() gives.
 */
class CharFilter
{
	final MaskFormatter formatter;

	CharFilter(MaskFormatter formatter)
	{
		this.formatter = formatter;
	}

	public boolean acceptsAll()
	{
		return false;
	}

	public boolean isLiteral()
	{
		return acceptsAll();
	}

	public boolean acceptChar(char c)
	{
		if (isLiteral()) return transform(c) == c;
		c = transform(c);
		String valid = formatter.getValidChars();
		if (valid != null && valid.indexOf(c) == -1) return false;
		String invalid = formatter.getInvalidChars();
		if (invalid != null && invalid.indexOf(c) != -1) return false;
		return true;
	}

	public char transform(char c)
	{
		return c;
	}

	/**
	 * Appends this position's character of string (at index[0]) to buffer, or the place holder when string is used up.
	 */
	public void appendTo(StringBuffer buffer, String string, int[] index, String placeholder) throws ParseException
	{
		boolean inString = index[0] < string.length();
		char c = inString ? string.charAt(index[0]) : '\0';
		if (isLiteral())
		{
			if (inString && formatter.isIncludeLiterals())
			{
				if (!acceptChar(c)) throw new ParseException(string, index[0]);
				index[0]++;
			}
			buffer.append(transform(c));
		}
		else if (!inString)
		{
			buffer.append(placeholder != null && placeholder.length() > buffer.length() ? placeholder.charAt(buffer.length())
				: formatter.getPlaceholderChar());
		}
		else
		{
			if (!acceptChar(c)) throw new ParseException(string, index[0]);
			buffer.append(transform(c));
			index[0]++;
		}
	}
}
