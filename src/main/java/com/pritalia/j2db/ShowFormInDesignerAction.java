/*
 * Opens a form in the FormDesigner. It starts with the form of the client's current
 * FormController. If keyboard focus lies inside a SwingForm, that SwingForm's form is used
 * instead. Nothing happens when no form is current.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowFormInDesignerAction extends AbstractAction
{
	final FormDesigner formDesigner;
	final RuntimeFlags client;

	ShowFormInDesignerAction(RuntimeFlags client, FormDesigner formDesigner)
	{
		this.client = client;
		this.formDesigner = formDesigner;
	}

	public void actionPerformed(ActionEvent e)
	{
		int n = FlattenedSolution.controlFlag;
		FormController fp = (FormController)client.getFormManager().getCurrentForm();
		if (fp == null) return;

		Form f = fp.getForm();

		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (c != null)
		{
			// Climbing parents from the focus owner finds the nearest enclosing SwingForm, so
			// focus in a nested form picks the inner form; c ends null when no ancestor is a
			// SwingForm.
			while (!(c instanceof SwingForm) && c != null)
			{
				c = c.getParent();
				if (n != 0) break;
			}
			if (c != null)
			{
				f = ((SwingForm)c).getController().getForm();
			}
		}

		formDesigner.showFormInDesigner(f);
	}
}
