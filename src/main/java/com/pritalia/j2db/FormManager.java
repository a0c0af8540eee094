package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.Solution;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form manager of the Swing client: knows the forms of the open solution, creates their controllers and shows them
 * in the main window or in named form windows. Everything that touches the windows runs on the Swing thread.
 */
public abstract class FormManager implements IFormManager
{
	protected final IApplication application;
	protected final FormWindow mainPanel;
	protected final Map<String, Form> forms = new LinkedHashMap<String, Form>();
	protected final Map<String, FormController> controllers = new HashMap<String, FormController>();
	protected final Map<String, FormWindow> windows = new HashMap<String, FormWindow>();
	private final Map<Object, Map<String, FormController>> lookupControllers = new java.util.WeakHashMap<Object, Map<String, FormController>>();
	final FormManager windowManager = this;
	// what the forms in design mode have selected
	final SelectionRegistry selectionRegistry = new SelectionRegistry();
	protected Solution solution;
	private String currentWindowName;

	protected FormManager(IApplication application, FormWindow mainPanel)
	{
		this.application = application;
		this.mainPanel = mainPanel;
	}

	public boolean isReady()
	{
		return solution != null;
	}

	public void solutionLoaded(Solution s)
	{
		application.invokeLater(new SolutionLoadTask(this, s));
	}

	public void solutionClosed()
	{
		application.invokeLater(this::closeSolution);
	}

	/**
	 * The solution is open: its forms are known from now on and its first one is shown in the main window; a solution
	 * without forms gets a warning in the status bar.
	 */
	protected void onSolutionSet(Solution s)
	{
		solution = s;
		forms.clear();
		for (Iterator<IPersist> it = s.getAllObjects(); it.hasNext();)
		{
			IPersist p = it.next();
			if (p instanceof Form) forms.put(((Form)p).getName(), (Form)p);
		}
		if (forms.isEmpty()) application.invokeLater(new WarningStatusTask(this));
		else showFormInMainPanel(forms.keySet().iterator().next());
	}

	protected void closeSolution()
	{
		solution = null;
		forms.clear();
		controllers.clear();
		lookupControllers.clear();
		for (FormWindow w : windows.values())
		{
			w.removeAllForms();
			java.awt.Window window = javax.swing.SwingUtilities.getWindowAncestor(w);
			if (window != null && window != application.getMainApplicationFrame()) window.dispose();
		}
		currentWindowName = null;
		mainPanel.removeAllForms();
	}

	/**
	 * The controller of the form of that name, created the first time it is asked for; null when the solution has no
	 * such form.
	 */
	public FormController getFormController(String formName)
	{
		FormController fc = controllers.get(formName);
		if (fc == null)
		{
			Form form = forms.get(formName);
			if (form == null) return null;
			fc = new FormController(this, form, formName);
			controllers.put(formName, fc);
		}
		return fc;
	}

	/**
	 * The controller of the form for a panel of another form (the parent): the same one the form manager shows.
	 */
	public FormController getFormController(String formName, Object parent)
	{
		return getFormController(formName);
	}

	/**
	 * A controller of the form of its own for the parent (a lookup panel), made the first time that parent asks for it.
	 */
	public FormController getLookupFormController(String formName, Object parent)
	{
		Form form = forms.get(formName);
		if (form == null) return null;
		Map<String, FormController> ofParent = lookupControllers.computeIfAbsent(parent, p -> new HashMap<String, FormController>());
		return ofParent.computeIfAbsent(formName, n -> new FormController(this, form, n));
	}

	public FormController showFormInMainPanel(String formName)
	{
		return showFormInContainer(formName, mainPanel, null, false, null);
	}

	/**
	 * Shows the form in the form window that is current (the main window when no other is).
	 */
	public boolean showFormInCurrentContainer(String formName)
	{
		return showFormInContainer(formName, getFormWindow((String)null), null, false, currentWindowName) != null;
	}

	public boolean showForm(String formName)
	{
		return showFormInCurrentContainer(formName);
	}

	public boolean showFormByName(String formName)
	{
		return showFormInCurrentContainer(formName);
	}

	/**
	 * Shows the form in the window: the form comes to the front and into the window's history, and once the Swing
	 * thread gets to it the window takes the form's title (or the given one), becomes the current one when it has a
	 * name and the form gets the focus.
	 */
	public FormController showFormInContainer(String formName, FormWindow window, String title, boolean closeAll, String windowName)
	{
		FormController fc = getFormController(formName);
		if (fc == null) return null;
		window.showForm(fc, closeAll);
		window.getHistory().push(formName);
		application.invokeLater(new TitleUpdateTask(this, window, fc, title, fc.getForm()));
		if (windowName != null) application.invokeLater(new ShowWindowIfCurrentRunnable(this, window, fc, windowName));
		application.invokeLater(new InvokeControllerRunnable(this, fc));
		return fc;
	}

	/**
	 * The form window of that name; for null the current one (the main window's when no named window is current).
	 */
	public FormWindow getFormWindow(String windowName)
	{
		if (windowName == null) windowName = currentWindowName;
		FormWindow w = windowName == null ? null : windows.get(windowName);
		return w != null ? w : mainPanel;
	}

	public void setCurrentWindowName(String windowName)
	{
		currentWindowName = windowName;
	}

	public String getCurrentWindowName()
	{
		return currentWindowName;
	}

	public Object getCurrentForm()
	{
		return getCurrentFormController();
	}

	public FormController getCurrentFormController()
	{
		return getFormWindow((String)null).getController();
	}

	public void setFormReadOnly(String formName, boolean readOnly)
	{
		FormController fc = getFormController(formName);
		if (fc != null) fc.setReadOnly(readOnly);
	}

	public boolean isFormReadOnly(String formName)
	{
		FormController fc = controllers.get(formName);
		return fc != null && fc.isReadOnly();
	}

	/**
	 * The navigation history of the current form window as scripts use it: back, forward, an entry, its size.
	 */
	public static class HistoryProvider
	{
		private final FormManager formManager;

		public HistoryProvider(FormManager formManager)
		{
			this.formManager = formManager;
		}

		private NavigationHistory history()
		{
			return formManager.getFormWindow((String)null).getHistory();
		}

		public boolean js_back()
		{
			return history().navigate(-1);
		}

		public boolean js_forward()
		{
			return history().navigate(1);
		}

		public boolean js_go(int steps)
		{
			return history().navigate(steps);
		}

		public String js_getFormName(int index)
		{
			return history().getEntry(index);
		}

		public int js_getCurrentIndex()
		{
			return history().getIndex();
		}

		public int js_size()
		{
			return history().getSize();
		}

		public void js_clear()
		{
			history().clear();
		}
	}
}
