/*
 * Holds the look and feel list and theme map that subclasses fill in. init resets the list to the
 * JDK's installed look and feels, and flushCachedItems empties both the list and the themes.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.util.JarManager;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.UIManager;

public abstract class LAFManager extends JarManager
{
	protected URLClassLoader _lafClassLoader;
	protected List<UIManager.LookAndFeelInfo> lafInfos = new ArrayList<UIManager.LookAndFeelInfo>();
	protected Map<String, String> lafThemes = new HashMap<String, String>();

	public void flushCachedItems()
	{
		lafInfos.clear();
		lafThemes.clear();
	}

	/**
	 * Starts the list of look and feels with the ones the JDK has installed.
	 */
	public void init()
	{
		// Clearing first stops repeated init calls from adding the installed look and feels twice.
		lafInfos.clear();
		lafInfos.addAll(Arrays.asList(UIManager.getInstalledLookAndFeels()));
	}
}
