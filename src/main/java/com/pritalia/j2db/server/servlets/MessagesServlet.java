package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.Messages;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.dataprocessing.DataServerImpl;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;
import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that generates property files containing i18n messages, translated into a user's preferred language
 * 
 */
@SuppressWarnings({ "nls", "all" })
public class MessagesServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	
	private static final String[] strings;

	/* decodes the string table from two encoded parts, each chunk xor-ed with a rotating key */
	static
	{
		String[] decoded = new String[13];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = ':';
		int position = -1;
		int seed = 41;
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
					case 0 : key = 88; break;
					case 1 : key = 57; break;
					case 2 : key = 11; break;
					case 3 : key = 65; break;
					case 4 : key = 67; break;
					case 5 : key = 78; break;
					default : key = 20; break;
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
			chunkLength = '\u000b';
			position = -1;
			seed = 8;
			lastPart = true;
		}
		strings = decoded;
	}

	/**
	 * @see javax.servlet.http.HttpServlet#getLastModified(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected long getLastModified(HttpServletRequest req)
	{
		return Messages.changedTime;
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		XmlTraceHandler[] traceHandlers = ConfigServlet.getTraceHandlers();
		resp.setContentType(strings[4]); //$NON-NLS-1$
		long since = Utils.getAsLong(req.getParameter(strings[12])); //$NON-NLS-1$
		if (since < getLastModified(req))
		{
			String locale = req.getParameter(strings[1]); //$NON-NLS-1$
			if (locale == null)
			{
				locale = Locale.ENGLISH.getLanguage();
			}
			String solutionName = req.getParameter(strings[6]); //$NON-NLS-1$
			String keyPrefix = req.getParameter(strings[10]); //$NON-NLS-1$
			String[] keyrefixReplacements = req.getParameterValues(strings[11]); //$NON-NLS-1$
			Debug.trace(strings[0] + since + strings[2] + locale + strings[3] + solutionName);

			try
			{
				IApplicationServerSingleton as = ApplicationServerRegistry.get();
				Solution solution = null;
				if (solutionName != null)
				{
					solution = (Solution)as.getLocalRepository().getActiveRootObject(solutionName, 43);
				}
				Properties pf = new Properties();
				Locale loc = null;
				if (locale != null)
				{
					int idx = locale.indexOf(""); //$NON-NLS-1$
					if (idx == -1 || idx >= locale.length() - 1)
					{
						loc = new Locale(locale);
					}
					else
					{
						String lc = locale.substring(0, idx);
						String cc = locale.substring(idx + 1);
						loc = new Locale(lc, cc);
					}
				}
				String dataSource = solution != null ? solution.getI18nDataSource() : null;
				Messages.loadMessagesFromDatabaseInternal(dataSource, DataServerImpl.LOCALSERVER_CLIENT_ID , Settings.getInstance(), as.getDataServer(), as.getLocalRepository(), pf, loc, 0, null, null, keyPrefix, keyrefixReplacements, null);
				OutputStream os = resp.getOutputStream();
				pf.store(os, ""); //$NON-NLS-1$
				os.close();
				return;
			}
			catch (Exception e)
			{
				Debug.error(strings[5] + locale + strings[7] + solutionName); 
				Debug.error(e);
				if (traceHandlers == null)
				{
					return;
				}
			}
		}
		Debug.trace(strings[8] + since + strings[9]); 
		resp.setContentLength(0);
	}

}
