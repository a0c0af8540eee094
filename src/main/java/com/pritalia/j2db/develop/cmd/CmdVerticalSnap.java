package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Turns snapping of y positions to the grid on or off.
 */
public class CmdVerticalSnap extends DeveloperCmd
{
	public CmdVerticalSnap(J2DBDeveloper developer)
	{
		super(developer, "Snap vertical");
		setToggle(false);
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		setToggle(!isSelected());
		developer.getEditor().setVerticalSnap(isSelected());
		return null;
	}
}
