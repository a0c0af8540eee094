/*
 * Sends a form to the designer reached through RuntimeFlags._access$000_2 from the editor's
 * client. It starts with the form of the controller in the FormDialog's window. If keyboard focus
 * lies inside a SwingForm, that SwingForm's form is used. Nothing happens when the dialog has no
 * window or the window has no controller.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.persistence.Form;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowSelectedFormInDesignerAction extends AbstractAction
{
	final FormDialog source;
	final ClientFormManager editor;

	ShowSelectedFormInDesignerAction(ClientFormManager editor, FormDialog source)
	{
		this.editor = editor;
		this.source = source;
	}

	public void actionPerformed(ActionEvent e)
	{
		int n = FlattenedSolution.controlFlag;
		FormWindow window = source.getWindow();
		if (window != null)
		{
			FormController fp = window.getController();
			if (fp == null) return;

			Form f = fp.getForm();

			Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (c != null)
			{
				// The nearest SwingForm ancestor of the focus owner wins, so nested forms resolve
				// to the innermost; with no such ancestor c becomes null and the window's form is
				// kept.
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

			RuntimeFlags._access$000_2(editor.client).showFormInDesigner(f);
		}
	}
}
