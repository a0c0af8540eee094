package com.pritalia.j2db.dataui;

import com.pritalia.j2db.FormController;
import com.pritalia.j2db.scripting.JSEvent;
import com.pritalia.j2db.scripting.JSEventType;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.TableColumn;

/**
 * The mouse listener of a table view's header: a click on a column sorts on it, ascending, or the other way when it was the column sorted
 * last. The sort runs after the double-click interval, so that a double click sorts once.
 */
public class ColumnHeaderSupport extends MouseAdapter
{
	final JTable table;
	FormController formController;
	boolean sortAscending = true;
	Timer timer;
	private TableColumn lastSorted;

	public ColumnHeaderSupport(JTable table)
	{
		this.table = table;
	}

	public void setFormController(FormController formController)
	{
		this.formController = formController;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1) return;
		int index = table.getTableHeader().columnAtPoint(e.getPoint());
		if (index < 0) return;
		TableColumn column = table.getColumnModel().getColumn(index);
		sortAscending = column != lastSorted || !sortAscending;
		lastSorted = column;
		if (timer != null) timer.stop();
		Object interval = java.awt.Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
		timer = new Timer(interval instanceof Integer ? ((Integer)interval).intValue() : 200, new SortColumnAction(this, column, e));
		timer.setRepeats(false);
		timer.start();
	}

	/**
	 * The event a header's action method gets.
	 */
	JSEvent createScriptEvent(MouseEvent e, JSEventType type, String elementName)
	{
		JSEvent event = new JSEvent();
		event.setType(type);
		event.setElementName(elementName);
		event.setModifiers(e.getModifiers());
		event.setLocation(e.getPoint());
		if (formController != null) event.setFormName(formController.getName());
		return event;
	}
}
