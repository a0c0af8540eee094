package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Shows or hides the property view of the selected elements.
 */
public class CmdObjectAdd extends DeveloperCmd
{
	public CmdObjectAdd(J2DBDeveloper developer)
	{
		super(developer, "Properties");
		setToggle(false);
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		setToggle(!isSelected());
		developer.setPropertiesViewVisible(isSelected());
		return null;
	}
}
