/*
 * Runnable that asks one component for keyboard focus when run; the stored form is never read
 * here.
 */
package com.pritalia.j2db;

import java.awt.Component;

class ComponentFocusTask implements Runnable
	{
		final Component component;
		final SwingForm form;

		ComponentFocusTask(SwingForm form, Component component)
		{
			this.form = form;
			this.component = component;
		}

		public void run()
		{
			component.requestFocus();
		}
	}
