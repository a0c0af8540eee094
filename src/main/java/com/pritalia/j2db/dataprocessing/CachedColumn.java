package com.pritalia.j2db.dataprocessing;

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
		cachedWidth = component.getWidth();
		cachedX = component.getX();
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
	 * The column takes the width of its control.
	 */
	void updateBounds()
	{
		if (component.getWidth() > 0) setPreferredWidth(component.getWidth());
	}
}
