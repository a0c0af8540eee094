package com.pritalia.j2db.preference;

import javax.swing.JPanel;

public class PreferencePanel extends JPanel
{
	// never set: the locale page's renderer reads it, the locales then show their own names
	public static boolean showDisplayNames;
}
