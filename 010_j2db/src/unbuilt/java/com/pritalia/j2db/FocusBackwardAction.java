/*
 * Moves keyboard focus out of a form, forwards or backwards. Inside a FormLookupPanel,
 * actionPerformed climbs through the enclosing tab panels and forms until leaving a tab panel
 * would not merely hit its form's edge, then transfers focus from there; otherwise the form itself
 * leaves its focus cycle.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.dataui.FormLookupPanel;
import com.pritalia.j2db.dataui.SpecialTabPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FocusBackwardAction extends AbstractAction
{
	private final boolean backwards;
	final SwingForm form;

	public FocusBackwardAction(SwingForm swingForm, boolean b)
	{
		super();
		form = swingForm;
		backwards = b;
	}

	public void actionPerformed(ActionEvent e)
	{
		boolean b = ClientVersion.controlFlag;
		Container parent = form.getParent();
		boolean transferred = false;
		// inside a form lookup panel: walk up through the enclosing forms
		if (parent instanceof FormLookupPanel)
		{
			while (true)
			{
				Component t = parent.getParent();
				SpecialTabPanel tp = (SpecialTabPanel)t.getParent();
				Component c = tp.getParent();
				while (c != null && !(c instanceof SwingForm))
				{
					c = c.getParent();
					if (b) break;
				}
				SwingForm sf = (SwingForm)c;
				parent = sf.getParent();
				// Repeat one level up only while this form is itself in a lookup panel and the tab
				// panel is its last focusable field going forward, or its first going backward.
				if (!(parent instanceof FormLookupPanel) || !((tp.equals(sf.getLastFocusableField()) && !backwards) || (tp.equals(sf.getFirstFocusableField()) && backwards)))
				{
					tp.setTransferFocusBackwards(backwards);
					KeyboardFocusManager.getCurrentKeyboardFocusManager().upFocusCycle(t);
					transferred = true;
					break;
				}
			}
		}
		if (!transferred)
		{
			form.setTransferFocusBackwards(backwards);
			KeyboardFocusManager.getCurrentKeyboardFocusManager().upFocusCycle();
		}
	}
}
