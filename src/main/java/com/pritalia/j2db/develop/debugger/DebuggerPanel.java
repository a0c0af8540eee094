package com.pritalia.j2db.develop.debugger;

import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.scripting.ScriptEngine;
import com.pritalia.j2db.util.IProvideButtonModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.ButtonModel;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * The developer's script engine with its debugger: the scripts run in the open solution's engine; while the debugger
 * action is on, the debugger window shows, and what the scripts print goes to its console.
 */
public class DebuggerPanel extends ScriptEngine implements ItemListener
{
	private final J2DBClient developer;
	private final ButtonModel debuggerModel;
	private final JPanel panel = new JPanel(new BorderLayout());
	private boolean destroyed;
	private final JTextArea console = new JTextArea();
	private final PrintStream out = new PrintStream(new ConsoleStream(), true);
	private JDialog window;
	private int running;

	public DebuggerPanel(J2DBClient developer, IProvideButtonModel debuggerAction)
	{
		super(developer.getSolution());
		this.developer = developer;
		console.setEditable(false);
		JScrollPane scroll = new JScrollPane(console);
		scroll.setPreferredSize(new Dimension(500, 300));
		panel.add(scroll, BorderLayout.CENTER);
		debuggerModel = debuggerAction.getModel();
		debuggerModel.addItemListener(this);
		if (debuggerModel.isSelected()) setWindowVisible(true);
	}

	@Override
	public Object executeFunction(Function f, Scriptable scope, Scriptable thisObject, Object[] args) throws Exception
	{
		synchronized (this)
		{
			running++;
		}
		try
		{
			return super.executeFunction(f, scope, thisObject, args);
		}
		finally
		{
			synchronized (this)
			{
				running--;
			}
		}
	}

	/**
	 * @return false while a script runs: the solution may not close under it
	 */
	public synchronized boolean canClose()
	{
		return running == 0;
	}

	@Override
	public void destroy()
	{
		debuggerModel.removeItemListener(this);
		super.destroy();
		destroyed = true;
		setWindowVisible(false);
		if (window != null) window.dispose();
		window = null;
	}

	/**
	 * @return the debugger console's stream while the debugger is on, else null
	 */
	public PrintStream getOutputStream()
	{
		return debuggerModel.isSelected() && !destroyed ? out : null;
	}

	/**
	 * The developer's filter changed: the debugger shows the scopes again under it. The scopes' tree view is not built
	 * (README), so the console is all there is to show.
	 */
	public void applyFilter()
	{
		if (window != null) window.repaint();
	}

	public void itemStateChanged(ItemEvent e)
	{
		setWindowVisible(e.getStateChange() == ItemEvent.SELECTED);
	}

	private void setWindowVisible(boolean visible)
	{
		if (visible && window == null)
		{
			window = new JDialog(developer.getMainApplicationFrame());
			window.getContentPane().add(panel);
			window.pack();
		}
		if (window != null) window.setVisible(visible);
	}

	/**
	 * Appends what is written, line by line, to the console.
	 */
	private class ConsoleStream extends ByteArrayOutputStream
	{
		@Override
		public synchronized void flush()
		{
			final String text = toString();
			reset();
			if (text.length() > 0) SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					console.append(text);
				}
			});
		}
	}
}
