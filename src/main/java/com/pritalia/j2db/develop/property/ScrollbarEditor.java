package com.pritalia.j2db.develop.property;

/**
 * Picks the scroll bars of a component: vertical as needed, always or never, then the same for horizontal.
 */
public class ScrollbarEditor extends FlagsEditor
{
	public ScrollbarEditor()
	{
		super(new String[] { "vertical as needed", "vertical always", "vertical never", "horizontal as needed", "horizontal always", "horizontal never" });
	}
}
