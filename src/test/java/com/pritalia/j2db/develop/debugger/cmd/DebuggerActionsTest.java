package com.pritalia.j2db.develop.debugger.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.FlattenedSolution;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.develop.debugger.CodeEditor;
import com.pritalia.j2db.develop.debugger.DebuggerPanel;
import com.pritalia.j2db.develop.debugger.DebuggerTreeView;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.ChangeHandler;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.util.UUID;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;

/**
 * The debugger view's actions on a selected global method: run puts its result on the console, open shows it in the
 * code editor, and the edit action (the list's double click) puts the node's code into it.
 */
public class DebuggerActionsTest
{
	private DebuggerPanel panel;

	@After
	public void close() throws Exception
	{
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
		total.setDeclaration("function total() { return 6 * 7; }");
		shop.addChild(total);
		final FlattenedSolution flattened = new FlattenedSolution(shop);
		final Properties prefs = new Properties();
		J2DBClient developer = new J2DBClient()
		{
			@Override
			public Properties getSettings()
			{
				return prefs;
			}

			@Override
			public Solution getSolution()
			{
				return shop;
			}

			@Override
			public FlattenedSolution getFlattenedSolution()
			{
				return flattened;
			}
		};
		JToggleButton.ToggleButtonModel debuggerModel = new JToggleButton.ToggleButtonModel();
		panel = new DebuggerPanel(developer, () -> debuggerModel);
		SwingUtilities.invokeAndWait(() -> debuggerModel.setSelected(true));
		final DebuggerTreeView view = panel.getTreeView();
		Window window = SwingUtilities.getWindowAncestor(view);
		final JTree tree = find(window, JTree.class).get(0);
		final JList list = find(window, JList.class).get(0);

		// the global scripts in the tree, the method in the list
		DefaultMutableTreeNode solutionNode = (DefaultMutableTreeNode)((DefaultMutableTreeNode)tree.getModel().getRoot()).getChildAt(0);
		DefaultMutableTreeNode globals = null;
		for (int i = 0; i < solutionNode.getChildCount(); i++)
		{
			DefaultMutableTreeNode n = (DefaultMutableTreeNode)solutionNode.getChildAt(i);
			if (((DebuggerNode)n.getUserObject()).getType() == UserNodeType.GLOBALSCRIPT) globals = n;
		}
		final TreePath globalsPath = new TreePath(globals.getPath());
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(globalsPath));
		int index = -1;
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (((DebuggerNode)list.getModel().getElementAt(i)).getObject() == total) index = i;
		final int totalIndex = index;
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(totalIndex));
		assertTrue(view.getRunAction().isEnabled());

		SwingUtilities.invokeAndWait(() -> view.getRunAction().actionPerformed(null));
		SwingUtilities.invokeAndWait(() -> { });
		List<JTextArea> texts = find(window, JTextArea.class);
		assertTrue(texts.get(texts.size() - 1).getText().startsWith("42"));

		SwingUtilities.invokeAndWait(() -> view.getGlobalScriptAction().actionPerformed(null));
		CodeEditor codeEditor = (CodeEditor)panel.getActiveEditor();
		assertEquals(total, codeEditor.getScriptMethod());
		String key = view.getSelectedNodes()[0].getKey();
		assertNotNull(key);
		SwingUtilities.invokeAndWait(() -> view.getEditAction().actionPerformed(null));
		assertEquals(key + "function total() { return 6 * 7; }", codeEditor.getText());
		assertEquals(codeEditor.getText(), total.getDeclaration());
	}

	private static <T> List<T> find(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container)child, type));
		}
		return found;
	}
}
