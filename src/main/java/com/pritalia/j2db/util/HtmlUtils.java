package com.pritalia.j2db.util;

import org.apache.wicket.util.string.Strings;

/**
 * Html helpers of the server's pages.
 */
public class HtmlUtils
{
	private HtmlUtils()
	{
	}

	/**
	 * @return the text with the html markup characters escaped as entities, empty for null
	 */
	public static CharSequence escapeMarkup(String text)
	{
		return text == null ? "" : Strings.escapeMarkup(text); //$NON-NLS-1$
	}
}
