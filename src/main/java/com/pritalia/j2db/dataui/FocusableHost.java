package com.pritalia.j2db.dataui;

import com.pritalia.j2db.dataprocessing.IDisplayData;
import com.pritalia.j2db.dataprocessing.IEditListener;
import com.pritalia.j2db.dataprocessing.IValueList;
import com.pritalia.j2db.util.ComboModelListModelWrapper;
import com.pritalia.j2db.util.editlist.EditableList;

import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.Document;

/**
 * A scrolled list of check boxes, a row a value of a value list, checked when the record's value holds the row's real value; a click on a
 * row's check box checks or unchecks it, and the checked rows' real values (a line each) go to the record. The focus it is given goes to
 * its list, as it does again when a check box was clicked.
 */
@SuppressWarnings("serial")
public class FocusableHost extends JScrollPane implements IDisplayData, ListDataListener, CellEditorListener
{
	private final ComboModelListModelWrapper model;
	private final EditableList list;
	private AbstractButton rendererButton;
	private AbstractButton editorButton;
	private final Insets margin = new Insets(0, 2, 0, 2);
	private final int horizontalAlignment = SwingConstants.LEADING;
	private DataEditListener editListener;
	private String dataProviderID;
	private boolean valueValid = true;
	private boolean readOnly;

	public FocusableHost(IValueList valueList)
	{
		model = new ComboModelListModelWrapper(valueList);
		list = new EditableList(model);
		ComboListCellRenderer renderer = new ComboListCellRenderer(this);
		list.setCellRenderer(renderer);
		list.setCellEditor(renderer);
		renderer.addCellEditorListener(this);
		model.addListDataListener(this);
		setViewportView(list);
	}

	@Override
	public void requestFocus()
	{
		SwingUtilities.invokeLater(new DeferredFocusRequest(this));
	}

	static Component getFocusComponent(FocusableHost host)
	{
		return host.list;
	}

	static Component _access$000(FocusableHost host)
	{
		return host.list;
	}

	static AbstractButton _access$100(FocusableHost host)
	{
		return host.rendererButton;
	}

	static AbstractButton _access$102(FocusableHost host, AbstractButton button)
	{
		return host.rendererButton = button;
	}

	static Insets _access$200(FocusableHost host)
	{
		return host.margin;
	}

	static int _access$300(FocusableHost host)
	{
		return host.horizontalAlignment;
	}

	static AbstractButton _access$400(FocusableHost host)
	{
		return host.editorButton;
	}

	static AbstractButton _access$402(FocusableHost host, AbstractButton button)
	{
		return host.editorButton = button;
	}

	public EditableList getList()
	{
		return list;
	}

	/**
	 * A check box was clicked: the focus goes back to the list once the click is handled.
	 */
	public void editingStopped(ChangeEvent e)
	{
		SwingUtilities.invokeLater(new ComboEditorFocusTask(this));
	}

	public void editingCanceled(ChangeEvent e)
	{
		SwingUtilities.invokeLater(new ComboEditorFocusTask(this));
	}

	/**
	 * A row was checked or unchecked: the value goes to the record.
	 */
	public void contentsChanged(ListDataEvent e)
	{
		if (editListener != null && !readOnly) editListener.forceCommit();
	}

	public void intervalAdded(ListDataEvent e)
	{
		list.repaint();
	}

	public void intervalRemoved(ListDataEvent e)
	{
		list.repaint();
	}

	public String getDataProviderID()
	{
		return dataProviderID;
	}

	public void setDataProviderID(String dataProviderID)
	{
		this.dataProviderID = dataProviderID;
	}

	public Object getValueObject()
	{
		StringBuilder value = new StringBuilder();
		for (Object realValue : model.getSelectedRealValues())
		{
			value.append(value.length() == 0 ? "" : "\n").append(realValue);
		}
		return value.length() == 0 ? null : value.toString();
	}

	public void setValueObject(Object value)
	{
		List<String> values = value == null ? new ArrayList<String>() : Arrays.asList(value.toString().split("\n"));
		model.setSelectedRealValues(values);
		list.repaint();
	}

	public boolean needEditListner()
	{
		return true;
	}

	public void addEditListener(IEditListener listener)
	{
		if (editListener == null) editListener = new DataEditListener(this);
		editListener.setEditListener(listener);
	}

	public Document getDocument()
	{
		return null;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * A read-only list takes no clicks on its check boxes.
	 */
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
		list.setEnabled(!readOnly);
	}

	public boolean isValueValid()
	{
		return valueValid;
	}

	public void setValueValid(boolean valid, Object oldValue)
	{
		valueValid = valid;
		repaint();
	}

	public String getFormat()
	{
		return null;
	}

	public void notifyLastNewValueWasChange(Object oldValue, Object newValue)
	{
		setValueValid(true, oldValue);
	}

	/**
	 * A check box being clicked finishes first.
	 */
	public boolean stopUIEditing(boolean looseFocus)
	{
		return !list.isEditing() || list.getCellEditor().stopCellEditing();
	}
}
