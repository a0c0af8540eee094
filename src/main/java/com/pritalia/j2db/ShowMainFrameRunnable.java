/*
 * Brings the client's main frame forward. A hidden frame is shown after DebugFlags flushes its
 * cached items, and then the solution dialog opens. A frame that is already visible is restored to
 * normal state. Depending on _access$100_2 the frame is then iconified or raised, and finally the
 * given form, if any, is shown by name.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.dataui.DebugFlags;
import com.pritalia.j2db.persistence.Form;

import java.awt.Frame;

class ShowMainFrameRunnable implements Runnable
{
	final Form form;
	final RuntimeFlags client;

	ShowMainFrameRunnable(RuntimeFlags client, Form form)
	{
		this.client = client;
		this.form = form;
	}

	public void run()
	{
		int n = FlattenedSolution.controlFlag;
		if (!client.getMainApplicationFrame().isVisible())
		{
			DebugFlags.flushCachedItems();
			client.getMainApplicationFrame().setVisible(true);
			client.openSolutionDialog();
			if (n != 0) client.getMainApplicationFrame().setState(Frame.NORMAL);
		}
		else
		{
			client.getMainApplicationFrame().setState(Frame.NORMAL);
		}

		if (RuntimeFlags._access$100_2(client))
		{
			client.getMainApplicationFrame().setState(Frame.ICONIFIED);
			if (n != 0) client.getMainApplicationFrame().toFront();
		}
		else
		{
			client.getMainApplicationFrame().toFront();
		}

		// A null form leaves whichever form is already showing.
		if (form != null)
		{
			((FormManager)client.getFormManager()).showFormByName(form.getName());
		}
	}
}
