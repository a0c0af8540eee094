package com.pritalia.j2db.server.servlets;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerConfig;
import com.pritalia.j2db.server.dbserver.ConfiguredServer;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.util.Utils;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Level;

@SuppressWarnings("nls")
@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	public static final String[][] serverProperties;
	private final Set<String> nameSet = Collections.synchronizedSet(new HashSet<>());
	private volatile Level logLevel = null;
	public static int controlFlag;
	private static final String[] strings;

	/**
	 * Handles one server's config page. When the submitted name matches, it applies the posted
	 * pool and validation settings and then renders the form. Otherwise it only renders the
	 * current config. Messages collected along the way are printed at the end.
	 */
	private void writeServerConfig(HttpServletRequest request, PrintWriter out, String serverName)
	{
		IServerManagerInternal serverManager = ApplicationServer.getInstance().getServerManager();
		ConfiguredServer server = (ConfiguredServer) serverManager.getServer(serverName, false, false);
		// True when the lookup returns a server whose own name differs from the requested one. In
		// that case only a short summary is written instead of the full edit form.
		boolean serverRename = server != null && !serverName.equals(server.getName());
		List<String> messages = new ArrayList<String>();
		boolean showRestart = false;
		String newName = request.getParameter(strings[350]);
		ServerConfig oldConfig = serverManager.getServerConfig(serverName);
		ServerConfig newConfig = oldConfig;
		// A missing or different name parameter skips all updates, so a plain GET only displays
		// oldConfig.
		if (serverName.equals(newName))
		{
			int maxActive = Utils.getAsInteger(request.getParameter(strings[329]));
			int maxIdle = Utils.getAsInteger(request.getParameter(strings[348]));
			int maxPreparedIdle = Utils.getAsInteger(request.getParameter(strings[369]));
			int connectionValidationType = Utils.getAsInteger(request.getParameter(strings[297]));
			String validationQuery = request.getParameter(strings[331]);
			// An empty field with no previous query stays null, so an untouched form does not
			// register a change from null to "".
			if (validationQuery.equals("") && oldConfig.getValidationQuery() == null)
			{
				validationQuery = null;
			}
			String dataModelCloneSource = request.getParameter(strings[316]);
			if ("".equals(dataModelCloneSource))
			{
				dataModelCloneSource = null;
			}
			// Checkbox parameters are present only when checked, so absence means false.
			boolean enabled = request.getParameter(strings[296]) != null;
			boolean skipSysTables = request.getParameter(strings[294]) != null;
			// Reporting is skipped when a previously enabled server is being disabled, since its
			// pool values then do not matter.
			if (maxActive < 0)
			{
				// if it was not typed right then we fall back to the old one
				if (enabled || !oldConfig.isEnabled()) messages.add(strings[284]);
				maxActive = oldConfig.getMaxActive();
			}
			else
			{
				// This one server name must keep at least 2 active connections. A lower value is
				// reported and replaced by the old one.
				if (strings[373].equals(serverName) && maxActive < 2)
				{
					messages.add(strings[299]);
					maxActive = oldConfig.getMaxActive();
				}
			}

			if (maxPreparedIdle < 0)
			{
				if (enabled || !oldConfig.isEnabled()) messages.add(strings[370]);
				maxPreparedIdle = oldConfig.getMaxPreparedStatementsIdle();
			}

			// Connection identity (user, password, URL, driver, catalog, schema, dialect) is
			// always copied from oldConfig. Only pool, validation, clone source and the two flags
			// are editable here.
			newConfig = new ServerConfig(newName, oldConfig.getUserName(), oldConfig.getPassword(), oldConfig.getServerUrl(),
				oldConfig.getConnectionProperties(), oldConfig.getDriver(), oldConfig.getCatalog(), oldConfig.getSchema(), maxActive, maxIdle,
				maxPreparedIdle, connectionValidationType, validationQuery, dataModelCloneSource, enabled, skipSysTables, oldConfig.getDialectClass());

			boolean testOk = true;

			// A disabled config is not tested, so a server with a broken connection can still be
			// switched off.
			if (newConfig.isEnabled())
			{
				// validate the connection to the database
				try
				{
					serverManager.testServerConfigConnection(newConfig, 0);
				}
				catch (Exception e)
				{
					testOk = false;
					messages.add(strings[318]);
					messages.add(strings[303] + Utils.escapeMarkup(e.getMessage()) + strings[134]);
				}
			}
			// Taken from oldConfig before saving. The XOR is true only when the enabled flag flips
			// in either direction.
			boolean enabledChanged = oldConfig.isEnabled() ^ newConfig.isEnabled();
			// The test result is checked first, so nothing is saved when the connection failed. On
			// any failure the page shows the old values again.
			if (!testOk || !validateAndSaveServerConfig(serverManager, newConfig, newName, false, messages))
			{
				newConfig = oldConfig;
			}
			else
			{
				// now that we're successful, tell the user about it
				messages.add(strings[359]);
				// Read the server again so the live-update checks below compare against the config
				// in effect after the save.
				server = (ConfiguredServer) serverManager.getServer(serverName, false, false);
				if (!server.getConfig().equals(newConfig) || enabledChanged)
				{
					boolean hasSomethingChanged = false;

					// The restart check below treats a field that is null in the live config as
					// unchanged.
					ServerConfig realConfig = server.getConfig();
					// Pool sizes and validation are pushed to the running server. Every other
					// field only takes effect after a restart.
					if (realConfig.getMaxActive() != newConfig.getMaxActive()) server.setMaxActive(newConfig.getMaxActive());
					if (realConfig.getMaxIdle() != newConfig.getMaxIdle()) server.setMaxIdle(newConfig.getMaxIdle());
					if (realConfig.getConnectionValidationType() != newConfig.getConnectionValidationType() ||
						((realConfig.getValidationQuery() == null && newConfig.getValidationQuery() != null) ||
							(realConfig.getValidationQuery() != null && !realConfig.getValidationQuery().equals(newConfig.getValidationQuery()))))
					{
						server.updateValidation(newConfig.getConnectionValidationType(), validationQuery);
					}


					// check the remaining values that are not updated by calling setMaxActive, setMaxIdle and flag a restart if needed
					if ((realConfig.getServerUrl() != null && realConfig.getServerUrl().compareTo(newConfig.getServerUrl()) != 0) ||
						(realConfig.getDriver() != null && realConfig.getDriver().compareTo(newConfig.getDriver()) != 0) ||
						(realConfig.getUserName() != null && realConfig.getUserName().compareTo(newConfig.getUserName()) != 0) ||
						(realConfig.getCatalog() != null && realConfig.getCatalog().compareTo(newConfig.getCatalog()) != 0) ||
						(realConfig.getSchema() != null && realConfig.getSchema().compareTo(newConfig.getSchema()) != 0) ||
						realConfig.getMaxPreparedStatementsIdle() != newConfig.getMaxPreparedStatementsIdle() ||
						(realConfig.getDataModelCloneFrom() != null && realConfig.getDataModelCloneFrom().compareTo(newConfig.getDataModelCloneFrom()) != 0) ||
						enabledChanged || realConfig.getSkipSysTables() != newConfig.getSkipSysTables())
					{
						hasSomethingChanged = true;
					}

					if (hasSomethingChanged)
					{
						// The restart notice is only shown inside the full form, and only for an
						// existing server.
						showRestart = true;
					}
				}
			}
		}

		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[317] + Utils.escapeMarkup(serverName));

		// Marks a name with no running server, or a running server whose live config differs from
		// what is shown.
		if (server == null)
		{
			out.print(strings[375]);
		}
		else if (!server.getConfig().equals(newConfig))
		{
			out.print(strings[377]);
		}

		if (serverRename)
		{
			out.println(strings[319] + Utils.escapeMarkup(request.getServletPath()) + Utils.escapeMarkup(request.getPathInfo()) + strings[175]);
			out.print(strings[322] + Utils.escapeMarkup(server.getName()) + strings[285]);
			out.println(strings[365] + Utils.escapeMarkup(serverName) + strings[300]);
			out.println(strings[291] + String.valueOf(newConfig.getMaxActive()) + strings[300]);
			out.println(strings[292] + String.valueOf(newConfig.getMaxIdle()) + strings[300]);
			out.println(strings[293] + String.valueOf(newConfig.getMaxPreparedStatementsIdle()) + strings[300]);
			out.println(strings[315] + String.valueOf(newConfig.getConnectionValidationType()) + strings[300]);
			if (newConfig.getValidationQuery() != null)
			{
				out.println(strings[320] + Utils.escapeMarkup(newConfig.getValidationQuery()) + strings[300]);
			}
			out.println(strings[334]);
			out.println(strings[8]);
		}

		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		out.println(strings[288]);
		out.println(strings[352]);
		out.println(strings[372]);
		out.println(strings[330]);
		out.println(strings[354]);
		out.println(strings[302]);
		out.println(strings[336]);
		out.println(strings[376]);
		out.println(strings[355]);
		out.print(strings[343]);
		out.print(strings[346]);
		out.print(strings[295]);
		out.print(strings[306]);
		out.print(strings[304]);
		out.print(strings[326]);
		out.println(strings[309]);
		out.println(strings[374]);
		out.println(strings[314]);
		out.println(strings[349]);
		out.println(strings[345]);

		// Full edit form. Each field shows newConfig, and where a running server's live value
		// differs, that value follows in parentheses.
		if (!serverRename)
		{
			out.println(strings[319] + Utils.escapeMarkup(request.getServletPath()) + Utils.escapeMarkup(request.getPathInfo()) + strings[175]);
			out.println(strings[365] + Utils.escapeMarkup(serverName) + strings[175]);
			out.println(strings[333]);
			out.println(strings[356]);
			out.println(strings[325] +
				(newConfig.getServerUrl() != null ? strings[338] + Utils.escapeMarkup(newConfig.getServerUrl()) + "\"" : "") + strings[341]);
			// serverProperties rows are picked per field; only column 2 of each row is written
			// here.
			out.println(strings[327] + serverProperties[4][2] + strings[301]);
			out.println(strings[305] +
				(newConfig.getDriver() != null ? strings[338] + Utils.escapeMarkup(newConfig.getDriver()) + "\"" : "") + strings[341]);
			out.println(strings[327] + serverProperties[5][2] + strings[301]);
			out.println(strings[298] +
				(newConfig.getUserName() != null ? strings[338] + Utils.escapeMarkup(newConfig.getUserName()) + "\"" : "") + strings[341]);
			out.println(strings[327] + serverProperties[2][2] + strings[286]);
			// The password field appears only for an existing server that currently fails
			// validation.
			if (server != null && !server.isValid())
			{
				out.println(strings[313] +
					(newConfig.getPassword() != null ? strings[338] + Utils.escapeMarkup(newConfig.getPassword()) + "\"" : "") + ">" + strings[364] +
					serverProperties[3][2] + strings[286]);
			}
			out.println(strings[362] + getEscapeMarkupNonEmptyOrValue(newConfig.getCatalog()) + strings[323]);
			out.println(strings[327] + serverProperties[6][2] + strings[301]);
			out.println(strings[358] + getEscapeMarkupNonEmptyOrValue(newConfig.getSchema()) + strings[175]);
			out.println(strings[327] + serverProperties[7][2] + strings[301]);

			out.println(strings[310] + String.valueOf(newConfig.getMaxActive()) + strings[175]);
			// After a save that could not be applied live, this shows the value the running server
			// still uses, e.g. new 10 while live is still 5.
			if (server != null && server.getConfig().getMaxActive() != newConfig.getMaxActive())
			{
				out.println(strings[219] + String.valueOf(server.getConfig().getMaxActive()) + ')');
			}
			out.println(strings[357] + serverProperties[8][2] + strings[301]);

			out.println(strings[339] + String.valueOf(newConfig.getMaxIdle()) + strings[175]);
			if (server != null && server.getConfig().getMaxIdle() != newConfig.getMaxIdle())
			{
				out.println(strings[219] + String.valueOf(server.getConfig().getMaxIdle()) + ')');
			}
			out.println(strings[357] + serverProperties[9][2] + strings[301]);

			out.println(strings[363] + String.valueOf(newConfig.getMaxPreparedStatementsIdle()) + strings[175]);
			if (server != null && server.getConfig().getMaxPreparedStatementsIdle() != newConfig.getMaxPreparedStatementsIdle())
			{
				out.println(strings[219] + String.valueOf(server.getConfig().getMaxPreparedStatementsIdle()) + ')');
			}
			out.println(strings[357] + serverProperties[10][2] + strings[301]);

			// one choice per connection validation type
			out.print(strings[290]);
			// Validation types 0, 1 and 2 are listed in that order. Only the option equal to
			// newConfig's type gets the selected marker.
			out.print(strings[30] + (newConfig.getConnectionValidationType() == 0 ? strings[27] : "") + ">" +
				ServerConfig.getConnectionValidationTypeAsString(0) + strings[12]);
			out.print(strings[32] + (newConfig.getConnectionValidationType() == 1 ? strings[27] : "") + ">" +
				ServerConfig.getConnectionValidationTypeAsString(1) + strings[12]);
			out.print(strings[379] + (newConfig.getConnectionValidationType() == 2 ? strings[27] : "") + ">" +
				ServerConfig.getConnectionValidationTypeAsString(2) + strings[12]);
			out.println(strings[50]);

			if (server != null && server.getConfig().getConnectionValidationType() != newConfig.getConnectionValidationType())
			{
				out.println(
					strings[219] + ServerConfig.getConnectionValidationTypeAsString(server.getConfig().getConnectionValidationType()) + ')');
			}
			out.println(strings[357] + serverProperties[11][2] + strings[312]);
			out.println(strings[335] +
				(newConfig.getValidationQuery() != null ? strings[338] + Utils.escapeMarkup(newConfig.getValidationQuery()) + "\"" : "") + ">");

			if (server != null && !Utils.stringSafeEquals(server.getConfig().getValidationQuery(), newConfig.getValidationQuery()))
			{
				out.println(strings[219] +
					(server.getConfig().getValidationQuery() != null ? (Object)Utils.escapeMarkup(server.getConfig().getValidationQuery()) : "") + ')');
			}
			out.println(strings[357] + serverProperties[12][2] + strings[301]);

			// data model clone source: every other configured server
			out.print(strings[311]);
			out.print(strings[344]);
			ServerConfig[] serverConfigs = serverManager.getServerConfigs();
			for (ServerConfig sc : serverConfigs)
			{
				// A server cannot be its own clone source, so its own name is left out.
				if (!serverName.equals(sc.getServerName()))
				{
					out.print(strings[13] + Utils.escapeMarkup(sc.getServerName()) + '"' +
						(sc.getServerName().equals(newConfig.getDataModelCloneFrom()) ? strings[27] : "") + '>' + Utils.escapeMarkup(sc.getServerName()) +
						strings[12]);
				}
			}
			out.println(strings[50]);
			if (server != null && !Utils.stringSafeEquals(server.getConfig().getDataModelCloneFrom(), newConfig.getDataModelCloneFrom()))
			{
				out.println(strings[219] +
					(server.getConfig().getDataModelCloneFrom() != null ? (Object)Utils.escapeMarkup(server.getConfig().getDataModelCloneFrom()) : "") +
					')');
			}
			out.println(strings[357] + serverProperties[13][2] + strings[301]);

			out.println(strings[328] + (newConfig.isEnabled() ? strings[289] : "") + ">");
			if (server != null && server.getConfig().isEnabled() != newConfig.isEnabled())
			{
				out.println(strings[219] + (server.getConfig().isEnabled() ? strings[296] : strings[342]) + ')');
			}
			out.println(strings[357] + serverProperties[14][2] + strings[301]);

			out.println(strings[324] + (newConfig.getSkipSysTables() ? strings[289] : "") + ">");
			if (server != null && server.getConfig().getSkipSysTables() != newConfig.getSkipSysTables())
			{
				out.println(strings[219] + (server.getConfig().getSkipSysTables() ? strings[296] : strings[342]) + ')');
			}
			out.println(strings[357] + serverProperties[16][2] + strings[301]);

			// This hint is written only while the application server is starting up.
			if (ApplicationServer.getInstance().isServerStartup())
			{
				out.println(strings[351]);
			}
			out.println(strings[347]);
			out.println(strings[287]);

			// connection status of the running server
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
				// Shown as used/max, e.g. "3/10" with 3 active connections out of maxActive 10.
				out.println(strings[321] + server.getNumActive() + "/" + server.getConfig().getMaxActive());
				out.println(strings[371] + server.getNumIdle() + "/" + server.getConfig().getMaxIdle());
				if (showRestart)
				{
					out.print(strings[340]);
					out.print(strings[366]);
				}
			}
			out.println(strings[31]);
			out.println(strings[8]);

			// These two actions are offered only during startup and only for an existing server.
			// The second depends on the enabled flag, the first on enabled and valid.
			if (ApplicationServer.getInstance().isServerStartup() && server != null)
			{
				out.println(strings[319] + Utils.escapeMarkup(request.getServletPath()) + strings[308] + Utils.escapeMarkup(newConfig.getServerName()) +
					strings[175] + strings[368] +
					(server.getConfig().isEnabled() && server.isValid() ? "" : strings[337]) + strings[353]);
				out.println(strings[319] + Utils.escapeMarkup(request.getServletPath()) + strings[360] + Utils.escapeMarkup(newConfig.getServerName()) +
					strings[175] + strings[361] +
					(server.getConfig().isEnabled() ? strings[337] : "") + strings[353]);
			}
		}

		// Messages are printed in the order they were added, after the form or summary.
		Iterator<String> it = messages.iterator();
		while (it.hasNext())
		{
			out.println(it.next());
		}

		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

}
