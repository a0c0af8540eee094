/*
 * Holds one lookup form in a BorderLayout panel and builds that form's controller only when it is
 * first needed. getController2 is the entry point: with no child it creates the controller and
 * adds its UI, and with exactly one child it returns that child's controller. Before the form
 * exists, the read-only state is kept by the form manager under the form name, and visibility and
 * edit-stop requests simply succeed. Sort columns are computed once and cached.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.FormController;
import com.pritalia.j2db.FormManager;
import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.IFormUI;
import com.pritalia.j2db.dataprocessing.FoundSetManager;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.ui.IFormLookupPanel;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.EnablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/**
 * A panel that holds the form of a lookup; the form controller is created lazily when it is first needed.
 */

public class FormLookupPanel extends EnablePanel implements IFormLookupPanel
{
	private final String formName;
	private final String relationName;
	private final IApplication application;
	/**
	 * Cached sort columns. This stays null until a controller exists, and after a
	 * RepositoryException it holds an empty list.
	 */
	private List foundSet = null;

	FormLookupPanel(IApplication app, String name, String relName, String formName)
	{
		this.application = app;
		this.relationName = relName;
		this.formName = formName;

		setName(name);
		setLayout(new BorderLayout());

		setOpaque(true);
		setFocusable(false);
	}

	@Override
	public Color getBackground()
	{
		// The panel takes the background of its first opaque ancestor so it blends with what is
		// visible behind it; with no such ancestor it uses its own.
		Container c = getParent();
		while (c != null && !c.isOpaque())
		{
			c = c.getParent();
		}
		if (c != null) return c.getBackground();
		return super.getBackground();
	}

	@Override
	public void setReadOnly(boolean readOnly)
	{
		// Checking hasComponents first avoids building the form just to set a flag;
		// createController applies the stored value later.
		if (hasComponents())
		{
			getController2().setReadOnly(readOnly);
		}
		else
		{
			((FormManager)application.getFormManager()).setFormReadOnly(formName, readOnly);
		}
	}

	public boolean isReadOnly()
	{
		// Reports false until the form is built, even if a read-only flag was stored with the form
		// manager.
		if (hasComponents())
		{
			return getController2().isReadOnly();
		}
		return false;
	}

	public void setVisibleState(boolean visibleStateChange)
	{
		setVisible(visibleStateChange);
	}

	@Override
	public void setVisible(boolean b)
	{
		if (b && super.getComponentCount() == 0)
		{
		}
		super.setVisible(b);
	}

	private FormController createController()
	{
		FormController controller = null;
		FormManager fm = (FormManager)application.getFormManager();
		// If the UI is not an AWT Component, the controller is returned without adding anything,
		// so the panel stays empty.
		if ((controller = fm.getLookupFormController(formName, this)) != null)
		{
			IFormUI fui = controller.getFormUI();
			if (fui instanceof Component)
			{
				Component c = (Component)fui;
				add(c, strings[2]);

				//do it after all components were added
				fui.setComponentVisible(true);

				// Applies any read-only flag that setReadOnly stored before the form existed.
				controller.setReadOnly(fm.isFormReadOnly(formName));

				// link each formController in the chain of these lookup fields to the undomanager
				// of that thats below this formController
				Container parent = this.getParent();
				// The nearest enclosing form UI's undo manager becomes the parent, so edits in
				// this lookup form nest under that form's undo history; with no such ancestor
				// nothing is linked.
				while (parent != null)
				{
					if (parent instanceof IFormUI)
					{
						controller.getUndoManager().setParentUndoManager(((IFormUI)parent).getUndoManager());
						break;
					}
					parent = parent.getParent();
				}

				// Lays out the newly added form UI.
				validate();
			}
		}
		return controller;
	}

	public String getFormName()
	{
		return formName;
	}

	public List getFoundSet()
	{
		// If the controller is null, the field stays null and a later call tries again.
		if (foundSet == null)
		{
			try
			{
				FormController controller = getController2();
				if (controller != null)
				{
					Form form = controller.getForm();
					foundSet = ((FoundSetManager)application.getFoundSetManager()).getSortColumns(form.getDataSource(),
						form.getInitialSort());
				}
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
				// Caching an empty list means the error is logged only once.
				foundSet = new ArrayList(1);
			}
		}
		return foundSet;
	}

	public FormController getController2()
	{
		// only one form, so no create&get;
		Component[] comps = getComponents();
		// An empty panel means the form was never built, so calling this builds it; use
		// hasComponents to test without triggering creation.
		if (comps.length == 0)
		{
			return createController();
		}

		// The single child is taken to be the form UI; any other child count yields null.
		if (comps.length == 1) return ((IFormUI)comps[0]).getController();
		return null;
	}

	public String getRelationName()
	{
		return relationName;
	}

	public boolean hasComponents()
	{
		return getComponents().length != 0;
	}

	public boolean notifyVisible(boolean b, List invokeLaterRunnables)
	{
		Component[] comps = getComponents();
		if (comps.length == 1)
		{
			FormController formController = ((IFormUI)comps[0]).getController();
			return formController.notifyVisible(b, invokeLaterRunnables);
		}
		// Before the form is built there is nothing to notify, so the change is accepted.
		return true;
	}

	public boolean stopEditing(boolean looseFocus)
	{
		Component[] comps = getComponents();
		if (comps.length == 1)
		{
			FormController formController = ((IFormUI)comps[0]).getController();
			return formController.stopUIEditing(looseFocus);
		}

		// Without a built form there is no pending edit, so stopping succeeds.
		return true;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return strings[0] + formName + strings[1] + hasComponents() + "" + super.toString();
	}
	private static final String[] strings;
	static
	{
		String[] s = new String[3];
		char[] c;
		int l;
		c = "".toCharArray();
		l = c.length;
		for (int i = 0;;)
		{
			int k = (i % 5) != 0 ? (i % 5) != 1 ? (i % 5) != 2 ? (i % 5) != 3 ? 9 : 120 : 105 : 28 : 100;
			c[i] = (char)(c[i] ^ k);
			i++;
			if (l <= i) break;
		}
		s[0] = new String(c).intern();
		c = "".toCharArray();
		l = c.length;
		for (int i = 0;;)
		{
			int k = (i % 5) != 0 ? (i % 5) != 1 ? (i % 5) != 2 ? (i % 5) != 3 ? 9 : 120 : 105 : 28 : 100;
			c[i] = (char)(c[i] ^ k);
			i++;
			if (l <= i) break;
		}
		s[1] = new String(c).intern();
		c = "".toCharArray();
		l = c.length;
		for (int i = 0;;)
		{
			int k = (i % 5) != 0 ? (i % 5) != 1 ? (i % 5) != 2 ? (i % 5) != 3 ? 9 : 120 : 105 : 28 : 100;
			c[i] = (char)(c[i] ^ k);
			i++;
			if (l <= i) break;
		}
		s[2] = new String(c).intern();
		strings = s;
	}
}
