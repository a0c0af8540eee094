package com.pritalia.j2db.preference;

import javax.swing.JPanel;

public class PreferencePanel extends JPanel
{
	// never set: the locale page's renderer reads it, the locales then show their own names
	public static boolean showDisplayNames;

	/**
	 * Applies what was changed on the page when the preference dialog's OK is pressed; a page that changes nothing
	 * itself (it only shows, or acts at once) keeps this.
	 */
	public void handleOK()
	{
	}
}
