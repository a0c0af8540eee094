package com.pritalia.j2db.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cache headers of the server's servlets and filters.
 */
public class HTTPUtils
{
	private HTTPUtils()
	{
	}

	/**
	 * Tells the browser and the proxies not to keep the response.
	 */
	public static void setNoCacheHeaders(HttpServletResponse response)
	{
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate"); //$NON-NLS-1$ //$NON-NLS-2$
		response.setHeader("Pragma", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
		response.setDateHeader("Expires", 0); //$NON-NLS-1$
	}

	/**
	 * Answers a conditional request for content last changed at lastModified.
	 * @return true when the browser's copy is current: the response is then set to 304 (not modified) and has no body;
	 * false when the content must be sent: its Last-Modified header is set.
	 */
	public static boolean checkAndSetUnmodified(HttpServletRequest request, HttpServletResponse response, long lastModified)
	{
		long seconds = lastModified / 1000 * 1000; // the http date has whole seconds
		long since = -1;
		try
		{
			since = request.getDateHeader("If-Modified-Since"); //$NON-NLS-1$
		}
		catch (IllegalArgumentException e)
		{
			// not a date, send the content
		}
		if (since != -1 && since >= seconds)
		{
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return true;
		}
		response.setDateHeader("Last-Modified", seconds); //$NON-NLS-1$
		return false;
	}
}
