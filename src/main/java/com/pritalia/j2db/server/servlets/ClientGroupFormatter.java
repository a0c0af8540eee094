/*
 * Supplies the hooks that ConfigServlet passes to GroupUtils.group and GroupUtils.format to group
 * client map entries (client id to ClientProxy) one level deep and print them. getKey picks each
 * entry's group, the two comparators order the entries and the group keys, and the format methods
 * wrap everything in a table with a heading per group and one row per client. The mode flag is
 * instance state, so a caller that shares one instance must set the flag and run the grouping
 * together.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.util.DefaultFormatter;
import com.pritalia.j2db.server.util.GroupSpecifier;
import com.pritalia.j2db.util.Utils;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Groups the admin page's clients (id to ClientProxy) by application type, or in the alternate mode by open solution,
 * and writes one table row per client.
 */
class ClientGroupFormatter extends DefaultFormatter implements GroupSpecifier
{
	private boolean alternateMode;

	void setAlternateMode(boolean alternateMode)
	{
		this.alternateMode = alternateMode;
	}

	public int getDepth()
	{
		return 1;
	}

	public Comparator getComparator()
	{
		// Entries compare by the string form of their client ids, so the rows inside a group come
		// out in id order.
		return (a, b) -> String.valueOf(((Map.Entry)a).getKey()).compareTo(String.valueOf(((Map.Entry)b).getKey()));
	}

	public Comparator getComparator(int depth)
	{
		// Group keys compare as text, so numeric solution id keys sort as strings: "10" comes
		// before "9".
		return (a, b) -> String.valueOf(a).compareTo(String.valueOf(b));
	}

	public Object getKey(Object element, int depth)
	{
		ClientInfo info = ((ClientProxy)((Map.Entry)element).getValue()).getClientInfo();
		// A proxy without ClientInfo is put in the group whose key is the empty string, in either
		// mode.
		if (info == null) return "";
		return alternateMode ? String.valueOf(info.getOpenSolutionId()) : ConfigServlet.getApplicationTypeAsString(info.getApplicationType());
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
		ClientInfo info = ((ClientProxy)entry.getValue()).getClientInfo();
		StringBuilder row = new StringBuilder("<tr><td>").append(Utils.escapeMarkup(String.valueOf(entry.getKey()))).append("</td>");
		if (info != null)
		{
			row.append("<td>").append(Utils.escapeMarkup(info.getUserName())).append("</td><td>").append(Utils.escapeMarkup(info.getHostName()));
			row.append("</td><td>").append(new Date(info.getLoginTimestamp())).append("</td>");
		}
		return row.append("</tr>").toString();
	}
}
