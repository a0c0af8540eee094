package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.ui.IScriptBaseMethods;
import com.pritalia.j2db.ui.ISupportCachedLocationAndSize;

import java.awt.Component;

import javax.swing.JTable;

/**
 * A table view's column for one data provider, made from the control that edits it: the column is in the table while that control is
 * visible, and takes the control's width.
 */
public class CachedColumn extends CellAdapter implements IScriptBaseMethods
{
	private final String dataProviderID;
	private final Component component;
	private final JTable table;
	int cachedWidth;
	int cachedX;

	public CachedColumn(JTable table, int modelIndex, String dataProviderID, Component component)
	{
		super(modelIndex, component, null);
		this.table = table;
		this.dataProviderID = dataProviderID;
		this.component = component;
		setIdentifier(dataProviderID);
		setHeaderValue(dataProviderID);
		component.addComponentListener(new ColumnVisibilityListener(this, table, modelIndex));
		if (component instanceof ISupportCachedLocationAndSize)
		{
			// the control's bounds on the form, kept while the table shows it in a cell
			component.addComponentListener(new CachedBoundsListener(this));
			cachedWidth = ((ISupportCachedLocationAndSize)component).getCachedSize().width;
			cachedX = ((ISupportCachedLocationAndSize)component).getCachedLocation().x;
		}
		updateBounds();
	}

	public String getDataProviderID()
	{
		return dataProviderID;
	}

	public Component getComponent()
	{
		return component;
	}

	/**
	 * The control that edits the column's cells (what scripts size and move for the column).
	 */
	public Object getPrimaryMethods()
	{
		return getEditor();
	}

	/**
	 * The control that renders the column's cells, or null.
	 */
	public Object getSecondaryMethods()
	{
		return getRenderer();
	}

	public void js_setSize(int width, int height)
	{
		setPreferredWidth(width);
		setWidth(width);
	}

	/**
	 * Moves the column to the index x of the table's columns.
	 */
	public void js_setLocation(int x, int y)
	{
		int from = table.getColumnModel().getColumnIndex(getIdentifier());
		int to = Math.max(0, Math.min(x, table.getColumnCount() - 1));
		if (from != to) table.getColumnModel().moveColumn(from, to);
	}

	public int js_getWidth()
	{
		return getWidth();
	}

	/**
	 * The column takes the width of its control on the form.
	 */
	void updateBounds()
	{
		int width = component instanceof ISupportCachedLocationAndSize ? ((ISupportCachedLocationAndSize)component).getCachedSize().width
			: component.getWidth();
		if (width > 0) setPreferredWidth(width);
	}
}
