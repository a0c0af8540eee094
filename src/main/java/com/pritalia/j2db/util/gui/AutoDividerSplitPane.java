/*
 * Split pane with no border whose divider proportion can be set before the pane is displayable. A
 * proportion set while the pane is not displayable is kept in savedLocation. It is applied again
 * on the first getDividerLocation call after the pane becomes displayable.
 */
package com.pritalia.j2db.util.gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

/**
 * A JSplitPane with some changes.
 */
public class AutoDividerSplitPane extends JSplitPane
{
	/**
	 * -1 means nothing is saved. It cannot clash with a real proportion, because JSplitPane
	 * rejects proportions outside 0 to 1.
	 */
	private double savedLocation = -1;

	public AutoDividerSplitPane()
	{
		initialize();
	}

	public AutoDividerSplitPane(int newOrientation)
	{
		super(newOrientation);
		initialize();
	}

	public AutoDividerSplitPane(int newOrientation, boolean newContinuousLayout)
	{
		super(newOrientation, newContinuousLayout);
		initialize();
	}

	public AutoDividerSplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent)
	{
		super(newOrientation, newLeftComponent, newRightComponent);
		initialize();
	}

	public AutoDividerSplitPane(int newOrientation, boolean newContinuousLayout, Component newLeftComponent, Component newRightComponent)
	{
		super(newOrientation, newContinuousLayout, newLeftComponent, newRightComponent);
		initialize();
	}

	private void initialize()
	{
		setBorder(BorderFactory.createEmptyBorder());
		// A resize weight of 1 gives all extra space from resizing to the left or top component.
		setResizeWeight(1);
		setActionMap(null);
	}

	@Override
	public void setDividerLocation(double proportionalLocation)
	{
		super.setDividerLocation(proportionalLocation);
		// Only a proportion set while the pane is not displayable is remembered; later calls on a
		// displayable pane apply directly.
		if (!isDisplayable()) savedLocation = proportionalLocation;
	}

	@Override
	public int getDividerLocation()
	{
		// The saved proportion is applied once and then cleared, so later calls return the live
		// location.
		if (savedLocation != -1 && isDisplayable())
		{
			super.setDividerLocation(savedLocation);
			savedLocation = -1;
		}
		return super.getDividerLocation();
	}
}
