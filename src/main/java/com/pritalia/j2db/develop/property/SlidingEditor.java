package com.pritalia.j2db.develop.property;

/**
 * Picks how a component slides when printed: moves left or up, grows or shrinks in width and height.
 */
public class SlidingEditor extends FlagsEditor
{
	public SlidingEditor()
	{
		super(new String[] { "move left", "move up", "grow width", "shrink width", "grow height", "shrink height" });
	}
}
