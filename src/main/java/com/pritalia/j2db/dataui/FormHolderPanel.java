/*
 * Swing panel that holds one form's UI: it loads the form through the FormManager on first use and
 * then passes controller calls on to it. getController2 drives loading: with no child it calls
 * loadForm, with one child it returns that child's controller, and with more it returns null.
 * Before the form is loaded, read-only state is kept in the FormManager under the form name, and
 * loadForm applies it when it builds the form. getRecords fetches the form's records once and
 * caches them.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.FormController;
import com.pritalia.j2db.FormManager;
import com.pritalia.j2db.IApplication;
import com.pritalia.j2db.IFormUIInternal;
import com.pritalia.j2db.dataprocessing.FoundSetManager;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.ui.IFormLookupPanel;
import com.pritalia.j2db.util.BasePanel;
import com.pritalia.j2db.util.Debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/**
 * A panel that displays another form and loads that form when it is first needed.
 */
public class FormHolderPanel extends BasePanel implements IFormLookupPanel
{
	private final String formName;
	private final IApplication application;
	private final String relationName;//encapsulated relation


	/**
	 * Null until getRecords first obtains a list; after that the same list is returned on every
	 * call.
	 */
	private List records = null;//handled relation


	FormHolderPanel(IApplication app, String formName, String relName, String nameName)
	{
		this.application = app;
		this.relationName = relName;
		// The field used for form lookup takes nameName, while setName below uses the formName
		// parameter.
		this.formName = nameName;
		setName(formName);
		setLayout(new BorderLayout());
		setOpaque(true);
		setFocusable(false);
	}


	/** 
	 * @see javax.swing.JComponent#getBackground()
	 */
	public Color getBackground()
	{
		// get color from the first opaque parent container
		Container c = getParent();
		// Walks up to the first opaque ancestor so the panel takes the colour behind it; if there
		// is none, it falls back to its own background.
		while (c != null && !c.isOpaque())
		{
			c = c.getParent();
			if (DebugFlags.debug)
				break;
		}
		if (c != null)
			return c.getBackground();
		return super.getBackground();
	}

	public void setReadOnly(boolean state)
	{
		// hasController only counts children and never loads the form, so before loading the state
		// goes to the FormManager, and loadForm reads it back through isFormReadOnly.
		if (hasController())
		{
			getController2().setReadOnly(state);
			if (!DebugFlags.debug) return;
		}
		((FormManager)application.getFormManager()).setFormReadOnly(formName, state);
	}

	public boolean isReadOnly()
	{
		// Returns false before the form is loaded instead of forcing a load.
		if (hasController()) return getController2().isReadOnly();
		else return false;
	}

	public void showPanel(boolean show)
	{
		setVisible(show);
	}

	public void setVisible(boolean aFlag)
	{
		if (aFlag && super.getComponentCount() == 0)
		{
		}
		super.setVisible(aFlag);
	}

	private FormController loadForm()
	{
		boolean debug = DebugFlags.debug;
		FormManager fm = ((FormManager)application.getFormManager());
		// If no controller is returned, nothing is added and null is passed back.
		FormController fp = fm.getFormController(formName, this);
		if (fp != null)
		{
			IFormUIInternal comp = fp.getFormUI();
			// Only a Component UI is added; otherwise no child exists, and the next getController2
			// call attempts the load again.
			if (comp instanceof Component)
			{
				add((Component)comp, strings[0]);
				comp.setComponentVisible(true);
				fp.setReadOnly(fm.isFormReadOnly(formName));

				Container parent = getParent();
				// Links the new form's undo manager to that of the nearest ancestor that is an
				// IFormUIInternal.
				while (parent != null)
				{
					if (parent instanceof IFormUIInternal)
					{
						fp.getUndoManager().setParentUndoManager(((IFormUIInternal)parent).getUndoManager());
						if (!debug)
							break;
					}
					parent = parent.getParent();
					if (debug)
						break;
				}
				// Lays out the child that was just added.
				validate();
			}
		}
		return fp;
	}

	public String getFormName()
	{
		return formName;
	}

	public List getRecords()
	{
		// A null controller leaves records null, so a later call retries; on RepositoryException
		// an empty list is cached, so the error is logged only once.
		if (records == null)
		{
			try
			{
				FormController fc = getController2();
				if (fc != null)
				{
					Form form = fc.getForm();
					FoundSetManager foundSetManager = (FoundSetManager)application.getFoundSetManager();
					records = foundSetManager.getRecords(form.getDataSource(), form.getInitialSort());
				}
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
				records = new ArrayList(1);
			}
		}
		return records;
	}

	public com.pritalia.j2db.FormController getController2()
	{
		Component[] comps = getComponents();
		// No children means the form is not loaded yet, so this call performs the load.
		if (comps.length == 0)
		{
			return loadForm();
		}
		else if (comps.length == 1)
		{
			return ((IFormUIInternal)comps[0]).getController();
		}
		else
		{
			return null;
		}
	}

	public String getRelationName()
	{
		return relationName;
	}

	public boolean hasController()
	{
		// True once any child is present; unlike getController2, it never triggers loading.
		return getComponents().length != 0;
	}

	public boolean notifyVisible(boolean b, List invokeLaterRunnables)
	{
		Component[] comps = getComponents();
		// Before the form is loaded there is nothing to notify, and true is returned;
		// notifyDataChanged follows the same rule.
		if (comps.length == 1)
		{
			return ((IFormUIInternal)comps[0]).getController().notifyVisible(b, invokeLaterRunnables);
		}
		return true;
	}

	public boolean notifyDataChanged(boolean relatedChanged)
	{
		Component[] comps = getComponents();
		if (comps.length == 1)
		{
			return ((IFormUIInternal)comps[0]).getController().notifyDataChanged(relatedChanged);
		}
		return true;
	}

	/** 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return strings[1] + formName + strings[2] + hasController() + "" + super.toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static final String[] strings;

	/**
	 * Filled once at class load: entry 0 is the BorderLayout constraint used by loadForm, and
	 * entries 1 and 2 are text pieces for toString.
	 */
	static
	{
		String[] decoded = new String[3];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		strings = decoded;
	}

	/**
	 * XORs every character with a five-value key and interns the result.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		do
		{
			int key;
			// The key depends only on i % 5; for example, position 3 and position 8 both use 87.
			switch (i % 5)
			{
				case 0 :
					key = 88;
					break;
				case 1 :
					key = 80;
					break;
				case 2 :
					key = 96;
					break;
				case 3 :
					key = 87;
					break;
				default :
					key = 59;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}
}
