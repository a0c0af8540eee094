/*
 * Sorts and groups one level deep the lock entries whose key is a (server, table) Pair and whose
 * value is a map of locks. For each server it writes an escaped h3 heading, then one table row per
 * table listing the table's locks. Entries are sorted by the text of their key and groups by the
 * text of their server.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.server.shared.Lock;
import com.pritalia.j2db.server.util.DefaultFormatter;
import com.pritalia.j2db.server.util.GroupSpecifier;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.Utils;

import java.util.Comparator;
import java.util.Map;

/**
 * Groups the admin page's lock entries ((server, table) to the locks by pk) by server and writes one table row per table.
 */
class LockGroupInfo extends DefaultFormatter implements GroupSpecifier
{
	/**
	 * Compares String.valueOf of both values, so null sorts as "null" and numbers sort as text
	 * ("10" before "9").
	 */
	private static final Comparator<Object> BY_TEXT = (a, b) -> String.valueOf(a).compareTo(String.valueOf(b));

	public int getDepth()
	{
		return 1;
	}

	public Comparator getComparator()
	{
		return (a, b) -> BY_TEXT.compare(((Map.Entry)a).getKey(), ((Map.Entry)b).getKey());
	}

	public Comparator getComparator(int depth)
	{
		return BY_TEXT;
	}

	public Object getKey(Object element, int depth)
	{
		return ((Pair)((Map.Entry)element).getKey()).getLeft();
	}

	@Override
	public String setOpen()
	{
		return "<table>";
	}

	@Override
	public String setClose()
	{
		return "</table>";
	}

	@Override
	public String formatKey(int depth, Object key)
	{
		return "<h3>" + Utils.escapeMarkup(String.valueOf(key)) + "</h3>";
	}

	@Override
	public String formatElement(Object element)
	{
		Map.Entry entry = (Map.Entry)element;
		// The first cell is the table, the right part of the Pair key.
		StringBuilder row = new StringBuilder("<tr><td>").append(Utils.escapeMarkup(String.valueOf(((Pair)entry.getKey()).getRight()))).append("</td><td>");
		for (Object lock : ((Map)entry.getValue()).values())
		{
			// One line per lock: the escaped client id, then the pk hash key size.
			row.append(Utils.escapeMarkup(((Lock)lock).getClientId())).append(' ').append(((Lock)lock).getPkHashKeySize()).append("<br>");
		}
		return row.append("</td></tr>").toString();
	}
}
