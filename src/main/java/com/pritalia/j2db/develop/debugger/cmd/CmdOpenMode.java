package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.ModeManager;
import com.pritalia.j2db.develop.debugger.DebuggerContext;
import com.pritalia.j2db.util.IProvideButtonModel;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

/**
 * Turns the design mode on or off (the mode manager goes to design mode, or back to browsing): the list menu's item.
 * Its button model follows the mode manager's mode; the debugger's design actions are enabled in design mode.
 */
public class CmdOpenMode extends AbstractDebuggerAction implements IProvideButtonModel, PropertyChangeListener
{
	private final ButtonModel model = new JToggleButton.ToggleButtonModel();

	public CmdOpenMode(DebuggerContext context)
	{
		super(context, null, "Design mode");
		ModeManager modeManager = context.getModeManager();
		if (modeManager != null)
		{
			model.setSelected(modeManager.getMode() == ModeManager.DESIGN_MODE);
			modeManager.addPropertyChangeListener(this);
		}
	}

	public ButtonModel getModel()
	{
		return model;
	}

	public void actionPerformed(ActionEvent e)
	{
		ModeManager modeManager = context.getModeManager();
		if (modeManager == null) return;
		modeManager.setMode(modeManager.getMode() == ModeManager.DESIGN_MODE ? ModeManager.EDIT_MODE : ModeManager.DESIGN_MODE);
	}

	public void propertyChange(PropertyChangeEvent e)
	{
		model.setSelected(context.getModeManager().getMode() == ModeManager.DESIGN_MODE);
	}
}
