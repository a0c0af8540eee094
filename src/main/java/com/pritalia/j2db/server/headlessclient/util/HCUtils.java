package com.pritalia.j2db.server.headlessclient.util;

/**
 * Helpers of the headless (web) client for writing request data into HTML pages.
 */
public final class HCUtils
{
	private HCUtils()
	{
	}

	/**
	 * Escapes the characters that HTML gives a meaning (markup, entities, attribute quotes), so that the text shows as it is.
	 */
	public static String sanitize(String text)
	{
		if (text == null) return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<' :
					sb.append("&lt;");
					break;
				case '>' :
					sb.append("&gt;");
					break;
				case '&' :
					sb.append("&amp;");
					break;
				case '"' :
					sb.append("&quot;");
					break;
				case '\'' :
					sb.append("&#39;");
					break;
				default :
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
