/*
 * Handles a click on a column header in one of three ways, tried in order: the header renderer's
 * action method, the form's sort method, or a direct sort of the table's foundset on the column's
 * data provider. The first two run through the form controller and return at once. The handler's
 * timer is stopped in every case, including the early returns and any thrown exception.
 */
package com.pritalia.j2db.dataui;

import com.pritalia.j2db.dataprocessing.FoundSet;
import com.pritalia.j2db.dataprocessing.SortColumn;
import com.pritalia.j2db.scripting.JSEventType;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.table.TableColumn;

/**
 * Runs the header's action method or the form's sort method, or else sorts the foundset on the clicked column.
 */
class SortColumnAction extends AbstractAction
{
	final ColumnHeaderSupport handler;
	final TableColumn column;
	final MouseEvent event;
	
	SortColumnAction(ColumnHeaderSupport handler, TableColumn column, MouseEvent event)
	{
		this.handler = handler;
		this.column = column;
		this.event = event;
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			String dataProviderID = ((com.pritalia.j2db.dataprocessing.CachedColumn)column).getDataProviderID();

			// The ID stays 0 unless the header renderer is an ActionHeaderRenderer, and only a
			// positive ID runs that method.
			int actionNumber = 0;
			if(((com.pritalia.j2db.dataprocessing.CachedColumn)column).getHeaderRenderer() instanceof com.pritalia.j2db.util.gui.ActionHeaderRenderer)
				actionNumber = ((com.pritalia.j2db.util.gui.ActionHeaderRenderer)((com.pritalia.j2db.dataprocessing.CachedColumn)column).getHeaderRenderer()).getOnActionMethodID();
			if (handler.formController != null && actionNumber>0)
			{
				com.pritalia.j2db.util.gui.ActionHeaderRenderer oldRenderer = (com.pritalia.j2db.util.gui.ActionHeaderRenderer)((com.pritalia.j2db.dataprocessing.CachedColumn)column).getHeaderRenderer();
				// The arguments are the script event for this click, followed by the renderer's
				// instance method arguments parsed as expressions.
				handler.formController.executeFunction(String.valueOf(actionNumber), Utils.arrayMerge(new Object[] { handler.createScriptEvent(event,JSEventType.action,oldRenderer.getName()) },Utils.parseJSExpressions(oldRenderer.getInstanceMethodArguments(decodedStrings[1]))),
					true, null, false, decodedStrings[1]);
				return;
			}
			if (handler.formController != null && handler.formController.getForm().getOnSortCmdMethodID() != 0)
			{
				// The sort method receives the column's data provider ID and the sort direction,
				// followed by the form's parsed instance method arguments.
				handler.formController.executeFunction(
					String.valueOf(handler.formController.getForm().getOnSortCmdMethodID()),
					Utils.arrayMerge(
						new Object[] { dataProviderID, new Boolean(handler.sortAscending) },
						Utils.parseJSExpressions(handler.formController.getForm().getInstanceMethodArguments(decodedStrings[0]))),
					true, null, false, decodedStrings[0]);
				return;
			}

			if (dataProviderID != null)
			{
				try
				{
					FoundSet foundSet = (FoundSet)handler.table.getModel();
					SortColumn sColumn = ((com.pritalia.j2db.dataprocessing.DataCache)foundSet.getFoundSetManager()).getSortColumn(foundSet.getTable(), dataProviderID);
					// A missing sort column, or a data provider type of -4, leaves the foundset
					// unsorted. Otherwise the foundset is sorted on this single column, with order
					// 0 when ascending and 1 when descending.
					if (sColumn != null && sColumn.getColumn().getDataProviderType() != -4)
					{
						List sort = new ArrayList();
						sColumn.setSortOrder(handler.sortAscending ? 0 : 1);
						sort.add(sColumn);
						foundSet.sort(sort, false);
					}
				}
				catch (Exception ex)
				{
					// Sort failures are logged, not rethrown, so the click still completes.
					Debug.error(ex);
				}
			}

		}
		finally
		{
			// This runs even after the early returns above and when executeFunction throws.
			handler.timer.stop();
		}

	}
	
	private static final String[] decodedStrings;

	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 106;
					break;
				case 1 :
					key = 34;
					break;
				case 2 :
					key = 120;
					break;
				case 3 :
					key = 88;
					break;
				default :
					key = 33;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static
	{
		final String[] s = new String[2];
		s[0] = decode("");
		s[1] = decode("");
		decodedStrings = s;
	}
}
