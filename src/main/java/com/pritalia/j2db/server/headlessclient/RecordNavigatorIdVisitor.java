/*
 * Wicket visitor that stores a record navigator's markup id in the form's state and does not look
 * inside tab panels.
 */
package com.pritalia.j2db.server.headlessclient;

import com.pritalia.j2db.server.headlessclient.dataui.WebDefaultRecordNavigator;
import com.pritalia.j2db.server.headlessclient.dataui.WebTabPanel;

import org.apache.wicket.Component;
import org.apache.wicket.Component.IVisitor;

class RecordNavigatorIdVisitor implements IVisitor
{
	final WebForm form;

	RecordNavigatorIdVisitor(WebForm webFormProxy)
	{
		this.form = webFormProxy;
	}

	/**
	 * @see org.apache.wicket.Component.IVisitor#component(org.apache.wicket.Component)
	 */
	@Override
	public Object component(Component comp)
	{
		if (comp instanceof WebDefaultRecordNavigator)
		{
			// Each navigator that is visited overwrites the stored id, so the last one visited
			// wins.
			this.form.formState.markupId = comp.getMarkupId();
			return IVisitor.CONTINUE_TRAVERSAL;
		}
		if (comp instanceof WebTabPanel)
		{
			// The tab panel's children are not visited, so a navigator inside a tab is not
			// recorded.
			return IVisitor.CONTINUE_TRAVERSAL_BUT_DONT_GO_DEEPER;
		}
		return IVisitor.CONTINUE_TRAVERSAL;
	}
}
