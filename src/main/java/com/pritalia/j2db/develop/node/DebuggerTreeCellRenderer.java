package com.pritalia.j2db.develop.node;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * Shows a node of the debugger's tree: its icon and name, its tooltip; the node whose form or solution changed last is
 * shown in bold.
 */
public class DebuggerTreeCellRenderer extends DefaultTreeCellRenderer
{
	private TreeNode changedNode;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		JLabel label = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		Object userObject = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)value).getUserObject() : null;
		if (userObject instanceof DebuggerNode)
		{
			DebuggerNode node = (DebuggerNode)userObject;
			if (node.getIcon() != null) label.setIcon(node.getIcon());
			label.setToolTipText(node.getToolTip());
		}
		Font font = tree.getFont();
		if (font != null) label.setFont(value == changedNode ? font.deriveFont(Font.BOLD) : font);
		return label;
	}

	/**
	 * Marks the node as the one changed last (null: none).
	 * 
	 * @return the node marked before, whose image changes back, or null
	 */
	public TreeNode updateNodeImage(TreeNode node)
	{
		TreeNode previous = changedNode;
		changedNode = node;
		return previous == node ? null : previous;
	}
}
