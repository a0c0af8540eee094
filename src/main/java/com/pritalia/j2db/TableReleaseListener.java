/*
 * On a mouse release over an enabled table view, stops any record editing in progress through the
 * found set manager's edit record list; disabled views are ignored.
 */
package com.pritalia.j2db;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TableReleaseListener extends MouseAdapter
{
	final TableView view;
	final IApplication application;

	TableReleaseListener(TableView view, IApplication application)
	{
		this.view = view;
		this.application = application;
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (view.isEnabled())
		{
			application.getFoundSetManager().getEditRecordList().stopEditing(false);
		}
	}
}
