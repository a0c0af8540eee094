/*
 * Holds four fixed page margins together with the unit they are measured in. convertTo returns
 * this same instance when the unit already matches, and otherwise builds a new set converted
 * through the shared page-unit converter.
 */
package com.pritalia.j2db.util.gui;

import com.pritalia.j2db.util.Utils;

/**
 * Page margins.
 */
class PageMargins
{
	private final float top;
	private final float left;
	private final float bottom;
	private final float right;
	private final int unit;

	PageMargins(float top, float left, float bottom, float right, int unit)
	{
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.unit = unit;
	}

	float getRight()
	{
		return right;
	}

	float getTop()
	{
		return top;
	}

	float getLeft()
	{
		return left;
	}

	float getBottom()
	{
		return bottom;
	}

	int getUnit()
	{
		return unit;
	}

	static PageMargins getMarginsMinimal(int unit)
	{
		return new PageMargins(0, 0, 0, 0, unit);
	}

	PageMargins convertTo(int anotherUnit)
	{
		if (anotherUnit == unit)
		{
			return this;
		}
		else
		{
			// Each side is converted separately, and the result is narrowed to float.
			return new PageMargins(
				(float)Utils.convertPageFormatUnit(unit, anotherUnit, top),
				(float)Utils.convertPageFormatUnit(unit, anotherUnit, left),
				(float)Utils.convertPageFormatUnit(unit, anotherUnit, bottom),
				(float)Utils.convertPageFormatUnit(unit, anotherUnit, right),
				anotherUnit);
		}
	}
}
