package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.dataprocessing.ClientDataCoordinator;
import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.ClientProxy;
import com.pritalia.j2db.dataprocessing.ClientProxyRegistry;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.dataprocessing.ServerInfo;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.Lock;
import com.pritalia.j2db.server.shared.TransactionInfo;
import com.pritalia.j2db.util.Pair;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	private final Set<String> activeNames = Collections.synchronizedSet(new HashSet<>());
	public static int controlFlowFlag;
	// Texts of the pages, assigned in the static initializer
	private static final String[] STRINGS;

	private void sendAlert(HttpServletRequest request, PrintWriter writer, int statType, String flaggedId)
	{
		writer.println(STRINGS[54]);
		writer.println(STRINGS[36]);
		writer.print(STRINGS[3]);
		writer.print(STRINGS[1016]);
		writer.println(STRINGS[46]);
		writer.println(STRINGS[4]);
		writer.println(STRINGS[25]);
		writer.println(STRINGS[15]);
		String txt = request.getParameter(STRINGS[486]);
		if (txt == null || txt.trim().length() == 0)
		{
			switch (statType)
			{
				case 4 :
					writer.println(STRINGS[1027]);
					break;
				case 5 :
					String solutionName;
					try
					{
						int type = Integer.parseInt(flaggedId);
						RootObjectMetaData sp = ApplicationServer.getInstance().getTeamRepository().getRootObjectMetaData(type);
						if (sp == null)
						{
							solutionName = STRINGS[225];
						}
						else
						{
							solutionName = sp.getName();
						}
					}
					catch (NumberFormatException nf)
					{
						writer.println(STRINGS[193]);
						break;
					}
					catch (Exception ex)
					{
						writer.println(STRINGS[57] + ex.getMessage() + STRINGS[56]);
						break;
					}
					writer.println(STRINGS[1024] + solutionName + STRINGS[259]);
					break;
				case 6 :
					writer.println(STRINGS[1023] + getClientDescription(flaggedId) + STRINGS[259]);
					break;
				case 51 :
					writer.println(STRINGS[1017]);
					break;
				default :
					break;
			}
			writer.println(STRINGS[166]);
			writer.println(STRINGS[497]);
			writer.println(STRINGS[1026]);
			writer.println(STRINGS[8]);
		}
		else
		{
			Map cl = ApplicationServer.getInstance().getClientHost().getClientMap();
			writer.println(STRINGS[1025]);
			switch (statType)
			{
				case 4 :
					Iterator it = cl.entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry en = (Map.Entry)it.next();
						ClientProxy rp = (ClientProxy)en.getValue();
						try
						{
							rp.alert(txt);
							writer.println(STRINGS[1018] + getClientDescription((String)en.getKey()) + STRINGS[99]);
						}
						catch (Exception e)
						{
							writer.println(STRINGS[1021] + getClientDescription((String)en.getKey()) + STRINGS[605]);
						}
					}
					break;
				case 5 :
					int type = -1;
					try
					{
						type = Integer.parseInt(flaggedId);
					}
					catch (NumberFormatException nf)
					{
						writer.println(STRINGS[608]);
						break;
					}
					it = cl.entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry en = (Map.Entry)it.next();
						ClientProxy rp = (ClientProxy)en.getValue();
						try
						{
							if (rp.getClientInfo().getOpenSolutionId() == type)
							{
								rp.alert(txt);
								writer.println(STRINGS[1018] + getClientDescription((String)en.getKey()) + STRINGS[99]);
							}
						}
						catch (Exception e)
						{
							writer.println(STRINGS[1021] + getClientDescription((String)en.getKey()) + STRINGS[99]);
						}
					}
					break;
				case 51 :
					String serverDescription = null;
					int sentCount = 0;
					it = cl.entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry en = (Map.Entry)it.next();
						ClientProxy rp = (ClientProxy)en.getValue();
						ServerInfo si = rp.getServerInfo();
						if (si.getServerId().equals(flaggedId))
						{
							if (serverDescription == null)
							{
								serverDescription = si.toString();
							}
							try
							{
								rp.alert(txt);
								sentCount++;
							}
							catch (Exception e)
							{
								writer.println(STRINGS[1021] + (String)en.getKey() + STRINGS[605]);
							}
						}
						if (serverDescription == null)
						{
							writer.println(STRINGS[607]);
						}
						else
						{
							writer.println(STRINGS[1019] + sentCount + STRINGS[601] + serverDescription + STRINGS[99]);
						}
					}
					break;
				case 6 :
				{
					ClientProxy rp = (ClientProxy)cl.get(flaggedId);
					if (rp != null)
					{
						try
						{
							rp.alert(txt);
							writer.println(STRINGS[1018] + getClientDescription(flaggedId) + STRINGS[99]);
						}
						catch (Exception e)
						{
							writer.println(STRINGS[1021] + getClientDescription(flaggedId) + STRINGS[99]);
						}
					}
					else
					{
						writer.println(STRINGS[1029] + escapeHtml(flaggedId) + STRINGS[1022]);
					}
					break;
				}
				default :
					break;
			}
			writer.println(STRINGS[78]);
			writer.println(STRINGS[1028]);
			writer.println(STRINGS[1020]);
			writer.println(STRINGS[8]);
		}
		writer.println(STRINGS[35]);
		writer.println(STRINGS[25]);
		writer.println(STRINGS[45]);
		writer.println(STRINGS[31]);
	}

	private void shutDownClient(PrintWriter writer, ClientProxy rp, String clientId)
	{
		try
		{
			if (rp != null)
			{
				// the server's own client is never shut down
				if (!ApplicationServer.getInstance().getClientId().equals(clientId))
				{
					rp.shutDown();
					writer.println(STRINGS[96] + getClientDescription(clientId) + STRINGS[97]);
					return;
				}
				else
				{
					writer.println(STRINGS[102] + getClientDescription(clientId) + STRINGS[98]);
					return;
				}
			}
		}
		catch (Exception e)
		{
			writer.println(STRINGS[95] + getClientDescription(clientId) + STRINGS[99]);
			return;
		}
		writer.println(STRINGS[101] + getClientDescription(clientId) + STRINGS[100]);
	}

	private void shutDownClients(HttpServletRequest request, PrintWriter writer, int statType, String flaggedId)
	{
		writer.println(STRINGS[54]);
		writer.println(STRINGS[36]);
		writer.print(STRINGS[3]);
		writer.print(STRINGS[602]);
		writer.println(STRINGS[46]);
		writer.println(STRINGS[4]);
		writer.println(STRINGS[25]);
		writer.println(STRINGS[15]);
		if (request.getParameter(STRINGS[152]) == null)
		{
			switch (statType)
			{
				case 7 :
					writer.println(STRINGS[603]);
					break;
				case 8 :
					String solutionName;
					try
					{
						int type = Integer.parseInt(flaggedId);
						RootObjectMetaData sp = ApplicationServer.getInstance().getTeamRepository().getRootObjectMetaData(type);
						if (sp == null)
						{
							solutionName = STRINGS[225];
						}
						else
						{
							solutionName = sp.getName();
						}
					}
					catch (NumberFormatException nf)
					{
						writer.println(STRINGS[193]);
						break;
					}
					catch (Exception ex)
					{
						writer.println(STRINGS[57] + ex.getMessage() + STRINGS[56]);
						break;
					}
					writer.println(STRINGS[613] + solutionName + STRINGS[189]);
					break;
				case 9 :
					writer.println(STRINGS[609] + getClientDescription(flaggedId) + STRINGS[189]);
					break;
				case 52 :
					writer.println(STRINGS[604]);
					break;
				default :
					break;
			}
			writer.println(STRINGS[146]);
			writer.println(STRINGS[610]);
			writer.println(STRINGS[8]);
		}
		else
		{
			ClientProxyRegistry clientHost = ApplicationServer.getInstance().getClientHost();
			Map cl = clientHost.getClientMap();
			writer.println(STRINGS[614]);
			switch (statType)
			{
				case 7 :
					Iterator it = cl.entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry en = (Map.Entry)it.next();
						String appClientId = (String)en.getKey();
						ClientProxy rp = (ClientProxy)en.getValue();
						shutDownClient(writer, rp, appClientId);
					}
					break;
				case 8 :
					int type = -1;
					try
					{
						type = Integer.parseInt(flaggedId);
					}
					catch (NumberFormatException nf)
					{
						writer.println(STRINGS[608]);
						break;
					}
					it = cl.entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry en = (Map.Entry)it.next();
						String appClientId = (String)en.getKey();
						ClientProxy rp = (ClientProxy)en.getValue();
						if (rp.getClientInfo().getOpenSolutionId() == type)
						{
							shutDownClient(writer, rp, appClientId);
						}
					}
					break;
				case 9 :
					shutDownClient(writer, (ClientProxy)cl.get(flaggedId), flaggedId);
					if (request.getParameter(STRINGS[611]) != null)
					{
						clientHost.unregister(flaggedId);
					}
					break;
				case 52 :
					String serverDescription = null;
					int shutDownCount = 0;
					it = cl.entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry en = (Map.Entry)it.next();
						ClientProxy rp = (ClientProxy)en.getValue();
						ServerInfo si = rp.getServerInfo();
						if (si.getServerId().equals(flaggedId))
						{
							if (serverDescription == null)
							{
								serverDescription = si.toString();
							}
							try
							{
								rp.shutDown();
								shutDownCount++;
							}
							catch (Exception e)
							{
								writer.println(STRINGS[612] + (String)en.getKey() + STRINGS[605]);
							}
						}
						if (serverDescription == null)
						{
							writer.println(STRINGS[607]);
						}
						else
						{
							writer.println(STRINGS[606] + shutDownCount + STRINGS[601] + serverDescription + STRINGS[99]);
						}
					}
					break;
				default :
					break;
			}
		}
		writer.println(STRINGS[35]);
		writer.println(STRINGS[25]);
		writer.println(STRINGS[45]);
		writer.println(STRINGS[31]);
	}

	private void printClientInfo(PrintWriter writer, String clientId)
	{
		// Print header
		writer.println(STRINGS[54]);
		writer.println(STRINGS[36]);
		writer.print(STRINGS[3]);
		writer.print(STRINGS[221]);
		writer.println(STRINGS[46]);
		writer.println(STRINGS[4]);
		writer.println(STRINGS[25]);
		writer.println(STRINGS[15]);

		ClientProxyRegistry registry = ApplicationServer.getInstance().getClientHost();
		ClientDataCoordinator dataServer = ApplicationServer.getInstance().getDataServer();
		ClientProxy clientInfo = registry.getClientProxy(clientId);

		if (clientInfo == null)
		{
			writer.println(STRINGS[214] + escapeHtml(clientId) + STRINGS[212]);
		}
		else
		{
			writer.println(STRINGS[210]);

			ClientInfo clientData = clientInfo.getClientInfo();

			writer.println(STRINGS[239] + escapeHtml(clientId) + STRINGS[66]);
			ServerInfo si = clientInfo.getServerInfo();
			boolean isLocal = registry.getLocalServerInfo().getServerId().equals(si.getServerId());

			writer.println(STRINGS[218] + getApplicationTypeAsString(clientData.getApplicationType()) + STRINGS[66]);
			writer.println(STRINGS[241] + clientData.getHostName() + STRINGS[66]);
			writer.println(STRINGS[232] + clientData.getHostAddress() + STRINGS[66]);
			String userName = clientData.getUserName();
			writer.println(STRINGS[235] + (userName != null ? userName : STRINGS[225]) + STRINGS[66]);
			String userUid = clientData.getUserUid();
			writer.println(STRINGS[245] + (userUid != null ? userUid : STRINGS[225]));
			writer.println(STRINGS[240]);
			writer.println(STRINGS[216] + new Date(clientData.getLoginTimestamp()) + STRINGS[66]);
			writer.println(STRINGS[226] + new Date(clientData.getIdleTimestamp()) + STRINGS[66]);
			writer.println(STRINGS[242] + new Date(clientInfo.getActivityTimestamp()) + STRINGS[66]);

			String solutionName = STRINGS[225];
			int solutionID = clientData.getOpenSolutionId();
			int solutionRelease = -1;
			if (solutionID > 0) try
			{
				RootObjectMetaData rootObjectMD = ApplicationServer.getInstance().getTeamRepository().getRootObjectMetaData(solutionID);
				solutionName = rootObjectMD.getName();
				solutionRelease = rootObjectMD.getActiveRelease();
			}
			catch (Exception e)
			{
				solutionName = STRINGS[229];
			}

			writer.println(STRINGS[230]);
			writer.println(
				STRINGS[234] + solutionName + "." + (solutionRelease > 0 ? String.valueOf(solutionRelease) : STRINGS[229]) + STRINGS[66]);
			if (solutionID > 0) writer.println(STRINGS[215] + new Date(clientData.getOpenSolutionTimestamp()) + STRINGS[66]);
			writer.println(STRINGS[230]);
			writer.println(STRINGS[223]);
			for (Object info : clientData.getInfos())
			{
				String infoString = (String)info;
				writer.print(STRINGS[247]);
				writer.print(infoString);
				writer.println(STRINGS[66]);
			}
			writer.println(STRINGS[230]);
			writer.println(STRINGS[236]);
			writer.println(STRINGS[230]);
			writer.println(renderClientDetails(si, isLocal));

			Set<Pair<String, String>> clientDataLinks = dataServer.getClientDataLinks(clientId);
			if (clientDataLinks != null)
			{
				writer.println(STRINGS[230]);
				writer.println(STRINGS[246]);
				writer.println(STRINGS[230]);

				String datasource = null;
				boolean newData = false;
				for (Pair<String, String> dataSourceEntry : clientDataLinks)
				{
					String newDataSource = dataSourceEntry.getLeft();
					String tableName = dataSourceEntry.getRight();
					if (!newDataSource.equals(datasource))
					{
						if (newData)
						{
							writer.println(STRINGS[66]); // close previous data
						}
						newData = true;
						writer.print(STRINGS[72] + newDataSource + STRINGS[211]);
					}
					else
					{
						writer.print(STRINGS[233]);
					}
					writer.print(tableName);
					datasource = newDataSource;
				}
				if (newData)
				{
					writer.println(STRINGS[66]); // close previous data
				}
			}

			Set<Lock> locks = dataServer.getClientLocks(clientId);
			String serverName = null;
			String tableName = null;
			if (locks != null)
			{
				writer.println(STRINGS[230]);
				writer.println(STRINGS[217]);
				boolean newData = false;
				for (Lock lock : locks)
				{
					String newServer = lock.getServerName();
					String newTable = lock.getTableName();
					if (!newServer.equals(serverName) || !newTable.equals(tableName))
					{
						if (newData) writer.println(STRINGS[66]); // close last data
						newData = true;
						writer.println(STRINGS[230]);
						writer.println(STRINGS[228] + lock.getServerName() + STRINGS[66]);
						writer.println(STRINGS[220] + lock.getTableName() + STRINGS[66]);
						writer.print(STRINGS[244]);
					}
					else
					{
						writer.print(STRINGS[233]);
					}
					writer.print(STRINGS[213] + lock.getPkHashKeys() + STRINGS[237] + new Date(lock.getAcquired()));
					tableName = newTable;
					serverName = newServer;
				}
				if (newData) writer.println(STRINGS[66]);
			}

			writer.println(STRINGS[230]);
			if (isLocal)
			{
				Set<TransactionInfo> transactions = dataServer.getClientTransactions(clientId);
				if (transactions != null)
				{
					Iterator<TransactionInfo> it = transactions.iterator();
					writer.println(STRINGS[224]);
					writer.println(STRINGS[230]);

					while (it.hasNext())
					{
						TransactionInfo ti = it.next();
						writer.println(STRINGS[243] + ti.getUuid() + STRINGS[219] + ti.getTransactionId() + STRINGS[231]);
						writer.println(STRINGS[228] + ti.getServerName() + STRINGS[66]);
						writer.println(STRINGS[227] + new Date(ti.getCreated()) + STRINGS[66]);
						writer.println(STRINGS[238] + new Date(ti.getAccessed()) + STRINGS[66]);
						if (it.hasNext())
						{
							writer.println(STRINGS[230]);
						}
					}
				}
			}
			else
			{
				writer.println(STRINGS[222]);
			}
			writer.println(STRINGS[31]);
		}

		// Print footer
		writer.println(STRINGS[35]);
		writer.println(STRINGS[25]);
		writer.println(STRINGS[45]);
		writer.println(STRINGS[31]);
	}

	private static String escapeHtml(String s)
	{
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<' :
					sb.append("&lt;");
					break;
				case '>' :
					sb.append("&gt;");
					break;
				case '&' :
					sb.append("&amp;");
					break;
				case '"' :
					sb.append("&quot;");
					break;
				case '\'' :
					sb.append("&#39;");
					break;
				default :
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Flushes the cached database data of all clients.
	 */
	private void flushClientCaches(HttpServletRequest request, PrintWriter writer)
	{
		writer.println(STRINGS[54]);
		writer.println(STRINGS[36]);
		writer.print(STRINGS[3]);
		writer.print(STRINGS[816]);
		writer.println(STRINGS[46]);
		writer.println(STRINGS[4]);
		writer.println(STRINGS[25]);
		writer.println(STRINGS[15]);
		if (request.getParameter(STRINGS[152]) == null)
		{
			writer.println(STRINGS[815]);
			writer.println(STRINGS[812]);
			writer.println(STRINGS[814]);
			writer.println(STRINGS[8]);
		}
		else
		{
			Map cl = ApplicationServer.getInstance().getClientHost().getClientMap();
			writer.println(STRINGS[813]);
			Iterator it = cl.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry en = (Map.Entry)it.next();
				try
				{
					((ClientProxy)en.getValue()).flushCachedDatabaseData(null);
					writer.println(STRINGS[96] + getClientDescription((String)en.getKey()) + STRINGS[817]);
				}
				catch (Exception e)
				{
					writer.println(STRINGS[811] + getClientDescription((String)en.getKey()) + STRINGS[99]);
				}
			}
		}
		writer.println(STRINGS[35]);
		writer.println(STRINGS[25]);
		writer.println(STRINGS[45]);
		writer.println(STRINGS[31]);
	}
}
