package com.pritalia.j2db.develop.events;

import java.util.EventObject;
import java.util.Vector;

/**
 * A change of the form designer's selection: the selected figs, in the order they were selected.
 */
public class SelectionInfo extends EventObject
{
	private final Vector selection;

	public SelectionInfo(Object source, Vector selection)
	{
		super(source);
		this.selection = selection;
	}

	public Vector getSelection()
	{
		return selection;
	}
}
