package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.util.IProvideButtonModel;

import java.util.EventObject;

import javax.swing.ButtonModel;
import javax.swing.JToggleButton;
import javax.swing.undo.UndoableEdit;

/**
 * Turns the debugger on or off: while it is on, scripts run in the debugger view. Its button model holds the state.
 */
public class CmdDebugger extends DeveloperCmd implements IProvideButtonModel
{
	private final ButtonModel model = new JToggleButton.ToggleButtonModel();

	public CmdDebugger(J2DBDeveloper developer)
	{
		super(developer, "Debugger");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		model.setSelected(!model.isSelected());
		return null;
	}

	public ButtonModel getModel()
	{
		return model;
	}
}
