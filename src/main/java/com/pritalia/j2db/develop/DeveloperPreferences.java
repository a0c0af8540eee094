package com.pritalia.j2db.develop;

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
}
