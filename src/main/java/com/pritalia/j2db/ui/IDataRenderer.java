package com.pritalia.j2db.ui;

import com.pritalia.j2db.dataui.EditableComponent;

import java.awt.Point;

import javax.swing.ListCellRenderer;

/**
 * Draws the records of a part of a form (in a list view: a row a record) with the part's data-bound controls; the same kind of renderer
 * edits a row, and stopping its editing commits the controls' values to the row's record.
 */
public interface IDataRenderer extends ListCellRenderer, EditableComponent
{
	/**
	 * Where the renderer lies on its form (renderers are ordered by it, RendererLocationComparator).
	 */
	public Point getLocation();
}
