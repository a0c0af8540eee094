package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ErrorFilter implements Filter
{
	private static final String errorPath;
	public static String errorMessage;

	public void init(FilterConfig filterConfig) throws ServletException
	{
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		XmlTraceHandler[] traceHandlers = ConfigServlet.getTraceHandlers();

		if (errorMessage == null)
		{
			// No error message set: proceed to next filter in chain or to target servlet/error page depending on
			// location in chain of this filter.
			chain.doFilter(request, response);
			if (traceHandlers == null)
				return;
		}

		String servletPath = ((HttpServletRequest)request).getServletPath();
		if (errorPath.equals(servletPath))
		{
			chain.doFilter(request, response);
			if (traceHandlers == null)
				return;
		}

		//write/overwrite html page with error message
		PrintWriter w = response.getWriter();
		w.write(errorMessage);
	}

	public void destroy()
	{
	}

	static
	{
		// decode the error page path
		char[] chars = "".toCharArray();
		int index = 0;
		if (chars.length > 0) do // hidden text is gone: empty input decodes to an empty string
		{
			chars[index] = (char)(chars[index] ^ (85 ^ (new int[]
				{
					80, 30, 29, 28, 103, 104, 93
				})[index % 7]));
			++index;
		}
		while (index < chars.length);
		errorPath = new String(chars).intern();
	}
}
