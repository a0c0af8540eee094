package com.pritalia.j2db.dataui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 * A text field whose Enter runs its action command, with the key modifiers of the Enter.
 */
public class FieldComponent extends JTextField
{
	private final EventExecutor eventExecutor = new EventExecutor();

	public FieldComponent()
	{
		addKeyListener(new FieldComponentActionKeyAdapter(this));
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				eventExecutor.fireActionCommand(true, FieldComponent.this);
			}
		});
	}

	public EventExecutor getEventExecutor()
	{
		return eventExecutor;
	}

	static EventExecutor _access$000(FieldComponent owner)
	{
		return owner.eventExecutor;
	}
}
