package com.pritalia.j2db.dataui;

import com.pritalia.j2db.dataprocessing.IDisplayData;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Runs a control's commands (action, double click, right click): each is handed, by its name, to the command handler of the form that shows the
 * control, after the control's value went to its record when asked to save.
 */
public class EventExecutor
{
	private ActionListener commandHandler;
	private String actionCmd;
	private String doubleClickCmd;
	private String rightClickCmd;
	private int modifiers;

	public void setCommandHandler(ActionListener commandHandler)
	{
		this.commandHandler = commandHandler;
	}

	public void setActionCmd(String actionCmd)
	{
		this.actionCmd = actionCmd;
	}

	public void setDoubleClickCmd(String doubleClickCmd)
	{
		this.doubleClickCmd = doubleClickCmd;
	}

	public void setRightClickCmd(String rightClickCmd)
	{
		this.rightClickCmd = rightClickCmd;
	}

	public String getDoubleClickCmd()
	{
		return doubleClickCmd;
	}

	/**
	 * The key modifiers of the event that runs the next command.
	 */
	public void setModifiers(int modifiers)
	{
		this.modifiers = modifiers;
	}

	public int getModifiers()
	{
		return modifiers;
	}

	public void fireActionCommand(boolean saveData, Component display)
	{
		fire(actionCmd, saveData, display, modifiers);
	}

	public void fireDoubleclickCommand(boolean saveData, Component display, int eventModifiers)
	{
		fire(doubleClickCmd, saveData, display, eventModifiers);
	}

	public void fireRightclickCommand(boolean saveData, Component display, int eventModifiers)
	{
		fire(rightClickCmd, saveData, display, eventModifiers);
	}

	/**
	 * Runs the named command with the control as its source; false when the control has none or nothing handles it.
	 */
	public boolean executeCommand(String command, boolean saveData, Component display)
	{
		return fire(command, saveData, display, modifiers);
	}

	private boolean fire(String command, boolean saveData, Component display, int eventModifiers)
	{
		if (command == null || commandHandler == null) return false;
		if (saveData && display instanceof IDisplayData && !((IDisplayData)display).stopUIEditing(false)) return false;
		commandHandler.actionPerformed(new ActionEvent(display, ActionEvent.ACTION_PERFORMED, command, eventModifiers));
		modifiers = 0;
		return true;
	}
}
