package com.pritalia.j2db.cmd;

import java.util.EventObject;

import javax.swing.Action;
import javax.swing.undo.UndoableEdit;

/**
 * A command of the client: an action that the command manager executes, giving back what can be undone.
 */
public interface ICmd extends Action
{
	UndoableEdit doIt(EventObject e);
}
