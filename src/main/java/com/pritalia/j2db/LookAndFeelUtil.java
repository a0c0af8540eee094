package com.pritalia.j2db;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Look and feel checks of the Swing client.
 */
public class LookAndFeelUtil
{
	/**
	 * True when the current look and feel is the Mac OS one (Aqua).
	 */
	public static boolean isUsingAppleLAF()
	{
		LookAndFeel laf = UIManager.getLookAndFeel();
		return laf != null && "Aqua".equals(laf.getID());
	}
}
