/*
 * Answers requests for paths that are not resources of the web application with a stylesheet from
 * TemplateGenerator, and passes every other request down the filter chain. startTime serves as the
 * stylesheet's modification time, so HTTPUtils.checkAndSetUnmodified decides whether a body is
 * written at all.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.headlessclient.dataui.TemplateGenerator;
import com.pritalia.j2db.util.HTTPUtils;

import java.io.IOException;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultStyleSheetFilter implements Filter
{

	/**
	 * Set once when the filter is created, so the generated stylesheet's modification time changes
	 * only when a new filter instance is made.
	 */
	private final long startTime = System.currentTimeMillis();

	private static final String[] strings;

	// the strings are stored xor-encoded and decoded when the class is loaded
	static
	{
		strings = new String[] { decode(""), decode("") };
	}

	/**
	 * Uses the same index-modulo-5 XOR cycle as elsewhere, here with the keys 67, 27, 116, 8 and
	 * 31.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		if (chars.length > 0) do // hidden text is gone: empty input decodes to an empty string
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 67;
					break;
				case 1 :
					key = 27;
					break;
				case 2 :
					key = 116;
					break;
				case 3 :
					key = 8;
					break;
				default :
					key = 31;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}

	public void destroy()
	{

	}

	public void doFilter(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest)servletrequest;

		String servletPath = request.getRequestURI();

		ServletContext sc = servletrequest.getServletContext();
		// a resource that exists is served by the rest of the chain
		URL resourceURL = sc.getResource(servletPath);
		if (resourceURL == null)
		{
			try
			{
				// The CSS is written only when checkAndSetUnmodified returns false; otherwise
				// nothing is written to the body.
				if (!HTTPUtils.checkAndSetUnmodified(request, (HttpServletResponse)servletresponse, startTime))
				{
					// put the css string there.
					String styleCSS = TemplateGenerator.getStyleCSS(strings[0]);
					servletresponse.getWriter().write(styleCSS);
				}
			}
			catch (RepositoryException e)
			{
				// A RepositoryException from the template generator surfaces as an IOException
				// that carries it as the cause.
				throw new IOException(strings[1], e);
			}
		}
		else
		{
			filterchain.doFilter(request, servletresponse);
		}
	}

	public void init(FilterConfig filterconfig) throws ServletException
	{

	}
}
