/*
 * Checks the property table that follows the designer's selection, and two of its cell editors.
 * The first test stubs the developer, selects a label figure, edits its location through the
 * registered point editor and sorts the rows by clicking the name header. The second builds a cell
 * editor over a property editor that has tags and expects a combo box whose choice becomes the
 * cell value.
 */
package com.pritalia.j2db.develop.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.develop.Editor;
import com.pritalia.j2db.develop.IDeveloper;
import com.pritalia.j2db.develop.fig.FigComponent;
import com.pritalia.j2db.persistence.GraphicalComponent;
import com.pritalia.j2db.util.UUID;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyEditorSupport;
import java.lang.reflect.Proxy;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.Test;

public class PropertiesViewTest
{
	@Test
	public void selectedElementsLocationIsEditedWithTheRegisteredPointEditor()
	{
		// as the developer's start registers it, and shows the view for the designer's selection
		SpecialPropertyEditorManager.registerEditor(Point.class, PointEditor.class);
		// Methods returning int must get a value, since a proxy returning null for a primitive
		// return type throws a NullPointerException; all other methods return null.
		IDeveloper developer = (IDeveloper)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IDeveloper.class },
			(proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0) : null);
		Editor editor = new Editor(developer);
		PropertiesView view = new PropertiesView(developer);
		// The view learns of selections only through this listener, so it is added before anything
		// is selected.
		editor.getSelectionSet().addSelectionListener(view);

		GraphicalComponent label = new GraphicalComponent(null, 1, UUID.randomUUID());
		label.setLocation(new Point(10, 20));
		// The figure's bounds start at 10,20, the label's location.
		editor.getSelectionSet().select(new FigComponent(editor, label, 10, 20, 80, 20));

		JTable table = (JTable)((JScrollPane)view.getComponent(0)).getViewport().getView();
		int row = rowOf(table, "location");
		// read-only properties are not shown
		assertEquals(-1, indexOf(table, "onActionMethodID"));
		// Column 1 holds the value itself, a Point, not its text.
		assertEquals(new Point(10, 20), table.getValueAt(row, 1));

		assertTrue(table.editCellAt(row, 1));
		((PointEditor)table.getEditorComponent()).setText("30,40");
		// Stopping the edit commits the text, so "30,40" becomes Point(30, 40) on the label.
		table.getCellEditor().stopCellEditing();
		assertEquals(new Point(30, 40), label.getLocation());

		// a click on the name header sorts by name, a second click the other way
		JTableHeader header = table.getTableHeader();
		Rectangle nameHeader = header.getHeaderRect(0);
		for (int clicks = 1; clicks <= 2; clicks++)
		{
			// A synthetic click two pixels inside the name header's rectangle.
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, nameHeader.x + 2, nameHeader.y + 2, 1, false));
			for (int i = 1; i < table.getRowCount(); i++)
			{
				// Adjacent names must rise strictly after the first click and fall strictly after
				// the second; two equal names would fail either way.
				int order = ((String)table.getValueAt(i - 1, 0)).compareTo((String)table.getValueAt(i, 0));
				assertTrue(clicks == 1 ? order < 0 : order > 0);
			}
		}
	}

	@Test
	public void editorWithTagsIsEditedInAComboBox()
	{
		PropertyEditorSupport tagged = new PropertyEditorSupport()
		{
			@Override
			public String[] getTags()
			{
				return new String[] { "left", "right" };
			}
		};
		CustomPropertyEditor cellEditor = new CustomPropertyEditor(null, tagged);
		ComboBoxEditor combo = (ComboBoxEditor)cellEditor.getTableCellEditorComponent(new JTable(1, 1), "left", true, 0, 0);
		assertEquals("left", combo.getSelectedItem());
		combo.setSelectedIndex(1);
		assertEquals("right", cellEditor.getCellEditorValue());
	}

	private static int rowOf(JTable table, String name)
	{
		int row = indexOf(table, name);
		if (row < 0) throw new AssertionError(name + " not shown");
		return row;
	}

	/**
	 * Returns the first row whose name column equals name, or -1; rowOf turns -1 into an
	 * AssertionError naming the property.
	 */
	private static int indexOf(JTable table, String name)
	{
		for (int row = 0; row < table.getRowCount(); row++)
		{
			if (name.equals(table.getValueAt(row, 0))) return row;
		}
		return -1;
	}
}
