/*
 * Two-dimensional size in given units. The copying constructor reads the source in inches and
 * swaps width and height for landscape, so 8.5 by 11 becomes 11 by 8.5.
 */
package com.pritalia.j2db.util.gui;

import javax.print.attribute.Size2DSyntax;

public class PageSize extends Size2DSyntax
{
	public PageSize(float x,float y,int units)
	{
		super(x,y,units);
	}

	public PageSize(Size2DSyntax source,boolean landscape)
	{
		super(
			(landscape ? source.getY(INCH) : source.getX(INCH)),
				 (landscape ? source.getX(INCH) : source.getY(INCH)),INCH);
	}
}
