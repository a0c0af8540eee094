package com.pritalia.j2db.util.editlist;

import com.pritalia.j2db.util.ComboModelListModelWrapper;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

/**
 * A list whose cells an editor edits, as a table's: a click on a cell puts the editor's component over it and hands it the click; when
 * the editor stops, its value goes to the list's model (a model of check boxes takes it as the row's selection).
 */
public class EditableList extends JList implements CellEditorListener
{
	private IEditListEditor cellEditor;
	private Component editorComponent;
	private int editingIndex = -1;

	public EditableList(ListModel model)
	{
		super(model);
		MouseAdapter clicks = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				int index = locationToIndex(e.getPoint());
				if (!SwingUtilities.isLeftMouseButton(e) || index < 0 || !getCellBounds(index, index).contains(e.getPoint())) return;
				// as a table: the editing row stops first, then the editor decides whether the click edits
				if (isEditing() && !cellEditor.stopCellEditing()) return;
				if (cellEditor != null && cellEditor.isCellEditable(e) && editCellAt(index)) repost(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (isEditing()) repost(e);
			}
		};
		addMouseListener(clicks);
	}

	/**
	 * Hands the click to the editor's component under it (a field of an editor made of several).
	 */
	private void repost(MouseEvent e)
	{
		Point p = SwingUtilities.convertPoint(this, e.getPoint(), editorComponent);
		Component target = SwingUtilities.getDeepestComponentAt(editorComponent, p.x, p.y);
		if (target == null) target = editorComponent;
		target.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, target));
	}

	public void setCellEditor(IEditListEditor editor)
	{
		if (isEditing()) removeEditor();
		cellEditor = editor;
	}

	public IEditListEditor getCellEditor()
	{
		return cellEditor;
	}

	public boolean isEditing()
	{
		return editorComponent != null;
	}

	public int getEditingIndex()
	{
		return editingIndex;
	}

	/**
	 * Puts the editor's component over the cell; false without an editor.
	 */
	public boolean editCellAt(int index)
	{
		if (cellEditor == null || index < 0 || index >= getModel().getSize()) return false;
		if (isEditing() && !cellEditor.stopCellEditing()) return false;
		editorComponent = cellEditor.getListCellEditorComponent(this, getModel().getElementAt(index), isSelectedIndex(index), index);
		editorComponent.setBounds(getCellBounds(index, index));
		add(editorComponent);
		editorComponent.validate();
		editingIndex = index;
		cellEditor.addCellEditorListener(this);
		repaint();
		return true;
	}

	public void removeEditor()
	{
		if (cellEditor != null) cellEditor.removeCellEditorListener(this);
		if (editorComponent != null) remove(editorComponent);
		editorComponent = null;
		editingIndex = -1;
		repaint();
	}

	public void editingStopped(ChangeEvent e)
	{
		int index = editingIndex;
		Object value = cellEditor.getCellEditorValue();
		removeEditor();
		if (getModel() instanceof ComboModelListModelWrapper)
		{
			((ComboModelListModelWrapper)getModel()).setRowSelected(index, Boolean.TRUE.equals(value));
		}
	}

	public void editingCanceled(ChangeEvent e)
	{
		removeEditor();
	}
}
