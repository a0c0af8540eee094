/*
 * Registers the point and border editors, then checks the point editor's "x,y" text form, where a
 * bad number counts as 0 so "7,x" gives (7, 0). LineBorder finds the editor registered for the
 * Border interface, which shows a line border as "line", turns "lowered" into a bevel border and
 * "none" into null.
 */
package com.pritalia.j2db.develop.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.beans.PropertyEditor;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.junit.Test;

public class SpecialPropertyEditorManagerTest
{
	@Test
	public void registeredEditorsEditPointsAndBorders()
	{
		// as the developer's start registers them
		SpecialPropertyEditorManager.registerEditor(Border.class, BorderEditor.class);
		SpecialPropertyEditorManager.registerEditor(Point.class, PointEditor.class);

		PropertyEditor pointEditor = SpecialPropertyEditorManager.findEditor(Point.class);
		pointEditor.setValue(new Point(3, 4));
		assertEquals("3,4", pointEditor.getAsText());
		((PointEditor)pointEditor).setText("7,x");
		assertEquals(new Point(7, 0), pointEditor.getValue());

		// a border's class finds the editor registered for the interface it implements
		PropertyEditor borderEditor = SpecialPropertyEditorManager.findEditor(LineBorder.class);
		borderEditor.setValue(BorderFactory.createLineBorder(Color.red));
		assertEquals("line", borderEditor.getAsText());
		borderEditor.setAsText("lowered");
		assertTrue(borderEditor.getValue() instanceof javax.swing.border.BevelBorder);
		borderEditor.setAsText("none");
		assertNull(borderEditor.getValue());
	}
}
