package com.pritalia.j2db;

import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.dataprocessing.FoundSetManager;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.scripting.IExecutingEnviroment;
import com.pritalia.j2db.scripting.ScriptScope;
import com.pritalia.j2db.scripting.ScriptVariables;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.editlist.EditableList;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;

import javax.swing.CellEditor;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptJavaMembers;
import org.mozilla.javascript.Scriptable;

/**
 * Controls one form of the open solution: holds the form, its name, its view and its user interface, runs the form's
 * methods in its script scope and moves the focus into it when it is shown.
 */
public class FormController
{
	protected final FormManager formManager;
	protected final IApplication application;
	private final Form form;
	private final String name;
	private final FormUndoManager undoManager = new FormUndoManager();
	private SwingForm formUI;
	private FoundSet foundSet;
	private boolean readOnly;
	private boolean visible;
	private ScriptVariables scriptVariables;
	private ScriptScope formScope;
	private JSForm jsForm;
	private FormScriptHost scriptHost;
	private int lastKeyModifiers;

	public FormController(FormManager formManager, Form form, String name)
	{
		this.formManager = formManager;
		this.application = formManager.application;
		this.form = form;
		this.name = name;
	}

	public IApplication getApplication()
	{
		return application;
	}

	public Form getForm()
	{
		return form;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The view of the form (0 record view, 5 locked record view, others list and table views).
	 */
	public int getView()
	{
		return form.getView();
	}

	/**
	 * The records of the form's table (one the client shows already, else the table of the form's server), loaded from the data server
	 * when first asked for; null when the form has no table or the client reaches no data server.
	 */
	public synchronized FoundSet getFoundSet()
	{
		FoundSetManager fsm = application.getFoundSetManager();
		if (foundSet == null && fsm != null)
		{
			try
			{
				Table table = fsm.getTable(form.getDataSource());
				if (table == null) table = form.getTable();
				if (table != null) foundSet = fsm.getSharedFoundSet(table);
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
		return foundSet;
	}

	public synchronized IFormUIInternal getFormUI()
	{
		if (formUI == null) formUI = new SwingForm(this);
		return formUI;
	}

	public FormUndoManager getUndoManager()
	{
		return undoManager;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
		((SwingForm)getFormUI()).setEnabled(!readOnly);
	}

	/**
	 * Lays the form's user interface out again and repaints it.
	 */
	public void updateView()
	{
		SwingForm ui = (SwingForm)getFormUI();
		ui.revalidate();
		ui.repaint();
	}

	/**
	 * Gives the form itself the keyboard focus.
	 */
	public void requestFocus()
	{
		((SwingForm)getFormUI()).requestFocus();
	}

	/**
	 * Moves the focus to the given component of this form once the events queued before are handled.
	 */
	public void requestFocus(Component c)
	{
		application.invokeLater(new FocusRequestTask3(this, c));
	}

	/**
	 * The form became the shown one: the focus goes to its first field.
	 */
	public void activate()
	{
		application.invokeLater(new FormFocusTask(this, ((SwingForm)getFormUI()).getFirstFocusableField()));
	}

	public boolean isShowing()
	{
		return visible;
	}

	/**
	 * The form is shown or hidden (in a panel of another form); when shown it is activated with the runnables run later.
	 * True when the change is allowed.
	 */
	public boolean notifyVisible(boolean show, List<Runnable> invokeLaterRunnables)
	{
		visible = show;
		if (show && invokeLaterRunnables != null) invokeLaterRunnables.add(new InvokeControllerRunnable(formManager, this));
		return true;
	}

	/**
	 * Adds what runs on the Swing thread once the form is laid out anew (shown in a print preview): its view is updated.
	 */
	public void fillInvokeLaterRunnables(List<Runnable> invokeLaterRunnables)
	{
		invokeLaterRunnables.add(this::updateView);
	}

	/**
	 * The data the form shows changed: its view is updated when it is shown. True when it was updated.
	 */
	public boolean notifyDataChanged(boolean relatedChanged)
	{
		if (!visible) return false;
		updateView();
		return true;
	}

	/**
	 * Stops the cell editors of the form's tables and lists (their values go to their records); false when one refuses.
	 */
	public boolean stopUIEditing(boolean looseFocus)
	{
		return stopCellEditors((SwingForm)getFormUI());
	}

	private static boolean stopCellEditors(java.awt.Container c)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof javax.swing.JTable)
			{
				CellEditor editor = ((javax.swing.JTable)child).getCellEditor();
				if (editor != null && !editor.stopCellEditing()) return false;
			}
			if (child instanceof EditableList && ((EditableList)child).isEditing() && !((EditableList)child).getCellEditor().stopCellEditing()) return false;
			if (child instanceof java.awt.Container && !stopCellEditors((java.awt.Container)child)) return false;
		}
		return true;
	}

