/*
 * Accepts letters that the base CharFilter check allows, and transform maps each one to lower
 * case; for example, 'Q' becomes 'q'.
 */
package com.pritalia.j2db.util.gui;

class LowerCaseFilter extends CharFilter
{
	final MaskFormatter source;

	LowerCaseFilter(MaskFormatter formatter)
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
		return Character.toLowerCase(c);
	}
}
