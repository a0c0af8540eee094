/*
 * Keeps a property value in a scrolling text area. The area, not the stored value, is what
 * getValue and getAsText return, so edits typed into the custom editor are the value.
 */
package com.pritalia.j2db.property;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyEditorSupport;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits a text of several lines in a text area (shown in the property editor dialog).
 */
public class TextEditor extends PropertyEditorSupport
{
	private final JTextArea textArea = new JTextArea();
	private final JScrollPane scrollPane = new JScrollPane(textArea);

	public TextEditor()
	{
		scrollPane.setPreferredSize(new Dimension(400, 250));
	}

	@Override
	public void setValue(Object value)
	{
		super.setValue(value);
		// A null value shows as an empty area, so getValue then returns "" rather than null.
		textArea.setText(value == null ? "" : value.toString());
	}

	@Override
	public Object getValue()
	{
		return textArea.getText();
	}

	@Override
	public String getAsText()
	{
		return textArea.getText();
	}

	@Override
	public void setAsText(String text)
	{
		// Goes through setValue so the text area and the base class value both change.
		setValue(text);
	}

	@Override
	public boolean supportsCustomEditor()
	{
		return true;
	}

	@Override
	public Component getCustomEditor()
	{
		return scrollPane;
	}
}
