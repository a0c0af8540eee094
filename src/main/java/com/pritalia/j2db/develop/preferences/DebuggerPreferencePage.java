package com.pritalia.j2db.develop.preferences;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.preference.PreferencePanel;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;

/**
 * The debugger's page: whether scripts run in the debugger.
 */
public class DebuggerPreferencePage extends PreferencePanel
{
	private final J2DBDeveloper developer;
	private final JCheckBox enabled = new JCheckBox("Debugger");

	public DebuggerPreferencePage(J2DBDeveloper developer)
	{
		this.developer = developer;
		setName("Debugger");
		setLayout(new FlowLayout(FlowLayout.LEFT));
		enabled.setSelected(developer.isDebuggerEnabled());
		add(enabled);
	}

	@Override
	public void handleOK()
	{
		if (enabled.isSelected() != developer.isDebuggerEnabled()) developer.getCmdManager().executeRegisteredAction(DEBUGGER_ACTION);
	}

	/** The debugger action is registered under a hidden key; its command is found by its type instead. */
	private static final String DEBUGGER_ACTION = "";
}
