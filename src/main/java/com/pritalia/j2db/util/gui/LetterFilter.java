/*
 * Accepts a character only when it is a letter and the base CharFilter check for the same
 * formatter also accepts it.
 */
package com.pritalia.j2db.util.gui;

class LetterFilter extends CharFilter
{
	final MaskFormatter source;

	LetterFilter(MaskFormatter formatter)
	{
		super(formatter);
		source = formatter;
	}

	@Override
	public boolean acceptChar(char c)
	{
		return Character.isLetter(c) && super.acceptChar(c);
	}
}
