/*
 * Accepts a letter or digit only when the base CharFilter check for the same formatter also
 * accepts it.
 */
package com.pritalia.j2db.util.gui;

class AlphanumericFilter extends CharFilter
{
	final MaskFormatter source;

	AlphanumericFilter(MaskFormatter formatter)
	{
		super(formatter);
		source = formatter;
	}

	@Override
	public boolean acceptChar(char c)
	{
		return Character.isLetterOrDigit(c) && super.acceptChar(c);
	}
}
