package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.develop.mode.ModeCreateFigure;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Sets the designer to create figures (shapes) on the open form.
 */
public class CmdNewFigure extends DeveloperCmd
{
	public CmdNewFigure(J2DBDeveloper developer)
	{
		super(developer, "New figure");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		developer.getEditor().setMode(new ModeCreateFigure(developer.getEditor()));
		return null;
	}
}
