package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Shows or hides the grid on the form canvas.
 */
public class CmdGrid extends DeveloperCmd
{
	public CmdGrid(J2DBDeveloper developer)
	{
		super(developer, "Grid");
		setToggle(false);
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		setToggle(!isSelected());
		developer.setGridVisible(isSelected());
		return null;
	}
}
