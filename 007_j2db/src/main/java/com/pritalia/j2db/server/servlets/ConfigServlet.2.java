package com.pritalia.j2db.server.servlets;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerConfig;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.dataprocessing.ClientProxyRegistry;
import com.pritalia.j2db.server.servers.ConfiguredServer;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.util.GroupFormatter;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Level;

@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	private final Set<String> activeNames = Collections.synchronizedSet(new HashSet<String>());

	private volatile Level logLevel = null;

	public static int controlFlag;

	// filled in by the static initializer
	private static final String[] strings;

	private void writeServerConfigPage(HttpServletRequest req, PrintWriter out, String serverName)
	{
		// Edit controls and the log server selector are rendered only while isServerStartup is
		// true.
		boolean editMode = ApplicationServer.getInstance().isServerStartup();
		IServerManagerInternal serverManager = ApplicationServer.getInstance().getServerManager();
		ServerConfig[] configs = serverManager.getServerConfigs();

		// handle actions first

		String logServer = req.getParameter(strings[944]);
		// The log server is changed only when the request carries that parameter.
		if (logServer != null)
		{
			Settings settings = Settings.getInstance();
			// Locking the settings object keeps the log server change and the save together. The
			// save in validateAndSaveServerConfig takes the same lock.
			synchronized (settings)
			{
				serverManager.setLogServerName(logServer);
				try
				{
					// A failed save is only logged, and the log server name stays changed in
					// memory.
					settings.save();
				}
				catch (Exception ex)
				{
					Debug.error(ex);
				}
			}
		}

		// data model clones are listed right after the server they were cloned from
		List<ServerConfig> orderedServerList = new LinkedList<ServerConfig>();
		// The first pass collects only the configs that are not clones, keeping their original
		// order.
		for (ServerConfig serverConfig : configs)
		{
			if (serverConfig.getDataModelCloneFrom() == null)
			{
				orderedServerList.add(serverConfig);
			}
		}
		// Clones are placed in a second pass, so a clone finds its source even when the source
		// comes later in the config array. The counter is bumped before the compare, so inserting
		// at idx puts the clone right after its source. With two clones of one source, the later
		// one lands first. The break right after the insert is needed because the list is changed
		// during its own iteration.
		for (ServerConfig serverConfig : configs)
		{
			if (serverConfig.getDataModelCloneFrom() != null)
			{
				int idx = 0;
				boolean added = false;
				for (ServerConfig config : orderedServerList)
				{
					idx++;
					if (config.getServerName().equals(serverConfig.getDataModelCloneFrom()))
					{
						orderedServerList.add(idx, serverConfig);
						added = true;
						break;
					}
				}
				// A clone whose source is not among the listed configs goes to the end of the
				// list.
				if (!added) orderedServerList.add(serverConfig);
			}
		}

		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[931]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		// Emit the details of the servers
		String alternatingBG;
		out.println(strings[941]);
		if (editMode)
		{
			out.println(strings[946]);
		}
		out.println(strings[951]);
		out.println(strings[172]);
		out.println(strings[953]);
		int serverIdx = 0;
		for (ServerConfig serverConfig : orderedServerList)
		{
			// Even rows get one background and odd rows the other.
			alternatingBG = ((serverIdx % 2 == 0) ? strings[180] : strings[178]);

			ConfiguredServer server = (ConfiguredServer)serverManager.getServer(orderedServerList.get(serverIdx).getServerName(), false, false);

			boolean serverRename = server != null && !orderedServerList.get(serverIdx).getServerName().equals(server.getName());

			boolean datamodelClone = orderedServerList.get(serverIdx).getDataModelCloneFrom() != null;

			String map = "";
			if (datamodelClone) map = new String(strings[935]);

			out.println(strings[174]);

			if (editMode)
			{
				out.print(strings[939] +
					alternatingBG +
					strings[954] +
					Utils.escapeMarkup(orderedServerList.get(serverIdx).getServerName()) +
					strings[175] +
					map +
					Utils.escapeMarkup(orderedServerList.get(serverIdx).getServerName()) + (serverRename ? (strings[322] +
						Utils.escapeMarkup(server.getName()) + strings[285]) : "") +
					strings[187]);

			}
			else
			{
				out.print(strings[435] +
					alternatingBG +
					strings[175] +
					strings[943] +
					alternatingBG +
					">" +
					map +
					strings[134] +
					Utils.escapeMarkup(orderedServerList.get(serverIdx).getServerName()) + (serverRename ? (strings[322] +
						Utils.escapeMarkup(server.getName()) + strings[285]) : ""));
			}
			out.print(strings[938] + alternatingBG + strings[175]);
			// For a server whose live name differs from its config name, no status is shown, but
			// the two connection cells are still written so the columns stay aligned.
			if (!serverRename)
			{
				if (server == null)
				{
					out.print(strings[367]);
				}
				else
				{
					if (!server.getConfig().isEnabled())
					{
						out.print(strings[307]);
					}
					else if (!server.isValid())
					{
						out.print(strings[332]);
					}
					else
					{
						out.print(strings[378]);
					}
					// Counts are shown as in use over configured maximum, e.g. 3 active of a pool
					// of 10 gives "3/10".
					out.println(strings[947] + alternatingBG + strings[937] + server.getActiveConnectionCount() + "/" +
						server.getConfig().getMaxActive());
					out.println(strings[947] + alternatingBG + strings[937] + server.getIdleConnectionCount() + "/" +
						server.getConfig().getMaxIdle());
				}
			}
			else
			{
				out.println(strings[947] + alternatingBG + strings[937]);
				out.println(strings[947] + alternatingBG + strings[937]);
			}
			serverIdx++;
		}
		out.println(strings[31]);

		if (editMode)
		{
			out.println(strings[951]);
			out.println(strings[940] + Utils.escapeMarkup(req.getServletPath() + req.getPathInfo()) + strings[950]);
			out.println(strings[942] + Utils.escapeMarkup(req.getServletPath() + req.getPathInfo()) + strings[948]);
			out.println(strings[955]);
			out.println(strings[952]);
			out.println(strings[930]);
			for (ServerConfig element : configs)
			{
				// The option for the current log server is written as selected.
				out.println(strings[13] + Utils.escapeMarkup(element.getServerName()) + "\"" +
					(serverManager.getLogServerName().equals(element.getServerName()) ? strings[27] : "") + ">" + Utils.escapeMarkup(element.getServerName()) +
					strings[12]);
			}
			out.println(strings[932]);
			out.println(strings[440]);
			out.println(strings[945]);
			out.println(strings[934]);
			out.println(strings[440]);
			out.println(strings[949]);
			out.println(strings[936]);
			out.println(strings[8]);
		}
		else
		{
			out.println(strings[933]);
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}


	/**
	 * Validates, test connects, saves and then updates the log server, in that order. On failure
	 * it appends a heading and an escaped detail to args and returns false without saving.
	 */
	private boolean validateAndSaveServerConfig(IServerManagerInternal serverManager, ServerConfig sc, String name, boolean logServer, List<String> args)
	{
		String errorMessage = serverManager.validateServerConfig(name, sc);
		if (errorMessage != null)
		{
			args.add(strings[1015]);
			args.add(strings[303] + Utils.escapeMarkup(errorMessage) + strings[134]);
			return false;
		}

		// Disabled configs are saved without a connection test.
		if (sc.isEnabled())
		{
			// a try connection!!
			try
			{
				serverManager.testServerConfigConnection(sc, 0);
			}
			catch (Exception ex)
			{
				args.add(strings[318]);
				args.add(strings[303] + Utils.escapeMarkup(ex.getMessage()) + strings[134]);
				return false;
			}
		}


		try
		{
			serverManager.saveServerConfig(name, sc);
			Settings settings = Settings.getInstance();
			synchronized (settings)
			{
				// When this server is unticked as log server but currently holds that role, the
				// log server is cleared.
				if (logServer)
				{
					serverManager.setLogServerName(name);
				}
				else if (serverManager.getLogServerName().equals(name))
				{
					serverManager.setLogServerName(null);
				}
				settings.save();
			}
			return true;
		}
		catch (Exception ex)
		{
			args.add(strings[1014] + Utils.escapeMarkup(ex.getMessage()));
			return false;
		}
	}

	private void writeSequenceSyncPage(HttpServletRequest req, PrintWriter out, String name, boolean singleMultipartServer)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[264]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		String[] serverNames;
		// A true flag syncs every name the server manager returns, otherwise only the named
		// server.
		if (singleMultipartServer)
		{
			serverNames = ApplicationServer.getInstance().getServerManager().getServerNames(true, true, true, true);
		}
		else
		{
			serverNames = new String[] { name };
		}
		if (serverNames.length > 0)
		{
			// Without the confirm parameter only the confirmation form is shown and nothing is
			// changed.
			if (req.getParameter(strings[152]) == null)
			{
				out.println(strings[255] +
					(singleMultipartServer ? strings[253] : Utils.escapeMarkup(serverNames[0])) +
					strings[258]);
				out.println(strings[257]);
				out.println(strings[252]);
				out.println(strings[8]);
			}
			else
			{
				for (String serverName : serverNames)
				{
					IServer server = ApplicationServer.getInstance().getServerManager().getServer(serverName);
					try
					{
						// A server whose live name differs from the requested name is reported and
						// skipped.
						if (!serverName.equals(server.getName()))
						{
							out.println(strings[260] + Utils.escapeMarkup(serverName) + strings[254] + Utils.escapeMarkup(server.getName()) + strings[265]);
							continue;
						}
					}
					catch (RemoteException e)
					{
						// The name check failing is only logged, and the sync still goes ahead.
						Debug.error(e);
					}

					out.println(strings[251] + Utils.escapeMarkup(serverName) + strings[259]);
					List<String> tables = null;
					try
					{
						tables = server.getTableAndViewNames(true);
					}
					catch (Exception e)
					{
						out.println(strings[249] + Utils.escapeMarkup(e.getMessage()) + strings[134]);
					}
					if (tables != null)
					{
						out.print(strings[78]);
						for (String tableName : tables)
						{
							Table t;
							try
							{
								// Tables the server returns null for are skipped silently. A
								// failure on one table is reported and the loop carries on with
								// the next.
								t = (Table)server.getTable(tableName);
								if (t != null)
								{
									((ConfiguredServer)server).syncColumnSequencesWithDB(t);
									out.println(strings[256] + Utils.escapeMarkup(tableName) + strings[261]);
								}
							}
							catch (Exception e)
							{
								out.println(strings[248] + Utils.escapeMarkup(tableName) + strings[197] + Utils.escapeMarkup(e.getMessage()) + strings[263]);
								Debug.error(e);
							}
						}
						out.println(strings[262]);
					}
				}
			}
		}
		else
		{
			out.println(strings[250]);
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	private void writeDeleteServerPage(HttpServletRequest req, PrintWriter out, String name)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[1248]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		IServerManagerInternal serverManager = ApplicationServer.getInstance().getServerManager();
		ServerConfig sc = serverManager.getServerConfig(name);
		if (sc == null)
		{
			out.println(strings[1247] + Utils.escapeMarkup(name) + strings[134]);
		}
		else
		{
			try
			{
				if (req.getParameter(strings[152]) != null)
				{
					// The delete is done by saving a null config under the name, and only after
					// confirmation.
					serverManager.saveServerConfig(name, null);
					out.println(strings[1246] + Utils.escapeMarkup(name) + strings[144]);
				}
				else
				{
					out.println(strings[1245] + Utils.escapeMarkup(name) + strings[147]);
					out.println(strings[146]);
					out.println(strings[143]);
					out.println(strings[8]);
				}
			}
			catch (Exception ex)
			{
				out.println(strings[1249] + Utils.escapeMarkup(ex.getMessage()) + strings[134]);
			}
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	private void writeClientListPage(HttpServletRequest req, PrintWriter out, int action)
	{
		ClientProxyRegistry clientRegistry = ApplicationServer.getInstance().getClientHost();
		Map clients = clientRegistry.getClients();
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[163]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		out.println(strings[167]);
		out.println(strings[169]);
		out.println(strings[165]);
		out.println(strings[166]);
		if (action == 3)
		{
			out.println(strings[160] + Utils.escapeMarkup(req.getServletPath() + req.getPathInfo()) + strings[170]);
		}
		else if (action == 54)
		{
			// The path info must contain the marker string. The client id is the part before it.
			String clientId = req.getPathInfo().substring(0, req.getPathInfo().indexOf(strings[158]));
			out.println(strings[160] + Utils.escapeMarkup(req.getServletPath() + clientId) + strings[157]);
		}

		out.println(strings[8]);
		out.println(strings[168]);
		out.println(strings[156]);
		out.println(strings[159]);
		out.println(strings[155]);
		out.println(strings[162]);
		out.println(strings[164]);
		out.println(strings[161] + clientRegistry.getClientCount());
		// The shared formatter's mode is set just before formatting, with alternate mode only for
		// action 54.
		clientGroupInfo.setAlternateMode(action == 54);
		String html = GroupFormatter.format((Map)GroupFormatter.group(clients.entrySet(), clientGroupInfo), clientGroupInfo);
		out.println(html);
		out.println(strings[31]);


		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	private static final ClientGroupFormatter clientGroupInfo;
}
