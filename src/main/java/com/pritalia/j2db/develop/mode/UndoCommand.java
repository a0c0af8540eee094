package com.pritalia.j2db.develop.mode;

import com.pritalia.j2db.cmd.ICmd;
import com.pritalia.j2db.develop.fig.Fig;

import java.awt.event.ActionEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

/**
 * The command of a move or resize that is done already: executing it hands the command manager an edit that puts the
 * figs back in the states they had before (undo) and in the states they have now (redo).
 */
public class UndoCommand extends AbstractAction implements ICmd
{
	private final Map before;

	public UndoCommand(HashMap initialStates)
	{
		before = initialStates == null ? new HashMap() : initialStates;
	}

	public UndoableEdit doIt(EventObject e)
	{
		final Map after = new HashMap();
		for (Iterator it = before.keySet().iterator(); it.hasNext();)
		{
			Fig fig = (Fig)it.next();
			after.put(fig, fig.saveState());
		}
		return new AbstractUndoableEdit()
		{
			@Override
			public void undo()
			{
				super.undo();
				restore(before);
			}

			@Override
			public void redo()
			{
				super.redo();
				restore(after);
			}
		};
	}

	private static void restore(Map states)
	{
		for (Iterator it = states.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			((Fig)entry.getKey()).restoreState(entry.getValue());
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		doIt(e);
	}
}
