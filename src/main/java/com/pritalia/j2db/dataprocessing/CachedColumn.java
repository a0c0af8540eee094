package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.ui.ISupportCachedLocationAndSize;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * A table view's column for one data provider, made from the control that edits it: the column is in the table while that control is
 * visible, and takes the control's width.
 */
public class CachedColumn extends TableColumn
{
	private final String dataProviderID;
	private final Component component;
	int cachedWidth;
	int cachedX;

	public CachedColumn(JTable table, int modelIndex, String dataProviderID, Component component)
	{
		super(modelIndex);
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
	 * The column takes the width of its control on the form.
	 */
	void updateBounds()
	{
		int width = component instanceof ISupportCachedLocationAndSize ? ((ISupportCachedLocationAndSize)component).getCachedSize().width
			: component.getWidth();
		if (width > 0) setPreferredWidth(width);
	}
}
