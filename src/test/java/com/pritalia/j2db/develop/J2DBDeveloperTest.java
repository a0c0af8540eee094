/*
 * Starts the developer application once for the whole class on a thread of its own, with settings
 * loaded from an empty temporary file. It waits up to 30 seconds for the repository error dialog,
 * hides it and joins the start thread. The tests then share that one started instance: one
 * inspects the main window, one drives a mode toolbar button and mouse events to create a
 * rectangle, and one registers an align command and runs it on two selected figs. After the class,
 * the security manager is cleared and every window is disposed.
 */
package com.pritalia.j2db.develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.develop.cmd.CmdAlign;
import com.pritalia.j2db.develop.cmd.CmdAlignHelper;
import com.pritalia.j2db.develop.cmd.MultiKeyAction;
import com.pritalia.j2db.develop.fig.Fig;
import com.pritalia.j2db.develop.fig.FigComponent;
import com.pritalia.j2db.develop.mode.ModeCreateRectangle;
import com.pritalia.j2db.develop.property.PropertiesView;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.MemoryRepository;
import com.pritalia.j2db.persistence.RectShape;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.gui.DetailMessageDialog;
import com.pritalia.j2db.util.toolbar.ToolbarButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The developer application started as main starts it: its window, its mode buttons on the editor, a command.
 */
public class J2DBDeveloperTest
{
	/**
	 * Set once by the class setup and shared by all tests, so editor and form-manager state
	 * carries over from one test to the next.
	 */
	private static J2DBDeveloper developer;
	/**
	 * Stays null if no error dialog showed within the wait; the first test then fails on it.
	 */
	private static DetailMessageDialog repositoryError;

	@BeforeClass
	public static void startDeveloper() throws Exception
	{
		File settingsFile = File.createTempFile("developer", ".properties");
		settingsFile.deleteOnExit();
		// An anonymous subclass with no overrides, filled from the empty temporary file.
		Settings settings = new Settings()
		{
		};
		settings.loadFromFile(settingsFile);
		developer = new J2DBDeveloper();
		developer.setSettings(settings);
		// Started on its own thread so the test thread stays free to look for the error dialog and
		// close it.
		Thread start = new Thread(() -> developer.startupApplication(new String[0]));
		start.start();
		// the start stops at the repository (its server can only come from hidden settings keys): the error shows in a
		// modal message dialog over the main window
		long end = System.currentTimeMillis() + 30000;
		// Polls every 100 ms until a showing DetailMessageDialog is found or 30 seconds pass; if
		// several are showing, the last one in the window list is kept.
		while (repositoryError == null && System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
				if (w instanceof DetailMessageDialog && w.isShowing()) repositoryError = (DetailMessageDialog)w;
			Thread.sleep(100);
		}
		// Hiding the modal dialog on the event thread ends its modal wait so the start can go on;
		// the join then waits at most 30 seconds.
		if (repositoryError != null) SwingUtilities.invokeAndWait(() -> repositoryError.setVisible(false));
		start.join(30000);
	}

