/*
 * Accepts letters that the base CharFilter check allows, and transform maps each one to upper
 * case; for example, 'q' becomes 'Q'.
 */
package com.pritalia.j2db.util.gui;

class UpperCaseFilter extends CharFilter
{
	final MaskFormatter source;

	UpperCaseFilter(MaskFormatter formatter)
	{
		super(formatter);
		source = formatter;
	}

	@Override
	public boolean acceptChar(char c)
	{
		return Character.isLetter(c) && super.acceptChar(c);
	}

	@Override
	public char transform(char c)
	{
		return Character.toUpperCase(c);
	}
}
