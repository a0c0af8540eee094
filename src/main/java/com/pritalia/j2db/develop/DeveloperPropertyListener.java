package com.pritalia.j2db.develop;

import com.pritalia.j2db.persistence.Solution;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Follows the changes the developer and its event source announce (repository loaded, solution opened or closed,
 * SQL engine created): the window's title shows the open solution, the designer is emptied when it closes and the
 * selection is shown anew; an opened solution gets its debugger view (script engine).
 */
public class DeveloperPropertyListener implements PropertyChangeListener
{
	private final J2DBDeveloper developer;

	public DeveloperPropertyListener(J2DBDeveloper developer)
	{
		this.developer = developer;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		Object value = evt.getNewValue();
		if (value instanceof Solution)
		{
			developer.getMainApplicationFrame().setTitle(developer.getApplicationName() + " - " + ((Solution)value).getName());
			developer.getThreadPool().addTask(new StartupTask(developer));
		}
		else if (value == null && evt.getOldValue() instanceof Solution)
		{
			developer.getMainApplicationFrame().setTitle(developer.getApplicationName());
			if (developer.getEditor() != null) developer.getEditor().reset();
		}
		if (developer.getEditor() != null) developer.getEditor().getSelectionSet().refresh();
	}
}
