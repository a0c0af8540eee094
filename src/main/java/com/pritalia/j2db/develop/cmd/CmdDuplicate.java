/*
 * Makes a new element on the current form for each selected element of the component kind. The
 * copy gets all of the original's properties and is placed 10 pixels right of and below the
 * original. A fig is then added to the editor for it.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.BaseComponent;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.IPersist;

import java.awt.Point;
import java.util.EventObject;
import java.util.Map;

import javax.swing.undo.UndoableEdit;

/**
 * Duplicates the selected elements of the open form: each copy has the element's properties and lies 10 pixels lower right.
 */
public class CmdDuplicate extends DeveloperCmd
{
	public CmdDuplicate(J2DBDeveloper developer)
	{
		super(developer, "Duplicate");
		setEnabled(false);
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		Form form = getCurrentForm();
		if (form == null) return null;
		try
		{
			for (IPersist element : getSelectedElements())
			{
				// Selected items that are not components are skipped.
				if (!(element instanceof BaseComponent)) continue;
				BaseComponent original = (BaseComponent)element;
				// An element with no location is copied at the origin, so its copy lands at (10,
				// 10); an element at (40, 60) gets a copy at (50, 70).
				Point location = original.getLocation() == null ? new Point() : new Point(original.getLocation());
				location.translate(10, 10);
				BaseComponent copy = form.createNewElement(original.getTypeID(), location);
				for (Map.Entry<String, Object> property : original.getPropertiesMap().entrySet())
				{
					copy.setProperty(property.getKey(), property.getValue());
				}
				// The location is set again after the properties are copied, so the shifted
				// position wins over any location that came with the properties.
				copy.setLocation(location);
				developer.getEditor().addFig(copy);
			}
		}
		catch (Exception ex)
		{
			// An exception stops the loop; copies made before it stay on the form.
			developer.reportError((String)getValue(NAME), ex);
		}
		return null;
	}

	@Override
	public void selectionChanged(int selectedCount)
	{
		// Duplicating needs at least one selected element.
		setEnabled(selectedCount > 0);
	}
}
