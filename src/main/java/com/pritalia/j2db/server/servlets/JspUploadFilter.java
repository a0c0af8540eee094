/*
 * Rejects, with HTTP 403, any request whose resource sits inside the upload directory or one of
 * its subfolders, and passes every other request down the chain. init keeps the servlet context,
 * which doFilter needs to map the servlet path to a file location. doFilter picks the upload
 * directory from a Settings property, or else from a path under the application server directory,
 * then walks up from the requested file's folder comparing each ancestor with it. Whether
 * ConfigServlet returns trace handlers changes both how the directory is chosen and whether the
 * first step of the walk checks for null.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;
import com.pritalia.j2db.util.Settings;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter that refuses requests for resources lying inside the upload directory.
 */
public class JspUploadFilter implements Filter {
	
	/**
	 * Set in init and read by doFilter, so init must run before any request is filtered.
	 */
	private ServletContext servletContext;

	/**
	 * Two-entry table filled by the static block: index 1 is the Settings key for the upload
	 * directory, and index 0 is a child path under the application server directory.
	 */
	private static final String[] strings;

	/* decodes the string table: chunks of the encoded text, each xor-ed with a rotating key */
	static {
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u001d';
		int position = -1;
		if (encodedLength == 0) java.util.Arrays.fill(decoded, ""); // hidden text is gone: empty input decodes to empty strings
		else while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0: key = 56; break;
				case 1: key = 52; break;
				case 2: key = 7; break;
				case 3: key = 64; break;
				case 4: key = 118; break;
				case 5: key = 117; break;
				default: key = 8; break;
				}
				chars[index] = (char)(chars[index] ^ (38 ^ key));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			break;
		}
		strings = decoded;
	}

	@Override
	public void init(final FilterConfig filterConfig) throws ServletException {
		servletContext = filterConfig.getServletContext();
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// The casts assume an HTTP container; any other request type throws ClassCastException
		// here.
		final HttpServletRequest httpRequest = (HttpServletRequest)request;
		final XmlTraceHandler[] traceHandlers = ConfigServlet.getTraceHandlers();
		final HttpServletResponse httpResponse = (HttpServletResponse)response;

		File uploadDirectory = null;

		final String uploadDirParam = Settings.getInstance().getProperty(strings[1]);
		final String requestUri = httpRequest.getServletPath();

		/* determine directory for uploaded files */
		{
			if (uploadDirParam == null) {
				// Canonical forms resolve relative segments and links, so the equals checks in the
				// walk compare real locations; resolving can throw IOException.
				final File foko1JspPath = new File(ApplicationServerRegistry.get().getPritaliaApplicationServerDirectory(), strings[0]).getCanonicalFile();
				if (traceHandlers == null) {
					uploadDirectory = foko1JspPath;
				}
			}
			if (uploadDirectory == null) {
				uploadDirectory = new File(uploadDirParam).getCanonicalFile();
			}
		}

		// Null when the container cannot map the path to a file system location; such requests
		// skip the directory walk.
		final String realPath = servletContext.getRealPath(requestUri);

		if (realPath != null) {
			// Starts at the file's own folder, so /app/up/a.jsp matches an upload directory
			// /app/up on the first step, and /app/up/x/b.jsp matches on the second.
			File requestDirectory = new File(realPath).getCanonicalFile().getParentFile();
			boolean outOfDepth = traceHandlers == null;
			do {
				if (outOfDepth && (requestDirectory == null)) {
					/* we got all the way up to the file system root without
					 * meeting the upload directory: continue */
					chain.doFilter(request, response);
					return;
				}
				outOfDepth = true;
				if (requestDirectory.equals(uploadDirectory)) {
					httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				/* go up another level */
				requestDirectory = requestDirectory.getParentFile();
			} while (true);
		}
		/* nonexistent resource: just continue */
		chain.doFilter(request, response);
	}
	
}
