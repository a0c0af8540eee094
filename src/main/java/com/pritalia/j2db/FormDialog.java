package com.pritalia.j2db;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * A dialog that shows forms: it holds a form window of its own. Closed by the user it is hidden, or disposed when it
 * is destroyed on close.
 */
public class FormDialog extends JDialog
{
	private final FormWindow window;
	private final String name;

	public FormDialog(Window owner, IApplication application, String name, boolean destroyOnClose)
	{
		super(owner);
		this.name = name;
		window = new FormWindow(application);
		getContentPane().add(window, BorderLayout.CENTER);
		setDefaultCloseOperation(destroyOnClose ? WindowConstants.DISPOSE_ON_CLOSE : WindowConstants.HIDE_ON_CLOSE);
		if (destroyOnClose)
		{
			addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent e)
				{
					window.removeAllForms();
				}
			});
		}
	}

	public FormWindow getWindow()
	{
		return window;
	}

	public String getWindowName()
	{
		return name;
	}
}
