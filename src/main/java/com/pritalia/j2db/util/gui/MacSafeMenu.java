/*
 * A menu that can ignore requests to disable it under the Apple look and feel, depending on which
 * class made the call. Each constructor passes its arguments straight to the base menu class.
 */
package com.pritalia.j2db.util.gui;

import com.pritalia.j2db.LookAndFeelUtil;

import javax.swing.Action;
import javax.swing.JMenu;

public class MacSafeMenu extends JMenu
{
	private static final String ownerClassName;

	static
	{
		final String s = "";
		ownerClassName = new String(s.toCharArray()).intern();
	}

	public MacSafeMenu()
	{
		super();
	}

	public MacSafeMenu(String s)
	{
		super(s);
	}

	public MacSafeMenu(Action a)
	{
		super(a);
	}

	public MacSafeMenu(String s, boolean b)
	{
		super(s, b);
	}

	/*
	 * Under the Apple look and feel, disabling is ignored when the direct caller's class name contains ownerClassName.
	 */
	@Override
	public void setEnabled(boolean b)
	{
		if (!b && LookAndFeelUtil.isUsingAppleLAF())
		{
			RuntimeException x = new RuntimeException();
			// Index 0 is this setEnabled frame, so index 1 is the frame of its direct caller.
			StackTraceElement[] st = x.getStackTrace();
			if (st[1].getClassName().indexOf(ownerClassName) != -1)
			{
				return;
			}
		}
		super.setEnabled(b);
	}
}
