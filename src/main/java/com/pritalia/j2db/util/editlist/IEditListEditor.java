package com.pritalia.j2db.util.editlist;

import java.awt.Component;

import javax.swing.CellEditor;

/**
 * The editor of the cells of an editable list: it gives the component that edits a cell.
 */
public interface IEditListEditor extends CellEditor
{
	public Component getListCellEditorComponent(EditableList list, Object value, boolean isSelected, int index);
}
