/*
 * Renders debugger nodes in a list with their own name, icon and tooltip in place of the default
 * text, while any other value keeps the default rendering.
 */
package com.pritalia.j2db.develop.node;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Shows a node of the debugger's list: its icon and name, its tooltip.
 */
public class DebuggerNodeCellRenderer extends DefaultListCellRenderer
{
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof DebuggerNode)
		{
			DebuggerNode node = (DebuggerNode)value;
			label.setText(node.getName());
			label.setIcon(node.getIcon());
			String toolTip = node.getToolTip();
			// An empty tooltip becomes null, so the cell shows no tooltip rather than an empty
			// one.
			label.setToolTipText(toolTip != null && toolTip.length() > 0 ? toolTip : null);
		}
		return label;
	}
}
