package com.pritalia.j2db.develop.debugger;

import com.pritalia.j2db.FlattenedSolution;
import com.pritalia.j2db.FormManager;
import com.pritalia.j2db.FormWindow;
import com.pritalia.j2db.IBasicFormManager;
import com.pritalia.j2db.IBeanManager;
import com.pritalia.j2db.J2DBClient;
import com.pritalia.j2db.ModeManager;
import com.pritalia.j2db.SwingFormManager;
import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.scripting.ScriptEngine;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.IProvideButtonModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * The developer's script engine with its debugger: the scripts run in the open solution's engine; while the debugger
 * action is on, the debugger window shows the tree of the script scopes (DebuggerTreeView) beside the code editor,
 * and the console, where what the scripts print goes. It is the context of the debugger's view and actions.
 */
public class DebuggerPanel extends ScriptEngine implements ItemListener, DebuggerContext
{
	private final J2DBClient developer;
	private final ButtonModel debuggerModel;
	private final JPanel panel = new JPanel(new BorderLayout());
	private boolean destroyed;
	private final JTextArea console = new JTextArea();
	private final PrintStream out = new PrintStream(new ConsoleStream(), true);
	private JDialog window;
	private int running;
	private DebuggerTreeView treeView;
	private CodeEditor codeEditor;
	private FormManager runtimeFormManager;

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
		if (treeView != null) treeView.dispose();
		treeView = null;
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
	 * The developer's filter changed: the debugger shows the scopes again under it.
	 */
	public void applyFilter()
	{
		if (treeView != null) treeView.refreshTree();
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
			codeEditor = new CodeEditor(this);
			treeView = new DebuggerTreeView(this);
			JSplitPane scopes = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeView, codeEditor);
			window.getContentPane().add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, scopes, panel));
			window.pack();
		}
		if (window != null) window.setVisible(visible);
	}

	public J2DBDeveloper getDeveloper()
	{
		return developer instanceof J2DBDeveloper ? (J2DBDeveloper)developer : null;
	}

	public Solution getSolution()
	{
		return developer.getSolution();
	}

	public FlattenedSolution getFlattenedSolution()
	{
		return developer.getFlattenedSolution();
	}

	public Object getRepository()
	{
		try
		{
			return developer.getRepository();
		}
		catch (Exception e)
		{
			Debug.error(e);
			return null;
		}
	}

	public ModeManager getModeManager()
	{
		return developer.getModeManager();
	}

	/**
	 * @return the form manager of the forms as scripts see them: the developer's when it runs them, else one of the
	 *         debugger's own over the open solution (the designer's form manager has no controllers)
	 */
	public synchronized IBasicFormManager getFormManager()
	{
		if (developer.getFormManager() instanceof FormManager) return developer.getFormManager();
		if (runtimeFormManager == null)
		{
			runtimeFormManager = new SwingFormManager(developer, new FormWindow(developer));
			if (getSolution() != null) runtimeFormManager.solutionLoaded(getSolution());
		}
		return runtimeFormManager;
	}

	public IBeanManager getBeanManager()
	{
		return developer.getBeanManager();
	}

	public ScriptEngine getScriptEngine()
	{
		return this;
	}

	public Properties getSettings()
	{
		return developer.getSettings();
	}

	public ImageIcon loadImage(String name)
	{
		return developer.loadImage(name);
	}

	public void setStatusText(String text, String tooltip)
	{
		developer.setStatusText(text, tooltip);
	}

	public int getFilter()
	{
		return getDeveloper() != null ? getDeveloper().getFilter() : 0;
	}

	public EditorBase getActiveEditor()
	{
		return codeEditor;
	}

	public DebuggerTreeView getTreeView()
	{
		return treeView;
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
