/*
 * Reports that it accepts all characters, and transform replaces any character with the fill
 * character; with fill '*', 'a' becomes '*'.
 */
package com.pritalia.j2db.util.gui;

class WildcardFilter extends CharFilter
{
	private final char fillChar;

	final MaskFormatter source;

	public WildcardFilter(MaskFormatter formatter, char fill)
	{
		super(formatter);
		source = formatter;
		fillChar = fill;
	}

	@Override
	public boolean acceptsAll()
	{
		return true;
	}

	@Override
	public char transform(char c)
	{
		return fillChar;
	}
}
