/*
 * Split pane holding two form holder panels. It starts with empty labels, so neither side is null
 * before a panel replaces it. Replacing a side keeps the divider where it was. Enabled and
 * read-only state are pushed to both children. Minimum sizes are set and read on the axis the
 * split divides: width for a horizontal split, height for a vertical one.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.util.ReadOnlyComponent;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class ComponentSplitPane extends JSplitPane
{
	private final IApplication application;

	public ComponentSplitPane(IApplication application, int orientation)
	{
		super();
		this.application = application;

		// -3 gives a vertical split, anything else a horizontal one
		setOrientation(orientation == -3 ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
		setLeftComponent(new JLabel(""));
		setRightComponent(new JLabel(""));
	}

	public Component[] getSplitComponents()
	{
		return new Component[] { getLeftComponent(), getRightComponent() };
	}

	public void replaceLeftComponent(FormHolderPanel formHolder)
	{
		// Saves the divider position first so that swapping in the new panel leaves the divider
		// where it was.
		int divloc = getDividerLocation();
		setLeftComponent(formHolder);
		setDividerLocation(divloc);
	}

	public void replaceRightComponent(FormHolderPanel formHolder)
	{
		int divloc = getDividerLocation();
		setRightComponent(formHolder);
		setDividerLocation(divloc);
	}

	/**
	 * @return the readOnly
	 */
	public boolean isReadOnly()
	{
		return readOnly;
	}

	@Override
	/**
	 * Changes the enabled state of the split pane and of both of its components.
	 * @param enabled
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (getLeftComponent() != null)
		{
			getLeftComponent().setEnabled(enabled);
		}
		if (getRightComponent() != null)
		{
			getRightComponent().setEnabled(enabled);
		}
	}

	/**
	 * Holds only the last value passed to setReadOnly2; isReadOnly reports it without querying the
	 * children.
	 */
	private boolean readOnly;

	public void setReadOnly2(boolean readOnly)
	{
		// Only children implementing ReadOnlyComponent are told; others, such as the placeholder
		// labels, are skipped.
		if (getLeftComponent() instanceof ReadOnlyComponent)
		{
			((ReadOnlyComponent)getLeftComponent()).setReadOnly(readOnly);
		}
		if (getRightComponent() instanceof ReadOnlyComponent)
		{
			((ReadOnlyComponent)getRightComponent()).setReadOnly(readOnly);
		}
		this.readOnly = readOnly;
	}

	public void setLeftMinimumSize(int minSize)
	{
		// The defaults describe a vertical split: unbounded width and the minimum as height. A
		// horizontal split swaps them, so minSize 150 gives Dimension(150, Integer.MAX_VALUE).
		// With DebugFlags.enabled, the vertical values are kept even then.
		int leftWidth = Integer.MAX_VALUE;
		int leftHeight = minSize;
		if (orientation == JSplitPane.HORIZONTAL_SPLIT)
		{
			leftWidth = minSize;
			leftHeight = Integer.MAX_VALUE;
			if (DebugFlags.enabled)
			{
				leftWidth = Integer.MAX_VALUE;
				leftHeight = minSize;
			}
		}
		getLeftComponent().setMinimumSize(new Dimension(leftWidth, leftHeight));
	}

	public int getLeftMinimumSize()
	{
		// Reads the minimum on the split's axis, matching what setLeftMinimumSize wrote.
		if (orientation == JSplitPane.HORIZONTAL_SPLIT)
		{
			return getLeftComponent().getMinimumSize().width;
		}
		else
		{
			return getLeftComponent().getMinimumSize().height;
		}
	}

	public void setRightMinimumSize(int minSize)
	{
		// Uses the same axis choice as setLeftMinimumSize, applied to the right component.
		int rightWidth = Integer.MAX_VALUE;
		int rightHeight = minSize;
		if (orientation == JSplitPane.HORIZONTAL_SPLIT)
		{
			rightWidth = minSize;
			rightHeight = Integer.MAX_VALUE;
			if (DebugFlags.enabled)
			{
				rightWidth = Integer.MAX_VALUE;
				rightHeight = minSize;
			}
		}
		getRightComponent().setMinimumSize(new Dimension(rightWidth, rightHeight));
	}

	public int getRightMinimumSize()
	{
		if (orientation == JSplitPane.HORIZONTAL_SPLIT)
		{
			return getRightComponent().getMinimumSize().width;
		}
		else
		{
			return getRightComponent().getMinimumSize().height;
		}
	}
}
