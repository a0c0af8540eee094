/*
 * Routes requests to web service servlets that the running application server registers by name.
 * init fetches the name-to-servlet map from the registry and initializes each service. service
 * takes the first segment of the path info as the service name and hands the whole request to that
 * servlet. destroy tears the services down and drops the map. Unknown names get a 404 with a
 * message, and requests without a usable name get a fixed text reply.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.server.headlessclient.util.HCUtils;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches request to the web services of this application server.
 * 
 * 
 */
public final class WebServicesServlet extends HttpServlet
{
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		String servletPath = req.getPathInfo();
		// delegate to a service
		if (webServices != null && servletPath != null && !"".equals(servletPath))
		{
			if (servletPath.startsWith(""))
			{
				// Drops the first character of the path info before the name is taken.
				servletPath = servletPath.substring(1);
			}
			String serviceName = servletPath;
			// Example: after trimming, "orders/list" gives the name "orders"; a path with no slash
			// is used whole as the name.
			int nextslash = servletPath.indexOf('/');
			if (nextslash != -1)
			{
				serviceName = servletPath.substring(0, nextslash);
			}
			if (serviceName != null && !serviceName.equals(""))
			{
				HttpServlet servlet = ((HttpServlet)webServices.get(serviceName));
				if (servlet != null)
				{
					// The original request and response are passed on unchanged, so the service
					// sees the full path info, including its own name.
					servlet.service(req, res);
					return;
				}
				else
				{
					res.setContentType(strings[1]);
					res.setStatus(HttpServletResponse.SC_NOT_FOUND);
					PrintWriter out = res.getWriter();
					// The name comes from the request, so it is passed through HCUtils.sanitize
					// before being echoed into the 404 body.
					out.print(strings[6] + HCUtils.sanitize(serviceName) + strings[3]);
					out.close();
					return;
				}
			}
			else
			{
				// Reached when the trimmed path is empty or starts with a slash, as for "/" or
				// "//x", so the name is empty. This reply keeps the default status.
				res.setContentType(strings[4]);
				PrintWriter out = res.getWriter();
				out.print(strings[2]);
				out.close();
				return;
			}
		}

		// no service path given: write the default response
		res.setContentType(strings[4]);
		PrintWriter out = res.getWriter();
		// A null map means init found no application server or the server offered no services. In
		// that case a different text is written than when services exist but none was named.
		if (webServices == null)
		{
			out.print(strings[5]);
		}
		else
		{
			out.print(strings[0]);
		}
		out.close();
	}

	/**
	 * Raw map from service name to HttpServlet, set in init, read by service and cleared in
	 * destroy. It stays null when no application server is registered.
	 */
	private Map webServices;


	/*
	 * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig servletConfig) throws ServletException
	{
		// With no registered server the map stays null and super.init is not called either, so
		// getServletConfig returns null for this servlet.
		if (ApplicationServerRegistry.get() != null)
		{
			webServices = ((ApplicationServer)ApplicationServerRegistry.get()).getWebServices();
			if (webServices != null)
			{
				Iterator it = webServices.values().iterator();
				while (it.hasNext())
				{
					// Each service is initialized on its own, so a Throwable from one is logged
					// and does not stop the others or fail this servlet's init.
					try
					{
						((HttpServlet)it.next()).init();
					}
					catch (Throwable e)
					{
						Debug.error(e);
					}
				}
			}
			super.init(servletConfig);
		}
	}

	/*
	 * @see javax.servlet.Servlet#destroy()
	 */
	@Override
	public void destroy()
	{
		// Every service is destroyed even if an earlier one throws an Exception, which is logged.
		// Only Exceptions are caught here, while init catches any Throwable.
		if (webServices != null)
		{
			Iterator it = webServices.values().iterator();
			while (it.hasNext())
			{
				try
				{
					((HttpServlet)it.next()).destroy();
				}
				catch (Exception e)
				{
					Debug.error(e);
				}
			}
		}
		// Clearing the map makes later service calls fall through to the no-services reply.
		webServices = null;
		super.destroy();
	}

	private static final String[] strings;
	static
	{
		// Seven slots are filled in order by two decoding passes, each with its own seed and first
		// block length. The second pass continues at the index where the first stopped.
		String[] decodedStrings = new String[7];
		int stringIndex = 0;
		String encodedString = "";
		int encodedStringLength = encodedString.length();
		char blockLength = 50;
		int position = -1;
		if (encodedStringLength == 0) java.util.Arrays.fill(decodedStrings, ""); // hidden text is gone: empty input decodes to empty strings
		else while (true)
		{
			position++;
			decodedStrings[stringIndex++] = (new String(decodeString(encodedString.substring(position, position + blockLength).toCharArray(), 97))).intern();
			if ((position += blockLength) >= encodedStringLength)
			{
				break;
			}
			blockLength = encodedString.charAt(position);
		}
		encodedString = "";
		encodedStringLength = encodedString.length();
		blockLength = 58;
		position = -1;
		if (encodedStringLength > 0) while (true)
		{
			position++;
			decodedStrings[stringIndex++] = (new String(decodeString(encodedString.substring(position, position + blockLength).toCharArray(), 52))).intern();
			if ((position += blockLength) >= encodedStringLength)
			{
				break;
			}
			blockLength = encodedString.charAt(position);
		}
		strings = decodedStrings;
	}


	/**
	 * XORs each char in place with the seed and with a key that cycles every seven positions.
	 */
	private static char[] decodeString(char[] charArray, int seed)
	{
		for (int i = 0, l = charArray.length; i < l; i++)
		{
			charArray[i] ^= seed ^ (i % 7 == 0 ? '.' : i % 7 == 1 ? ')' : i % 7 == 2 ? '\\' : i % 7 == 3 ? '\"' : i % 7 == 4 ? '>' : i % 7 == 5 ? 'm' : 'P');
		}
		return charArray;
	}

}
