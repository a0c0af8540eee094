package com.pritalia.j2db;

import com.pritalia.j2db.persistence.AbstractBase;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.scripting.ScriptMenuItem;

import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Form manager of the client that also tracks whether a solution is loaded.
 */
final class ClientFormManager extends BaseFormManager implements FormUpdateListener
{
	private boolean solutionLoaded = false;

	final RuntimeFlags client;
	
	ClientFormManager(RuntimeFlags client, IApplication application, FormWindow windowOwner)
	{
		super(application, windowOwner);
		this.client = client;
	}
	
	@Override
	protected boolean shouldReuseWindow()
	{
		return true;
	}

	/**
	 * Gives the form manager a hint that the given form has been updated
	 *
	 * @param form the updated form
	 */
	public void refreshForm(Form form)
	{
		boolean notInForms = !forms.containsValue(form);
		boolean removedFromParent = false;
		if (!notInForms)
		{
			List list = ((AbstractBase)form.getParent()).getAllObjectsAsList();
			if (!list.contains(form))
			{
				removedFromParent = true;
			}
		}

		removeFormEntries(form, notInForms, removedFromParent);
	}


	private void removeFormEntries(Form form, boolean notInForms, boolean handleDestroy)
	{
		if (notInForms)
		{
			removeForm(form, false);
			return;
		}

		if (handleDestroy)
		{
			// the form is no longer part of its parent, remove it from the registry
			registry.unregister(form);
			// also remove it from forms
			Set entrySet = forms.entrySet();
			for (Iterator i = entrySet.iterator(); i.hasNext();)
			{
				Map.Entry element = (Map.Entry)i.next();
				if (((Form)element.getValue()).equals(form))
					i.remove();
			}
			return;
		}

		// the form's name is not in the map: drop its entries and handle it again
		if (forms.get(form.getName()) == null)
		{
			removeFormEntries(form, false, true);
			removeFormEntries(form, true, false);
		}
		else
		{
			registry.register(form);
		}
	}

	@Override
	protected ScriptMenuItem createScriptMenuItem(ScriptMethod sm, FormController formController, int itemCount)
	{
		final String[] strings = ClientFormManager.strings;

		ScriptMenuItem otherMethodItem = new ScriptMenuItem(application, formController, sm.getName(), itemCount);

		if (sm.getShowInMenu())
		{
			otherMethodItem.setIcon(application.loadImage(strings[1]));
		}
		else
		{
			otherMethodItem.setIcon(application.loadImage(strings[0]));
		}
		return otherMethodItem;
	}

	@Override
	protected void onSolutionSet(Solution solution)
	{
		super.onSolutionSet(solution);
		solutionLoaded = true;
	}
	
	@Override
	protected void closeSolution()
	{
		solutionLoaded = false;
		super.closeSolution();
		windows.clear();
	}

	public boolean isSolutionLoaded()
	{
		return solutionLoaded;
	}
	
	@Override
	protected FormDialog createWindowWithShortcut(IApplication application, JDialog dialog, boolean destroyOnClose, String name)
	{
		final String[] strings = ClientFormManager.strings;
		
		FormDialog formDialog = super.createWindowWithShortcut(application, dialog, destroyOnClose, name);
		InputMap inputMap = formDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// bind menu shortcut + L to the action
		formDialog.getRootPane().getActionMap().put(strings[2], new ShowSelectedFormInDesignerAction(this, formDialog));
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, J2DBClient.menuShortcutKeyMask), strings[2]);
		
		return formDialog;
	}

	
	private static final String[] strings;
	
	static 
	{
		
		String[] array = new String[3];

		array[0] = decode("");
		array[1] = decode("");
		array[2] = decode("");
		strings = array;

	}

	// strings are stored XOR-ed with a five value key
	private static String decode(String value)
	{
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 94;
					break;
				case 1:
					key = 120;
					break;
				case 2:
					key = 53;
					break;
				case 3:
					key = 84;
					break;
				default:
					key = 46;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
