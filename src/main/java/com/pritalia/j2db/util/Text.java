package com.pritalia.j2db.util;

/**
 * Text with tags: a tag is a name between two TAG_MARK's; processTags puts the value of its resolver in place of each tag.
 */
public class Text
{
	public static final String TAG_MARK = "%%";

	public static String processTags(String text, ITagResolver resolver)
	{
		if (text == null || resolver == null) return text;
		StringBuilder sb = new StringBuilder(text.length());
		int pos = 0;
		while (true)
		{
			int start = text.indexOf(TAG_MARK, pos);
			if (start < 0) break;
			int end = text.indexOf(TAG_MARK, start + TAG_MARK.length());
			if (end < 0) break;
			sb.append(text, pos, start);
			String value = resolver.getStringValue(text.substring(start + TAG_MARK.length(), end));
			if (value != null) sb.append(value);
			pos = end + TAG_MARK.length();
		}
		sb.append(text.substring(pos));
		return sb.toString();
	}
}
