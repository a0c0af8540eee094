/*
 * Builds a list of bean class names when the bean manager is an IBeanManagerInternal. The user
 * picks one from that list, or types one when the list is empty. The editor is then set to a
 * ModeCreateFigure for BEANS whose initElement writes that class name into each new element. The
 * anonymous mode captures the name, so each bean it creates gets the same class.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.develop.mode.ModeCreateFigure;
import com.pritalia.j2db.persistence.BaseComponent;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.StaticContentSpecLoader;
import com.pritalia.j2db.util.gui.InputDialog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;

/**
 * Places a bean on the open form: the bean class is picked from the bean manager's classes (or typed), then the designer creates the bean element where the mouse is pressed.
 */
public class CmdPlaceBean extends DeveloperCmd
{
	public CmdPlaceBean(J2DBDeveloper developer)
	{
		super(developer, "Bean");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		List<String> names = new ArrayList<String>();
		// A bean manager of any other type leaves the list empty, and the command falls back to a
		// typed name.
		if (developer.getBeanManager() instanceof IBeanManagerInternal)
		{
			for (Class< ? > c : ((IBeanManagerInternal)developer.getBeanManager()).getAllBeanClasses())
				names.add(c.getName());
		}
		// With an empty list a free text field replaces the list, so a class can still be named.
		// For classes a.A and b.B, the list shows those two full names.
		final String className = names.isEmpty() ? InputDialog.showInputDialog(getParent(), (String)getValue(NAME), (String)getValue(NAME), "", 200, JOptionPane.QUESTION_MESSAGE)
			: (String)showList((String)getValue(NAME), names);
		// A cancel or an empty name leaves the editor's current mode unchanged.
		if (className == null || className.length() == 0) return null;
		developer.getEditor().setMode(new ModeCreateFigure(developer.getEditor(), IRepository.BEANS)
		{
			@Override
			protected void initElement(BaseComponent element)
			{
				// className is final so the anonymous subclass can read it each time the mode
				// creates an element.
				element.setProperty(StaticContentSpecLoader.PROPERTY_BEANCLASSNAME.getPropertyName(), className);
			}
		});
		return null;
	}
}
