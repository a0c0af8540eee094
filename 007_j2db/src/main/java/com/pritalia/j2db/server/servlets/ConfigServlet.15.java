package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ClusterCacheNotifier;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.log4j.Level;

@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	// authorization headers that already passed the administrator check
	private final Set<String> activeNames = Collections.synchronizedSet(new HashSet<String>());
	private volatile Level logLevel = null;
	@TerracottaRoot
	private final ClusterCacheNotifier clusterCacheNotifier = new ClusterCacheNotifier();
	public static int controlFlag;
	private static final String[] strings;

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PrintWriter writer = null;
		try
		{
			IUserManager userManager = ApplicationServer.getInstance().getUserManager();
			String header = request.getHeader(strings[582]);
			if (!activeNames.contains(header) && userManager.checkIfAdministratorsAreAvailable(ApplicationServer.getInstance().getClientId()))
			{
				boolean isAdmin = false;
				if (header != null)
				{
					// basic authentication: base64 encoded "user:password" after the scheme
					String encoded = header.substring(6);
					String credentials = new String(Utils.decodeBASE64(encoded));
					int colon = credentials.indexOf(':');
					if (colon > 0)
					{
						String username = credentials.substring(0, colon);
						String password = credentials.substring(colon + 1);
						try
						{
							String userUid = userManager.checkPasswordForUserName(ApplicationServer.getInstance().getClientId(), username, password, false);
							if (userUid != null)
							{
								isAdmin = userManager.checkIfUserIsAdministrator(ApplicationServer.getInstance().getClientId(), userUid);
								if (isAdmin)
								{
									activeNames.add(header);
								}
							}
						}
						catch (PritaliaException e)
						{
							Debug.error(e);
						}
					}
				}
				if (!isAdmin)
				{
					response.setHeader(strings[820], strings[908]);
					response.sendError(401);
					return;
				}
			}

			String pathInfo = request.getPathInfo();
			if (pathInfo == null)
			{
				response.sendRedirect(request.getRequestURI() + "/");
				return;
			}

			// select the page code, and for prefixed paths the argument after the prefix
			int page;
			String argument = null;
			if ("/".equals(pathInfo))
			{
				page = 0;
			}
			else if (strings[899].equals(pathInfo))
			{
				page = 28;
			}
			else if (strings[825].equals(pathInfo))
			{
				page = 30;
			}
			else if (strings[868].equals(pathInfo))
			{
				page = 55;
			}
			else if (strings[848].equals(pathInfo))
			{
				page = 58;
			}
			else if (strings[886].equals(pathInfo))
			{
				page = 1;
				argument = "";
			}
			else if (pathInfo.startsWith(strings[862]))
			{
				page = 1;
				argument = pathInfo.substring(strings[845].length());
			}
			else if (pathInfo.startsWith(strings[847]))
			{
				page = 56;
				argument = pathInfo.substring(strings[847].length());
			}
			else if (pathInfo.startsWith(strings[308]))
			{
				page = 31;
				argument = pathInfo.substring(strings[308].length());
			}
			else if (strings[843].equals(pathInfo))
			{
				page = 43;
			}
			else if (strings[927].equals(pathInfo))
			{
				page = 40;
			}
			else if (pathInfo.startsWith(strings[360]))
			{
				page = 48;
				argument = pathInfo.substring(strings[360].length());
			}
			else if (strings[840].equals(pathInfo))
			{
				page = 2;
			}
			else if (strings[823].equals(pathInfo))
			{
				page = 3;
			}
			else if (strings[910].equals(pathInfo))
			{
				page = 54;
			}
			else if (strings[925].equals(pathInfo))
			{
				page = 42;
			}
			else if (strings[844].equals(pathInfo))
			{
				page = 10;
			}
			else if (strings[881].equals(pathInfo))
			{
				page = 15;
			}
			else if (strings[824].equals(pathInfo))
			{
				page = 24;
			}
			else if (strings[889].equals(pathInfo))
			{
				page = 26;
			}
			else if (pathInfo.startsWith(strings[879]))
			{
				page = 25;
				argument = pathInfo.substring(strings[879].length());
			}
			else if (strings[832].equals(pathInfo))
			{
				page = 44;
			}
			else if (pathInfo.startsWith(strings[904]))
			{
				page = 27;
				argument = pathInfo.substring(strings[904].length());
			}
			else if (pathInfo.startsWith(strings[858]))
			{
				page = 49;
				argument = pathInfo.substring(strings[858].length());
			}
			else if (pathInfo.startsWith(strings[836]))
			{
				page = 47;
				argument = pathInfo.substring(strings[836].length());
			}
			else if (pathInfo.startsWith(strings[872]))
			{
				page = 46;
				argument = pathInfo.substring(strings[872].length());
			}
			else if (pathInfo.startsWith(strings[857]))
			{
				page = 57;
				argument = pathInfo.substring(strings[857].length());
			}
			else if (strings[914].equals(pathInfo))
			{
				page = 4;
			}
			else if (pathInfo.startsWith(strings[874]))
			{
				page = 51;
				argument = pathInfo.substring(strings[874].length());
			}
			else if (pathInfo.startsWith(strings[822]))
			{
				page = 5;
				argument = pathInfo.substring(strings[822].length());
			}
			else if (pathInfo.startsWith(strings[852]))
			{
				page = 6;
				argument = pathInfo.substring(strings[852].length());
			}
			else if (strings[880].equals(pathInfo))
			{
				page = 7;
			}
			else if (pathInfo.startsWith(strings[901]))
			{
				page = 52;
				argument = pathInfo.substring(strings[901].length());
			}
			else if (pathInfo.startsWith(strings[915]))
			{
				page = 8;
				argument = pathInfo.substring(strings[915].length());
			}
			else if (pathInfo.startsWith(strings[878]))
			{
				page = 9;
				argument = pathInfo.substring(strings[878].length());
			}
			else if (strings[920].equals(pathInfo))
			{
				page = 29;
			}
			else if (pathInfo.startsWith(strings[829]))
			{
				page = 36;
				argument = pathInfo.substring(strings[829].length());
			}
			else if (strings[883].equals(pathInfo))
			{
				page = 11;
			}
			else if (pathInfo.startsWith(strings[873]))
			{
				page = 12;
				argument = pathInfo.substring(strings[873].length());
			}
			else if (pathInfo.startsWith(strings[903]))
			{
				page = 13;
				argument = pathInfo.substring(strings[903].length());
			}
			else if (pathInfo.startsWith(strings[895]))
			{
				page = 14;
				argument = pathInfo.substring(strings[895].length());
			}
			else if (strings[818].equals(pathInfo))
			{
				page = 16;
			}
			else if (strings[916].equals(pathInfo))
			{
				page = 17;
			}
			else if (pathInfo.startsWith(strings[841]))
			{
				page = 18;
				argument = pathInfo.substring(strings[841].length());
			}
			else if (pathInfo.startsWith(strings[838]))
			{
				page = 19;
				argument = pathInfo.substring(strings[838].length());
			}
			else if (pathInfo.startsWith(strings[833]))
			{
				page = 20;
				argument = pathInfo.substring(strings[833].length());
			}
			else if (pathInfo.startsWith(strings[917]))
			{
				page = 21;
				argument = pathInfo.substring(strings[917].length());
			}
			else if (pathInfo.startsWith(strings[828]))
			{
				page = 22;
				argument = pathInfo.substring(strings[828].length());
			}
			else if (pathInfo.startsWith(strings[819]))
			{
				page = 23;
				argument = pathInfo.substring(strings[819].length());
			}
			else if (strings[871].equals(pathInfo))
			{
				page = 32;
			}
			else if (pathInfo.startsWith(strings[912]))
			{
				page = 33;
				argument = pathInfo.substring(strings[912].length());
			}
			else if (pathInfo.startsWith(strings[928]))
			{
				page = 34;
				argument = pathInfo.substring(strings[928].length());
			}
			else if (strings[882].equals(pathInfo))
			{
				page = 35;
			}
			else if (strings[884].equals(pathInfo))
			{
				page = 37;
			}
			else if (strings[885].equals(pathInfo))
			{
				page = 38;
			}
			else if (strings[922].equals(pathInfo))
			{
				page = 39;
			}
			else if (strings[887].equals(pathInfo))
			{
				page = 41;
			}
			else if (strings[866].equals(pathInfo))
			{
				page = 53;
			}
			else if (strings[900].equals(pathInfo))
			{
				page = 50;
			}
			else if (pathInfo.startsWith(strings[896]))
			{
				page = 59;
				argument = pathInfo.substring(strings[896].length());
			}
			else if (strings[854].equals(pathInfo))
			{
				page = 60;
			}
			else if (pathInfo.startsWith(strings[888]))
			{
				page = 61;
				argument = pathInfo.substring(strings[888].length());
			}
			else if (pathInfo.startsWith(strings[860]))
			{
				page = 62;
			}
			else
			{
				response.sendError(404);
				return;
			}

			response.setContentType(strings[929]);
			response.setHeader(strings[856], strings[837]);
			writer = response.getWriter();
			writer.println(strings[921]);
			writer.println(strings[875]);
			writer.println(strings[911]);
			writer.println(strings[894]);
			writer.println(strings[877]);
			writer.println(strings[926]);
			writer.println(strings[909]);
			writer.println(strings[842]);
			writer.println(strings[849]);
			writer.println(strings[835]);
			writer.println(strings[851]);
			writer.println(strings[853]);
			writer.println(strings[839]);
			writer.println(strings[54]);
			writer.println(strings[831]);
			writer.println(strings[893]);
			writer.println(strings[36]);
			writer.print(strings[3]);
			writer.print(strings[865]);
			writer.println(strings[46]);
			writer.println(strings[4]);
			writer.println(strings[25]);
			writer.println(strings[15]);
			writer.println(strings[54]);
			writer.println(strings[827] + request.getServletPath() + strings[846]);
			writer.println(strings[31]);
			writer.println(strings[78]);
			writer.println(strings[160] + request.getServletPath() + strings[923]);
			writer.println(strings[160] + request.getServletPath() + strings[892]);
			writer.println(strings[160] + request.getServletPath() + strings[821]);
			writer.println(strings[160] + request.getServletPath() + strings[864]);
			writer.println(strings[160] + request.getServletPath() + strings[850]);
			if (ApplicationServer.getInstance().isRunningInCluster())
			{
				writer.println(strings[160] + request.getServletPath() + strings[898]);
			}
			else
			{
				writer.println(strings[160] + request.getServletPath() + strings[830]);
			}
			writer.println(strings[160] + request.getServletPath() + strings[855]);
			writer.println(strings[160] + request.getServletPath() + strings[906]);
			writer.println(strings[160] + request.getServletPath() + strings[919]);
			writer.println(strings[160] + request.getServletPath() + strings[902]);
			writer.println(strings[160] + request.getServletPath() + strings[867]);
			if (Utils.getAsBoolean(ApplicationServer.getInstance().getSettings().getProperty(strings[826], strings[48])))
			{
				writer.println(strings[160] + request.getServletPath() + strings[918]);
			}
			writer.println(strings[160] + request.getServletPath() + strings[905]);
			writer.println(strings[455]);
			if (Utils.getAsBoolean(ApplicationServer.getInstance().getSettings().getProperty(strings[863], strings[48])))
			{
				writer.println(strings[160] + request.getServletPath() + strings[859]);
			}
			writer.println(strings[160] + request.getServletPath() + strings[924]);
			writer.println(strings[160] + request.getServletPath() + strings[834]);
			if (ApplicationServer.getInstance().isRunningInCluster())
			{
				writer.println(strings[455]);
				writer.println(strings[160] + request.getServletPath() + strings[876]);
			}
			writer.println(strings[35]);
			writer.println(strings[25]);
			writer.println(strings[45]);
			writer.println(strings[31]);
			writer.println(strings[447]);

			// maintenance mode switches are only honoured on the root page of a started server
			if (ApplicationServer.getInstance().isServerStartup() && page == 0)
			{
				if (request.getParameter(strings[861]) != null)
				{
					ApplicationServer.getInstance().getDataServer().setGlobalMaintenanceMode(true);
					Settings.getInstance().save();
				}
				if (request.getParameter(strings[891]) != null)
				{
					ApplicationServer.getInstance().getDataServer().setGlobalMaintenanceMode(false);
					Settings.getInstance().save();
				}
				if (request.getParameter(strings[870]) != null)
				{
					ApplicationServer.getInstance().getDataServer().setServerMaintenanceMode(true);
					Settings.getInstance().save();
				}
				if (request.getParameter(strings[897]) != null)
				{
					ApplicationServer.getInstance().getDataServer().setServerMaintenanceMode(false);
					Settings.getInstance().save();
				}
			}

			switch (page)
			{
				case 0 :
					writeRootPage(request, writer);
					writeConfigPage(request, writer);
					break;
				case 1 :
					writeServerConfigPage(request, writer, argument);
					break;
				case 2 :
					writePage2(request, writer);
					break;
				case 3 :
				case 54 :
					writePageGroup3(request, writer, page);
					break;
				case 4 :
				case 5 :
				case 6 :
				case 51 :
					handlePageGroup4(request, writer, page, argument);
					break;
				case 7 :
				case 8 :
				case 9 :
				case 52 :
					shutDownClients(request, writer, page, argument);
					break;
				case 10 :
					printLocks(request, writer);
					break;
				case 11 :
				case 12 :
				case 13 :
				case 14 :
					handlePageGroup11(request, writer, page, argument);
					break;
				case 15 :
					writePage15(writer);
					break;
				case 16 :
				case 17 :
				case 18 :
				case 19 :
				case 20 :
				case 21 :
				case 22 :
				case 23 :
					handlePageGroup16(request, writer, page, argument);
					break;
				case 24 :
					writePage24(writer);
					break;
				case 25 :
					writePage25(request, writer, argument, false);
					break;
				case 26 :
					writePage26(request, writer);
					break;
				case 27 :
					writePage27(request, writer, argument);
					break;
				case 28 :
					writePage28(request, writer);
					break;
				case 29 :
					writePage29(request, writer);
					break;
				case 30 :
					writePage30(request, writer);
					break;
				case 31 :
					writePage31(request, writer, argument, false);
					break;
				case 32 :
					writePage32(request, writer);
					break;
				case 33 :
					writePage33(request, writer, argument);
					break;
				case 34 :
					writePage34(request, writer, argument);
					break;
				case 35 :
					writePage35(request, writer);
					break;
				case 36 :
					writePage36(writer, argument);
					break;
				case 37 :
					writePage37(request, writer);
					break;
				case 38 :
					writePage38(request, writer);
					break;
				case 39 :
					writePage39(request, writer);
					break;
				case 40 :
					writePage40(request, writer);
					break;
				case 41 :
					writePage41(request, writer);
					break;
				case 42 :
					writePage42(request, writer);
					break;
				case 43 :
					writePage31(request, writer, null, true);
					break;
				case 44 :
					writePage25(request, writer, null, true);
					break;
				case 46 :
					writePage46(request, writer, argument);
					break;
				case 47 :
					writePage47(request, writer, argument);
					break;
				case 48 :
					writePage48(request, writer, argument);
					break;
				case 49 :
					writePage49(request, writer, argument);
					break;
				case 50 :
					writePage50(request, writer);
					break;
				case 53 :
					writePage53(request, writer);
					break;
				case 55 :
					writePage55(request, writer);
					break;
				case 56 :
					writePage56(request, writer, argument);
					break;
				case 57 :
					writePage57(request, writer, argument);
					break;
				case 58 :
					writePage58(request, writer);
					break;
				case 59 :
					writePage59(request, writer, argument);
					break;
				case 60 :
					writePage60(writer);
					break;
				case 61 :
					writePage61(writer, argument);
					break;
				case 62 :
					writePage62(writer);
					break;
				default :
					break;
			}

			writer.println(strings[31]);
			writer.println(strings[869]);
			writer.println(strings[907]);

			// shutdown and restart requests are only honoured on the root page of a started server
			if (ApplicationServer.getInstance().isServerStartup() && page == 0)
			{
				if (request.getParameter(strings[913]) != null)
				{
					writer.flush();
					writer.close();
					ApplicationServer.getInstance().shutDown(0);
				}
				if (request.getParameter(strings[890]) != null)
				{
					writer.flush();
					writer.close();
					ApplicationServer.getInstance().shutDown(99);
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		finally
		{
			if (writer != null)
			{
				writer.flush();
				writer.close();
			}
		}
	}

	public static String getApplicationTypeAsString(int type)
	{
		switch (type)
		{
			case 1 :
				return strings[266];
			case 2 :
				return strings[267];
			case 4 :
				return strings[268];
			case 5 :
				return strings[270];
			case 6 :
				return strings[271];
			case 7 :
				return strings[272];
			default :
				return strings[269];
		}
	}

	// single character strings have their character masked with 0x54
	private static char[] toScrambledChars(String s)
	{
		char[] carray = s.toCharArray();
		if (carray.length == 1)
		{
			carray[0] ^= 0x54;
		}
		return carray;
	}

	// unmasks every character with a key that repeats every five positions
	private static String fromScrambledChars(char[] carray)
	{
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 19;
					break;
				case 1 :
					key = 63;
					break;
				case 2 :
					key = 53;
					break;
				case 3 :
					key = 40;
					break;
				default :
					key = 84;
					break;
			}
			carray[i] = (char)(carray[i] ^ key);
			i++;
		}
		while (i < carray.length);
		return new String(carray).intern();
	}

}
