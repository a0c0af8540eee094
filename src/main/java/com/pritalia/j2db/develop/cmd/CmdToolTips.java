/*
 * Turns the shared ToolTipManager on or off and keeps the command's toggle in step with it.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.EventObject;

import javax.swing.ToolTipManager;
import javax.swing.undo.UndoableEdit;

/**
 * Turns the tool tips of the whole application on or off.
 */
public class CmdToolTips extends DeveloperCmd
{
	public CmdToolTips(J2DBDeveloper developer)
	{
		super(developer, "Tool tips");
		// The toggle starts from the manager's current state, so the first run flips the setting
		// that is really in effect.
		setToggle(ToolTipManager.sharedInstance().isEnabled());
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		setToggle(!isSelected());
		ToolTipManager.sharedInstance().setEnabled(isSelected());
		return null;
	}
}
