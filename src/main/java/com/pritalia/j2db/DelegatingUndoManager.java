/*
 * Undo manager that can forward recorded edits and discard requests to another manager, and can
 * ignore incoming edits while suspended; with no delegate, or itself set as delegate, it records
 * and discards in its own history.
 */
package com.pritalia.j2db;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

public class DelegatingUndoManager extends UndoManager
{
	private UndoManager delegate;

	private boolean suspended;

	public DelegatingUndoManager()
	{
	}

	public void setDelegate(UndoManager manager)
	{
		delegate = manager;
	}

	@Override
	public void undoableEditHappened(UndoableEditEvent e)
	{
		// ignore edits while suspended
		if (suspended) return;

		// Comparing with this stops a manager set as its own delegate from forwarding to itself
		// without end.
		if (delegate == null || delegate == this)
		{
			super.undoableEditHappened(e);
		}
		else
		{
			delegate.undoableEditHappened(e);
		}
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	@Override
	public synchronized void discardAllEdits()
	{
		if (delegate == null || delegate == this)
		{
			super.discardAllEdits();
		}
		else
		{
			delegate.discardAllEdits();
		}
	}
}
