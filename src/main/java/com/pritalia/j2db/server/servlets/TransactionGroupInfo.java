/*
 * Groups the open transactions one level deep by the server name of each TransactionInfo and
 * writes an escaped h3 heading per server. Under each heading it writes one table row per
 * transaction with uuid, client id, transaction id, creation time and last access time. Entries
 * are sorted by the text of their map key.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.server.shared.TransactionInfo;
import com.pritalia.j2db.server.util.DefaultFormatter;
import com.pritalia.j2db.server.util.GroupSpecifier;
import com.pritalia.j2db.util.Utils;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Groups the admin page's open transactions (id to TransactionInfo) by server and writes one table row per transaction.
 */
class TransactionGroupInfo extends DefaultFormatter implements GroupSpecifier
{
	public int getDepth()
	{
		return 1;
	}

	public Comparator getComparator()
	{
		// Entries compare by String.valueOf of their key, so numeric ids sort as text ("10" before
		// "9").
		return (a, b) -> String.valueOf(((Map.Entry)a).getKey()).compareTo(String.valueOf(((Map.Entry)b).getKey()));
	}

	public Comparator getComparator(int depth)
	{
		return (a, b) -> String.valueOf(a).compareTo(String.valueOf(b));
	}

	public Object getKey(Object element, int depth)
	{
		return ((TransactionInfo)((Map.Entry)element).getValue()).getServerName();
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
		TransactionInfo info = (TransactionInfo)((Map.Entry)element).getValue();
		// Created and accessed are millisecond timestamps, printed with Date.toString in the
		// server's default time zone; the transaction id is written without escaping.
		return "<tr><td>" + Utils.escapeMarkup(info.getUuid()) + "</td><td>" + Utils.escapeMarkup(info.getClientId()) + "</td><td>" +
			info.getTransactionId() + "</td><td>" + new Date(info.getCreated()) + "</td><td>" + new Date(info.getAccessed()) + "</td></tr>";
	}
}
