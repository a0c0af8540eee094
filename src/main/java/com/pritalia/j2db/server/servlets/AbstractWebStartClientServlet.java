/*
 * Maps each request to a resource name by stripping the subclass's path prefix, looks the name up
 * through the subclass's getResource, and answers 404 when nothing is found. JNLP files are
 * rendered by the lazily created resource loader with the base URL of the request and sent as
 * UTF-8 JNLP text. Other files are streamed unchanged, with the servlet context's MIME type.
 * Last-modified dates come from the subclass, with the servlet's start time as base for HTTP,
 * while readContent and getLastModified(String) expose the same resources by name.
 */
package com.pritalia.j2db.server.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the files of the web start client: the JNLP files rewritten for the codebase of the request, the other files as they are.
 */
public abstract class AbstractWebStartClientServlet extends HttpServlet implements ResourceProvider
{
	private static final long serialVersionUID = 1L;
	public static final String JNLP_EXTENSION = ".jnlp";

	/**
	 * Taken when the servlet instance is built and passed as the base date for HTTP last-modified
	 * answers.
	 */
	private final long startTime = System.currentTimeMillis();
	private ServletResourceLoader loader;

	protected abstract String getPathPrefix();

	protected abstract ServletResourceLoader createResourceLoader();

	protected abstract long getLastModified(String name, long lastMod);

	protected abstract URL getResource(String name);

	/**
	 * Synchronized so concurrent first requests create only one loader.
	 */
	protected synchronized ServletResourceLoader getResourceLoader()
	{
		if (loader == null) loader = createResourceLoader();
		return loader;
	}

	protected String getResourceName(HttpServletRequest request)
	{
		String name = request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "");
		String prefix = getPathPrefix();
		// With prefix /client, servlet path /client and path info /app.jnlp, the name
		// /client/app.jnlp becomes /app.jnlp; an empty prefix leaves the name unchanged.
		return prefix.length() > 0 && name.startsWith(prefix) ? name.substring(prefix.length()) : name;
	}

	@Override
	protected long getLastModified(HttpServletRequest request)
	{
		String name = getResourceName(request);
		if (name.endsWith(JNLP_EXTENSION)) return -1; // rewritten per request
		// -1 tells HttpServlet that no date is known; found files get the subclass date with
		// startTime as base.
		return getResource(name) == null ? -1 : getLastModified(name, startTime);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String name = getResourceName(request);
		if (getResource(name) == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (name.endsWith(JNLP_EXTENSION))
		{
			String url = request.getRequestURL().toString();
			// For a request URL ending in /ctx/app.jnlp with URI /ctx/app.jnlp, cutting the URI
			// keeps only scheme, host and port, and the context path /ctx is appended back to form
			// the codebase.
			String jnlp = getResourceLoader().loadJnlp(name, url.substring(0, url.length() - request.getRequestURI().length()) + request.getContextPath());
			if (jnlp == null)
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			response.setContentType("application/x-java-jnlp-file");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(jnlp);
			return;
		}
		String mimeType = getServletContext().getMimeType(name);
		if (mimeType != null) response.setContentType(mimeType);
		// Both streams are closed when the copy ends or throws.
		try (InputStream in = getResource(name).openStream(); OutputStream out = response.getOutputStream())
		{
			in.transferTo(out);
		}
	}

	public String readContent(String name)
	{
		URL url = getResource(name);
		if (url == null) return null;
		try (InputStream in = url.openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			// A read failure gives null, the same as a missing resource.
			return null;
		}
	}

	public long getLastModified(String name)
	{
		// Long.MIN_VALUE marks a missing resource, unlike the -1 of the HTTP variant; found ones
		// get the subclass date with base 0.
		return getResource(name) == null ? Long.MIN_VALUE : getLastModified(name, 0);
	}
}
