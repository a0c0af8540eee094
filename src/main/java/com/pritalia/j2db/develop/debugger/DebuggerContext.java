package com.pritalia.j2db.develop.debugger;

import com.pritalia.j2db.FlattenedSolution;
import com.pritalia.j2db.IBasicFormManager;
import com.pritalia.j2db.IBeanManager;
import com.pritalia.j2db.ModeManager;
import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.scripting.ScriptEngine;

import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * What the debugger's view and its actions use of the developer: the open solution, its managers and scripts. The
 * developer's script engine with its debugger window (DebuggerPanel) is the context.
 */
public interface DebuggerContext
{
	public J2DBDeveloper getDeveloper();

	public Solution getSolution();

	public FlattenedSolution getFlattenedSolution();

	public Object getRepository();

	public ModeManager getModeManager();

	public IBasicFormManager getFormManager();

	public IBeanManager getBeanManager();

	public ScriptEngine getScriptEngine();

	public Properties getSettings();

	public ImageIcon loadImage(String name);

	public void setStatusText(String text, String tooltip);

	/**
	 * @return the developer's filter (2: the methods that scripts rarely need are left out)
	 */
	public int getFilter();

	/**
	 * @return the editor that shows now (the code editor of the debugger window)
	 */
	public EditorBase getActiveEditor();

	/**
	 * @return the debugger's tree of the script scopes
	 */
	public DebuggerTreeView getTreeView();
}
