package com.pritalia.j2db.util;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * An html editor kit with a style sheet of its own: the JDK's kits share one style sheet, so rules added for one pane
 * would change every other.
 */
public class FixedHTMLEditorKit extends HTMLEditorKit
{
	private StyleSheet styleSheet;

	@Override
	public StyleSheet getStyleSheet()
	{
		if (styleSheet == null)
		{
			styleSheet = new StyleSheet();
			styleSheet.addStyleSheet(super.getStyleSheet());
		}
		return styleSheet;
	}

	@Override
	public void setStyleSheet(StyleSheet s)
	{
		styleSheet = s;
	}
}
