/*
 * Command that collects the class name of each bean class the developer's bean manager reports and
 * shows them in a pick list titled with the command's name.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.develop.J2DBDeveloper;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.undo.UndoableEdit;

/**
 * Lists the bean classes the bean manager loaded.
 */
public class CmdViewBeans extends DeveloperCmd
{
	public CmdViewBeans(J2DBDeveloper developer)
	{
		super(developer, "Beans");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		List<String> names = new ArrayList<String>();
		// Only an IBeanManagerInternal can list its classes; with any other bean manager the list
		// shows empty.
		if (developer.getBeanManager() instanceof IBeanManagerInternal)
		{
			for (Class< ? > c : ((IBeanManagerInternal)developer.getBeanManager()).getAllBeanClasses())
				names.add(c.getName());
		}
		showList((String)getValue(NAME), names);
		// Whatever is picked is ignored, and there is no undoable edit.
		return null;
	}
}
