/*
 * Client listener that reloads the list model and then tells every listener registered with that
 * model that the whole list changed.
 */
package com.pritalia.j2db.dataprocessing;

import java.util.Iterator;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Client listener that can broadcast the {@link ListDataListener#contentsChanged(ListDataEvent)} events.
 * 
 */
final class ContentsChangedNotifier implements ClientListener
{
	final DataListModel listModel;

	ContentsChangedNotifier(DataListModel listModel)
	{
		this.listModel = listModel;
	}

	public void onClientEvent(ServerEvent se)
	{
		// The model is refreshed first so that listeners read the new data when they are notified.
		listModel.refresh();
		Iterator it = listModel.listeners.keySet().iterator();
		// A single event with -1 for both indices is reused for every listener and does not name a
		// specific range.
		ListDataEvent event = new ListDataEvent(listModel, ListDataEvent.CONTENTS_CHANGED, -1, -1);
		while (it.hasNext())
		{
			((ListDataListener)it.next()).contentsChanged(event);
		}
	}
}
