package com.pritalia.j2db;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * The undo manager of a form; a form shown inside another form hands its edits to the undo manager of the outer one.
 */
public class FormUndoManager extends UndoManager
{
	private FormUndoManager parent;

	public void setParentUndoManager(FormUndoManager parent)
	{
		this.parent = parent;
	}

	@Override
	public synchronized boolean addEdit(UndoableEdit edit)
	{
		if (parent != null) return parent.addEdit(edit);
		return super.addEdit(edit);
	}
}
