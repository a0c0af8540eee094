/*
 * Swing action that flips the global Debug tracing switch on each invocation; the client it holds
 * plays no part.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.Debug;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleTracingAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;
	final J2DBClient client;

	ToggleTracingAction(J2DBClient j2dbClient)
	{
		super();
		client = j2dbClient;
	}

	public void actionPerformed(ActionEvent event)
	{
		Debug.toggleTracing();
	}
}
