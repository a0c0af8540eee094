/*
 * Drives a serverless Swing client through its form manager and checks the windows it builds. The
 * first test starts the client, then builds a solution in memory with two forms, the first
 * carrying one script method. It hands the solution to the form manager, runs the method from the
 * script menu, opens the second form in a dialog and closes it, and shows that form again through
 * the forms menu. It then steps back through the history, reads a form's script object, and blocks
 * and releases the GUI. The second test runs the solution chooser on its own thread and answers it
 * with a double click. Shown windows and focus arrive through the event queue, so flush and
 * waitForFocus poll it; the after-method shuts the shared client down.
 */
package com.pritalia.j2db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.util.UUID;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.mozilla.javascript.Context;
import org.junit.Test;

/**
 * The Swing client's window under Xvfb: the client builds its main window and form manager, the form manager shows the
 * solution's first form there and another in a dialog (title, current window and focus set by the client's tasks), the
 * dialog is hidden when the user closes it, and the status bar shows and drops a busy message.
 */
public class SwingClientFormsTest
{
	/**
	 * Null until a test creates its client; the after-method skips the shutdown while it is still
	 * null.
	 */
	private J2DBClient client;
	/**
	 * Read by the first test's overriding getSolution; it stays null until that test builds the
	 * solution after startup, so anything the client asks of its solution before then gets null.
	 */
	private Solution solution;

	@After
	public void shutDown()
	{
		if (client != null) client.shutDown(true);
	}

	@Test
	public void formsShowInTheMainWindowAndInADialog() throws Exception
	{
		// An anonymous subclass so getSolution answers from the test's field, which is filled only
		// after startup has run.
		client = new ServerlessClient()
		{
			@Override
			public Solution getSolution()
			{
				return SwingClientFormsTest.this.solution;
			}
		};
		client.startupApplication(new String[0]);
		JFrame frame = client.getMainApplicationFrame();
		BaseFormManager formManager = (BaseFormManager)client.getFormManager();
		// Polls up to 50 times, 100 ms apart (about five seconds), for the frame to get focus
		// under the display; the assert below only needs the frame to be showing.
		for (int i = 0; i < 50 && !frame.isFocused(); i++)
		{
			Thread.sleep(100);
			flush();
		}
		assertTrue(frame.isShowing());

		UUID uuid = UUID.randomUUID();
		// The solution and its metadata share one random UUID.
		solution = new Solution(null, 1, uuid, new SolutionMetaData(1, uuid, "", IRepository.SOLUTIONS, 1, 1));
		Form ordersForm = form(solution, 2, "orders");
		// The method belongs to the orders form; its body sets visited on this, which is read back
		// from the form's scope after the menu item is clicked.
		ScriptMethod method = new ScriptMethod(ordersForm, 4, UUID.randomUUID());
		method.setProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName(), "markVisited");
		method.setDeclaration("function markVisited() { this.visited = 1; }");
		ordersForm.addChild(method);
		solution.addChild(ordersForm);
		solution.addChild(form(solution, 3, "customers"));
		// Loading the solution makes the form manager show its first form, orders, in the main
		// frame; flush lets that work run before the asserts.
		formManager.solutionLoaded(solution);
		flush();

		FormController orders = formManager.getCurrentFormController();
		assertEquals("orders", orders.getName());
		assertTrue(((Component)orders.getFormUI()).isShowing());
		assertEquals("orders", frame.getTitle());
		// Focus reaches the form's UI asynchronously, so this polls rather than asserting at once.
		waitForFocus((Component)orders.getFormUI());

		// the menu of the shown form's methods runs one in the form's scope
		JMenuItem methodItem = (JMenuItem)formManager.getScriptMenu().getMenuComponent(0);
		// The click runs on the event thread, and invokeAndWait returns only after the item's
		// action, so the scope already holds visited when it is read.
		SwingUtilities.invokeAndWait(methodItem::doClick);
		assertEquals(1, ((Number)orders.getFormScope().get("visited", orders.getFormScope())).intValue());

		// A one-element array carries the controller out of the lambda, since captured locals must
		// be effectively final.
		FormController[] shown = new FormController[1];
		// The call returns while the dialog is still open, because the asserts below find it
		// visible before the test closes it.
		SwingUtilities.invokeAndWait(() -> shown[0] = formManager.showFormInDialog("customers", "lookup", null, false));
		flush();
		// The dialog is found as the window ancestor of the form's UI; its title is the form's
		// name, while the name passed to the call becomes the client's current window name.
		Window dialog = SwingUtilities.getWindowAncestor((Component)shown[0].getFormUI());
		assertTrue(dialog instanceof FormDialog && dialog.isVisible());
		assertEquals("customers", ((FormDialog)dialog).getTitle());
		assertEquals("lookup", client.getCurrentWindowName());
		assertSame(shown[0], formManager.getCurrentFormController());
		waitForFocus((Component)shown[0].getFormUI());

		// Dispatching WINDOW_CLOSING acts like the user's close button; afterwards only the
		// dialog's visibility is checked.
		SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		flush();
		assertFalse(dialog.isVisible());

