package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.dataprocessing.ClientProxy;
import com.pritalia.j2db.dataprocessing.ClientProxyRegistry;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.server.starter.StandaloneServerStarter;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Log4JHTMLTableLayout;
import com.pritalia.j2db.util.SlidingWindowAppender;
import com.pritalia.j2db.util.Utils;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.LevelRangeFilter;

/**
 * Servlet that renders admin pages as HTML: a user's details and group membership, the server log
 * window, and actions applied to connected clients.
 */
@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{

	// level of the Debug logger, remembered when tracing is disabled
	private volatile Level logLevel = null;
	public static int mode;
	private static final String[] strings;

	/**
	 * Escapes text for HTML but keeps null as null instead of failing on an absent value such as
	 * missing path info.
	 */
	private static String escapeText(String s)
	{
		return s == null ? null : Utils.escapeMarkup(s);
	}

	@SuppressWarnings("nls")
	private void writeUserDetails(HttpServletRequest request, PrintWriter out, String uid)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[412]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		String message = null;
		String changeUserName = null;
		String changePassword = null;
		String changeUserUID = null;
		String addGroupResult = null;
		String removeGroupResult = null;

		int id = -1;
		String username = null;
		String userUID = null;
		HashMap<Object, Object> userGroups = new HashMap<Object, Object>();
		HashMap<Object, Object> groups = new HashMap<Object, Object>();
		int adminGroupId = -1;

		IUserManager um = ApplicationServer.getInstance().getUserManager();
		String clientId = ApplicationServer.getInstance().getClientId();
		try
		{
			// A non-numeric uid ends up in the catch below, leaving userUID null so no change
			// below is attempted.
			id = Integer.parseInt(uid);
			username = um.getUserName(clientId, id);
			userUID = um.getUserUID(clientId, id);
			// Only a non-negative id with no UID counts as an unknown user; a negative id is not
			// reported, but its null UID still skips the changes below.
			if (id >= 0 && userUID == null)
			{
				throw new RepositoryException(strings[381] + id + strings[388]);
			}
		}
		catch (Exception e)
		{
			message = strings[416] + e.getMessage();
		}

		// Changes are only applied when both the name and the UID of the user resolved.
		if (userUID != null && username != null)
		{
			if (request.getParameter(strings[411]) != null)
			{
				String n = request.getParameter(strings[424]);
				// The emptiness and equality checks use the trimmed value, so input that is blank
				// or equal to the current name after trimming changes nothing.
				if (n != null && n.trim().length() != 0 && !n.trim().equals(username))
				{
					try
					{
						um.changeUserName(clientId, userUID, n);
						changeUserName = strings[383];
						// The new name is shown at once, without reading it back.
						username = n;
					}
					catch (Exception e)
					{
						changeUserName = strings[389] + e.getMessage() + strings[134];
					}
				}
			}

			if (request.getParameter(strings[403]) != null)
			{
				String pass1 = request.getParameter(strings[391]);
				String pass2 = request.getParameter(strings[387]);

				// Both password fields must be non-empty and equal; otherwise nothing is stored
				// and only a message is shown.
				if (pass1 != null && pass1.length() != 0 && pass2 != null && pass2.length() != 0)
				{
					if (!pass1.equals(pass2))
					{
						changePassword = strings[392];
						pass1 = null;
						pass2 = null;
					}
					else
					{
						try
						{
							um.setPassword(clientId, userUID, pass1, true);
							changePassword = strings[418];
						}
						catch (Exception e)
						{
							changePassword = strings[401] + e.getMessage() + strings[134];
						}
					}
				}
				else
				{
					changePassword = strings[386];
				}
			}

			if (request.getParameter(strings[407]) != null)
			{
				String guid = request.getParameter(strings[408]);
				if (guid != null)
				{
					try
					{
						// A non-numeric group id fails here and is reported like any other failure
						// to add the group.
						um.addUserToGroup(clientId, id, Integer.parseInt(guid));
						addGroupResult = strings[402];
					}
					catch (Exception e)
					{
						addGroupResult = strings[409] + e.getMessage() + strings[134];
					}
				}
			}

			if (request.getParameter("d") != null)
			{
				String guid = request.getParameter("d");
				try
				{
					int i = Integer.parseInt(guid);
					// Negative group ids are ignored without any message.
					if (i >= 0)
					{
						um.removeUserFromGroup(clientId, id, i);
						removeGroupResult = strings[396];
					}
				}
				catch (Exception e)
				{
					removeGroupResult = strings[413] + e.getMessage() + strings[134];
				}
			}

			if (request.getParameter(strings[385]) != null)
			{
				String newUserUID = request.getParameter(strings[420]);
				if (newUserUID.length() == 0)
				{
					changePassword = strings[394];
				}
				else
				{
					try
					{
						boolean ok = um.setUserUID(clientId, userUID, newUserUID);
						if (ok)
						{
							// The new UID is used for the rest of the page only when the user
							// manager reported success; false is turned into an exception so it is
							// reported like other errors.
							userUID = newUserUID;
							changePassword = strings[414];
						}
						else
						{
							throw new RepositoryException(strings[405]);
						}
					}
					catch (Exception e)
					{
						changeUserUID = strings[400] + e.getMessage() + strings[134];
					}
				}
			}

			// Groups are read after all changes above, so additions and removals from this request
			// are already reflected.
			try
			{
				IDataSet dataSet = um.getGroups(clientId);
				IDataSet uGroups = um.getUserGroups(clientId, id);
				for (int i = 0; i < dataSet.getRowCount(); i++)
				{
					Object[] a = dataSet.getRow(i);
					groups.put(a[0], a[1]);
				}

				// groups the user is in are moved from the other groups to the user's groups
				for (int i = 0; i < uGroups.getRowCount(); i++)
				{
					Object[] row = uGroups.getRow(i);
					groups.remove(row[0]);
					userGroups.put(row[0], row[1]);
				}
				// Kept to hide the remove link for the admin group on the signed-in user's own
				// page.
				adminGroupId = um.getGroupId(clientId, strings[415]);
			}
			catch (Exception e)
			{
				message = e.getMessage();
			}

		}

		out.println(strings[425] + request.getServletPath() + escapeText(request.getPathInfo()) + strings[175]);
		out.println(strings[168]);

		if (username != null)
		{
			out.println(strings[428]);
			out.println(strings[421] + Utils.escapeMarkup(username) + strings[175]);
			out.println(strings[382]);

			if (changeUserName != null)
			{
				out.println(strings[417] + changeUserName);
			}

			out.println(strings[380]);
			out.println(strings[399]);
			out.println(strings[397]);
			out.println(strings[427]);

			if (changePassword != null)
			{
				out.println(strings[417] + changePassword);
			}

			out.println(strings[406]);
			out.println(strings[423] + Utils.escapeMarkup(userUID) + strings[175]);
			out.println(strings[404]);

			if (changeUserUID != null)
			{
				out.println(strings[417] + changeUserUID);
			}

			if (groups.size() > 0)
			{
				out.println(strings[384]);
				out.println(strings[422]);
				for (Iterator it = groups.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry entry = (Map.Entry) it.next();
					out.println(strings[13] + entry.getKey() + strings[175] + Utils.escapeMarkup((String) entry.getValue()));
				}
				out.println(strings[419]);
			}
		}

		if (addGroupResult != null)
		{
			out.println(strings[417] + addGroupResult);
		}

		if (userGroups.size() > 0)
		{
			out.println(strings[393]);
			Iterator it = userGroups.entrySet().iterator();
			String authenticationUser = getAuthenticationUser(request);
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry) it.next();
				out.print(strings[426] + Utils.escapeMarkup((String) entry.getValue()));
				// The remove link is left out only when the page shows the signed-in user and the
				// group is the admin group. Group keys are cast to Number, so group ids must be
				// numeric.
				if (username == null || !username.equals(authenticationUser) || ((Number) entry.getKey()).intValue() != adminGroupId)//not itself and no admin group
				{
					out.print(strings[395] + request.getServletPath() + escapeText(request.getPathInfo()) + strings[398] + entry.getKey() + strings[390]);
				}
				out.println();
			}
		}

		if (removeGroupResult != null)
		{
			out.println(strings[417] + removeGroupResult);
		}

		if (message != null)
		{
			out.println(strings[410] + escapeText(message) + strings[134]);
		}

		out.println(strings[31]);
		out.println(strings[8]);
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	@SuppressWarnings("nls")
	private void writeLoggingPage(HttpServletRequest request, PrintWriter out)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[44]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		// Tracing switches act on the logger of the Debug class, not on the root logger.
		Logger logger = Logger.getLogger(Debug.class);

		if ((request.getParameter(strings[0]) != null && request.getParameterValues(strings[0])[0].equals(strings[48])) ||
			request.getParameter(strings[26]) != null)
		{
			if (!Debug.tracing()) Debug.toggleTracing();
			// Enabling tracing always sets INFO, whatever level the logger had before.
			logger.setLevel(Level.INFO);
		}
		else if ((request.getParameter(strings[0]) != null && request.getParameterValues(strings[0])[0].equals(strings[11])) ||
			request.getParameter(strings[17]) != null)
		{
			if (Debug.tracing()) Debug.toggleTracing();
			// The first disable only records the logger's current level; each later disable
			// restores that recorded level.
			if (logLevel == null)
			{
				logLevel = logger.getLevel();
			}
			else
			{
				logger.setLevel(logLevel);
			}
		}

		out.println(strings[7] + (Debug.tracing() ? strings[22] : strings[24]) + strings[39]);

		out.println(strings[47]);

		if (Debug.tracing())
		{
			out.println(strings[19]);
		}
		else
		{
			out.println(strings[1]);
		}
		out.println(strings[8]);

		// A missing or unknown level name falls back to INFO.
		Level level = Level.toLevel(request.getParameter(strings[6]), Level.INFO);
		// Only the exact value "0" selects the filtered view; any other value or no value shows
		// all events.
		boolean onlyPritalia = "0".equals(request.getParameter(strings[38]));
		out.println(strings[40]);
		if (Debug.tracing())
		{
			out.println(strings[29]);
		}
		out.println(strings[53]);

		out.print(strings[21]);
		Level[] levels = new Level[] { Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL };
		for (Level l : levels)
		{
			out.print(strings[13] + l.toString() + "\"" + (level.equals(l) ? strings[27] : "") + ">" + l.toString() + strings[12]);
		}
		out.println(strings[50]);
		out.print(strings[20]);
		out.print(strings[32] + (!onlyPritalia ? strings[27] : "") + strings[49]);
		out.print(strings[30] + (onlyPritalia ? strings[27] : "") + strings[41]);
		out.println(strings[50]);
		out.println(strings[5]);
		out.println(strings[18]);
		out.println(strings[8]);

		out.println(strings[43]);

		Logger rootLogger = Logger.getRootLogger();
		Appender appender = rootLogger != null ? rootLogger.getAppender(StandaloneServerStarter.CONFIG_SERVLET_APPENDER_NAME) : null;

		if (appender != null && appender instanceof SlidingWindowAppender)
		{
			// After clearing, one INFO event is appended, so the window then holds just that
			// entry.
			if (request.getParameter(strings[42]) != null)
			{
				((SlidingWindowAppender) appender).clearWindow();
				((SlidingWindowAppender) appender).append(new LoggingEvent(Logger.class.getName(), rootLogger, Level.INFO, strings[33], null));
			}

			// show only events from the chosen level up to FATAL
			LevelRangeFilter with = new LevelRangeFilter();
			// Events from the chosen level up to FATAL pass; e.g. choosing WARN shows WARN, ERROR
			// and FATAL.
			with.setLevelMin(level);
			with.setLevelMax(Level.FATAL);

			out.println(((SlidingWindowAppender) appender).formatBuffer(with, onlyPritalia));
		}
		else
		{
			out.println(strings[28]);
			out.println(strings[23]);
			out.println(strings[2] + SlidingWindowAppender.class.getName());
			out.println(strings[52] + Log4JHTMLTableLayout.class.getName());
			out.println(strings[51]);
			out.println(strings[34]);
			out.println(strings[14]);
			out.println(strings[10]);
			out.println(strings[16]);
			out.println(strings[23]);
			out.println(strings[9]);
			out.println(strings[10]);
		}

		out.println(strings[37]);
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	@SuppressWarnings("nls")
	private void writeClientsPage(HttpServletRequest request, PrintWriter out)
	{
		String subPage = request.getParameter(strings[1007]);
		// Without a sub page, or with one matching no prefix, the page type stays 1. Prefixes are
		// tested in order and the first match wins.
		int pageType = 1;
		if (subPage != null)
		{
			if (subPage.startsWith(strings[1005])) pageType = 2;
			else if (subPage.startsWith(strings[996]) || subPage.startsWith(strings[976])) pageType = 3;
			else if (subPage.startsWith(strings[986]) || subPage.startsWith(strings[960])) pageType = 4;
			else if (subPage.startsWith(strings[995])) pageType = 5;
			else if (subPage.startsWith(strings[983])) pageType = 6;
		}

		String headerText = null;
		String alertTitle = null;
		String alertSubTitle = null;
		String actionText = null;
		String clientsText = null;
		switch (pageType)
		{
			case 1 :
				headerText = strings[974];
				alertTitle = strings[985];
				alertSubTitle = strings[956];
				actionText = strings[913];
				clientsText = strings[993];
				break;
			case 2 :
				headerText = strings[979];
				alertTitle = strings[981];
				alertSubTitle = strings[977];
				actionText = strings[890];
				clientsText = strings[993];
				break;
			case 3 :
				// Only page types 3 and 4 change their wording when the server runs in a cluster.
				headerText = strings[962] + (ApplicationServer.getInstance().isRunningInCluster() ? strings[1000] : "") + strings[968];
				alertTitle = strings[959] + (ApplicationServer.getInstance().isRunningInCluster() ? strings[1003] : "") + strings[963];
				alertSubTitle = strings[999] + (ApplicationServer.getInstance().isRunningInCluster() ? strings[1000] : "") + strings[990];
				actionText = strings[861];
				clientsText = strings[988];
				break;
			case 4 :
				headerText = strings[987] + (ApplicationServer.getInstance().isRunningInCluster() ? strings[1000] : "") + strings[968];
				alertTitle = strings[1001] + (ApplicationServer.getInstance().isRunningInCluster() ? strings[1003] : "") + strings[963];
				alertSubTitle = strings[972] + (ApplicationServer.getInstance().isRunningInCluster() ? strings[1000] : "") + strings[970];
				actionText = strings[891];
				clientsText = strings[988];
				break;
			case 5 :
				headerText = strings[973];
				alertTitle = strings[957];
				alertSubTitle = strings[971];
				actionText = strings[870];
				clientsText = strings[993];
				break;
			case 6 :
				headerText = strings[982];
				alertTitle = strings[1004];
				alertSubTitle = strings[966];
				actionText = strings[897];
				clientsText = strings[993];
				break;

		}

		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(headerText);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		try
		{
			out.println(strings[78]);
			String action = request.getParameter(strings[190]);
			final ClientProxyRegistry clientHost = ApplicationServer.getInstance().getClientHost();
			Map<String, ClientProxy> clients = clientHost.getClients();
			String serverId = clientHost.getLocalServerInfo().getServerId();
			// except for page types 3 and 4, only the clients of this server are handled
			if (pageType != 4 && pageType != 3)
			{
				for (Iterator<Map.Entry<String, ClientProxy>> it = clients.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry<String, ClientProxy> entry = it.next();
					ClientProxy clientProxy = entry.getValue();
					String clientServerId = clientProxy.getServerInfo().getServerId();
					if (!clientServerId.equals(serverId)) it.remove();
				}
			}

			// With no action the confirmation form is shown; action "1" broadcasts an alert;
			// action "2" shuts clients down. Once no clients remain, every request goes to the
			// last branch.
			if (action == null && clients.size() > 0)
			{
				out.println(strings[984] + clientsText + strings[991] + alertTitle + ".");
				out.println(strings[969] + clientsText + ":");
				out.println(strings[166]);
				out.println(strings[497]);
				out.println(strings[510]);
				out.println(strings[192]);
				out.println(strings[1006] + escapeText(subPage) + strings[300]);
				out.println(strings[8]);
			}
			else if ("1".equals(action) && clients.size() > 0)
			{
				if (request.getParameter(strings[485]) != null)
				{
					out.println(strings[989] + clientsText + strings[502]);
					String msgToBroadcast = request.getParameter(strings[486]);
					for (Iterator<Map.Entry<String, ClientProxy>> it = clients.entrySet().iterator(); it.hasNext();)
					{
						Map.Entry<String, ClientProxy> entry = it.next();
						String clientUUID = (String)entry.getKey();
						ClientProxy clientProxy = entry.getValue();
						try
						{
							// Each client is tried separately, so one failure is reported for that
							// client only and the others still get the message.
							clientProxy.alert(msgToBroadcast);
							out.println(strings[505] + clientUUID + strings[495]);
						}
						catch (Exception e)
						{
							out.println(strings[487] + clientUUID + strings[495]);
						}
					}
				}
				else
				{
					out.println(strings[1002]);
				}
				out.println(strings[998] + clientsText + "?");
				out.println(strings[965]);
				out.println(strings[992]);
				out.println(strings[493]);
				out.println(strings[1006] + escapeText(subPage) + strings[300]);
				out.println(strings[8]);
			}
			else if ("2".equals(action) || clients.size() == 0)
			{
				if (clients.size() > 0)
				{
					if (request.getParameter(strings[503]) != null)
					{
						out.println(strings[997] + clientsText + strings[980]);
						for (Iterator<Map.Entry<String, ClientProxy>> it = clients.entrySet().iterator(); it.hasNext();)
						{
							Map.Entry<String, ClientProxy> entry = it.next();
							String clientUUID = (String)entry.getKey();
							ClientProxy clientProxy = entry.getValue();
							try
							{
								// As with the alert, a failing client does not stop the shutdown
								// of the rest.
								clientProxy.shutDown();
								out.println(strings[96] + clientUUID + strings[961]);
							}
							catch (Exception e)
							{
								out.println(strings[612] + clientUUID + strings[99]);
							}
						}
					}
					else
					{
						out.println(strings[964]);
					}
				}
				out.println(strings[57] + alertSubTitle + strings[958]);
				out.println(strings[978] + request.getServletPath() + strings[975]);
				out.println(strings[994] + actionText + strings[967] + headerText + strings[690]);
				out.println(strings[8]);
			}
		}
		catch (Throwable t)
		{
			Debug.error(t);
		}
		finally
		{
			out.println(strings[35]);
			out.println(strings[25]);
			out.println(strings[45]);
			out.println(strings[31]);
		}
	}

}
