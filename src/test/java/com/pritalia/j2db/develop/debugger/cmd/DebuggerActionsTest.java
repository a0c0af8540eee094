/*
 * Drives the debugger tree view's actions against solutions built in memory. open starts the
 * debugger through DebuggerTestSupport and keeps the panel for teardown. select picks a scope node
 * in the tree and then the list entry of a given persist, which is the state the run, open, edit
 * and copy actions work on. The first test runs a global method and reads the console, opens the
 * method in the code editor and applies the edit action. The second copies a global variable and
 * looks the copy up by name in the solution.
 */
package com.pritalia.j2db.develop.debugger.cmd;

import static com.pritalia.j2db.develop.debugger.DebuggerTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.develop.debugger.CodeEditor;
import com.pritalia.j2db.develop.debugger.DebuggerPanel;
import com.pritalia.j2db.develop.debugger.DebuggerTestSupport;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.ChangeHandler;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.MemoryRepository;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.ScriptVariable;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.util.UUID;

import java.awt.Window;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;

/**
 * The debugger view's actions on a selected global method: run puts its result on the console, open shows it in the
 * code editor, and the edit action (the list's double click) puts the node's code into it; the copy action copies a
 * selected global variable.
 */
public class DebuggerActionsTest
{
	/**
	 * Set by open, so close can destroy whichever panel the test made.
	 */
	private DebuggerPanel panel;

	@After
	public void close() throws Exception
	{
		// panel is null when the test failed before open ran.
		if (panel != null) SwingUtilities.invokeAndWait(() -> panel.destroy());
	}

	@Test
	public void selectedGlobalMethodRunsOpensInTheCodeEditorAndTakesTheNodesCode() throws Exception
	{
		UUID uuid = UUID.randomUUID();
		final Solution shop = new Solution(null, 1, uuid, new SolutionMetaData(1, uuid, "shop", IRepository.SOLUTIONS, 1, 1));
		ChangeHandler changeHandler = new ChangeHandler(null);
		shop.setChangeHandler(changeHandler);
		ScriptMethod total = (ScriptMethod)changeHandler.createNewObject(shop, IRepository.METHODS, 2, UUID.randomUUID());
		total.updateName(null, "total");
		// 6 * 7 evaluates to 42, the text the console is expected to start with.
		total.setDeclaration("function total() { return 6 * 7; }");
		shop.addChild(total);
		// Besides returning the view, open stores the panel in the field.
		final DebuggerTreeView view = open(shop);
		Window window = SwingUtilities.getWindowAncestor(view);
		select(view, UserNodeType.GLOBALSCRIPT, total);
		assertTrue(view.getRunAction().isEnabled());

		SwingUtilities.invokeAndWait(() -> view.getRunAction().actionPerformed(null));
		// A second empty task lets output that the run posted to the event thread reach the
		// console before it is read.
		SwingUtilities.invokeAndWait(() -> { });
		// The console is taken as the last text area found depth first in the window, so a text
		// area added later in the component tree would change which one is read.
		List<JTextArea> texts = find(window, JTextArea.class);
		// startsWith leaves room for a line separator or other text after the result.
		assertTrue(texts.get(texts.size() - 1).getText().startsWith("42"));

		SwingUtilities.invokeAndWait(() -> view.getGlobalScriptAction().actionPerformed(null));
		// The cast needs the open action to have made a code editor the active editor.
		CodeEditor codeEditor = (CodeEditor)panel.getActiveEditor();
		assertEquals(total, codeEditor.getScriptMethod());
		// The key is read before the edit, since the edited text is expected to begin with it.
		String key = view.getSelectedNodes()[0].getKey();
		assertNotNull(key);
		SwingUtilities.invokeAndWait(() -> view.getEditAction().actionPerformed(null));
		// For a key K the editor is expected to hold K followed by "function total() { return 6 *
		// 7; }", and the next assert expects the method's declaration to be that same text.
		assertEquals(key + "function total() { return 6 * 7; }", codeEditor.getText());
		assertEquals(codeEditor.getText(), total.getDeclaration());
	}

	@Test
	public void copyOfASelectedGlobalVariableTakesItsTypeAndTheNextFreeName() throws Exception
	{
		UUID uuid = UUID.randomUUID();
		final Solution shop = new Solution(new MemoryRepository(), 1, uuid, new SolutionMetaData(1, uuid, "shop", IRepository.SOLUTIONS, 1, 1));
		ChangeHandler changeHandler = new ChangeHandler(null);
		shop.setChangeHandler(changeHandler);
		ScriptVariable count = null;
		// Creates count1 and then count; each id is the name's length, 6 and 5, so the ids differ,
		// and after the loop count refers to the variable named count.
		for (String name : new String[] { "count1", "count" })
		{
			count = (ScriptVariable)changeHandler.createNewObject(shop, IRepository.SCRIPTVARIABLES, name.length(), UUID.randomUUID());
			count.updateName(null, name);
			// Both variables get variable type 4 through the property name; the copy is expected
			// to carry the same number.
			count.setProperty(StaticContentSpecLoader.PROPERTY_VARIABLETYPE.getPropertyName(), Integer.valueOf(4));
			shop.addChild(count);
		}
		final DebuggerTreeView view = open(shop);
		select(view, UserNodeType.GLOBAL_VARIABLES, count);
		assertTrue(view.getCopyAction().isEnabled());

		// With count and count1 taken, the copy is expected under the name count2.
		SwingUtilities.invokeAndWait(() -> view.getCopyAction().actionPerformed(null));
		ScriptVariable copy = null;
		// The copy is searched for among all objects of the solution, so it must have been added
		// to the solution, not only created.
		for (IPersist p : shop.getAllObjectsAsList())
			if (p instanceof ScriptVariable && "count2".equals(((ScriptVariable)p).getName())) copy = (ScriptVariable)p;
		assertNotNull(copy);
		assertEquals(4, copy.getVariableType());
	}

	/**
	 * Opens the debugger with no repository and keeps the panel for teardown.
	 */
	private DebuggerTreeView open(final Solution shop) throws Exception
	{
		panel = DebuggerTestSupport.open(shop, null);
		return panel.getTreeView();
	}

	/**
	 * Selects the node of the type under the solution in the tree, and the persist's node in the list.
	 */
	private static void select(DebuggerTreeView view, UserNodeType type, Object persist) throws Exception
	{
		// The window is found from the view's ancestors instead of by scanning all windows.
		Window window = SwingUtilities.getWindowAncestor(view);
		final JTree tree = find(window, JTree.class).get(0);
		final JList list = find(window, JList.class).get(0);
		DefaultMutableTreeNode solutionNode = (DefaultMutableTreeNode)((DefaultMutableTreeNode)tree.getModel().getRoot()).getChildAt(0);
		// Every solution child of the type is selected in turn, so with several matches the last
		// one stays selected.
		for (int i = 0; i < solutionNode.getChildCount(); i++)
		{
			final DefaultMutableTreeNode n = (DefaultMutableTreeNode)solutionNode.getChildAt(i);
			if (((DebuggerNode)n.getUserObject()).getType() == type) SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(n.getPath())));
		}
		// Entries are matched by identity with the persist; when none matches nothing is selected
		// and the caller's isEnabled assert fails.
		for (int i = 0; i < list.getModel().getSize(); i++)
		{
			final int index = i;
			if (((DebuggerNode)list.getModel().getElementAt(i)).getObject() == persist) SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(index));
		}
	}
}
