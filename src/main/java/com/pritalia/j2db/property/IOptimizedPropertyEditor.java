package com.pritalia.j2db.property;

import com.pritalia.j2db.IApplication;

import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

/**
 * A property editor whose custom editor is built once and prepared each time it is shown.
 */
public interface IOptimizedPropertyEditor extends PropertyEditor
{
	public void init(IApplication application);

	/**
	 * Called before the custom editor is shown (showing true) and after it was accepted (showing false).
	 */
	public void prepareForVisible(IApplication application, boolean showing);

	public void addActionListener(ActionListener l);

	public void removeActionListener(ActionListener l);
}
