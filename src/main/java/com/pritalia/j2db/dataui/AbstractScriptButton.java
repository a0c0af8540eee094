/*
 * Wires a Swing button so that each press runs its action command through the button's own
 * EventExecutor, after copying the press's modifier keys into it. The static _access methods let
 * the mouse handler read the button's double-click method and executor and run a named command
 * with the button as source.
 */
package com.pritalia.j2db.dataui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A button that runs its action method when pressed and its double-click method on a double click.
 */
public class AbstractScriptButton extends JButton implements ClickableComponent
{
	private final EventExecutor eventExecutor = new EventExecutor();
	private String doubleClickMethod;

	public AbstractScriptButton()
	{
		addMouseListener(new ScriptButtonMouseHandler(this));
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Set before the command fires, so the command sees which modifier keys were held
				// for this press.
				eventExecutor.setModifiers(e.getModifiers());
				eventExecutor.fireActionCommand(true, AbstractScriptButton.this);
			}
		});
	}

	public void setDoubleClickMethod(String doubleClickMethod)
	{
		this.doubleClickMethod = doubleClickMethod;
	}

	public EventExecutor getEventExecutor()
	{
		return eventExecutor;
	}

	static String _access$000(AbstractScriptButton owner)
	{
		return owner.doubleClickMethod;
	}

	static EventExecutor _access$100(AbstractScriptButton owner)
	{
		return owner.eventExecutor;
	}

	static boolean _access$200(AbstractScriptButton owner, String method, boolean saveData, Component source)
	{
		return owner.eventExecutor.executeCommand(method, saveData, source);
	}
}
