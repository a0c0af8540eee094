package com.pritalia.j2db.cmd;

import com.pritalia.j2db.J2DBClient;

import java.util.EventObject;

import javax.swing.undo.UndoableEdit;

/**
 * Closes the open solution of the client (the client asks what to do with unsaved changes).
 */
public class CmdClose extends AbstractCmd
{
	public CmdClose(J2DBClient client)
	{
		super(client, "Close", "Close", "Close", 'C', null);
	}

	@Override
	public UndoableEdit doIt(EventObject e)
	{
		((J2DBClient)application).closeSolution(false, null);
		return null;
	}
}
