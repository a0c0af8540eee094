package com.pritalia.j2db.dataui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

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

	/**
	 * Moves the focus to the field once the events queued now are handled.
	 */
	public void requestFocusLater()
	{
		SwingUtilities.invokeLater(new FieldComponentFocusRequest(this));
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
