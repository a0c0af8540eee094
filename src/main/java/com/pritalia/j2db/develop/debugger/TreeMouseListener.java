package com.pritalia.j2db.develop.debugger;

import com.pritalia.j2db.develop.node.DebuggerNode;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The mouse on the debugger's tree and list: the popup trigger selects the node under the mouse and shows the actions
 * on it; a double click on a list node runs the edit action (it puts the node's code in the script).
 */
class TreeMouseListener extends MouseAdapter
{
	private final DebuggerTreeView view;

	/**
	 * @param unused the view's access token, not read
	 */
	TreeMouseListener(DebuggerTreeView view, Object unused)
	{
		this.view = view;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		if (e.isPopupTrigger()) showPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger()) showPopup(e);
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (e.getClickCount() == 2 && e.getSource() == DebuggerTreeView.accessListView(view))
		{
			Action edit = DebuggerTreeView.accessEditAction(view);
			if (edit != null && edit.isEnabled()) edit.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, null));
		}
	}

	private void showPopup(MouseEvent e)
	{
		DebuggerNode node = null;
		JTree tree = DebuggerTreeView.accessTree(view);
		JList list = DebuggerTreeView.accessListView(view);
		if (e.getSource() == tree)
		{
			TreePath path = tree.getPathForLocation(e.getX(), e.getY());
			if (path == null) return;
			tree.setSelectionPath(path);
			DefaultMutableTreeNode selected = DebuggerTreeView.accessSelectedTreeNode(view);
			if (selected != null && selected.getUserObject() instanceof DebuggerNode) node = (DebuggerNode)selected.getUserObject();
		}
		else if (e.getSource() == list)
		{
			int index = list.locationToIndex(e.getPoint());
			if (index < 0) return;
			if (!list.isSelectedIndex(index)) list.setSelectedIndex(index);
			DebuggerNode[] selected = DebuggerTreeView.accessSelectedNodes(view);
			if (selected != null && selected.length > 0) node = selected[0];
		}
		if (node == null) return;
		Action[] actions = view.getNodeActions(node);
		if (actions == null || actions.length == 0) return;
		JPopupMenu popup = new JPopupMenu();
		for (Action action : actions)
			popup.add(action);
		popup.show(e.getComponent(), e.getX(), e.getY());
	}
}
