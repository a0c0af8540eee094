package com.pritalia.j2db.util;

import com.pritalia.j2db.util.docvalidator.IdentDocumentValidator;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Edits a name that becomes an identifier: editing starts after the given number of clicks, and a value that is no
 * identifier is not accepted.
 */
public class IdentCellEditor extends DefaultCellEditor
{
	public IdentCellEditor(int clickCountToStart)
	{
		super(new JTextField());
		setClickCountToStart(clickCountToStart);
	}

	@Override
	public boolean stopCellEditing()
	{
		if (!IdentDocumentValidator.isJavaIdentifier((String)getCellEditorValue()))
		{
			getComponent().getToolkit().beep();
			return false;
		}
		return super.stopCellEditing();
	}
}
