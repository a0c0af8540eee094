/*
 * Command that asks for the form canvas zoom as a whole percent, prefilled with the editor's
 * current zoom, and applies the answer as a factor.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.gui.InputDialog;

import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * Asks the zoom of the form canvas (in percent) and sets it.
 */
public class CmdZoom extends DeveloperCmd
{
	public CmdZoom(J2DBDeveloper developer)
	{
		super(developer, "Zoom");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		// The current factor is shown as a rounded percent, so a zoom of 1.25 is prefilled as 125.
		String zoom = InputDialog.showInputDialog(getParent(), (String)getValue(NAME), (String)getValue(NAME), String.valueOf(Math.round(developer.getEditor().getZoom() * 100)), 4, JOptionPane.QUESTION_MESSAGE);
		int percent = Utils.getAsInteger(zoom);
		// Only a positive percent is applied: 150 sets 1.5, while zero or less leaves the zoom as
		// it is.
		if (percent > 0) developer.getEditor().setZoom(percent / 100.0);
		return null;
	}
}
