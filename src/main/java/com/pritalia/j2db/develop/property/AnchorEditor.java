package com.pritalia.j2db.develop.property;

/**
 * Picks the sides a component is anchored to: top 1, right 2, bottom 4, left 8.
 */
public class AnchorEditor extends FlagsEditor
{
	public AnchorEditor()
	{
		super(new String[] { "top", "right", "bottom", "left" });
	}
}
