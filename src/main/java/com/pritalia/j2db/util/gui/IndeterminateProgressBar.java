/*
 * Progress bar that keeps its own indeterminate flag in place of JProgressBar's and reports each
 * change as a property change event. On the first setIndeterminate call it looks for a registered
 * listener whose class name ends with a given suffix. If it finds none, it adds a PropertyListener
 * for this bar.
 */
package com.pritalia.j2db.util.gui;

import java.beans.PropertyChangeListener;

import javax.swing.JProgressBar;

public class IndeterminateProgressBar extends JProgressBar
{
	private boolean indeterminate;
	/**
	 * null until the first setIndeterminate call has done the listener check, then TRUE, so the
	 * scan runs only once.
	 */
	private Boolean listenerAttached = null;

	public IndeterminateProgressBar()
	{
	}

	@Override
	public void setIndeterminate(boolean value)
	{
		boolean old = indeterminate;
		indeterminate = value;

		if (listenerAttached == null)
		{
			PropertyChangeListener[] pcl = getListeners(PropertyChangeListener.class);
			for (int i = 0, size = pcl.length; i < size; i++)
			{
				// A matching class name counts as already attached, so no second PropertyListener
				// is added.
				if (pcl[i].getClass().getName().endsWith(names[0]))
				{
					listenerAttached = Boolean.TRUE;
					break;
				}
			}
			if (listenerAttached == null)
			{
				addPropertyChangeListener(new PropertyListener(this));
				listenerAttached = Boolean.TRUE;
			}
		}

		// Component's boolean firePropertyChange sends nothing when the old and new values are
		// equal.
		firePropertyChange(names[1], old, indeterminate);
	}

	@Override
	public boolean isIndeterminate()
	{
		return indeterminate;
	}

	private final static String[] names = {
		decrypt(""),
		decrypt("") };

	// XOR-decodes an encoded string literal
	private static String decrypt(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 69;
					break;
				case 1 :
					key = 111;
					break;
				case 2 :
					key = 97;
					break;
				case 3 :
					key = 120;
					break;
				default :
					key = 90;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
