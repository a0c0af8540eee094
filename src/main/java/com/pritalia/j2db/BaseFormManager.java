package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.printing.PrintPreview;
import com.pritalia.j2db.scripting.ScriptMenuItem;

import java.awt.Window;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JMenu;

/**
 * The form manager with form dialogs: a form can be shown in a named dialog window, which it creates (or reuses) and
 * focuses; forms can be registered and removed while the solution is open.
 */
public class BaseFormManager extends SwingFormManager
{
	protected final Registry registry = new Registry();
	// the panels shown in a form window in place of its form (a print preview), with the form they cover
	final Map<FormWindow, FormEntry> containerEntries = new HashMap<FormWindow, FormEntry>();
	private final JMenu scriptMenu = new JMenu();

	public BaseFormManager(IApplication application, FormWindow windowOwner)
	{
		super(application, windowOwner);
	}

	/**
	 * The menu of the methods of the form shown in the main window.
	 */
	public JMenu getScriptMenu()
	{
		return scriptMenu;
	}

	/**
	 * Shows the print preview of the form in the main window in place of the form shown there, on the Swing thread;
	 * the preview takes the focus. Showing a form in the main window again ends the preview.
	 */
	public void showPrintPreview(FormController target, PrintPreview preview)
	{
		application.invokeLater(new ShowFormTask(this, preview, mainPanel.getController(), target));
	}

	@Override
	public FormController showFormInContainer(String formName, FormWindow window, String title, boolean closeAll, String windowName)
	{
		FormEntry covering = containerEntries.remove(window);
		if (covering != null) covering.close(window);
		FormController fc = super.showFormInContainer(formName, window, title, closeAll, windowName);
		if (fc != null && window == mainPanel) fillScriptMenu(fc);
		return fc;
	}

	/**
	 * Puts the methods of the form into the script menu, titled with the form's name.
	 */
	protected void fillScriptMenu(FormController fc)
	{
		scriptMenu.removeAll();
		scriptMenu.setText(fc.getName());
		int itemCount = 0;
		for (Iterator<IPersist> it = fc.getForm().getObjects(IRepository.METHODS); it.hasNext();)
		{
			scriptMenu.add(createScriptMenuItem((ScriptMethod)it.next(), fc, ++itemCount));
		}
	}

	protected ScriptMenuItem createScriptMenuItem(ScriptMethod sm, FormController formController, int itemCount)
	{
		return new ScriptMenuItem(application, formController, sm.getName(), itemCount);
	}

	/**
	 * Whether a dialog window that is asked for again by its name is reused (else a new one replaces it).
	 */
	protected boolean shouldReuseWindow()
	{
		return false;
	}

	protected FormDialog createWindowWithShortcut(IApplication app, JDialog dialog, boolean destroyOnClose, String name)
	{
		Window owner = dialog != null ? dialog : app.getMainApplicationFrame();
		return new FormDialog(owner, app, name, destroyOnClose);
	}

	/**
	 * Shows the form in the dialog window of that name and makes that window the current one; the window gets the
	 * focus once it is up.
	 */
	public FormController showFormInDialog(String formName, String windowName, String title, boolean destroyOnClose)
	{
		FormWindow w = windows.get(windowName);
		FormDialog dialog = w == null ? null : (FormDialog)javax.swing.SwingUtilities.getWindowAncestor(w);
		if (dialog != null && !shouldReuseWindow())
		{
			dialog.dispose();
			dialog = null;
		}
		if (dialog == null)
		{
			dialog = createWindowWithShortcut(application, null, destroyOnClose, windowName);
			final FormWindow dialogWindow = dialog.getWindow();
			windows.put(windowName, dialogWindow);
			// a hidden dialog is no longer the current window: forms go to the main window again
			dialog.addComponentListener(new java.awt.event.ComponentAdapter()
			{
				@Override
				public void componentHidden(java.awt.event.ComponentEvent e)
				{
					if (windowName.equals(getCurrentWindowName()) && windows.get(windowName) == dialogWindow) setCurrentWindowName(null);
				}
			});
		}
		FormController fc = showFormInContainer(formName, dialog.getWindow(), title, true, windowName);
		if (fc == null) return null;
		if (!dialog.isVisible())
		{
			dialog.pack();
			dialog.setLocationRelativeTo(application.getMainApplicationFrame());
			dialog.setVisible(true);
		}
		application.invokeLater(new FocusRequestTask2(this, dialog, fc));
		return fc;
	}

	/**
	 * Takes the form out: from the forms of the solution, and from the windows showing it unless keepShown.
	 */
	protected void removeForm(Form form, boolean keepShown)
	{
		if (forms.get(form.getName()) == form) forms.remove(form.getName());
		if (!keepShown) registry.unregister(form);
	}

	/**
	 * The forms known to the form manager by name, with their controllers.
	 */
	protected class Registry
	{
		public void register(Form form)
		{
			forms.put(form.getName(), form);
		}

		public void unregister(Form form)
		{
			FormController fc = controllers.remove(form.getName());
			if (fc == null) return;
			mainPanel.removeForm(fc);
			for (FormWindow w : windows.values())
				w.removeForm(fc);
		}
	}
}
