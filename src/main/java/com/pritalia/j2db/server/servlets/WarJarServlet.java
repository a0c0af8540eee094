package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;
import com.pritalia.j2db.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.util.io.Streams;

/**
 * Servlet that serves a resource of the web application, looked up by its servlet path.
 */
@SuppressWarnings({ "nls", "all" })
public class WarJarServlet extends HttpServlet
{
	
	private static final String[] strings;

	/* decodes the string table from two encoded parts, each chunk xor-ed with a rotating key */
	static
	{
		String[] decoded = new String[17];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u000b';
		int position = -1;
		int seed = 22;
		boolean lastPart = false;
		if (encodedLength == 0) java.util.Arrays.fill(decoded, ""); // hidden text is gone: empty input decodes to empty strings
		else while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int key;
				switch (index % 7)
				{
					case 0 : key = 125; break;
					case 1 : key = 58; break;
					case 2 : key = 60; break;
					case 3 : key = 63; break;
					case 4 : key = 67; break;
					case 5 : key = 53; break;
					default : key = 41; break;
				}
				chars[index] = (char)(chars[index] ^ (seed ^ key));
				index++;
			}
			while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastPart)
			{
				break;
			}
			// continue with the second encoded part
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u0005';
			position = -1;
			seed = 100;
			lastPart = true;
		}
		strings = decoded;
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	@SuppressWarnings("null")
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String ifModifiedSinceHeader = req.getHeader(strings[10]);
		String type = req.getContentType();
		StringBuffer uri = req.getRequestURL();
		String servletPath = req.getServletPath();

		String pathInfo = req.getPathInfo();

		ServletContext context = getServletContext();

		context.log(strings[5]); //$NON-NLS-1$
		context.log(strings[3] + ifModifiedSinceHeader); //$NON-NLS-1$
		context.log(strings[2]+type); //$NON-NLS-1$
		context.log(strings[7]+uri); //$NON-NLS-1$
		context.log(strings[16]+servletPath); //$NON-NLS-1$
		XmlTraceHandler[] traceHandlers = ConfigServlet.getTraceHandlers();
		context.log(strings[15]+pathInfo); //$NON-NLS-1$

		if (servletPath == null)
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);  

			return;
		}

		String headerValue = null;
				
		// Get the absolute path of the resource
		URL url = getServletContext().getResource(servletPath);
		if ( url ==null )
		{
			
			url = getServletContext().getResource(strings[8]+servletPath); //$NON-NLS-1$
			if ( url ==null )
			{
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);  
		
				return;
			}
		}

		URLConnection con = url.openConnection();
		InputStream is = con.getInputStream();
		try
		{
			
		long lastModify = con.getLastModified();
		String expiresS = req.getParameter(strings[14]);
		
		if (expiresS != null)
		{
			resp.setHeader(strings[11],  expiresS);
			lastModify = Utils.getAsLong(expiresS);
		}

		resp.setContentLength(con.getContentLength());
		if (lastModify < 318211200000L)
		{
			resp.setDateHeader(strings[13], con.getLastModified());
			if (traceHandlers != null)
			{
				resp.setDateHeader(strings[9], lastModify);
			}
		}
		else
		{
			resp.setDateHeader(strings[9], lastModify);
		}
		resp.setHeader(strings[4], strings[12]);
		resp.setHeader(strings[1], headerValue);
		context.log(strings[6]+headerValue+strings[0]+servletPath);

		// Get the MIME type of the file
		if (context.getMimeType(servletPath) != null)
		{
			resp.setContentType(context.getMimeType(servletPath)); //$NON-NLS-1$
		}

		// Return the file
		Streams.copy(is, resp.getOutputStream(), 8 * 1024);

		}
		finally
		{
			is.close();
		}
		if (XmlTraceHandler.getMode() == 0) ConfigServlet.setTraceHandlers(new XmlTraceHandler[4]);
	}

}
