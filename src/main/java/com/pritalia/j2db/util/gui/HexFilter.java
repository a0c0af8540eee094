package com.pritalia.j2db.util.gui;

/**
 * Mask position 'H': a hexadecimal digit.
 */
class HexFilter extends CharFilter
{
	HexFilter(MaskFormatter formatter)
	{
		super(formatter);
	}

	@Override
	public boolean acceptChar(char c)
	{
		return Character.digit(c, 16) != -1 && super.acceptChar(c);
	}
}