	@AfterClass
	public static void close() throws Exception
	{
		System.setSecurityManager(null);
		// Disposes every window the run left behind, hidden dialogs included, on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	public void mainWindowOpensWithMenuToolbarsStatusBarAndSplitPaneAndStopsAtTheRepository()
	{
		assertNotNull(repositoryError);
		assertTrue(repositoryError.getDetails().contains("RepositoryException"));
		JFrame frame = developer.getMainApplicationFrame();
		assertTrue(frame.isShowing());
		assertNotNull(frame.getJMenuBar());
		assertNotNull(find(frame.getContentPane(), JToolBar.class));
		JSplitPane split = find(frame.getContentPane(), JSplitPane.class);
		assertNotNull(split);
		// the form panel with the designer's editor on the left of the split pane
		assertNotNull(find((Container)split.getLeftComponent(), Editor.class));
		assertFalse(developer.isDebuggerEnabled());
	}

	@Test
	public void modeButtonOfTheModesToolbarMakesTheEditorCreateAFigure() throws Exception
	{
		Form form = newForm();
		JToolBar modes = new JToolBar();
		// An empty map is passed in; the loop below keeps the button whose MultiKeyAction carries
		// a ModeCreateRectangle, and the result stays null if none does.
		developer.addModeButtons(modes, new HashMap());
		ToolbarButton rectangle = null;
		for (Component c : modes.getComponents())
		{
			if (c instanceof ToolbarButton && ((ToolbarButton)c).getAction() instanceof MultiKeyAction &&
				((MultiKeyAction)((ToolbarButton)c).getAction()).getMode() instanceof ModeCreateRectangle) rectangle = (ToolbarButton)c;
		}
		final ToolbarButton button = rectangle;
		// Opening the form and clicking the button run together on the event thread, as a user's
		// click would.
		SwingUtilities.invokeAndWait(() -> {
			developer.getEditor().openForm(form);
			button.doClick();
		});
		assertTrue(developer.getEditor().getMode() instanceof ModeCreateRectangle);
		// the form opened for editing shows the property view on the right of the split pane
		JSplitPane split = find(developer.getMainApplicationFrame().getContentPane(), JSplitPane.class);
		assertTrue(split.getRightComponent() instanceof PropertiesView);

		Component canvas = ((JScrollPane)developer.getEditor().getComponentAt(0)).getViewport().getView();
		SwingUtilities.invokeAndWait(() -> {
			// The events go to the canvas itself with no modifiers, through its own listeners; a
			// press at 20,30 and a release at 120,70 give a 100 by 40 rectangle at the press
			// point.
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 30, 1, false, MouseEvent.BUTTON1));
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, 120, 70, 1, false, MouseEvent.BUTTON1));
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, 120, 70, 1, false, MouseEvent.BUTTON1));
		});
		FigComponent fig = (FigComponent)developer.getEditor().getFigs().get(0);
		assertTrue(fig.getDelegate() instanceof RectShape);
		assertEquals(new Rectangle(20, 30, 100, 40), fig.getBounds());
		assertEquals(fig.getDelegate(), form.getAllObjectsAsList().get(0));
	}

	@Test
	public void alignCommandMovesTheSelectedFigsToTheLeftmostEdge() throws Exception
	{
		Form form = newForm();
		SwingUtilities.invokeAndWait(() -> developer.getEditor().openForm(form));
		Editor editor = developer.getEditor();
		Fig a = new Fig(editor, 40, 10, 30, 20), b = new Fig(editor, 15, 50, 30, 20);
		editor.getFigs().add(a);
		editor.getFigs().add(b);
		// registered as the developer registers its actions: it is enabled once two figs are selected
		CmdAlign alignLeft = new CmdAlign(developer, CmdAlign.LEFT, new CmdAlignHelper(developer));
		developer.getCmdManager().registerAction("alignLeft", alignLeft);
		editor.getSelectionSet().select(a);
		assertFalse(alignLeft.isEnabled());
		// Adding b straight to the fig list notifies nothing; refresh makes the selection announce
		// both figs, which enables the command.
		editor.getSelectionSet().getFigs().add(b);
		editor.getSelectionSet().refresh();
		assertTrue(alignLeft.isEnabled());

		// Left align moves both figs to the smallest x, 15 from b, so a moves over from 40.
		alignLeft.actionPerformed(null);
		assertEquals(15, a.getBounds().x);
		assertEquals(15, b.getBounds().x);
	}

	private static Form newForm()
	{
		UUID uuid = UUID.randomUUID();
		Solution solution = new Solution(new MemoryRepository(), 1, uuid, new SolutionMetaData(1, uuid, "", IRepository.SOLUTIONS, 1, 1));
		Form form = new Form(solution, 2, UUID.randomUUID());
		solution.addChild(form);
		((DesignFormManager)developer.getFormManager()).setCurrentForm(form);
		return form;
	}

	/**
	 * Depth-first search that returns the first component of the type, testing each child before
	 * descending into it; it returns null when none is found.
	 */
	private static <T> T find(Container c, Class<T> type)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container)child, type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
