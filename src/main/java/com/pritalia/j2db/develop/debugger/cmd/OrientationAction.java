package com.pritalia.j2db.develop.debugger.cmd;

import com.pritalia.j2db.develop.debugger.DebuggerContext;

import java.awt.event.ActionEvent;

import javax.swing.JSplitPane;

/**
 * Turns the split between the tree and the list: side by side or one above the other. The divider's place in the
 * orientation left is kept in the settings first.
 */
public class OrientationAction extends AbstractDebuggerAction
{
	private final JSplitPane splitPane;

	public OrientationAction(DebuggerContext context, JSplitPane splitPane)
	{
		super(context, null, "Orientation");
		this.splitPane = splitPane;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (getView() != null && context.getSettings() != null) getView().saveSplitSettings(context.getSettings());
		splitPane.setOrientation(splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setDividerLocation(0.5D);
	}
}
