package com.pritalia.j2db.cmd;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * The command manager of the client: runs commands, keeps what they did for undo, and holds the actions by id.
 */
public class CommandManager implements ICmdManager
{
	private final UndoManager undoManager = new UndoManager();
	private final Map<String, Action> actions = new HashMap<String, Action>();
	private Component textToolBarComponent;
	private long deadline;

	public void init()
	{
	}

	public void flushCachedItems()
	{
		undoManager.discardAllEdits();
	}

	public void execute(ICmd cmd)
	{
		executeCmd(cmd, null);
	}

	/**
	 * Commands run until the time (in milliseconds from now) is over; after it they are refused (a client the server
	 * did not register works that long).
	 */
	public void setTimeout(int millis)
	{
		deadline = System.currentTimeMillis() + millis;
	}

	public void executeCmd(ICmd cmd, EventObject e)
	{
		if (deadline != 0 && System.currentTimeMillis() > deadline) return;
		UndoableEdit edit = cmd.doIt(e);
		if (edit != null) undoManager.addEdit(edit);
	}

	public void registerAction(String actionId, Action action)
	{
		actions.put(actionId, action);
	}

	public Action getRegisteredAction(String actionId)
	{
		return actions.get(actionId);
	}

	public void executeRegisteredAction(String actionId)
	{
		Action action = actions.get(actionId);
		if (action != null && action.isEnabled()) action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionId));
	}

	public void setTextToolBarComponent(Component component)
	{
		textToolBarComponent = component;
	}
}
