package com.pritalia.j2db.server.servlets;
import com.pritalia.j2db.dataprocessing.ClientProxy;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ClusterCacheNotifier;
import com.pritalia.j2db.server.repository.PritaliaRepositoryDb;
import com.pritalia.j2db.util.Debug;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{

	public static int mode;

	@TerracottaRoot
	private final ClusterCacheNotifier clusterNotifier = new ClusterCacheNotifier();

	private void processSolutionRequest(HttpServletRequest request, PrintWriter pw, String solutionnameorID)
	{
		pw.println(strings[54]);
		pw.println(strings[36]);
		pw.print(strings[3]);
		pw.print(strings[1061]);
		pw.println(strings[46]);
		pw.println(strings[4]);
		pw.println(strings[25]);
		pw.println(strings[15]);
		try
		{

			String solutionName = null;
			int solutionId = -1;
			String releasenameorID = null;

			int index = solutionnameorID.indexOf('.');
			if (index >= 0)
			{
				releasenameorID = solutionnameorID.substring(index + 1);
				solutionnameorID = solutionnameorID.substring(0, index);
			}

			try
			{
				RootObjectMetaData o = ApplicationServer.getInstance().getTeamRepository().getRootObjectMetaData(solutionnameorID,
					43);
				if (o == null)
				{
					pw.println(strings[193]);
					return;
				}
				solutionName = o.getName();
				solutionId = o.getRootObjectId();
			}
			catch (NumberFormatException ex)
			{
				pw.println(strings[193]);
				return;
			}
			catch (RepositoryException e)
			{
				pw.println(strings[57] + escapeHtml(e.getMessage()) + strings[56]);
				return;
			}

			if (releasenameorID == null)
			{
				releasenameorID = request.getParameter(strings[1059]);
			}

			int release_number;
			try
			{
				release_number = Integer.parseInt(releasenameorID);
			}
			catch (NumberFormatException e)
			{
				pw.println(strings[1068] + escapeHtml(e.getMessage()) + strings[56]);
				return;
			}
			if (release_number <= 0)
			{
				pw.println(strings[1065]);
				return;
			}

			String action = request.getParameter(strings[190]);

			if (action == null) // no action chosen yet
			{
				pw.println(strings[1069] + release_number + strings[1071] + solutionName + strings[596]);
				pw.println(strings[1058] + solutionName + strings[259]);
				pw.println(strings[1066] + solutionName + "." + release_number + strings[175]);
				pw.println(strings[497]);
				pw.println(strings[510]);
				pw.println(strings[192]);
				pw.println(strings[8]);
				return;
			}

			if ("1".equals(action)) // send a message to the clients that have the solution open
			{
				boolean notify = request.getParameter(strings[485]) != null;
				if (notify)
				{
					pw.println(strings[482] + solutionName + strings[502]);
					Map clientmap = ApplicationServer.getInstance().getClientHost().getClients();

					String msg = request.getParameter(strings[486]);
					Iterator it = clientmap.entrySet().iterator();
					while (it.hasNext())
					{// loop through all the clients
						Map.Entry en = (Map.Entry)it.next();
						String key = (String)en.getKey();
						ClientProxy cp = (ClientProxy)en.getValue();
						try
						{
							if (cp.getClientInfo().getOpenSolutionId() == solutionId)
							{// is this client has the solution we are looking
								// for

								cp.alert(msg);

								pw.println(strings[505] + key + strings[495]);
							}

						}
						catch (Exception ex)
						{
							pw.println(strings[487] + key + strings[495]);
						}
					}
				}
				else
				{
					pw.println(strings[507] + solutionName + strings[489]);
				}

				pw.println(strings[481] + solutionName + strings[189]);
				pw.println(strings[498]);
				pw.println(strings[509]);
				pw.println(strings[493]);
				pw.println(strings[8]);
				return;
			}


			if ("2".equals(action)) // close the solution in the clients that have it open
			{
				boolean force = request.getParameter(strings[503]) != null;
				if (force)
				{
					pw.println(strings[475] + solutionName + strings[502]);
					Map clientmap = ApplicationServer.getInstance().getClientHost().getClients();

					Iterator it = clientmap.entrySet().iterator();
					while (it.hasNext())
					{// loop through all the clients
						Map.Entry en = (Map.Entry)it.next();
						String key = (String)en.getKey();
						ClientProxy cp = (ClientProxy)en.getValue();
						try
						{
							if (cp.getClientInfo().getOpenSolutionId() == solutionId)
							{// is this client has the solution we are looking
								// for

								cp.closeSolution();

								pw.println(strings[508] + key + strings[495]);
							}

						}
						catch (Exception ex)
						{
							pw.println(strings[494] + key + strings[495]);
						}
					}

				}
				else
				{
					pw.println(strings[501] + solutionName + strings[478]);
				}

				pw.println(strings[1070] + release_number + strings[1060] + solutionName + strings[189]);
				pw.println(strings[1067]);
				pw.println(strings[1063]);
				pw.println(strings[504]);
				pw.println(strings[8]);
				return;
			}

			if ("3".equals(action)) // make the release the active one
			{
				PritaliaRepositoryDb repository = (PritaliaRepositoryDb)ApplicationServer.getInstance().getTeamRepository();
				try
				{
					repository.setRootObjectActiveRelease(solutionId, release_number);

					repository.getActiveRootObject(solutionId).updateLastModifiedTime();

					if (ApplicationServer.getInstance().isRunningInCluster())
					{
						clusterNotifier.notifyActiveReleaseChanged(ApplicationServer.getInstance().getClientHost().getClusterSupport().getCluster(),
							solutionId, release_number);
					}
					pw.println(strings[1064] + release_number + strings[1060] + solutionName + strings[194]);
				}
				catch (RepositoryException e)
				{
					pw.println(strings[1062] + release_number + strings[1060] + solutionName + strings[197] + e.getMessage() + strings[134]);
				}
			}
		}
		catch (Throwable e)
		{
			Debug.error(e);
		}
		finally
		{
			pw.println(strings[35]);
			pw.println(strings[25]);
			pw.println(strings[45]);
			pw.println(strings[31]);
		}
	}


	private void processAllSolutionsRequest(HttpServletRequest request, PrintWriter pw, String solutionnameorID)
	{
		pw.println(strings[54]);
		pw.println(strings[36]);
		pw.print(strings[3]);
		pw.print(strings[599]);
		pw.println(strings[46]);
		pw.println(strings[4]);
		pw.println(strings[25]);
		pw.println(strings[15]);
		try
		{
			List<Integer> solutionIdList = new ArrayList<Integer>();
			String solutionName = "";
			String solutionNamelist = "";
			RootObjectMetaData[] allSolutionsMetaData = null;
			String[] allSolutionsNames = null;

			try
			{
				if (strings[598].equals(solutionnameorID))
				{
					allSolutionsMetaData = ApplicationServer.getInstance().getTeamRepository().getRootObjectMetaDatasForType(43);
					if (allSolutionsMetaData != null && allSolutionsMetaData.length > 0)
					{
						allSolutionsNames = new String[allSolutionsMetaData.length];
						for (int i = 0; i < allSolutionsMetaData.length; i++)
						{
							solutionIdList.add(Integer.valueOf(allSolutionsMetaData[i].getRootObjectId()));
							allSolutionsNames[i] = allSolutionsMetaData[i].getName();
						}
					}
					else
					{
						pw.println(strings[588]);
						return;
					}
				}
				else
				{
					allSolutionsMetaData = new RootObjectMetaData[1];
					allSolutionsNames = new String[1];
					allSolutionsMetaData[0] = ApplicationServer.getInstance().getTeamRepository().getRootObjectMetaData(solutionnameorID,
						43);
					if (allSolutionsMetaData[0] == null)
					{
						pw.println(strings[193]);
						return;
					}
					allSolutionsNames[0] = allSolutionsMetaData[0].getName();
					solutionIdList.add(Integer.valueOf(allSolutionsMetaData[0].getRootObjectId()));
				}
				for (String name : allSolutionsNames)
				{
					solutionName += (name + strings[233]);
				}
				// drop the trailing separator
				solutionNamelist = solutionName.substring(0, solutionName.length() - 2);
			}
			catch (NumberFormatException ex)
			{
				pw.println(strings[193]);
				return;
			}
			catch (RepositoryException e)
			{
				pw.println(strings[57] + escapeHtml(e.getMessage()) + strings[56]);
				return;
			}

			String action = request.getParameter(strings[190]);

			if (action == null) // no action chosen yet
			{
				pw.println(strings[597] + solutionNamelist + strings[596]);
				pw.println(strings[587] + solutionNamelist + strings[259]);
				pw.println(strings[594] + escapeHtml(solutionnameorID) + strings[175]);
				pw.println(strings[497]);
				pw.println(strings[510]);
				pw.println(strings[192]);
				pw.println(strings[8]);
				return;
			}

			if ("1".equals(action)) // send a message to the clients that have one of the solutions open
			{
				boolean notify = request.getParameter(strings[485]) != null;
				if (notify)
				{
					pw.println(strings[595] + solutionNamelist + strings[502]);
					Map clientmap = ApplicationServer.getInstance().getClientHost().getClients();

					String msg = request.getParameter(strings[486]);
					Iterator it = clientmap.entrySet().iterator();
					while (it.hasNext())
					{// loop through all the clients
						Map.Entry en = (Map.Entry)it.next();
						String key = (String)en.getKey();
						ClientProxy cp = (ClientProxy)en.getValue();
						try
						{
							if (solutionIdList.contains(Integer.valueOf(cp.getClientInfo().getOpenSolutionId())))
							{// if this client has a solution we are looking
								// for

								cp.alert(msg);

								pw.println(strings[505] + key + strings[495]);
							}

						}
						catch (Exception ex)
						{
							pw.println(strings[487] + key + strings[495]);
						}
					}
				}
				else
				{
					pw.println(strings[589] + solutionNamelist + strings[489]);
				}

				pw.println(strings[600] + solutionNamelist + strings[189]);
				pw.println(strings[498]);
				pw.println(strings[509]);
				pw.println(strings[493]);
				pw.println(strings[8]);
				return;
			}


			if ("2".equals(action)) // close the solutions in the clients that have one of them open
			{
				boolean force = request.getParameter(strings[503]) != null;
				if (force)
				{
					pw.println(strings[585] + solutionNamelist + strings[502]);
					Map clientmap = ApplicationServer.getInstance().getClientHost().getClients();

					Iterator it = clientmap.entrySet().iterator();
					while (it.hasNext())
					{// loop through all the clients
						Map.Entry en = (Map.Entry)it.next();
						String key = (String)en.getKey();
						ClientProxy cp = (ClientProxy)en.getValue();
						try
						{
							if (solutionIdList.contains(Integer.valueOf(cp.getClientInfo().getOpenSolutionId())))
							{// if this client has a solution we are looking
								// for

								cp.closeSolution();

								pw.println(strings[508] + key + strings[495]);
							}

						}
						catch (Exception ex)
						{
							pw.println(strings[494] + key + strings[495]);
						}
					}

				}
				else
				{
					pw.println(strings[593] + solutionNamelist + strings[478]);
				}

				pw.println(strings[592] + solutionNamelist + strings[189]);
				pw.println(strings[590]);
				pw.println(strings[591]);
				pw.println(strings[504]);
				pw.println(strings[8]);
				return;
			}

			if ("3".equals(action)) // delete solutions
			{
				PritaliaRepositoryDb repository = (PritaliaRepositoryDb)ApplicationServer.getInstance().getTeamRepository();
				int solutionId;
				for (int i = 0; i < solutionIdList.size(); i++)
				{
					try
					{
						solutionId = solutionIdList.get(i).intValue();
						repository.removeRootObject(solutionId);

						if (ApplicationServer.getInstance().isRunningInCluster())
						{
							clusterNotifier.notifyRootObjectRemoved(ApplicationServer.getInstance().getClientHost().getClusterSupport().getCluster(), solutionId);
						}

						pw.println(strings[586] + allSolutionsNames[i] + strings[194]);
					}
					catch (RepositoryException e)
					{
						pw.println(strings[584] + allSolutionsNames[i] + strings[197] + e.getMessage() + strings[134]);
					}
				}
				pw.println(strings[583]);
			}

		}
		catch (Throwable e)
		{
			Debug.error(e);
		}
		finally
		{
			pw.println(strings[35]);
			pw.println(strings[25]);
			pw.println(strings[45]);
			pw.println(strings[31]);
		}
	}

	private static String escapeHtml(String s)
	{
		if (s == null) return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&' :
					sb.append("&amp;");
					break;
				case '<' :
					sb.append("&lt;");
					break;
				case '>' :
					sb.append("&gt;");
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

	private static final String[] strings;

}
