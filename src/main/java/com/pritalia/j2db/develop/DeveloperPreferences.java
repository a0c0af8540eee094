package com.pritalia.j2db.develop;

import com.pritalia.j2db.preference.PreferenceDialog;

import java.awt.Color;

/**
 * Preferences of the form designer.
 */
public class DeveloperPreferences
{
	private Color feedbackColor = Color.red;

	/**
	 * @return the colour the modes draw their feedback (rubber band, drag outline) in
	 */
	public Color getFeedbackColor()
	{
		return feedbackColor;
	}

	/**
	 * Shows the preference dialog of the developer: the client's pages and the developer's own.
	 */
	public static void showDialog(J2DBDeveloper developer)
	{
		PreferenceDialog dialog = new PreferenceDialog(developer.getMainApplicationFrame(), developer.getApplicationName());
		dialog.addPreferencePage(developer.createPreferencePanel());
		developer.addPreferencePages(dialog);
		dialog.showDialog();
	}
}
