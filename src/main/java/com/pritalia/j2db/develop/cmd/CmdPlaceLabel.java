package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.develop.mode.ModeCreateTextDisplay;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Sets the designer to place a text label on the open form.
 */
public class CmdPlaceLabel extends DeveloperCmd
{
	public CmdPlaceLabel(J2DBDeveloper developer)
	{
		super(developer, "Label");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		developer.getEditor().setMode(new ModeCreateTextDisplay(developer.getEditor()));
		return null;
	}
}
