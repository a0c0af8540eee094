package com.pritalia.j2db.cmd;

import com.pritalia.j2db.IApplication;

import java.awt.event.ActionEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.undo.UndoableEdit;

/**
 * Base of the client commands: an action with name, text, mnemonic, icon and key stroke; performing it hands the
 * command to the application's command manager, which calls doIt.
 */
public abstract class AbstractCmd extends AbstractAction implements ICmd
{
	protected final IApplication application;
	private final String name;
	private String commandText;

	public AbstractCmd(IApplication application, String name, String text, String actionCommand, char mnemonic, Icon icon)
	{
		super(text, icon);
		this.application = application;
		this.name = name;
		putValue(ACTION_COMMAND_KEY, actionCommand);
		putValue(MNEMONIC_KEY, Integer.valueOf(mnemonic));
	}

	public void setKeyStroke(KeyStroke keyStroke)
	{
		putValue(ACCELERATOR_KEY, keyStroke);
	}

	public void setCommandText(String commandText)
	{
		this.commandText = commandText;
	}

	public void actionPerformed(ActionEvent e)
	{
		ICmdManager cmdManager = application.getCmdManager();
		if (cmdManager != null)
		{
			cmdManager.executeCmd(this, e);
		}
		else
		{
			doIt(e);
		}
	}

	public abstract UndoableEdit doIt(EventObject e);
}
