/*
 * Supplies a combo box list's row components, one for painting and one for editing. Each role uses
 * a single button that is created on first use, stored in the owning FocusableHost through its
 * _access$ accessors, and then reset for each row with the list's font and foreground, the row's
 * selection from the ComboModelListModelWrapper, and the value's text. The editor's value is its
 * selected state as a Boolean, and a click on the editor ends editing through AbstractCellEditor.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.component.ComponentFactory;
import com.pritalia.j2db.util.ComboModelListModelWrapper;
import com.pritalia.j2db.util.editlist.EditableList;
import com.pritalia.j2db.util.editlist.IEditListEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * List cell renderer and listcell editor for the combobox.
 * 
 */
public class ComboListCellRenderer extends AbstractCellEditor implements IEditListEditor, ListCellRenderer, ActionListener
{
	final FocusableHost owner;

	public ComboListCellRenderer(FocusableHost paramFocusableHost)
	{
		this.owner = paramFocusableHost;
	}

	/**
	 * The button is not opaque, so the list's row background shows through, and it takes its
	 * margin and alignment from the host.
	 */
	private void createRendererComponent()
	{
		FocusableHost._access$102(this.owner, new RendererButton(this));
		FocusableHost._access$100(this.owner).setOpaque(false);
		FocusableHost._access$100(this.owner).setMargin(FocusableHost._access$200(this.owner));
		FocusableHost._access$100(this.owner).setHorizontalAlignment(FocusableHost._access$300(this.owner));
	}

	/**
	 * Set up like the renderer, but also registers this object as action listener, so a click on
	 * the editor ends editing.
	 */
	private void createEditorComponent()
	{
		FocusableHost._access$402(this.owner, new EditorButton(this));
		FocusableHost._access$400(this.owner).setOpaque(false);
		FocusableHost._access$400(this.owner).addActionListener(this);
		FocusableHost._access$400(this.owner).setMargin(FocusableHost._access$200(this.owner));
		FocusableHost._access$400(this.owner).setHorizontalAlignment(FocusableHost._access$300(this.owner));
	}

	// begin List Cell Editor

	public Component getListCellEditorComponent(EditableList list, Object value, boolean isSelected, int index)
	{
		// The list model must be a ComboModelListModelWrapper, or this cast throws
		// ClassCastException.
		ComboModelListModelWrapper lm = (ComboModelListModelWrapper)list.getModel();
		if (FocusableHost._access$400(this.owner) == null) createEditorComponent();

		// the component inherits it's text color/bg color/
		// font from list so that it blends in with other rows.
		FocusableHost._access$400(this.owner).setFont(list.getFont());
		// Selection comes from the model's state for row index, not from the isSelected argument.
		FocusableHost._access$400(this.owner).setSelected(lm.isRowSelected(index));
		FocusableHost._access$400(this.owner).setForeground(list.getForeground());
		if (value == null)
		{
			FocusableHost._access$400(this.owner).setText("");
			if (ComponentFactory.alternateFlow)
			{
				FocusableHost._access$400(this.owner).setText(value.toString());
			}
		}
		else
		{
			FocusableHost._access$400(this.owner).setText(value.toString());
		}
		return FocusableHost._access$400(this.owner);
	}

	/**
	 * Reads the editor button, so getListCellEditorComponent must already have created it; the
	 * result is Boolean.TRUE or Boolean.FALSE, whatever the row's text.
	 */
	public Object getCellEditorValue()
	{
		return new Boolean(FocusableHost._access$400(this.owner).isSelected());
	}

	// begin List Cell Renderer

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// Uses the same model cast as the editor; isSelected and cellHasFocus are not used.
		ComboModelListModelWrapper lm = (ComboModelListModelWrapper)list.getModel();
		if (FocusableHost._access$100(this.owner) == null) createRendererComponent();

		// the component inherits it's text color/bg color/
		// font from list so that it blends in with other rows.
		FocusableHost._access$100(this.owner).setFont(list.getFont());
		FocusableHost._access$100(this.owner).setSelected(lm.isRowSelected(index));
		// Unlike the editor, the renderer follows the list's enabled state.
		FocusableHost._access$100(this.owner).setEnabled(list.isEnabled());
		FocusableHost._access$100(this.owner).setForeground(list.getForeground());
		if (value == null)
		{
			FocusableHost._access$100(this.owner).setText("");
			if (ComponentFactory.alternateFlow)
			{
				FocusableHost._access$100(this.owner).setText(value.toString());
			}
		}
		else
		{
			FocusableHost._access$100(this.owner).setText(value.toString());
		}
		return FocusableHost._access$100(this.owner);
	}

	public void actionPerformed(ActionEvent e)
	{
		// a single click on the editor stops editing
		stopCellEditing();
	}

}
