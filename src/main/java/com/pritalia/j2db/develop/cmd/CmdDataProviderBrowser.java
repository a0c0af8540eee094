/*
 * Shows the column names of the current form's table in a pick list. A form without a table gives
 * an empty list.
 */
package com.pritalia.j2db.develop.cmd;

import com.pritalia.j2db.develop.J2DBDeveloper;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Lists the columns of the open form's table, the data providers its fields can show.
 */
public class CmdDataProviderBrowser extends DeveloperCmd
{
	public CmdDataProviderBrowser(J2DBDeveloper developer)
	{
		super(developer, "Data providers");
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		Form form = getCurrentForm();
		// With no form open, nothing happens.
		if (form == null) return null;
		try
		{
			Table table = form.getTable();
			showList((String)getValue(NAME), table == null ? Collections.emptyList() : Arrays.asList(table.getColumnNames()));
		}
		catch (Exception ex)
		{
			// Any failure while reading the table or its columns is reported under the command's
			// own name.
			developer.reportError((String)getValue(NAME), ex);
		}
		return null;
	}
}
