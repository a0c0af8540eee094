package com.pritalia.j2db.develop.property;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import org.junit.Test;

public class DimensionEditorTest
{
	@Test
	public void typedSizeBecomesTheValue()
	{
		DimensionEditor editor = new DimensionEditor();
		editor.setValue(new Dimension(10, 20));
		assertEquals("10,20", editor.getText());

		// the user edits the text in the property sheet; a bad number counts as 0
		editor.setText("30,40");
		assertEquals(new Dimension(30, 40), editor.getValue());
		editor.setText("30,x");
		assertEquals(new Dimension(30, 0), editor.getValue());
	}
}
