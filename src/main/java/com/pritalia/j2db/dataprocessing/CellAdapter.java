package com.pritalia.j2db.dataprocessing;

import java.awt.Component;

import javax.swing.table.TableColumn;

/**
 * A table column whose cells a form's controls edit and render: the controls keep the size and location the form gave them.
 */
public class CellAdapter extends TableColumn
{
	private final Component editor;
	private final Component renderer;

	public CellAdapter(int modelIndex, Component editor, Component renderer)
	{
		super(modelIndex);
		this.editor = editor;
		this.renderer = renderer;
	}

	public Component getEditor()
	{
		return editor;
	}

	public Component getRenderer()
	{
		return renderer;
	}
}
