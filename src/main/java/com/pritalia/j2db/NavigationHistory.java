/*
 * Keeps a bounded back/forward history of form names shown in one FormWindow. index marks the
 * current entry and size counts valid entries; push overwrites anything after index, navigate
 * moves index and shows the form there, and removeEntry drops an entry, first navigating away when
 * it is current. After a change, the previous and next commands are enabled to match index, but
 * only while this window is the active one.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.SafeArrayList;

import javax.swing.Action;

/*
 * maintains per froms controller the visible forms history
 */
public class NavigationHistory
{
	private static final String[] actionNames = { "", "" };

	private SafeArrayList<String> history;
	private int index = -1;
	private int size = 0;

	private final IApplication application;
	private final FormWindow controller;
	private boolean enabled = true;

	private int maxSize = 10;

	public NavigationHistory(IApplication application, FormWindow c)
	{
		this.application = application;
		this.controller = c;
		history = new SafeArrayList<String>(11);
	}

	public boolean showForm(String name)
	{
		// A form already in the history is removed first; if that removal needs a navigation that
		// fails, the form is not shown.
		int search = history.indexOf(name);
		if (search != -1 && search < size && !removeEntry(search))
		{
			return false;
		}

		return ((FormManager)application.getFormManager()).showFormInCurrentContainer(name);
	}

	public boolean removeEntry(int removei)
	{
		if (size == 1 && removei == 0)
		{
			clear();
			return true;
		}

		// Removing the current entry first moves to a neighbour: forward when it is the first
		// entry, back otherwise.
		if (removei == index && !navigate(removei == 0 ? 1 : -1))
		{
			return false;
		}

		history.remove(removei);
		size--;
		if (removei < index)
		{
			index--;
		}
		if (enabled) updateActions(index != 0, index != size - 1);
		return true;
	}

	/**
	 * Navigate the history
	 * 
	 * @param dir
	 */
	public boolean navigate(int dir)
	{
		// index is set before showing and restored if no form comes back or its name differs from
		// the entry.
		int newIndex = index + dir;
		if (newIndex < size && newIndex >= 0)
		{
			String history_name = history.get(newIndex);
			if (history_name == null) return false;

			int oldIndex = index;
			index = newIndex;
			FormController form = ((FormManager)application.getFormManager()).showFormInContainer(history_name, controller, null, true,
				application.getCurrentWindowName());
			if (form != null && form.getName().equals(history_name))
			{
				if (enabled) updateActions(index != 0, index != size - 1);
				return true;
			}
			index = oldIndex;
			return false;
		}
		return false;
	}

	private void updateActions(boolean previous, boolean next)
	{
		// only update the navigation actions if this is the active navigation windows
		if (controller == ((FormManager)application.getFormManager()).getFormWindow((String)null))
		{
			Action action = application.getCmdManager().getRegisteredAction(actionNames[1]);
			if (action != null) action.setEnabled(previous);
			action = application.getCmdManager().getRegisteredAction(actionNames[0]);
			if (action != null) action.setEnabled(next);
		}
	}

	public String getEntry(int i)
	{
		return history.get(i);
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enable)
	{
		if (!enable) updateActions(false, false);
		enabled = enable;
	}

	public int getIndex()
	{
		return index;
	}

	public void clear()
	{
		reset(maxSize);
	}

	/**
	 * Completely reset the history including its size.
	 * 
	 * @param size
	 */
	public void reset(int size)
	{
		if (this.size > 0)
		{
			history = new SafeArrayList<String>(20);
			index = -1;
			this.size = 0;
			updateActions(false, false);
		}
		this.maxSize = size;
	}

	/**
	 * Push a new form name to the history, adjusting index and size
	 * 
	 * @param form_name
	 */
	public void push(String form_name)
	{
		// Pushing the name already at index changes nothing.
		if (form_name.equals(history.get(index))) return;

		if (size > 0 && enabled)
		{
			updateActions(true, false);
		}
		// Setting size to index + 1 discards forward entries. With maxSize 10, the tenth push
		// makes size 10, so the oldest entry is removed, leaving size 9 and index 8.
		index++;
		history.set(index, form_name);
		size = index + 1;
		if (size == maxSize)
		{
			history.remove(0);
			size--;
			index--;
		}
	}

	public int getSize()
	{
		return size;
	}
}
