package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.dataprocessing.ClientProxy;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ClusterCacheNotifier;
import com.pritalia.j2db.server.repository.PritaliaRepositoryDb;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Level;

/**
 * Admin servlet: each handler writes a complete HTML page: the same header block, a body, then the
 * same closing block.
 */
@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	private final Set<String> activeNames = Collections.synchronizedSet(new HashSet<String>());
	private volatile Level logLevel = null;

	@TerracottaRoot
	private final ClusterCacheNotifier clusterNotifier = new ClusterCacheNotifier();

	public static int controlFlag;

	private static final String[] strings;

	/**
	 * Returns null for null input. Otherwise it escapes the five HTML-special characters and
	 * copies everything else, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
		{
			return null;
		}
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
	 * If the repository is missing or the lookup fails, the error goes into the page. The closing
	 * lines after the catch still run, so the page is always closed.
	 */
	private void writeReleaseList(PrintWriter out)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[458]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		ITeamRepository repository = ApplicationServer.getInstance().getTeamRepository();
		try
		{
			if (repository == null)
			{
				throw new RepositoryException(strings[55]);
			}
			Settings settings = ApplicationServer.getInstance().getSettings();

			// 43 is the root object type of solutions
			RootObjectMetaData[] rootObjectMetaDatasForType = repository.getRootObjectMetaDatasForType(43);

			out.println(strings[172]);
			out.println(strings[174]);
			out.print(strings[447]);

			if (ApplicationServer.getInstance().isServerStartup())
			{
				if (ApplicationServer.getInstance().isTeamStartup())
				{
					out.println(strings[454]);
				}
				else
				{
					out.println(strings[471]);
				}
			}
			out.println(strings[66]);
			out.println(strings[450]);

			for (int i = 0; i < rootObjectMetaDatasForType.length; i++)
			{
				// Row styles alternate: row 0 uses strings[180], row 1 uses strings[178], and so
				// on.
				String style = (i % 2 == 0) ? strings[180] : strings[178];

				// The raw name is kept for the settings keys below. Only the escaped copy goes
				// into the HTML.
				String solutionName = rootObjectMetaDatasForType[i].getName();
				String name = escapeHtml(solutionName);
				out.println(strings[174]);
				out.print(strings[435] + style + strings[175] + name);
				out.print(strings[431] + style + strings[175]);
				out.print(strings[474] + name + strings[462] + name + strings[175]);
				out.print(strings[438]);
				out.print(strings[452]);

				out.print(strings[436] + style + strings[175]);
				out.print(strings[429] + name + strings[468] + name + strings[175]);
				out.print(strings[463]);

				// The release options count down from the latest release to 1. A latest release of
				// 3 gives 3, 2, 1; a value below 1 gives no options. The active release is the one
				// marked.
				int max = rootObjectMetaDatasForType[i].getLatestRelease();

				// one option per release, newest first
				for (; max >= 1; max--)
				{
					out.print(strings[13] + max + "\"" + (rootObjectMetaDatasForType[i].getActiveRelease() == max ? strings[27] : "") + ">" + max +
						strings[12]);
				}

				out.print(strings[50]);
				out.print(strings[469]);
				out.print(strings[446] + style + strings[175]);
				out.print(strings[461] + name + strings[464] + name + strings[175]);
				if (ApplicationServer.getInstance().isTeamStartup())
				{
					out.print(strings[444]);
				}
				else
				{
					out.print(strings[445]);
				}
				out.print(strings[452]);
				out.print(strings[437] + style + strings[175] + rootObjectMetaDatasForType[i].getLatestRelease() + strings[440]);
				out.print(strings[431] + style + strings[175]);
				out.print(strings[470] + name + strings[432] + name + strings[175]);
				out.print(strings[441]);
				out.print(strings[452]);
				out.print(strings[436] + style + strings[175]);
				out.print(strings[465] + name + strings[467] + name + strings[175]);

				// The state text stays set unless the setting found under the prefix plus the raw
				// solution name equals strings[11]. Then it is cleared.
				String state = strings[460];
				if (strings[11].equals(settings.getProperty(strings[282] + solutionName)))
				{
					state = "";
				}
				out.print(strings[434] + state + strings[466] + name + strings[433]);
				out.println(strings[452]);

				out.print(strings[436] + style + strings[175]);
				out.print(strings[459] + name + strings[473] + name + strings[175]);

				String state1 = strings[460];
				if (strings[11].equals(settings.getProperty(strings[472] + solutionName)))
				{
					state1 = "";
				}
				out.print(strings[443] + state1 + strings[453] + name + strings[433]);
				out.println(strings[452]);

				out.println(strings[449] + style + strings[430] + name + strings[173]);
			}

			out.println(strings[174]);
			out.print(strings[439]);
			out.print(strings[447]);
			out.print(strings[457]);
			out.print(strings[456]);
			out.print(strings[452]);
			out.print(strings[442]);
			out.println(strings[451]);
			out.println(strings[31]);
			out.println(strings[455]);
		}
		catch (Exception ex)
		{
			out.println(strings[448] + escapeHtml(ex.getMessage()) + strings[134]);
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * When isNull is true, solution stays null and every action applies to all solutions. The
	 * early returns inside the try still pass through the finally, so the page is always closed.
	 */
	private void handleSolutionAction(HttpServletRequest request, PrintWriter out, String solname, boolean isNull)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[492]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		try
		{
			Solution solution = null;
			if (!isNull)
			{
				// check if the solution exists
				try
				{
					// A name that is not active (null) or a repository error stops the request
					// before any action runs.
					solution = (Solution)ApplicationServer.getInstance().getTeamRepository().getActiveRootObject(solname, 43);
					if (solution == null)
					{
						out.println(strings[193]);
						return;
					}
				}
				catch (RepositoryException ex)
				{
					out.println(strings[57] + escapeHtml(ex.getMessage()) + strings[56]);
					return;
				}
			}

			// Without the cflag parameter, only the prompt page is written and nothing is changed.
			String cflag = request.getParameter(strings[190]);
			if (cflag == null)
			{
				if (solution == null)
				{
					out.println(strings[480]);
				}
				else
				{
					out.println(strings[488] + escapeHtml(solution.getName()) + strings[259]);
				}
				out.println(strings[166]);
				out.println(strings[497]);
				out.println(strings[510]);
				out.println(strings[192]);
				out.println(strings[8]);
				return;
			}

			if ("1".equals(cflag))
			{
				// ALERT
				if (request.getParameter(strings[485]) != null)
				{
					if (solution == null)
					{
						out.println(strings[476]);
					}
					else
					{
						out.println(strings[482] + escapeHtml(solution.getName()) + strings[502]);
					}

					Map<String, ClientProxy> clients = ApplicationServer.getInstance().getClientHost().getClients();
					String message = request.getParameter(strings[486]);

					// Clients with no open solution (-1) are skipped. With a solution given, only
					// clients that have that solution open get the alert. A failure for one client
					// is reported and the loop goes on.
					for (Map.Entry<String, ClientProxy> entry : clients.entrySet())
					{
						String uid = entry.getKey();
						ClientProxy sd = entry.getValue();

						try
						{
							if (sd.getClientInfo().getOpenSolutionId() == -1 || (solution != null && sd.getClientInfo().getOpenSolutionId() != solution.getSolutionID()))
							{
								continue;
							}

							sd.alert(message);

							out.println(strings[505] + uid + strings[495]);
						}
						catch (Exception e)
						{
							out.println(strings[487] + uid + strings[495]);
						}
					}
				}
				else
				{
					if (solution == null)
					{
						out.println(strings[483]);
						out.println(strings[477]);
					}
					else
					{
						out.println(strings[507] + escapeHtml(solution.getName()) + strings[489]);
						out.println(strings[481] + escapeHtml(solution.getName()) + strings[189]);
					}
				}

				out.println(strings[498]);
				out.println(strings[509]);
				out.println(strings[493]);
				out.println(strings[8]);
				return;
			}
			if ("2".equals(cflag))
			{
				// CLOSE SOLUTION
				if (request.getParameter(strings[503]) != null)
				{
					if (solution == null)
					{
						out.println(strings[500]);
					}
					else
					{
						out.println(strings[475] + escapeHtml(solution.getName()) + strings[502]);
					}

					Map<String, ClientProxy> clients = ApplicationServer.getInstance().getClientHost().getClients();

					for (Map.Entry<String, ClientProxy> entry : clients.entrySet())
					{
						String uid = entry.getKey();
						ClientProxy sd = entry.getValue();

						try
						{
							// The same filter as the alert: a client with no open solution is
							// skipped; otherwise it is closed when no solution was given or its
							// solution matches.
							if (sd.getClientInfo().getOpenSolutionId() == -1)
							{
								continue;
							}
							if (solution == null || sd.getClientInfo().getOpenSolutionId() == solution.getSolutionID())
							{
								sd.closeSolution();

								out.println(strings[508] + uid + strings[495]);
							}
						}
						catch (Exception e)
						{
							out.println(strings[494] + uid + strings[495]);
						}
					}
				}
				else
				{
					if (solution == null)
					{
						out.println(strings[499]);
					}
					else
					{
						out.println(strings[501] + escapeHtml(solution.getName()) + strings[478]);
					}
				}
				if (solution == null)
				{
					out.println(strings[496]);
				}
				else
				{
					out.println(strings[479] + escapeHtml(solution.getName()) + strings[189]);
				}
				out.println(strings[491]);
				out.println(strings[484]);
				out.println(strings[504]);
				out.println(strings[8]);
				return;
			}

			if ("3".equals(cflag))
			{
				// FLUSH
				PritaliaRepositoryDb dbrepsitory = (PritaliaRepositoryDb)ApplicationServer.getInstance().getTeamRepository();
				Solution[] solutions;
				if (solution == null)
				{
					// With no solution given, every active solution is flushed.
					solutions = (Solution[])dbrepsitory.getActiveRootObjects(43).toArray(new Solution[0]);
				}
				else
				{
					solutions = new Solution[] { solution };
				}
				// All flushes run under the repository's lock. In a cluster, each local flush is
				// followed by a notice to the other servers. A failed solution is reported and the
				// rest are still flushed.
				synchronized (dbrepsitory)
				{
					for (Solution sol : solutions)
					{
						try
						{
							dbrepsitory.flushRootObject(sol.getSolutionID());
							if (ApplicationServer.getInstance().isRunningInCluster())
							{
								clusterNotifier.notifyFlush(ApplicationServer.getInstance().getClientHost().getServerInfo().getServerId(), sol.getSolutionID());
							}

							out.println(strings[506] + escapeHtml(sol.getName()) + strings[194]);
						}
						catch (RepositoryException ex)
						{
							out.println(strings[490] + escapeHtml(sol.getName()) + strings[197] + escapeHtml(ex.getMessage()) + strings[134]);
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			Debug.error(e);
		}
		finally
		{
			out.println(strings[35]);
			out.println(strings[25]);
			out.println(strings[45]);
			out.println(strings[31]);
		}
	}

	private void handleReleaseUpdate(HttpServletRequest request, PrintWriter out, String lookup)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[201]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		try
		{
			// Everything from the first '.' is cut off, so "crm.html" looks up "crm".
			int pos = lookup.indexOf('.');
			if (pos >= 0)
			{
				lookup = lookup.substring(0, pos);
			}
			RootObjectMetaData rootObjectMetaData;
			String solutionName;
			int solutionId;
			try
			{
				rootObjectMetaData = ApplicationServer.getInstance().getTeamRepository().getRootObjectMetaData(lookup, 43);
				if (rootObjectMetaData == null)
				{
					out.println(strings[193]);
					return;
				}
				solutionName = escapeHtml(rootObjectMetaData.getName());
				solutionId = rootObjectMetaData.getRootObjectId();
			}
			catch (NumberFormatException nfe)
			{
				out.println(strings[193]);
				return;
			}
			catch (RepositoryException ex)
			{
				out.println(strings[57] + escapeHtml(ex.getMessage()) + strings[56]);
				return;
			}
			// The release being created is one past the latest, so latest 4 shows 5.
			int release_index = rootObjectMetaData.getLatestRelease() + 1;

			String cflag = request.getParameter(strings[190]);
			if (cflag == null)
			{
				out.println(strings[198] + release_index + strings[200] + solutionName + strings[189]);
				out.println(strings[195]);
				out.println(strings[196]);
				out.println(strings[192]);
				out.println(strings[8]);
				return;
			}

			// Only cflag "1" reloads and stores the root object. Any other value writes just the
			// header and closing lines.
			if ("1".equals(cflag))
			{
				// UPDATE RELEASE SOLUTION
				PritaliaRepositoryDb dbrepository = ((PritaliaRepositoryDb)ApplicationServer.getInstance().getTeamRepository());
				try
				{
					dbrepository.updateRootObject(dbrepository.loadRootObject(solutionId));

					out.println(strings[191] + release_index + strings[200] + solutionName + strings[194]);
				}
				catch (RepositoryException e)
				{
					out.println(strings[199] + release_index + strings[200] + solutionName + strings[197] + escapeHtml(e.getMessage()) + strings[134]);
				}
			}
		}
		catch (Throwable e)
		{
			Debug.error(e);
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
