/*
 * Serves a generated stylesheet for any request whose URI has no matching webapp resource, and
 * passes every other request down the filter chain. Generated responses use a conditional-request
 * check against the time the filter was created. The static initializer decodes a three-entry
 * message table once. Its entries supply the content type, the argument to the stylesheet
 * generator and the error text.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.headlessclient.dataui.TemplateGenerator;
import com.pritalia.j2db.util.HTTPUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter used to return the default pritalia css style
 * 
 */
public class DefaultStyleSheetFilter implements Filter
{

	/**
	 * This is the last-modified time for the conditional check, so the value only changes when a
	 * new filter instance is created.
	 */
	private final long startTime = System.currentTimeMillis();

	public void destroy()
	{
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest)req;

		String path = request.getRequestURI();
		// A null resource means nothing under the webapp serves this path, so the filter answers
		// the request itself instead of continuing the chain.
		if (req.getServletContext().getResource(path) == null) // this url does not map to an existing webapp resource.
		{
			try
			{
				// The check receives the request, the response and startTime. The CSS is generated
				// and written only when the check returns false.
				if (!(HTTPUtils.checkAndSetUnmodified(request, (HttpServletResponse)res, startTime)))
				{
					String css = TemplateGenerator.getStyleCSS(messages[1]);
					res.getWriter().write(css);
					res.setContentType(messages[0]);
				}
			}
			catch (RepositoryException e)
			{
				// The repository failure is wrapped so that it fits the IOException that doFilter
				// declares.
				throw new IOException(messages[2], e);
			}
		}
		else
		{
			chain.doFilter(request, res);
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException
	{
	}

	private static final String[] messages;
	static
	{
		// decode the message table: a sequence of length-prefixed chunks
		String[] decoded = new String[3];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		// The first chunk is 8 chars long ('\b' is char 8). Each later length is the char right
		// after the previous chunk. For example, pos goes from -1 to 0, the chunk is chars 0..7,
		// then pos becomes 8 and charAt(8) gives the next length, and pos++ moves past that char.
		int chunkLength = '\b';
		int pos = -1;

		while (true)
		{
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do
			{
				// Each char is XORed with 103 XOR key[index % 7]. Index restarts at 0 for every
				// chunk, so each entry uses the key cycle from its start.
				chars[index] = (char)(chars[index] ^ (103 ^ (new int[] { 62, 64, 12, 58, 32, 64, 28 })[index % 7]));
				++index;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();

			if ((pos += chunkLength) < encodedLength)
			{
				chunkLength = encoded.charAt(pos);
				continue;
			}
			break;
		}
		messages = decoded;
	}
}