	/**
	 * True while records of the client are being edited.
	 */
	public boolean isEditing()
	{
		FoundSetManager fsm = application.getFoundSetManager();
		return fsm != null && fsm.getEditRecordList().isEditing();
	}

	/**
	 * Stops the editing in the form and saves the edited records; true when they were saved or there were none.
	 */
	public boolean stopEditing(boolean looseFocus)
	{
		if (!stopUIEditing(looseFocus)) return false;
		FoundSetManager fsm = application.getFoundSetManager();
		return fsm == null || fsm.getEditRecordList().stopEditing(false);
	}

	/**
	 * The variables of the form, a scope whose parent is the global scope of the client's script engine.
	 */
	public synchronized ScriptVariables getScriptVariables()
	{
		if (scriptVariables == null)
		{
			IExecutingEnviroment engine = application.getScriptEngine();
			Context cx = Context.enter();
			try
			{
				scriptVariables = new ScriptVariables(engine != null ? engine.getGlobalScope() : cx.initStandardObjects());
			}
			finally
			{
				Context.exit();
			}
		}
		return scriptVariables;
	}

	/**
	 * The scope of the form's methods, compiled from their declarations; the form variables and the global scope are its
	 * parents.
	 */
	public synchronized ScriptScope getFormScope()
	{
		if (formScope == null)
		{
			Scriptable parent = getScriptVariables();
			Context cx = Context.enter();
			try
			{
				formScope = new ScriptScope(parent);
				for (Iterator<IPersist> it = form.getObjects(IRepository.METHODS); it.hasNext();)
				{
					formScope.compileMethod(cx, (ScriptMethod)it.next());
				}
			}
			finally
			{
				Context.exit();
			}
		}
		return formScope;
	}

	/**
	 * What the form's elements run their scripts through.
	 */
	public synchronized ElementContext getScriptHost()
	{
		if (scriptHost == null) scriptHost = new FormScriptHost(this);
		return scriptHost;
	}

	/**
	 * The key modifiers of the last key or mouse event of an element (scripts read them).
	 */
	public int getLastKeyModifiers()
	{
		return lastKeyModifiers;
	}

	public void setLastKeyModifiers(int modifiers)
	{
		lastKeyModifiers = modifiers;
	}

	/**
	 * Runs a piece of script in the form's scope.
	 */
	public Object eval(String script)
	{
		ScriptScope scope = getFormScope();
		Context cx = Context.enter();
		try
		{
			return Context.jsToJava(cx.evaluateString(scope, script, name, 1, null), Object.class);
		}
		catch (RuntimeException e)
		{
			Debug.error(e);
			return null;
		}
		finally
		{
			Context.exit();
		}
	}

	/**
	 * Runs the method of that name for an element: later on the Swing thread when executeAsyn (the default result is
	 * returned then), else now. A missing or failing method gives the default result; with reportError a failure is
	 * shown to the user.
	 */
	public Object executeFunction(String function, Object[] args, boolean executeAsyn, Object defaultResult, boolean reportError)
	{
		if (executeAsyn)
		{
			application.invokeLater(() -> executeFunction(function, args, false, defaultResult, reportError));
			return defaultResult;
		}
		Function f = function == null ? null : findFunction(function, getFormScope());
		if (f == null) return defaultResult;
		try
		{
			IExecutingEnviroment engine = application.getScriptEngine();
			if (engine != null) return engine.executeFunction(f, getFormScope(), getFormScope(), args);
			Context cx = Context.enter();
			try
			{
				return Context.jsToJava(f.call(cx, getFormScope(), getFormScope(), args == null ? new Object[0] : args), Object.class);
			}
			finally
			{
				Context.exit();
			}
		}
		catch (Exception e)
		{
			if (reportError && application instanceof J2DBClient) ((J2DBClient)application).reportError(null, e.getMessage(), e);
			else Debug.error(e);
			return defaultResult;
		}
	}

	/**
	 * A control's command: its action command names the form method to run.
	 */
	public void actionPerformed(java.awt.event.ActionEvent e)
	{
		setLastKeyModifiers(e.getModifiers());
		executeFunction(e.getActionCommand(), new Object[] { e.getSource() }, false, null, true);
	}

