/*
 * Flips its toggle on each run and passes the new state to setRulersVisible. The toggle starts
 * unselected.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Shows or hides the rulers around the form canvas.
 */
public class CmdRulers extends DeveloperCmd
{
	public CmdRulers(J2DBDeveloper developer)
	{
		super(developer, "Rulers");
		setToggle(false);
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		// The toggle is flipped first, so isSelected already holds the new state when it is passed
		// on.
		setToggle(!isSelected());
		developer.setRulersVisible(isSelected());
		return null;
	}
}
