package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Shows or hides the designer's modes tool bar (filter bit 2).
 */
public class CmdToolbars extends DeveloperCmd
{
	public CmdToolbars(J2DBDeveloper developer)
	{
		super(developer, "Tool bars");
		setToggle(true);
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		developer.setFilter(developer.getFilter() ^ 2);
		setToggle((developer.getFilter() & 2) != 2);
		return null;
	}
}