		// the forms menu shows the chosen form in the main window again
		JMenuItem item = (JMenuItem)formManager.getFormsMenu().getMenuComponent(1);
		// Item 1 is checked to read customers, the second form added, before it is clicked.
		assertEquals("customers", item.getText());
		SwingUtilities.invokeAndWait(item::doClick);
		// the task blocks the window and lets pending events through for a moment before it shows the form
		for (int i = 0; i < 50 && formManager.getCurrentFormController() != shown[0]; i++)
		{
			Thread.sleep(100);
			flush();
		}
		// After the wait, the controller the dialog used now lives in the main frame, and the
		// frame's title follows the shown form.
		assertSame(shown[0], formManager.getCurrentFormController());
		assertSame(frame, SwingUtilities.getWindowAncestor((Component)shown[0].getFormUI()));
		assertEquals("customers", frame.getTitle());

		// the main window's history goes back to the first form
		FormManager.HistoryProvider history = new FormManager.HistoryProvider(formManager);
		// Two entries after orders was shown, then customers in a dialog, then customers in the
		// main window.
		assertEquals(2, history.js_size());
		// js_back runs on the event thread, since it changes the shown form; it must return true
		// and leave orders current.
		SwingUtilities.invokeAndWait(() -> assertTrue(history.js_back()));
		assertSame(orders, formManager.getCurrentFormController());

		// scripts see the form through its script object
		Context.enter();
		// Context.enter binds a Rhino context to this thread for the JSForm lookup and
		// Context.toString; the finally exits it even when an assert fails.
		try
		{
			FormController.JSForm jsForm = orders.initForJSUsage();
			assertEquals("orders", Context.toString(jsForm.get("name", jsForm)));
		}
		finally
		{
			Context.exit();
		}

		// blockGUI puts the message in the status label and shows the glass pane; releaseGUI
		// clears the label to the empty string and hides the pane. Each is checked after a flush.
		client.blockGUI("loading");
		flush();
		assertEquals("loading", client.statusLabel.getText());
		assertTrue(frame.getGlassPane().isVisible());
		client.releaseGUI();
		flush();
		assertEquals("", client.statusLabel.getText());
		assertFalse(frame.getGlassPane().isVisible());
	}

	@Test
	public void aDoubleClickPicksTheSolutionToOpen() throws Exception
	{
		client = new ServerlessClient();
		client.startupApplication(new String[0]);
		SolutionMetaData[] solutions = { new SolutionMetaData(1, UUID.randomUUID(), "crm", IRepository.SOLUTIONS, 1, 1),
				new SolutionMetaData(2, UUID.randomUUID(), "shop", IRepository.SOLUTIONS, 1, 1) };
		SolutionMetaData[] picked = new SolutionMetaData[1];
		// showSolutionSelection does not return until a solution is picked, so it runs on its own
		// thread and leaves its result in picked.
		Thread chooser = new Thread(() -> picked[0] = client.showSolutionSelection(solutions));
		chooser.start();
		// Polls up to about five seconds for the client's dialog field to be set and showing.
		for (int i = 0; i < 50 && (client.dialog == null || !client.dialog.isShowing()); i++)
			Thread.sleep(100);
		SelectSolutionDialog dialog = (SelectSolutionDialog)client.dialog;
		assertTrue(dialog.isShowing());
		JList<SolutionMetaData> list = dialog.getList();
		SwingUtilities.invokeAndWait(() -> {
			list.setSelectedIndex(1);
			// A MOUSE_CLICKED with a click count of 2, sent after row 1 is selected, must close
			// the chooser and make it return shop, the second entry.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 25, 2, false, MouseEvent.BUTTON1));
		});
		// Waits up to five seconds for the chooser; if it never returns, picked stays null and the
		// last assert fails.
		chooser.join(5000);
		assertFalse(dialog.isShowing());
		assertSame(solutions[1], picked[0]);
	}

	/**
	 * Builds a form with the given id under the solution and sets its name property; the caller
	 * adds it to the solution.
	 */
	private static Form form(Solution solution, int id, String name)
	{
		Form form = new Form(solution, id, UUID.randomUUID());
		form.setProperty(StaticContentSpecLoader.PROPERTY_NAME.getPropertyName(), name);
		return form;
	}

	/**
	 * Five empty invokeAndWait round trips, so events that queue further events have run before
	 * the caller checks. It must be called from the test thread: invokeAndWait throws on the event
	 * thread.
	 */
	private static void flush() throws Exception
	{
		for (int i = 0; i < 5; i++)
			SwingUtilities.invokeAndWait(() -> {
			});
	}

	/**
	 * Polls the focus owner up to 50 times, 100 ms apart, flushing each round; the null check
	 * fails first, so no focus at all reads differently from focus on the wrong component.
	 */
	private static void waitForFocus(Component c) throws Exception
	{
		for (int i = 0; i < 50 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != c; i++)
		{
			Thread.sleep(100);
			flush();
		}
		assertNotNull(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
		assertSame(c, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
	}
}
