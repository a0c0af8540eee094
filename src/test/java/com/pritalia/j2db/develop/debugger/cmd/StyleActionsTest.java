/*
 * Runs the debugger against a repository on a PostgreSQL test database. Before each test a style
 * with a random name and a sheet is stored, the debugger is opened over a new solution in that
 * repository, and the tree's styles node is selected so the list shows the repository's styles.
 * answer selects the stored style, runs an action of a given class from the node's actions on the
 * event thread and polls for the option pane it shows; waitClosed answers that pane with OK and
 * checks it has closed. The edit test writes a new sheet through the dialog and reads it back,
 * then the style is removed and checked to be gone from repository and list.
 */
package com.pritalia.j2db.develop.debugger.cmd;

import static com.pritalia.j2db.develop.debugger.DebuggerTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pritalia.j2db.develop.debugger.DebuggerPanel;
import com.pritalia.j2db.develop.debugger.DebuggerTestSupport;
import com.pritalia.j2db.develop.node.DebuggerNode;
import com.pritalia.j2db.develop.node.UserNodeType;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.persistence.Style;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.UUID;

import java.awt.Window;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The debugger's styles node lists the styles of the developer's repository (the repository server's tables on
 * PostgreSQL); its actions edit a stored style's sheet and remove the style from the repository.
 */
public class StyleActionsTest
{
	private CompactingRepository repository;
	private Style style;
	private DebuggerPanel panel;
	private JList list;

	@Before
	public void open() throws Exception
	{
		// The server manager gets a fresh local registry; the server it creates supplies the
		// repository the tests use.
		ServerManager serverManager = new ServerManager(Settings.getInstance());
		serverManager.init(new LocalRegistry());
		repository = serverManager.createNewServer("", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", null, null, true,
			true, null).getOrCreateRepository();
		// An eight-character random suffix keeps the style's name apart from styles left in the
		// same database by other runs.
		style = (Style)repository.createNewRootObject("style_" + UUID.randomUUID().toString().substring(0, 8), IRepository.STYLES);
		style.setProperty(StaticContentSpecLoader.PROPERTY_CSSTEXT.getPropertyName(), "body { color: red }");
		// The sheet is stored before the debugger opens, so the listed style already has it.
		repository.updateRootObject(style);

		// The solution is a root object of the same repository that the debugger is given.
		final Solution shop = (Solution)repository.createNewRootObject("shop", IRepository.SOLUTIONS);
		panel = DebuggerTestSupport.open(shop, repository);
		Window window = SwingUtilities.getWindowAncestor(panel.getTreeView());
		final JTree tree = find(window, JTree.class).get(0);
		list = find(window, JList.class).get(0);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
		// The styles node is searched among the root's own children, not under the solution node
		// as in the other debugger tests.
		for (int i = 0; i < root.getChildCount(); i++)
		{
			final DefaultMutableTreeNode n = (DefaultMutableTreeNode)root.getChildAt(i);
			if (((DebuggerNode)n.getUserObject()).getType() == UserNodeType.STYLES) SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(n.getPath())));
		}
	}

	@After
	public void close() throws Exception
	{
		if (panel != null) SwingUtilities.invokeAndWait(() -> panel.destroy());
		// The style is deleted only while the repository still has metadata for its id, because
		// the remove test deletes it itself.
		if (repository.getRootObjectMetaData(style.getID()) != null) repository.deleteObject(style);
	}

	@Test
	public void stylesNodeListsTheStylesOfTheRepository() throws Exception
	{
		assertNotNull(styleNode());
		// styleNode matches by identity, so the list must hold this very Style object.
		assertEquals(style.getName(), styleNode().getName());
	}

	@Test
	public void editAndRemoveActionsActOnTheSelectedStoredStyle() throws Exception
	{
		// The first text area of the edit dialog holds the sheet; its text is replaced before the
		// dialog is answered.
		find(answer(StyleEditAction.class), JTextArea.class).get(0).setText("body { color: blue }");
		waitClosed();
		// The sheet is read back by name through the repository's active root object.
		assertEquals("body { color: blue }", ((Style)repository.getActiveRootObject(style.getName(), IRepository.STYLES)).getCSSText());

		// the edit listed the styles again: the style is selected anew
		answer(StyleRemoveAction.class);
		waitClosed();
		assertNull(repository.getRootObjectMetaData(style.getID()));
		// After removal no list entry refers to the style.
		assertNull(styleNode());
		assertFalse(repository.getActiveRootObjects(IRepository.STYLES).contains(style));
	}

	/**
	 * Returns the list entry whose object is the style itself, or null when none is.
	 */
	private DebuggerNode styleNode()
	{
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (((DebuggerNode)list.getModel().getElementAt(i)).getObject() == style) return (DebuggerNode)list.getModel().getElementAt(i);
		return null;
	}

	/**
	 * Set by answer and read by waitClosed, so waitClosed must always follow an answer call.
	 */
	private JOptionPane pane;

	/**
	 * Selects the style in the list, runs the action of that class from its popup menu's actions and gives the dialog it
	 * shows, which waitClosed answers with OK.
	 */
	private JOptionPane answer(Class< ? extends Action> type) throws Exception
	{
		for (int i = 0; i < list.getModel().getSize(); i++)
		{
			final int index = i;
			// Compares by identity with the entry styleNode returns, so the selected index is the
			// style's own.
			if (list.getModel().getElementAt(i) == styleNode()) SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(index));
		}
		Action action = null;
		// When several actions are of the class the last one is used; with none, action stays null
		// and the later call fails on the event thread.
		for (Action a : panel.getTreeView().getNodeActions(styleNode()))
			if (type.isInstance(a)) action = a;
		final Action selected = action;
		// invokeLater keeps this thread free: an action that shows a modal dialog would not return
		// until it is answered, and invokeAndWait would wait for it forever.
		SwingUtilities.invokeLater(() -> selected.actionPerformed(null));
		pane = null;
		// Polls every 50 ms for up to 10 seconds for a showing dialog that holds an option pane;
		// within one scan the last matching window wins.
		for (long end = System.currentTimeMillis() + 10000; pane == null && System.currentTimeMillis() < end; Thread.sleep(50))
		{
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !find(w, JOptionPane.class).isEmpty()) pane = find(w, JOptionPane.class).get(0);
		}
		assertNotNull(pane);
		return pane;
	}

	private void waitClosed() throws Exception
	{
		// Setting the value of a JOptionPane is how a button choice closes its dialog; OK_OPTION
		// is the value of the OK button.
		SwingUtilities.invokeAndWait(() -> pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION)));
		// Two empty tasks let the close, and any events it posts in turn, run before the check.
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(pane.isShowing());
	}
}
