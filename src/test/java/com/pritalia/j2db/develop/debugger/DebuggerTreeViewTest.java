/*
 * Builds a solution in memory with one global method and one form holding one method, opens the
 * debugger over it and walks the tree that the debugger window shows. The root's first child is
 * the solution node, and its children are told apart by UserNodeType. Selecting one of them in the
 * tree fills the window's list with DebuggerNode entries for that scope. A global method is then
 * added after the view was built, and the list is expected to include it once the tree view's
 * refresh action has run.
 */
package com.pritalia.j2db.develop.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.ChangeHandler;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.util.UUID;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;

/**
 * The debugger action on shows the tree of the script scopes of the open solution: its global methods and its forms
 * with their methods.
 */
public class DebuggerTreeViewTest
{
	/**
	 * Kept in a field so the After method can destroy the panel even when an assertion fails
	 * midway.
	 */
	private DebuggerPanel panel;

	@After
	public void close() throws Exception
	{
		// panel stays null when the test failed before opening the debugger, and then nothing is
		// destroyed.
		if (panel != null) SwingUtilities.invokeAndWait(() -> panel.destroy());
	}

	@Test
	public void treeListsTheGlobalMethodsAndTheFormsWithTheirMethods() throws Exception
	{
		UUID uuid = UUID.randomUUID();
		final Solution shop = new Solution(null, 1, uuid, new SolutionMetaData(1, uuid, "shop", IRepository.SOLUTIONS, 1, 1));
		ChangeHandler changeHandler = new ChangeHandler(null);
		shop.setChangeHandler(changeHandler);
		// Objects get ids 2, 3, 4 and later 5, apart from the solution's id 1; each is created
		// through the change handler and then added to its parent by hand.
		ScriptMethod global = (ScriptMethod)changeHandler.createNewObject(shop, IRepository.METHODS, 2, UUID.randomUUID());
		global.updateName(null, "total");
		global.setDeclaration("function total() { return 1; }");
		shop.addChild(global);
		Form form = (Form)changeHandler.createNewObject(shop, IRepository.FORMS, 3, UUID.randomUUID());
		form.updateName(null, "orders");
		shop.addChild(form);
		ScriptMethod onShow = (ScriptMethod)changeHandler.createNewObject(form, IRepository.METHODS, 4, UUID.randomUUID());
		onShow.updateName(null, "onShow");
		form.addChild(onShow);
		// A null repository opens the debugger as with no server.
		panel = DebuggerTestSupport.open(shop, null);

		JDialog window = null;
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isVisible()) window = (JDialog)w;
		assertNotNull(window);
		// The first JTree and the first JList found depth first in the window are the scope tree
		// and its member list.
		final JTree tree = DebuggerTestSupport.find(window, JTree.class).get(0);
		final JList list = DebuggerTestSupport.find(window, JList.class).get(0);
		DefaultMutableTreeNode solutionNode = (DefaultMutableTreeNode)((DefaultMutableTreeNode)tree.getModel().getRoot()).getChildAt(0);
		assertEquals(shop, ((DebuggerNode)solutionNode.getUserObject()).getObject());

		DefaultMutableTreeNode formNode = child(solutionNode, UserNodeType.FORM);
		assertEquals(form, ((DebuggerNode)formNode.getUserObject()).getForm());
		// The selection changes on the event thread, and invokeAndWait waits for it, so list
		// updates made synchronously by selection listeners are done before the check.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(formNode.getPath())));
		assertTrue(names(list.getModel()).contains("onShow"));

		DefaultMutableTreeNode globals = child(solutionNode, UserNodeType.GLOBALSCRIPT);
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(globals.getPath())));
		assertTrue(names(list.getModel()).contains("total"));
		// The discount method does not exist yet, so this is the baseline for the refresh check
		// below.
		assertFalse(names(list.getModel()).contains("discount"));

		// a global method made meanwhile is listed once the view's refresh action has run
		ScriptMethod discount = (ScriptMethod)changeHandler.createNewObject(shop, IRepository.METHODS, 5, UUID.randomUUID());
		discount.updateName(null, "discount");
		shop.addChild(discount);
		// The action gets a null event; the assert below expects the globals node to stay selected
		// across the refresh.
		SwingUtilities.invokeAndWait(() -> panel.getTreeView().getRefreshAction().actionPerformed(null));
		assertTrue(names(list.getModel()).contains("discount"));
	}

	/**
	 * Returns the first child whose DebuggerNode has the given type, or null when none has; a null
	 * makes the caller fail on its next use of the node.
	 */
	private static DefaultMutableTreeNode child(DefaultMutableTreeNode parent, UserNodeType type)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			DefaultMutableTreeNode n = (DefaultMutableTreeNode)parent.getChildAt(i);
			if (((DebuggerNode)n.getUserObject()).getType() == type) return n;
		}
		return null;
	}

	/**
	 * Collects entry names in list order; each element is cast to DebuggerNode, so any other
	 * element type throws ClassCastException.
	 */
	private static List<String> names(ListModel model)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < model.getSize(); i++)
			names.add(((DebuggerNode)model.getElementAt(i)).getName());
		return names;
	}
}
