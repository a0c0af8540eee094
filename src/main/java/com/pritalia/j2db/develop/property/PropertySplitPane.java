package com.pritalia.j2db.develop.property;

import javax.swing.JSplitPane;

/**
 * The developer's main split pane: the forms on the left, the property view on the right; with no right side the
 * forms take the whole width.
 */
public class PropertySplitPane extends JSplitPane
{
	public PropertySplitPane(int orientation)
	{
		super(orientation);
		setResizeWeight(1);
	}
}
