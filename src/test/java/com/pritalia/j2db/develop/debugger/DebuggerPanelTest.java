/*
 * Checks the debugger panel's life cycle against a developer client stubbed to return a solution
 * with an empty name and no children. Selecting the debugger toggle model makes the panel show a
 * dialog and hand out an output stream whose text reaches the console text area. While a script
 * function runs through the panel, canClose reports false, and after it returns it reports true.
 * Destroying the panel disposes the dialog and takes the stream away again.
 */
package com.pritalia.j2db.develop.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.persistence.ChangeHandler;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.util.UUID;

import java.awt.Window;
import java.io.PrintStream;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class DebuggerPanelTest
{
	@Test
	public void debuggerActionShowsTheConsoleAndTheSolutionMayNotCloseWhileAScriptRuns() throws Exception
	{
		UUID uuid = UUID.randomUUID();
		final Solution opened = new Solution(null, 1, uuid, new SolutionMetaData(1, uuid, "", IRepository.SOLUTIONS, 1, 1));
		opened.setChangeHandler(new ChangeHandler(null));
		// getSettings returns this one instance on every call, so all settings the panel reads or
		// writes share it.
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
				return opened;
			}
		};
		JToggleButton.ToggleButtonModel debuggerModel = new JToggleButton.ToggleButtonModel();
		// The toggle model reaches the panel through a supplier; until it is selected the panel
		// has no output stream.
		final DebuggerPanel panel = new DebuggerPanel(developer, () -> debuggerModel);
		assertNull(panel.getOutputStream());

		// Selecting the model opens the debugger window; here it runs on the test thread, not
		// through invokeAndWait as in DebuggerTestSupport.open.
		debuggerModel.setSelected(true);
		JDialog window = null;
		// The last visible JDialog in the JVM's window list is taken as the debugger window.
		for (Window w : Window.getWindows())
		{
			if (w instanceof JDialog && w.isVisible()) window = (JDialog)w;
		}
		assertTrue(window != null);
		PrintStream out = panel.getOutputStream();
		out.println("hello");
		// An empty invokeAndWait returns only after every event posted before it has run, so
		// output handed to the event thread is shown before it is read.
		SwingUtilities.invokeAndWait(() -> { });
		// Reaches the console by layout: the content pane's first child is a split pane whose
		// bottom panel holds the text area's scroll pane, so a layout change breaks these casts.
		JTextArea console = (JTextArea)((JScrollPane)((JPanel)((JSplitPane)window.getContentPane().getComponent(0)).getBottomComponent()).getComponent(0)).getViewport().getView();
		// println ends the line with the platform separator, so the console holds "hello\n" on
		// Unix and "hello\r\n" on Windows.
		assertEquals("hello" + System.lineSeparator(), console.getText());

		// The function asks canClose from inside its own run, so the result reflects the panel's
		// state while a script is executing.
		Object whileRunning = panel.executeFunction(new BaseFunction()
		{
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
			{
				return Boolean.valueOf(panel.canClose());
			}
		}, panel.getGlobalScope(), panel.getGlobalScope(), null);
		assertEquals(Boolean.FALSE, whileRunning);
		assertTrue(panel.canClose());

		// After destroy the dialog is no longer displayable and the output stream is null again.
		panel.destroy();
		assertFalse(window.isDisplayable());
		assertNull(panel.getOutputStream());
	}
}
