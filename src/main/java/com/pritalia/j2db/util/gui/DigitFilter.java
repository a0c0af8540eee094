/*
 * Accepts a character only when it is a digit and the base CharFilter check for the same formatter
 * also accepts it.
 */
package com.pritalia.j2db.util.gui;

class DigitFilter extends CharFilter
{
	final MaskFormatter source;

	DigitFilter(MaskFormatter formatter)
	{
		super(formatter);
		source = formatter;
	}

	@Override
	public boolean acceptChar(char c)
	{
		return Character.isDigit(c) && super.acceptChar(c);
	}
}
