package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Turns snapping of x positions to the grid on or off.
 */
public class CmdHorizontalSnap extends DeveloperCmd
{
	public CmdHorizontalSnap(J2DBDeveloper developer)
	{
		super(developer, "Snap horizontal");
		setToggle(false);
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		setToggle(!isSelected());
		developer.getEditor().setHorizontalSnap(isSelected());
		return null;
	}
}