	/**
	 * The form as scripts (and the debugger) see it: this controller's public members, in the form's scope.
	 */
	public synchronized JSForm initForJSUsage()
	{
		if (jsForm == null) jsForm = new JSForm(getFormScope());
		return jsForm;
	}

	/**
	 * Puts the form in design mode (on) or out of it: its elements are selected, moved and resized with the mouse, and
	 * the form methods of these names (null for none) run with the event when the selection changes, before a drag,
	 * after a move and after a resize; a method that returns false undoes the selection or stops the drag. False when
	 * the form has no elements to design.
	 */
	public boolean setDesignMode(boolean on, String onSelect, String onDrag, String onDrop, String onResize)
	{
		return ((SwingForm)getFormUI()).setDesignMode(on ? new DesignModeHandler(onSelect, onDrag, onDrop, onResize) : null, formManager.selectionRegistry);
	}

	/**
	 * Runs the form's design mode methods for the events of its selection overlay.
	 */
	private class DesignModeHandler implements com.pritalia.j2db.ui.EventDispatcher
	{
		private final String onSelect;
		private final String onDrag;
		private final String onDrop;
		private final String onResize;

		DesignModeHandler(String onSelect, String onDrag, String onDrop, String onResize)
		{
			this.onSelect = onSelect;
			this.onDrag = onDrag;
			this.onDrop = onDrop;
			this.onResize = onResize;
		}

		// the overlay reports a changed selection with this one
		public Object dispatchRightClick(com.pritalia.j2db.scripting.JSEvent event)
		{
			return executeFunction(onSelect, new Object[] { event }, false, null, true);
		}

		public Object dispatchDrag(com.pritalia.j2db.scripting.JSEvent event)
		{
			return executeFunction(onDrag, new Object[] { event }, false, null, true);
		}

		public Object dispatchMoveDrop(com.pritalia.j2db.scripting.JSEvent event)
		{
			return executeFunction(onDrop, new Object[] { event }, false, null, true);
		}

		public Object dispatchResizeDrop(com.pritalia.j2db.scripting.JSEvent event)
		{
			return executeFunction(onResize, new Object[] { event }, false, null, true);
		}
	}

	/**
	 * The script object of a form controller; its members are reflected by ScriptJavaMembers.
	 */
	public class JSForm extends NativeJavaObject
	{
		JSForm(Scriptable scope)
		{
			super(scope, FormController.this, FormController.class);
		}

		@Override
		protected void initMembers()
		{
			members = new ScriptJavaMembers(FormController.this, parent, staticType);
		}
	}

	/**
	 * Runs a method for the form: the methodID is a method's element id or its name, looked up among the form's methods
	 * and then the global ones. With saveData the edits are saved first. Returns the method's result, null when there is
	 * no such method or it failed.
	 */
	public Object executeFunction(String methodID, Object[] args, boolean saveData, Object src, boolean focusEvent, String methodKey)
	{
		if (methodID == null) return null;
		if (saveData) stopEditing(false);
		ScriptScope scope = getFormScope();
		Function f = findFunction(methodID, scope);
		if (f == null) return null;
		try
		{
			IExecutingEnviroment engine = application.getScriptEngine();
			if (engine != null) return engine.executeFunction(f, scope, scope, args);
			Context cx = Context.enter();
			try
			{
				return Context.jsToJava(f.call(cx, scope, scope, args == null ? new Object[0] : args), Object.class);
			}
			finally
			{
				Context.exit();
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
			return null;
		}
	}

	private Function findFunction(String methodID, ScriptScope scope)
	{
		String methodName = methodID;
		if (methodID.chars().allMatch(Character::isDigit) && methodID.length() > 0)
		{
			int id = Integer.parseInt(methodID);
			methodName = null;
			for (Iterator<IPersist> it = form.getObjects(IRepository.METHODS); it.hasNext() && methodName == null;)
			{
				ScriptMethod sm = (ScriptMethod)it.next();
				if (sm.getID() == id) methodName = sm.getName();
			}
			if (methodName == null && formManager.solution != null)
			{
				for (Iterator<IPersist> it = formManager.solution.getObjects(IRepository.METHODS); it.hasNext() && methodName == null;)
				{
					ScriptMethod sm = (ScriptMethod)it.next();
					if (sm.getID() == id) methodName = sm.getName();
				}
			}
			if (methodName == null) return null;
		}
		Object value = scope.get(methodName, scope);
		if (value instanceof Function) return (Function)value;
		IExecutingEnviroment engine = application.getScriptEngine();
		return engine == null ? null : engine.getGlobalScope().getFunction(methodName);
	}
}
