/*
 * Runnable that requests keyboard focus for the component given at construction when it runs.
 */
package com.pritalia.j2db.property;

import javax.swing.JComponent;

class FocusRequestRunnable implements Runnable
{
	final TextEditPanel owner;
	final JComponent component;

	FocusRequestRunnable(TextEditPanel textEditPanel, JComponent component)
	{
		owner = textEditPanel;
		this.component = component;
	}


	public void run()
	{
		component.requestFocus();
	}
}
