package com.pritalia.j2db.dataui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A panel around a text editor whose whole text can be selected once the events queued now are handled (after the editor took the focus).
 */
public class TextEditorHost extends JPanel
{
	final JTextComponent editorComponent;

	public TextEditorHost(JTextComponent editorComponent)
	{
		super(new BorderLayout());
		this.editorComponent = editorComponent;
		add(editorComponent, BorderLayout.CENTER);
	}

	public void selectAllLater()
	{
		SwingUtilities.invokeLater(new SelectAllTask(this));
	}
}
