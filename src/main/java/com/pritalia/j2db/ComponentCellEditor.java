package com.pritalia.j2db;

import com.pritalia.j2db.dataui.AbstractScriptLabel;
import com.pritalia.j2db.dataui.ClickableComponent;
import com.pritalia.j2db.dataui.EditableComponent;
import com.pritalia.j2db.ui.IDataRenderer;
import com.pritalia.j2db.util.editlist.EditableList;
import com.pritalia.j2db.util.editlist.IEditListEditor;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

/**
 * Cell editor for an editable list that edits through its cell renderer.
 */
public class ComponentCellEditor extends AbstractCellEditor implements IEditListEditor
{

	private ListCellRenderer renderer = null;

	public ComponentCellEditor(ListCellRenderer comp)
	{
		renderer = comp;
	}

	public Object getCellEditorValue()
	{
		if (renderer instanceof EditableComponent) ((EditableComponent)renderer).stopUIEditing(true);
		return null;
	}

	public boolean stopCellEditing()
	{
		if (renderer instanceof IDataRenderer && !((IDataRenderer)renderer).stopUIEditing(true))
		{
			return false;
		}
		fireEditingStopped();
		return true;
	}

	public boolean isCellEditable(EventObject anEvent)
	{
		if (anEvent instanceof MouseEvent)
		{
			if (((Component)anEvent.getSource()) instanceof EditableList)
			{
				EditableList source = (EditableList)((Component)anEvent.getSource());
				Point p = ((MouseEvent)anEvent).getPoint();
				int ix = source.locationToIndex(p);

				Component comp = getListCellEditorComponent((EditableList)anEvent.getSource(), source.getModel().getElementAt(source.getSelectedIndex()),
					true, ix);

				comp.setBounds(((EditableList)anEvent.getSource()).getCellBounds(ix, ix));
				source.add(comp);
				comp.doLayout();

				// click point in the editor component's coordinates
				Point p2 = SwingUtilities.convertPoint(source, p, comp);

				// get component the user clicked on
				Component c = SwingUtilities.getDeepestComponentAt(comp, p2.x, p2.y);
				source.remove(comp);

				// the click is on a disabled component,return false
				if (c != null && c.isEnabled() == false)
				{
					return false;
				}

				if (c instanceof ClickableComponent)
				{
					// the click is on a clickable component
					return true;
				}
				if (c instanceof AbstractScriptLabel && ((AbstractScriptLabel)c).getActionHandler() != null)
				{
					// the click is on a label with an action handler
					return true;
				}

				if (c == null || (c != null && (c == comp || (c instanceof JPanel) || (c instanceof JLabel))))
				{
					// the click is on empty space, a panel or a plain label,require a double click
					return ((MouseEvent)anEvent).getClickCount() >= 2;
				}
			}
		}
		return true;
	}

	/**
	 * @see com.pritalia.j2db.util.editlist.IEditListEditor#getListCellEditorComponent(com.pritalia.j2db.util.editlist.EditableList, java.lang.Object, boolean,
	 *      int)
	 */
	public Component getListCellEditorComponent(EditableList list, Object value, boolean isSelected, int index)
	{
		return renderer.getListCellRendererComponent(list, value, index, isSelected, true);
	}

}
