package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * The form manager with form dialogs: a form can be shown in a named dialog window, which it creates (or reuses) and
 * focuses; forms can be registered and removed while the solution is open.
 */
public class BaseFormManager extends FormManager
{
	protected final Registry registry = new Registry();

	public BaseFormManager(IApplication application, FormWindow windowOwner)
	{
		super(application, windowOwner);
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
			windows.put(windowName, dialog.getWindow());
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
