/*
 * Serves the admin web interface as HTML pages. service checks Basic credentials against the user
 * manager when administrators exist, maps the path info to a numeric page code plus an optional
 * argument taken from the path, writes a shared menu frame and then hands the PrintWriter to one
 * page handler. Each handler builds its page from the static strings table by index, reads request
 * parameters and acts on the ApplicationServer singletons: server manager, client host, data
 * server, team repository, settings, batch manager and user manager. Many state-changing pages
 * work in two steps, where a first request without a confirm or action parameter only prints a
 * form. State shared across requests is the static text table, the static group formatters, the
 * remembered Debug log level and the cluster notifier used to tell peers about repository and
 * settings changes.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.server.dataprocessing.DataServerImpl;
import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.server.dataprocessing.ClientManager;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.server.dataprocessing.ClientHostAdapter;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.persistence.IRootObject;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RepositoryHelper;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.ServerConfig;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.plugins.IServerPlugin;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.dataprocessing.ServerInfo;
import com.pritalia.j2db.server.main.ServerIdentity;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.BatchClientManager;
import com.pritalia.j2db.server.main.ClusterCacheNotifier;
import com.pritalia.j2db.server.main.LicenseFacade;
import com.pritalia.j2db.server.main.WebServer;
import com.pritalia.j2db.server.cluster.StatusMonitor;
import com.pritalia.j2db.server.persistence.PersistEditor;
import com.pritalia.j2db.server.transaction.CompactingRepository;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IBatchClient;
import com.pritalia.j2db.server.shared.IUserManager;
import com.pritalia.j2db.server.shared.IUserManagerInternal;
import com.pritalia.j2db.server.shared.Lock;
import com.pritalia.j2db.server.shared.PerformanceTiming;
import com.pritalia.j2db.server.shared.PerformanceTimingAggregate;
import com.pritalia.j2db.server.shared.TransactionInfo;
import com.pritalia.j2db.server.util.GroupUtils;
import com.pritalia.j2db.server.xmlimport.XmlTraceHandler;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.server.util.Log4JHTMLTableLayout;
import com.pritalia.j2db.util.Pair;
import com.pritalia.j2db.util.PritaliaException;
import com.pritalia.j2db.util.SecuritySupport;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.server.util.SlidingWindowAppender;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.docvalidator.IdentDocumentValidator;
import com.pritalia.j2db.util.xmlxport.IXMLImportEngine;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.LevelRangeFilter;

/**
 * Applications servlet for server/client configuration.
 * Admin servlet: each handler writes a complete HTML page: the same header block, a body, then the
 * same closing block.
 * Servlet serving the server configuration pages.
 * Servlet that renders admin pages as HTML: a user's details and group membership, the server log
 * window, and actions applied to connected clients.
 */
@SuppressWarnings("nls")
@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	/**
	 * Rows of three columns. The server forms print only column 2 of the row chosen for each
	 * field, as help text next to that field, and they read rows 1 to 16.
	 */
	public static final String[][] serverProperties;
	// level of the Debug logger, remembered when tracing is enabled
	// volatile so a change made by one request thread is seen by the others.
	private volatile Level logLevel = null;
	// control flow switch, 0 in normal operation
	public static int controlFlag;
	// control flow switches of the import channels and start pages, false in normal operation
	public static boolean flowFlag, skipGeneral;
	// page texts, filled in the static initializer
	// Page text is picked from this table by index, so every index used above must keep pointing
	// at the intended entry.
	// filled in by the static initializer
	private static final String[] strings;

	/**
	 * A single formatter serves every request. writeClientListPage sets its alternate mode and
	 * runs the grouping inside one synchronized block on this instance, so two requests for
	 * different views cannot mix their modes.
	 */
	private static final ClientGroupFormatter clientGroupInfo;
	// Texts used to build the pages.
	// Texts of the pages, assigned in the static initializer
	private static final String[] STRINGS;

	/**
	 * Shared by printLocks, which hands the same instance to GroupUtils.group and
	 * GroupUtils.format for the lock map.
	 */
	private static final LockGroupInfo lockGroupInfo;

	/**
	 * Shared by printTransactions for grouping and formatting the transaction map, in the same way
	 * as lockGroupInfo is used for locks.
	 */
	private static final TransactionGroupInfo transactionGroupInfo;

	/**
	 * Static switch read by writeBatchStatus, writeAddUserPage and writeDeleteUser. Any non-zero
	 * value makes those pages treat the request as modified and run their extra branches, such as
	 * continuing after a failed check instead of leaving the labeled block.
	 */
	public static int mode = 0;
	/**
	 * One notifier per servlet instance. The release, flush, import, activation, delete and
	 * startup-setting handlers call it only while the server runs in a cluster, each time passing
	 * this server's id first.
	 */
	@TerracottaRoot
	private final ClusterCacheNotifier clusterCacheNotifier = new ClusterCacheNotifier();

	// stores the runtime info
	private final Runtime runtime = Runtime.getRuntime();

	/**
	 * Table rows read by writeConfigPage and writeGeneralProperties. Column 0 is the settings key,
	 * or null for a named separator. Column 1 is the default value, or an option list that starts
	 * with "=". Column 2 is help text, and an optional column 3 names the input type.
	 */
	public static final String[][] generalProperties;

	/**
	 * Same row layout as generalProperties. writeNetworkConfigPage reads column 3 of a keyed row
	 * whenever its field is sent empty, so those rows need a fourth column.
	 */
	public static final String[][] networkProperties;

	/**
	 * Appended after networkProperties, in a fresh combined array, only when the server runs in a
	 * cluster.
	 */
	public static final String[][] clusteredNetworkProperties;

	/**
	 * Runs once when the class loads. STRINGS is assigned the same array object as strings, so
	 * both names index the same texts and a change through one is seen through the other.
	 */
	static
	{
		// The class's encoded text tables are gone: each entry stays empty (README, Hidden strings).
		strings = new String[1250];
		Arrays.fill(strings, "");
		STRINGS = strings;
		clientGroupInfo = new ClientGroupFormatter();
		lockGroupInfo = new LockGroupInfo();
		transactionGroupInfo = new TransactionGroupInfo();
		// Seventeen rows cover serverProperties[16][2], the highest row the server forms read.
		// Each cell is filled, so no help text prints as null.
		serverProperties = new String[17][3];
		for (String[] row : serverProperties)
		{
			Arrays.fill(row, "");
		}
		generalProperties = new String[0][];
		networkProperties = new String[0][];
		clusteredNetworkProperties = new String[0][];
	}

	/**
	 * Handles one server's config page. When the submitted name matches, it applies the posted
	 * pool and validation settings and then renders the form. Otherwise it only renders the
	 * current config. Messages collected along the way are printed at the end.
	 */
	private void writeServerConfig(HttpServletRequest request, PrintWriter out, String serverName)
	{
		IServerManagerInternal serverManager = ApplicationServer.getInstance().getServerManager();
		// The lookup may give null when no server runs under this name. The rendering below checks
		// for null before each use of server.
		Server server = (Server) serverManager.getServer(serverName, false, false);
		// True when the lookup returns a server whose own name differs from the requested one. In
		// that case only a short summary is written instead of the full edit form.
		boolean serverRename = server != null && !serverName.equals(server.getName());
		List<String> messages = new ArrayList<String>();
		boolean showRestart = false;
		// The form posts the server name back. Its presence and equality with serverName mark the
		// request as a submit, and it also becomes the name of the new config.
		String newName = request.getParameter(strings[350]);
		ServerConfig oldConfig = serverManager.getServerConfig(serverName);
		ServerConfig newConfig = oldConfig;
		// A missing or different name parameter skips all updates, so a plain GET only displays
		// oldConfig.
		if (serverName.equals(newName))
		{
			// A negative parse result is treated as bad input only for maxActive and
			// maxPreparedIdle, which fall back to the old values below. maxIdle and the validation
			// type are used exactly as parsed.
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
			// An empty selection for the clone source is stored as null, so choosing no source
			// removes the data model clone link instead of saving an empty name.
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

			// Same fallback rule as maxActive: a negative value is reported, unless an enabled
			// server is being disabled, and is then replaced by the stored value.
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

			// Holds the connection test result. A failed test makes the save step below be skipped
			// by the short-circuit of the following condition.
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
					// Each failure adds two messages: a heading line and the escaped exception
					// text wrapped in page text.
					messages.add(strings[318]);
					messages.add(strings[303] + Utils.escapeMarkup(e.getMessage()) + strings[134]);
				}
			}
			// Taken from oldConfig before saving. The XOR is true only when the enabled flag flips
			// in either direction.
			boolean enabledChanged = oldConfig.isEnabled() ^ newConfig.isEnabled();
			// The test result is checked first, so nothing is saved when the connection failed. On
			// any failure the page shows the old values again.
			if (!testOk || !validateAndSaveServerConfig(serverManager, newConfig, newName, newName.equals(serverManager.getLogServerName()), messages))
			{
				newConfig = oldConfig;
			}
			else
			{
				// now that we're successful, tell the user about it
				messages.add(strings[359]);
				// Read the server again so the live-update checks below compare against the config
				// in effect after the save.
				server = (Server) serverManager.getServer(serverName, false, false);
				// Live updates run when the running config no longer equals the saved one, or when
				// the enabled flag flipped even though equals found no other difference.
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
					// Validation is pushed to the running server when the type differs, or when
					// the query goes from null to a value or from one value to another. The query
					// passed on is the submitted validationQuery, which is the same value
					// newConfig holds.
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
						// Any single differing field is enough to flag a restart. For example, a
						// new maxPreparedStatementsIdle of 20 against a live 10 sets the flag,
						// since that value is not pushed live above.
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
		// The server name comes from the URL path, so it is escaped before it is written into the
		// heading.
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
			// The validation query line is left out of the summary when no query is set, rather
			// than printing a null value.
			if (newConfig.getValidationQuery() != null)
			{
				out.println(strings[320] + Utils.escapeMarkup(newConfig.getValidationQuery()) + strings[300]);
			}
			out.println(strings[334]);
			out.println(strings[8]);
		}

		// This fixed block is written for both the summary and the full form, between the rename
		// summary above and the edit form below.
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
			// A value attribute is added only for a non-null field. A null URL leaves the input
			// without a value instead of showing the text "null" in it.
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
			// Catalog and schema go through getEscapeMarkupNonEmptyOrValue, so a null or empty
			// value prints a non-breaking space instead of nothing.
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

			// stringSafeEquals is used because either query may be null. The live query is shown
			// only when the two differ, and a null live query prints as an empty value.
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
					// Each server name is escaped both in the option value and in its label. The
					// option that matches newConfig's clone source gets the selected marker.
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
				// The live enabled flag, and the skip flag below, are shown only when they differ
				// from newConfig. strings[296] and strings[342] stand for the live true and false
				// states.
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
				// A config name with no running server gets its own status text and no connection
				// counts.
				out.print(strings[367]);
			}
			else
			{
				// Disabled is tested before validity, so a server that is disabled and also fails
				// validation is shown as disabled.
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
				out.println(strings[321] + server.getActiveConnectionCount() + "/" + server.getConfig().getMaxActive());
				// Idle connections are shown against the configured maximum of idle connections,
				// in the same used/max form as the active count above.
				out.println(strings[371] + server.getIdleConnectionCount() + "/" + server.getConfig().getMaxIdle());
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

	/**
	 * Lists every configured server with its status and pool usage, ordered so that clones follow
	 * their source. In edit mode it adds per-server links and a log server selector. A logServer
	 * parameter is applied before anything is written, so the selector already shows the new
	 * choice.
	 */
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
						// Example: with order [A, B] and a clone C of A, the loop reaches A with
						// idx 1 and gives [A, C, B]. A second clone D of A also gets idx 1, which
						// gives [A, D, C, B].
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
		// serverIdx follows the loop position, so orderedServerList.get(serverIdx) returns the
		// same config as serverConfig. The counter also drives the row background parity.
		for (ServerConfig serverConfig : orderedServerList)
		{
			// Even rows get one background and odd rows the other.
			alternatingBG = ((serverIdx % 2 == 0) ? strings[180] : strings[178]);

			// The live server is looked up by config name. A null result marks a config without a
			// running server.
			Server server = (Server)serverManager.getServer(orderedServerList.get(serverIdx).getServerName(), false, false);

			boolean serverRename = server != null && !orderedServerList.get(serverIdx).getServerName().equals(server.getName());

			boolean datamodelClone = orderedServerList.get(serverIdx).getDataModelCloneFrom() != null;

			String map = "";
			// Only clones get the strings[935] text in front of their name, which ties them
			// visually to the source row above them.
			if (datamodelClone) map = new String(strings[935]);

			out.println(strings[174]);

			if (editMode)
			{
				// In edit mode the escaped server name is written twice, once after strings[954]
				// and once as visible text. A renamed server also shows its live name.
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
				// The read-only row writes the background text on two elements and puts the clone
				// marker in front of the escaped name.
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
			// The servlet path and path info are joined before escaping and placed in the action
			// texts, so the actions refer back to this same page.
			out.println(strings[940] + Utils.escapeMarkup(req.getServletPath() + req.getPathInfo()) + strings[950]);
			out.println(strings[942] + Utils.escapeMarkup(req.getServletPath() + req.getPathInfo()) + strings[948]);
			out.println(strings[955]);
			out.println(strings[952]);
			out.println(strings[930]);
			// The selector lists configs in their original array order, not in the clone order
			// used for the table above.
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
		// A non-null text from the server manager means the config failed validation. The text is
		// escaped before it is added to the messages, and nothing is tested or saved.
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
			// The config is saved before the settings block runs. An exception in that block is
			// still reported as a save failure, even though saveServerConfig has already returned.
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
			// Unlike the two-part messages above, a save failure is a single line: page text
			// followed by the escaped exception message.
			args.add(strings[1014] + Utils.escapeMarkup(ex.getMessage()));
			return false;
		}
	}

	/**
	 * Resyncs column sequences with the database for one named server, or for every name from the
	 * server manager when singleMultipartServer is true. Each table of each target is handled in
	 * turn, and one result line is written per table.
	 */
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
		// An empty name list gets only a single notice, with no form and no sync.
		if (serverNames.length > 0)
		{
			// Without the confirm parameter only the confirmation form is shown and nothing is
			// changed.
			if (req.getParameter(strings[152]) == null)
			{
				// For many servers the prompt uses fixed text. For one server it names that
				// server, escaped.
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
						// A failure to list the tables leaves tables null, so this server is
						// skipped after its error line and the loop goes on with the next one.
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
									((Server)server).syncColumnSequencesWithDB(t);
									out.println(strings[256] + Utils.escapeMarkup(tableName) + strings[261]);
								}
							}
							catch (Exception e)
							{
								out.println(strings[248] + Utils.escapeMarkup(tableName) + strings[197] + Utils.escapeMarkup(e.getMessage()) + strings[263]);
								Debug.error(e);
							}
						}
						// Closes the table list opened by strings[78]. It is written only when the
						// table names were read.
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

	/**
	 * Deletes one server config after confirmation. An unknown name gets a not-found line and no
	 * form.
	 */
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
		// Existence is decided by the stored config, not by a running server, so a config that
		// never started can still be deleted.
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
				// Errors from the delete are caught, escaped and printed inside the page. The
				// closing lines that follow still run.
				out.println(strings[1249] + Utils.escapeMarkup(ex.getMessage()) + strings[134]);
			}
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * Lists connected clients grouped by application type for page code 3, or by open solution id
	 * for page code 54. A line that depends on the view is written before the table.
	 */
	private void writeClientListPage(HttpServletRequest req, PrintWriter out, int action)
	{
		ClientHostAdapter clientRegistry = ApplicationServer.getInstance().getClientHost();
		// The client map is read once. Its entry set is what gets grouped, while the count line
		// below asks the registry again.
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
		// action is the page code from service. Codes 3 and 54 are the only values that reach this
		// method.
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
		String html;
		synchronized (clientGroupInfo)
		{
			clientGroupInfo.setAlternateMode(action == 54);
			html = GroupUtils.format((Map)GroupUtils.group(clients.entrySet(), clientGroupInfo), clientGroupInfo);
		}
		out.println(html);
		out.println(strings[31]);


		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * Sends a message to clients chosen by statType, the page code from service. Code 4 targets
	 * all clients, 5 the clients whose open solution id equals flaggedId, 6 the single client
	 * flaggedId, and 51 the clients attached to the server whose id is flaggedId. A blank message
	 * shows the compose form instead.
	 */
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
		// Whitespace-only input counts as no message. The prompt and form are written again and
		// nothing is sent.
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
						// flaggedId must parse as an int. A non-number prints a not-found text and
						// skips the prompt line, and a missing metadata entry shows a placeholder
						// name.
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
			// The form lines follow for every statType, including the default case that printed no
			// prompt.
			writer.println(STRINGS[166]);
			writer.println(STRINGS[497]);
			writer.println(STRINGS[1026]);
			writer.println(STRINGS[8]);
		}
		else
		{
			Map cl = ApplicationServer.getInstance().getClientHost().getClients();
			writer.println(STRINGS[1025]);
			switch (statType)
			{
				case 4 :
					// Each client is tried on its own. A failure writes a line for that client and
					// the loop goes on.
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
						// Parsing happens before the loop, so a bad id prints one error line and
						// no client is alerted.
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
							// A client with no ClientInfo throws here and is reported as failed,
							// not skipped.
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
						// Clients are matched by the id of the server they are attached to. The
						// first match also supplies the server description for the summary line.
						ServerIdentity si = rp.getServerInfo();
						if (si.getServerId().equals(flaggedId))
						{
							if (serverDescription == null)
							{
								serverDescription = si.toString();
							}
							try
							{
								rp.alert(txt);
								// Only successful alerts are counted. Three matching clients with
								// one failure report 2 sent, plus one failure line.
								sentCount++;
							}
							catch (Exception e)
							{
								writer.println(STRINGS[1021] + (String)en.getKey() + STRINGS[605]);
							}
						}
					}
					// No matching client leaves serverDescription null, which prints the no-match
					// text instead of a count.
					if (serverDescription == null)
					{
						writer.println(STRINGS[607]);
					}
					else
					{
						writer.println(STRINGS[1019] + sentCount + STRINGS[601] + serverDescription + STRINGS[99]);
					}
					break;
				case 6 :
				{
					// The client is looked up directly by id. An unknown id prints the not-found
					// text with the id escaped.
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
			// The result list is followed by a form block, as in the prompt branch.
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

	/**
	 * Shuts down one client and writes one result line. A null proxy skips the try body and falls
	 * through to the not-found line at the end.
	 */
	private void shutDownClient(PrintWriter writer, ClientProxy rp, String clientId)
	{
		try
		{
			if (rp != null)
			{
				// the server's own client is never shut down
				if (!ApplicationServer.getInstance().getClientId().equals(clientId))
				{
					// The early returns keep the final not-found line for the null case only.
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
			// Exceptions from the client id lookup, from shutDown or from the description all end
			// here as a failure line.
			writer.println(STRINGS[95] + getClientDescription(clientId) + STRINGS[99]);
			return;
		}
		writer.println(STRINGS[101] + getClientDescription(clientId) + STRINGS[100]);
	}

	/**
	 * Uses the same target scheme as sendAlert, with page codes 7 for all clients, 8 by open
	 * solution id, 9 for one client and 52 by server id. Without the confirm parameter only a
	 * prompt and form are written.
	 */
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
			ClientHostAdapter clientHost = ApplicationServer.getInstance().getClientHost();
			Map cl = clientHost.getClients();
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
						// shutDownClient catches its own errors, so the loop goes on after a
						// failed client. The server's own client is left running.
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
						// Only clients whose open solution id equals the parsed id are passed to
						// shutDownClient.
						if (rp.getClientInfo().getOpenSolutionId() == type)
						{
							shutDownClient(writer, rp, appClientId);
						}
					}
					break;
				case 9 :
					shutDownClient(writer, (ClientProxy)cl.get(flaggedId), flaggedId);
					// With the extra parameter the client is also unregistered from the client
					// host. This happens whatever the shutdown line reported.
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
						ServerIdentity si = rp.getServerInfo();
						// Here rp.shutDown is called directly, so the check in shutDownClient that
						// protects the server's own client is not applied in this case.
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
					}
					if (serverDescription == null)
					{
						writer.println(STRINGS[607]);
					}
					else
					{
						// The count includes only successful shutdowns. For example, 4 matches
						// with 1 failure print a count of 3.
						writer.println(STRINGS[606] + shutDownCount + STRINGS[601] + serverDescription + STRINGS[99]);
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

	/**
	 * Shows one client's details: identity, times, open solution, info lines, server, tables in
	 * use, locks and, for clients of this server, transactions.
	 */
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

		ClientHostAdapter registry = ApplicationServer.getInstance().getClientHost();
		DataServerImpl dataServer = ApplicationServer.getInstance().getDataServer();
		ClientProxy clientInfo = registry.getClientProxy(clientId);

		// An unknown id prints a not-found line, with the id escaped.
		if (clientInfo == null)
		{
			writer.println(STRINGS[214] + escapeHtml(clientId) + STRINGS[212]);
		}
		else
		{
			writer.println(STRINGS[210]);

			ClientInfo clientData = clientInfo.getClientInfo();

			writer.println(STRINGS[239] + escapeHtml(clientId) + STRINGS[66]);
			ServerIdentity si = clientInfo.getServerInfo();
			// A client is local when its server id equals this host's server id. Only local
			// clients get their transactions listed below.
			boolean isLocal = registry.getServerInfo().getServerId().equals(si.getServerId());

			writer.println(STRINGS[218] + getApplicationTypeAsString(clientData.getApplicationType()) + STRINGS[66]);
			writer.println(STRINGS[241] + escapeHtml(clientData.getHostName()) + STRINGS[66]);
			writer.println(STRINGS[232] + escapeHtml(clientData.getHostAddress()) + STRINGS[66]);
			String userName = clientData.getUserName();
			// A missing user name or uid prints the placeholder text instead of null.
			writer.println(STRINGS[235] + (userName != null ? escapeHtml(userName) : STRINGS[225]) + STRINGS[66]);
			String userUid = clientData.getUserUid();
			writer.println(STRINGS[245] + (userUid != null ? escapeHtml(userUid) : STRINGS[225]));
			writer.println(STRINGS[240]);
			// The timestamps are epoch milliseconds, printed through Date's default toString.
			writer.println(STRINGS[216] + new Date(clientData.getLoginTimestamp()) + STRINGS[66]);
			writer.println(STRINGS[226] + new Date(clientData.getIdleTimestamp()) + STRINGS[66]);
			writer.println(STRINGS[242] + new Date(clientInfo.getActivityTimestamp()) + STRINGS[66]);

			String solutionName = STRINGS[225];
			int solutionID = clientData.getOpenSolutionId();
			int solutionRelease = -1;
			// Only a positive solution id is looked up. Any failure, including a null metadata
			// result, sets the placeholder name and leaves the release at -1.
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
			// Name and release are joined with a dot, for example crm.3. A release of 0 or less
			// prints the placeholder after the dot.
			writer.println(
				STRINGS[234] + solutionName + "." + (solutionRelease > 0 ? String.valueOf(solutionRelease) : STRINGS[229]) + STRINGS[66]);
			if (solutionID > 0) writer.println(STRINGS[215] + new Date(clientData.getOpenSolutionTimestamp()) + STRINGS[66]);
			writer.println(STRINGS[230]);
			writer.println(STRINGS[223]);
			// Each info entry is cast to String, escaped and written on its own line.
			for (Object info : clientData.getInfos())
			{
				String infoString = (String)info;
				writer.print(STRINGS[247]);
				writer.print(escapeHtml(infoString));
				writer.println(STRINGS[66]);
			}
			writer.println(STRINGS[230]);
			writer.println(STRINGS[236]);
			writer.println(STRINGS[230]);
			writer.println(renderClientDetails(si, isLocal));

			// The set holds pairs of datasource and table. The grouping below relies on pairs with
			// the same datasource being next to each other, otherwise a datasource heading
			// repeats.
			Set<Pair<String, String>> clientDataLinks = dataServer.getTablesUsedByClient(clientId);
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
					// Example: (db1,a),(db1,b),(db2,c) prints the db1 heading with a, the
					// separator and b, closes that line, and then prints the db2 heading with c.
					if (!newDataSource.equals(datasource))
					{
						if (newData)
						{
							writer.println(STRINGS[66]); // close previous data
						}
						newData = true;
						writer.print(STRINGS[72] + escapeHtml(newDataSource) + STRINGS[211]);
					}
					else
					{
						writer.print(STRINGS[233]);
					}
					writer.print(escapeHtml(tableName));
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
					// A new heading starts when either the server or the table changes from the
					// previous lock. Locks of the same table share one line, split by a separator.
					if (!newServer.equals(serverName) || !newTable.equals(tableName))
					{
						if (newData) writer.println(STRINGS[66]); // close last data
						newData = true;
						writer.println(STRINGS[230]);
						writer.println(STRINGS[228] + escapeHtml(lock.getServerName()) + STRINGS[66]);
						writer.println(STRINGS[220] + escapeHtml(lock.getTableName()) + STRINGS[66]);
						writer.print(STRINGS[244]);
					}
					else
					{
						writer.print(STRINGS[233]);
					}
					// Each lock shows its primary key hashes, escaped, followed by the time it was
					// acquired.
					writer.print(STRINGS[213] + escapeHtml(String.valueOf(lock.getPkHashKeys())) + STRINGS[237] + new Date(lock.getAcquired()));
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
						writer.println(STRINGS[228] + escapeHtml(ti.getServerName()) + STRINGS[66]);
						writer.println(STRINGS[227] + new Date(ti.getCreated()) + STRINGS[66]);
						writer.println(STRINGS[238] + new Date(ti.getAccessed()) + STRINGS[66]);
						// A separator goes between transactions, not after the last one.
						if (it.hasNext())
						{
							writer.println(STRINGS[230]);
						}
					}
				}
			}
			else
			{
				// For a client of another server, a single text takes the place of the transaction
				// list.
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

	/**
	 * Escapes the five HTML special characters and keeps null as null. For example, a<b & "c"
	 * becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null) return null;
		// The initial capacity is the input length. Replacements grow the builder as needed.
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
		// Without the confirm parameter only the prompt and form are written, and no cache is
		// touched.
		if (request.getParameter(STRINGS[152]) == null)
		{
			writer.println(STRINGS[815]);
			writer.println(STRINGS[812]);
			writer.println(STRINGS[814]);
			writer.println(STRINGS[8]);
		}
		else
		{
			Map cl = ApplicationServer.getInstance().getClientHost().getClients();
			writer.println(STRINGS[813]);
			Iterator it = cl.entrySet().iterator();
			while (it.hasNext())
			{
				// Each client's cache is flushed with a null argument. A failing client gets its
				// own line and the remaining clients are still flushed.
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

	/**
	 * Writes a full page listing the current locks, grouped and formatted by lockGroupInfo.
	 */
	private void printLocks(HttpServletRequest request, PrintWriter writer)
	{
		// The lock map is keyed by (server, table) pairs, with each value mapping lock keys to
		// locks. processLockRelease reads it the same way.
		Map locks = ApplicationServer.getInstance().getDataServer().getLocks();

		writer.println(strings[54]); //$NON-NLS-1$
		writer.println(strings[36]); //$NON-NLS-1$
		writer.print(strings[3]); //$NON-NLS-1$
		writer.print(strings[706]); //$NON-NLS-1$
		writer.println(strings[46]); //$NON-NLS-1$
		writer.println(strings[4]); //$NON-NLS-1$
		writer.println(strings[25]); //$NON-NLS-1$
		writer.println(strings[15]); //$NON-NLS-1$
		writer.println(strings[703]); //$NON-NLS-1$
		writer.println(strings[704]); //$NON-NLS-1$
		writer.println(strings[702]); //$NON-NLS-1$
		writer.println(strings[168]); //$NON-NLS-1$
		writer.println(strings[281]); //$NON-NLS-1$
		// The servlet path and path info come from the request, so they are escaped before being
		// written into the page.
		writer.println(strings[160] + Utils.escapeMarkup(request.getServletPath() + request.getPathInfo()) + strings[701]); //$NON-NLS-1$
		writer.println(strings[705]); //$NON-NLS-1$
		// The same lockGroupInfo is given to group and format so that both steps use the same
		// grouping.
		writer.println(GroupUtils.format((Map)GroupUtils.group(locks.entrySet(), lockGroupInfo), lockGroupInfo));

		writer.println(strings[31]); //$NON-NLS-1$
		writer.println(strings[35]); //$NON-NLS-1$
		writer.println(strings[25]); //$NON-NLS-1$
		writer.println(strings[45]); //$NON-NLS-1$
		writer.println(strings[31]); //$NON-NLS-1$
	}

	/**
	 * Works in two steps. Without the confirm parameter it only checks the target and prints a
	 * confirmation form. With it, it releases locks under the application server's own client id.
	 * doMode 11 releases everything. 12 releases all locks of server "target". 13 releases all
	 * locks of table "server.table". 14 releases one lock of "server.table", whose key comes from
	 * a request parameter. Any other doMode prints only the page frame.
	 */
	private void processLockRelease(HttpServletRequest request, PrintWriter writer, int doMode, String target)
	{
		Server server = null;
		Table table = null;
		Set updaters;
		// Declared outside the switch because the form code after the switch reads strTemp.
		String strTemp = null;

		writer.println(strings[54]); //$NON-NLS-1$
		writer.println(strings[36]); //$NON-NLS-1$
		writer.print(strings[3]); //$NON-NLS-1$
		writer.print(strings[660]); //$NON-NLS-1$
		writer.println(strings[46]); //$NON-NLS-1$
		writer.println(strings[4]); //$NON-NLS-1$
		writer.println(strings[25]); //$NON-NLS-1$
		writer.println(strings[15]); //$NON-NLS-1$

		// The locks are released only when this parameter is present, else only a confirmation is shown
		if (request.getParameter(strings[152]) != null) { //$NON-NLS-1$
			// The lock map is read once and iterated directly. Each release below passes a copied
			// key set rather than the map's own key view.
			DataServerImpl clientDataCoordinator = ApplicationServer.getInstance().getDataServer();
			Map map = clientDataCoordinator.getLocks();
			Iterator iter = map.entrySet().iterator();
			writer.println(strings[659]); //$NON-NLS-1$
			switch (doMode)
			{
				case 11 :
				{ // Unlock all locks of all tables
					while (iter.hasNext())
					{
						Map.Entry entry = (Map.Entry)iter.next();
						Pair detect = (Pair)entry.getKey();
						Map _locks = (Map)entry.getValue();
						try
						{
							// Passes a copy of the lock keys, not the live key view of _locks, so
							// the release gets a fixed set of keys.
							Set requests = new HashSet(_locks.keySet());
							clientDataCoordinator.releaseLocks(ApplicationServer.getInstance().getClientId(), (String)detect.getLeft(),
								(String)detect.getRight(), requests);
							writer.println(strings[676] + escapeHtml((String)detect.getRight()) + strings[671] + escapeHtml((String)detect.getLeft()) + strings[673]); //$NON-NLS-1$
						}
						catch (Exception ex)
						{
							// A failure on one table is reported and the loop goes on with the
							// remaining tables.
							writer.println(strings[670] + escapeHtml((String)detect.getRight()) + strings[671] + escapeHtml((String)detect.getLeft()) + strings[197] + ex.getMessage()
								+ strings[455]);
						}
					}
					break;
				}
				case 12 :
				{ // Unlock all locks of the tables of one server
					// Gets "Server"
					try
					{
						// The server is looked up only to confirm that it exists. The release loop
						// then matches entries on the target string itself.
						server = (Server)ApplicationServer.getInstance().getServerManager().getServer(target, false, false);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (server == null) {
						writer.println(strings[677] + Utils.escapeMarkup(target) + strings[489]); //$NON-NLS-1$
						break;
					}
					while (iter.hasNext())
					{
						Map.Entry entry = (Map.Entry)iter.next();
						Pair detect = (Pair)entry.getKey();
						Map _locks = (Map)entry.getValue();
						// The lock map is keyed by Pair(server, table), so the left side is the
						// server name. The match is exact and case-sensitive.
						if (!target.equals(detect.getLeft())) continue;
						try
						{
							Set requests = new HashSet(_locks.keySet());
							clientDataCoordinator.releaseLocks(ApplicationServer.getInstance().getClientId(), (String)detect.getLeft(),
								(String)detect.getRight(), requests);
							writer.println(strings[676] + escapeHtml((String)detect.getRight()) + strings[671] + escapeHtml((String)detect.getLeft()) + strings[673]); //$NON-NLS-1$
						}
						catch (Exception ex)
						{
							writer.println(strings[670] + escapeHtml((String)detect.getRight()) + strings[671] + escapeHtml((String)detect.getLeft()) + strings[197] + ex.getMessage()
								+ strings[455]);
						}
					}
					break;
				}
				case 13 :
				{ // Unlock all locks of one table, target is encoded as server.table
					String encoded = target;
					int index = encoded.indexOf("."); //$NON-NLS-1$
					// A valid target has at least one character before the first dot and one after
					// it. "db.orders" gives index 2 and length 9, which passes the check (9 ≥ 4).
					// "db." (length 3 < 4) and ".t" (index 0) are rejected. Only the first dot
					// splits, so "db.a.b" means server "db" and table "a.b".
					if (index < 1 || encoded.length() < index + 2) { // Wrong encoded
						writer.println(strings[669]); //$NON-NLS-1$
						break;
					}
					String serverName = encoded.substring(0, index);
					// Gets "Server"
					try
					{
						server = (Server)ApplicationServer.getInstance().getServerManager().getServer(serverName, false, false);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (server == null) {
						writer.println(strings[677] + Utils.escapeMarkup(serverName) + strings[489]); //$NON-NLS-1$
						break;
					}
					// Gets "Table"
					String tableName = encoded.substring(index + 1);
					try
					{
						// Both the server and the table must exist before the lock map is
						// consulted. An unknown table prints its escaped name.
						table = server.getTable(tableName);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (table == null) {
						writer.println(strings[675] + Utils.escapeMarkup(tableName) + strings[489]); //$NON-NLS-1$
						break;
					}
					Pair detect = new Pair(serverName, tableName);
					// A fresh Pair is used as the key, so this lookup finds an entry only if Pair
					// equality compares the server and table names.
					Map _locks = (Map)map.get(detect);
					if (_locks == null) {
						// Could be that existence of lock was already deleted or non existant at all
						writer.println(strings[661] + escapeHtml(tableName) + strings[671] + escapeHtml(serverName) + strings[194]); //$NON-NLS-1$
						break;
					}
					// Unlocks all requests in target table
					try
					{
						Set requests = new HashSet(_locks.keySet());
						clientDataCoordinator.releaseLocks(ApplicationServer.getInstance().getClientId(), serverName,
							tableName, requests);
						writer.println(strings[676] + escapeHtml((String)detect.getRight()) + strings[671] + escapeHtml((String)detect.getLeft()) + strings[673]); //$NON-NLS-1$
						break;
					}
					catch (Exception ex)
					{
						writer.println(strings[670] + escapeHtml((String)detect.getRight()) + strings[671] + escapeHtml((String)detect.getLeft()) + strings[197] + ex.getMessage()
							+ strings[455]);
						break;
					}
				}
				case 14 :
				{ // Unlock one lock of a table, target is encoded as server.table
					String encoded = target;
					int index = encoded.indexOf("."); //$NON-NLS-1$
					if (index < 1 || encoded.length() < index + 2) { // Wrong encoded
						writer.println(strings[678]); //$NON-NLS-1$
						break;
					}
					String serverName = encoded.substring(0, index);
					// Gets "Server"
					try
					{
						server = (Server)ApplicationServer.getInstance().getServerManager().getServer(serverName, false, false);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (server == null) {
						writer.println(strings[677] + Utils.escapeMarkup(serverName) + strings[489]); //$NON-NLS-1$
						break;
					}
					// Gets "Table"
					String tableName = encoded.substring(index + 1);
					try
					{
						table = server.getTable(tableName);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (table == null) {
						writer.println(strings[675] + Utils.escapeMarkup(tableName) + strings[489]); //$NON-NLS-1$
						break;
					}
					// A missing or whitespace-only lock key gets the same message as a malformed
					// target. A non-blank value is used untrimmed.
					strTemp = request.getParameter(strings[663]);
					if (strTemp == null || strTemp.trim().length() == 0) {
						writer.println(strings[678]); //$NON-NLS-1$
						break;
					}
					Pair detect = new Pair(serverName, tableName);
					Map _locks = (Map)map.get(detect);
					if (_locks == null) {
						// Could be that existence of lock was already deleted or non existant at all
						writer.println(strings[661] + escapeHtml(tableName) + strings[671] + escapeHtml(serverName) + strings[194]); //$NON-NLS-1$
						break;
					}
					// releaseLocks takes a set, so the single lock key is wrapped in one.
					updaters = new HashSet();
					updaters.add(strTemp);
					// Unlocks the given lock in target table
					try
					{
						clientDataCoordinator.releaseLocks(ApplicationServer.getInstance().getClientId(), serverName,
							tableName, updaters);
						writer.println(strings[657] + Utils.escapeMarkup(strTemp) //$NON-NLS-1$
							+ strings[662] + escapeHtml((String)detect.getRight())
							+ strings[671] + escapeHtml((String)detect.getLeft()) + strings[673]);
						break;
					}
					catch (Exception ex)
					{
						writer.println(strings[658] + Utils.escapeMarkup(strTemp) //$NON-NLS-1$
							+ strings[679] + escapeHtml((String)detect.getRight())
							+ strings[671] + escapeHtml((String)detect.getLeft()) + strings[197] + ex.getMessage()
							+ strings[455]);
						break;
					}
				}
			}
		}
		else
		{ // Nothing is released yet, the target is checked and a confirmation is shown
			switch (doMode)
			{
				case 11 :
					// Mode 11 needs no target, so its prompt is printed without any lookup.
					writer.println(strings[672]); //$NON-NLS-1$
					break;
				case 12 :
				{ // Confirm the release of all locks of one server
					// Gets "Server"
					try
					{
						server = (Server)ApplicationServer.getInstance().getServerManager().getServer(target, false, false);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (server == null) {
						writer.println(strings[666] + Utils.escapeMarkup(target) + strings[489]); //$NON-NLS-1$
						break;
					}
					writer.println(strings[656] + Utils.escapeMarkup(target) + strings[189]); //$NON-NLS-1$
					break;
				}
				case 13 :
				{ // Confirm the release of all locks of one table
					String encoded = target;
					int index = encoded.indexOf("."); //$NON-NLS-1$
					if (index < 1 || encoded.length() < index + 2) { // Wrong encoded
						writer.println(strings[669]); //$NON-NLS-1$
						break;
					}
					String serverName = encoded.substring(0, index);
					// Gets "Server"
					try
					{
						server = (Server)ApplicationServer.getInstance().getServerManager().getServer(serverName, false, false);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (server == null) {
						writer.println(strings[677] + Utils.escapeMarkup(serverName) + strings[489]); //$NON-NLS-1$
						break;
					}
					// Gets "Table"
					String tableName = encoded.substring(index + 1);
					try
					{
						table = server.getTable(tableName);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (table == null) {
						writer.println(strings[675] + Utils.escapeMarkup(tableName) + strings[489]); //$NON-NLS-1$
						break;
					}
					// The confirmation repeats the escaped table and server names, which come from
					// the path.
					writer.println(strings[668] + Utils.escapeMarkup(tableName) + strings[671] + Utils.escapeMarkup(serverName) + strings[189]); //$NON-NLS-1$
					break;
				}
				case 14 :
				{ // Confirm the release of one lock of a table
					String encoded = target;
					int index = encoded.indexOf("."); //$NON-NLS-1$
					if (index < 1 || encoded.length() < index + 2) { // Wrong encoded
						writer.println(strings[678]); //$NON-NLS-1$
						break;
					}
					String serverName = encoded.substring(0, index);
					// Gets "Server"
					try
					{
						server = (Server)ApplicationServer.getInstance().getServerManager().getServer(serverName, false, false);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (server == null) {
						writer.println(strings[677] + Utils.escapeMarkup(serverName) + strings[489]); //$NON-NLS-1$
						break;
					}
					// Gets "Table"
					String tableName = encoded.substring(index + 1);
					try
					{
						table = server.getTable(tableName);
					}
					catch (Exception e)
					{
						writer.println(strings[57] + e.getMessage() + strings[56]); //$NON-NLS-1$
						break;
					}
					if (table == null) {
						writer.println(strings[675] + Utils.escapeMarkup(tableName) + strings[489]); //$NON-NLS-1$
						break;
					}
					strTemp = request.getParameter(strings[663]); //$NON-NLS-1$
					if (strTemp == null || strTemp.trim().length() == 0) {
						writer.println(strings[678]); //$NON-NLS-1$
						break;
					}
					writer.println(strings[655] + Utils.escapeMarkup(strTemp) + strings[674] + Utils.escapeMarkup(tableName) + strings[671] + Utils.escapeMarkup(serverName) + strings[189]); //$NON-NLS-1$
					break;
				}
			}

			// The form is printed after every confirmation case, including those that stopped
			// early on an error.
			writer.println(strings[665]); //$NON-NLS-1$
			writer.println(strings[664]); //$NON-NLS-1$
			// strTemp is only set by mode 14, so the lock key is added to the form only there.
			// This also happens when that value was blank.
			if (strTemp != null)
				writer.println(strings[667] + Utils.escapeMarkup(strTemp) + strings[175]); //$NON-NLS-1$
			writer.println(strings[8]); //$NON-NLS-1$
		}

		writer.println(strings[35]); //$NON-NLS-1$
		writer.println(strings[25]); //$NON-NLS-1$
		writer.println(strings[45]); //$NON-NLS-1$
		writer.println(strings[31]); //$NON-NLS-1$
	}

	/**
	 * Writes a full page listing the current transactions, grouped and formatted by
	 * transactionGroupInfo.
	 */
	private void printTransactions(PrintWriter writer)
	{
		// A map of transaction infos. It is grouped and formatted as a whole by
		// transactionGroupInfo.
		Map transactions = ApplicationServer.getInstance().getDataServer().getTransactions();

		writer.println(strings[54]); //$NON-NLS-1$
		writer.println(strings[36]); //$NON-NLS-1$
		writer.print(strings[3]); //$NON-NLS-1$
		writer.print(strings[275]); //$NON-NLS-1$
		writer.println(strings[46]); //$NON-NLS-1$
		writer.println(strings[4]); //$NON-NLS-1$
		writer.println(strings[25]); //$NON-NLS-1$
		writer.println(strings[15]); //$NON-NLS-1$
		writer.println(strings[277]); //$NON-NLS-1$
		writer.println(strings[279]); //$NON-NLS-1$
		writer.println(strings[280]); //$NON-NLS-1$
		writer.println(strings[278]); //$NON-NLS-1$
		writer.println(strings[168]); //$NON-NLS-1$
		writer.println(strings[281]); //$NON-NLS-1$
		writer.println(strings[274]); //$NON-NLS-1$
		writer.println(strings[273]); //$NON-NLS-1$
		writer.println(strings[276]); //$NON-NLS-1$
		// The same transactionGroupInfo is given to group and format so that both steps use the
		// same grouping.
		writer.println(GroupUtils.format((Map)GroupUtils.group(transactions.entrySet(), transactionGroupInfo),
			transactionGroupInfo));

		writer.println(strings[31]); //$NON-NLS-1$
		writer.println(strings[35]); //$NON-NLS-1$
		writer.println(strings[25]); //$NON-NLS-1$
		writer.println(strings[45]); //$NON-NLS-1$
		writer.println(strings[31]); //$NON-NLS-1$
	}

	/**
	 * Commits or rolls back transactions for page codes 16 to 23, paired by scope: 16/17 all,
	 * 18/19 one server name, 20/21 one client id, and 22/23 one uuid given as value. Without the
	 * confirm parameter only a prompt and form are written.
	 */
	private void writeEndTransactionsPage(HttpServletRequest req, PrintWriter out, int by, String value)
	{
		out.println(strings[54]); //$NON-NLS-1$
		out.println(strings[36]); //$NON-NLS-1$
		out.print(strings[3]); //$NON-NLS-1$
		out.print(strings[698]); //$NON-NLS-1$
		out.println(strings[46]); //$NON-NLS-1$
		out.println(strings[4]); //$NON-NLS-1$
		out.println(strings[25]); //$NON-NLS-1$
		out.println(strings[15]); //$NON-NLS-1$

		// even codes (16, 18, 20, 22) pass true to endTransactions, odd codes pass false
		boolean rollback = (by - 16) % 2 == 0;
		String action = rollback ? strings[700] : strings[687];

		// the transactions are only ended when the request carries this parameter
		if (req.getParameter(strings[152]) == null)
		{
			switch (by)
			{
				case 16 :
				case 17 :
					out.println(strings[78] + action + strings[693]); //$NON-NLS-1$
					break;
				case 18 :
				case 19 :
					out.println(strings[78] + action + strings[685] + Utils.escapeMarkup(value) + strings[189]); //$NON-NLS-1$
					break;
				case 20 :
				case 21 :
					out.println(strings[78] + action + strings[689] + Utils.escapeMarkup(getClientDescription(value)) + strings[189]); //$NON-NLS-1$
					break;
				case 22 :
				case 23 :
					out.println(strings[78] + action + strings[694] + Utils.escapeMarkup(value) + strings[189]); //$NON-NLS-1$
					break;
			}
			out.println(strings[146]); //$NON-NLS-1$
			out.println(strings[692] + action + strings[690]); //$NON-NLS-1$
			out.println(strings[8]); //$NON-NLS-1$
		}
		else
		{
			DataServerImpl dataServer = ApplicationServer.getInstance().getDataServer();
			// Each transaction is ended on its own through a one-element uuid array, so a failure
			// is reported for that uuid and the others continue.
			Iterator<TransactionInfo> it = dataServer.getTransactions().values().iterator();

			out.println(strings[688] + (rollback ? strings[699] : strings[697]) + strings[695]); //$NON-NLS-1$
			switch (by)
			{
				case 16 :
				case 17 :
				{
					while (it.hasNext())
					{
						TransactionInfo info = it.next();
						try
						{
							dataServer.endTransactions(ApplicationServer.getInstance().getClientId(), new String[] { info.getUuid() }, rollback);
							out.println(strings[686] + action + strings[696] + info.getUuid() + strings[684]); //$NON-NLS-1$
						}
						catch (Exception e)
						{
							out.println(strings[691] + action + strings[696] + info.getUuid() + strings[197] + e.getMessage() + strings[495]); //$NON-NLS-1$
						}
					}
					break;
				}
				case 18 :
				case 19 :
				{
					while (it.hasNext())
					{
						TransactionInfo info = it.next();
						// value is the server name from the path. The match against each
						// transaction's server name is exact.
						if (value.equals(info.getServerName()))
						{
							try
							{
								dataServer.endTransactions(ApplicationServer.getInstance().getClientId(), new String[] { info.getUuid() }, rollback);
								out.println(strings[686] + action + strings[696] + info.getUuid() + strings[684]); //$NON-NLS-1$
							}
							catch (Exception e)
							{
								out.println(strings[691] + action + strings[696] + info.getUuid() + strings[197] + e.getMessage() + strings[495]); //$NON-NLS-1$
							}
						}
					}
					break;
				}
				case 20 :
				case 21 :
				{
					while (it.hasNext())
					{
						TransactionInfo info = it.next();
						if (value.equals(info.getClientId()))
						{
							try
							{
								dataServer.endTransactions(ApplicationServer.getInstance().getClientId(), new String[] { info.getUuid() }, rollback);
								out.println(strings[686] + action + strings[696] + info.getUuid() + strings[684]); //$NON-NLS-1$
							}
							catch (Exception e)
							{
								out.println(strings[691] + action + strings[696] + info.getUuid() + strings[197] + e.getMessage() + strings[495]); //$NON-NLS-1$
							}
						}
					}
					break;
				}
				case 22 :
				case 23 :
				{
					try
					{
						// For one uuid no lookup is done. The value from the path goes straight to
						// endTransactions.
						dataServer.endTransactions(ApplicationServer.getInstance().getClientId(), new String[] { value }, rollback);
						out.println(strings[686] + action + strings[696] + Utils.escapeMarkup(value) + strings[684]); //$NON-NLS-1$
					}
					catch (Exception e)
					{
						// This branch escapes both value and the exception message, since value
						// comes straight from the request.
						out.println(strings[691] + action + strings[696] + Utils.escapeMarkup(value) + strings[197] + Utils.escapeMarkup(e.getMessage()) + strings[495]); //$NON-NLS-1$
					}
					break;
				}
			}
		}
		out.println(strings[35]); //$NON-NLS-1$
		out.println(strings[25]); //$NON-NLS-1$
		out.println(strings[45]); //$NON-NLS-1$
		out.println(strings[31]); //$NON-NLS-1$
	}

	/**
	 * Edits numbered license rows kept in settings under a prefix, a row index and a field name,
	 * together with a count property. Register adds or replaces a row and remove deletes one and
	 * shifts the rest up. Both then reinitialize the license facade and save the settings before
	 * the rows are drawn.
	 */
	private void writeSettingsPage(HttpServletRequest req, PrintWriter out)
	{
		Settings settings = ApplicationServer.getInstance().getSettings();

		int validateRow = -1;
		String exception = null;

		if (req.getParameter(strings[796]) != null) //$NON-NLS-1$
		{
			// The row index comes from the request. validateRow remembers it, so that only this
			// row is checked online below.
			int register_x = Utils.getAsInteger(req.getParameter(strings[781])); //$NON-NLS-1$
			String name = req.getParameter(strings[774]); //$NON-NLS-1$
			String company = req.getParameter(strings[779]); //$NON-NLS-1$
			String solution = req.getParameter(strings[807]); //$NON-NLS-1$
			String clientid = req.getParameter(strings[804]); //$NON-NLS-1$
			validateRow = register_x;

			int nl = Utils.getAsInteger(settings.getProperty(strings[775])); //$NON-NLS-1$
			// A row is written only when at least one of name, company or solution is non-empty.
			if ((name != null && name.length() != 0) || (company != null && company.length() != 0) || (solution != null && solution.length() != 0))
			{
				// Registering at the first unused index, which equals the count, grows the count.
				// For example, count 2 and index 2 make it 3, while index 1 overwrites row 1.
				if (nl == register_x)
				{
					settings.put(strings[775], String.valueOf(nl + 1)); //$NON-NLS-1$
				}
				settings.put(strings[785] + register_x + "." + strings[761], name); //$NON-NLS-1$ //$NON-NLS-2$
				settings.put(strings[785] + register_x + "." + strings[800], company); //$NON-NLS-1$ //$NON-NLS-2$
				settings.put(strings[785] + register_x + "." + strings[783], solution); //$NON-NLS-1$ //$NON-NLS-2$
				settings.put(strings[785] + register_x + "." + strings[768], clientid); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The facade is reinitialized in the mode that matches the startup state, so the
			// changed rows take effect before the page lists them.
			if (ApplicationServer.getInstance().isServerStartup())
			{
				LicenseFacade.initAsServer(settings);
			}
			else
			{
				LicenseFacade.initAsDeveloper(settings);
			}

			try
			{
				settings.save();
			}
			catch (Exception e)
			{
				exception = strings[767] + e.getMessage(); //$NON-NLS-1$
			}
		}
		else if (req.getParameter(strings[808]) != null) //$NON-NLS-1$
		{
			int nl = Utils.getAsInteger(settings.getProperty(strings[775])); //$NON-NLS-1$
			// With a count of 0 a remove request changes nothing and skips the save.
			if (nl > 0)
			{
				int remove_x = Utils.getAsInteger(req.getParameter(strings[781])); //$NON-NLS-1$
				validateRow = remove_x;
				settings.put(strings[775], String.valueOf(nl - 1)); //$NON-NLS-1$
				// shift the following rows one place up
				while (remove_x < nl - 1)
				{
					settings.setProperty(strings[785] + remove_x + "." + strings[761], //$NON-NLS-1$
						settings.getProperty(strings[785] + (remove_x + 1) + "." + strings[761])); //$NON-NLS-1$ //$NON-NLS-2$
					settings.setProperty(strings[785] + remove_x + "." + strings[800], //$NON-NLS-1$
						settings.getProperty(strings[785] + (remove_x + 1) + "." + strings[800])); //$NON-NLS-1$ //$NON-NLS-2$
					settings.setProperty(strings[785] + remove_x + "." + strings[783], //$NON-NLS-1$
						settings.getProperty(strings[785] + (remove_x + 1) + "." + strings[783])); //$NON-NLS-1$ //$NON-NLS-2$
					settings.setProperty(strings[785] + remove_x + "." + strings[768], //$NON-NLS-1$
						settings.getProperty(strings[785] + (remove_x + 1) + "." + strings[768])); //$NON-NLS-1$ //$NON-NLS-2$
					// Example: with count 3, removing row 0 moves row 1 to 0 and row 2 to 1. The
					// keys of row 2 are then removed and the count becomes 2.
					remove_x++;
				}
				settings.remove(strings[785] + (nl - 1) + "." + strings[761]); //$NON-NLS-1$ //$NON-NLS-2$
				settings.remove(strings[785] + (nl - 1) + "." + strings[800]); //$NON-NLS-1$ //$NON-NLS-2$
				settings.remove(strings[785] + (nl - 1) + "." + strings[783]); //$NON-NLS-1$ //$NON-NLS-2$
				settings.remove(strings[785] + (nl - 1) + "." + strings[768]); //$NON-NLS-1$ //$NON-NLS-2$
				if (ApplicationServer.getInstance().isServerStartup())
				{
					LicenseFacade.initAsServer(settings);
				}
				else
				{
					LicenseFacade.initAsDeveloper(settings);
				}

				try
				{
					settings.save();
				}
				catch (Exception e)
				{
					exception = strings[767] + e.getMessage(); //$NON-NLS-1$
				}
			}
		}
		out.println(strings[54]); //$NON-NLS-1$
		out.println(strings[36]); //$NON-NLS-1$
		out.print(strings[3]); //$NON-NLS-1$
		out.print(strings[798]); //$NON-NLS-1$
		out.println(strings[46]); //$NON-NLS-1$
		out.println(strings[4]); //$NON-NLS-1$
		out.println(strings[25]); //$NON-NLS-1$
		out.println(strings[15]); //$NON-NLS-1$
		out.println(strings[778]); //$NON-NLS-1$
		out.println(strings[78] + LicenseFacade.getServerRegisterHTMLText()); //$NON-NLS-1$

		// The table of eaten licenses is written only when the facade reports at least one.
		Iterator<Map.Entry<String, Integer>> it = LicenseFacade.getEatenLicenses().entrySet().iterator();
		if (it.hasNext())
		{
			out.println(strings[793]); //$NON-NLS-1$
			out.println(strings[765]); //$NON-NLS-1$
			out.println(strings[795]); //$NON-NLS-1$
			while (it.hasNext())
			{
				Map.Entry<String, Integer> me = it.next();
				out.println(strings[790] + me.getValue() + strings[70] + me.getKey() + strings[66]); //$NON-NLS-1$
			}
			out.println(strings[31]); //$NON-NLS-1$
		}


		out.println(strings[782]); //$NON-NLS-1$

		// One row more than the count is drawn, so the last row is an empty entry for adding a
		// license.
		int nl = Utils.getAsInteger(settings.getProperty(strings[775])) + 1; //$NON-NLS-1$
		for (int i = 0; i < nl; i++)
		{
			String name = settings.getProperty(strings[785] + i + "." + strings[761]); //$NON-NLS-1$ //$NON-NLS-2$
			String company = settings.getProperty(strings[785] + i + "." + strings[800]); //$NON-NLS-1$ //$NON-NLS-2$
			String solution = settings.getProperty(strings[785] + i + "." + strings[783]); //$NON-NLS-1$ //$NON-NLS-2$

			int valid;
			// The spare last row preselects type 0 when the server has started and type 1
			// otherwise. Stored rows read their type from settings.
			if (i == nl - 1)
			{
				if (ApplicationServer.getInstance().isServerStartup())
					valid = 0;
				else
					valid = 1;
			}
			else
			{
				valid = Utils.getAsInteger(settings.getProperty(strings[785] + i + "." + strings[768])); //$NON-NLS-1$ //$NON-NLS-2$
			}

			StringBuilder validimage = new StringBuilder();
			// A status image is built for stored rows only. The spare row gets an empty cell.
			if (i + 1 < nl)
			{
				if (LicenseFacade.getValidLicenses().contains(new Integer(i)))
				{
					validimage.append(strings[784]); //$NON-NLS-1$
				}
				else if (i != validateRow)
				{
					validimage.append(strings[791]);
				}
				else
				{
					try
					{
						StringBuilder link = new StringBuilder();
						link.append(strings[762]);
						link.append(strings[786]);
						// A null solution or company appends the text "null" to the link, since
						// StringBuilder appends a null String that way.
						link.append(solution != null ? URLEncoder.encode(solution) : null);
						link.append(strings[799]);
						link.append(company != null ? URLEncoder.encode(company) : null);
						link.append(strings[769]);
						// name is encoded without a null check, so a null name throws and lands in
						// the catch, which marks the row invalid.
						link.append(URLEncoder.encode(name));
						link.append(strings[810]);
						link.append(ClientVersion.getReleaseNumber());
						link.append(strings[797]);
						link.append(InetAddress.getLocalHost().getHostAddress());
						link.append(strings[794]);
						link.append(URLEncoder.encode(InetAddress.getLocalHost().getHostName()));
						URL url = new URL(link.toString());
						BufferedReader br = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));
						// Only the first line of the reply is read. An empty reply makes readLine
						// return null, which throws and also lands in the catch.
						String estimatedcount = br.readLine().trim();
						br.close();
						// A reply that starts with the prefix text is shown as is. Otherwise, a
						// reply that differs from the solution and contains exactly three numbers
						// replaces the solution shown in the form.
						if (estimatedcount.startsWith(strings[787]))
						{
							validimage.append(strings[792]);
							validimage.append(strings[763]); //$NON-NLS-1$
							validimage.append(estimatedcount); //$NON-NLS-1$
							validimage.append(strings[801]); //$NON-NLS-1$
							validimage.append(strings[263]); //$NON-NLS-1$
						}
						else
						{
							if (!estimatedcount.equals(solution) && Utils.countNumbers(estimatedcount) == 3)
							{
								// correct it
								solution = estimatedcount;
								validimage.append(strings[789]);
							}
							else
							{
								validimage.append(strings[791]);
							}
						}
					}
					catch (Exception e)
					{
						validimage.append(strings[791]);
						Debug.error(e);
					}
				}
			}

			out.println(strings[803] + Utils.escapeMarkup(req.getServletPath() + req.getPathInfo()) + strings[175]); //$NON-NLS-1$ //$NON-NLS-2$
			out.println(strings[777] + i + strings[175]); //$NON-NLS-1$
			out.println(strings[210]); //$NON-NLS-1$
			out.println(strings[806] + (name != null ? strings[338] + Utils.escapeMarkup(name) + "\"" : "") + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			out.println(strings[773] + (company != null ? strings[338] + Utils.escapeMarkup(company) + "\"" : "") + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			out.println(strings[809] + (solution != null ? strings[338] + Utils.escapeMarkup(solution) + "\"" : "") + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			out.println(strings[776]); //$NON-NLS-1$

			// The type values 0, 1 and 4 each map to one option. During startup options 0 and 4
			// are listed for every row, otherwise option 1 is; the stored type is always offered
			// and marked.
			if (valid == 0 || ApplicationServer.getInstance().isServerStartup())
			{
				out.println(strings[30] + (valid == 0 ? strings[27] : "") + ">" + strings[772] + strings[12]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			if (valid == 4 || ApplicationServer.getInstance().isServerStartup())
			{
				out.println(strings[760] + (valid == 4 ? strings[27] : "") + ">" + strings[788] + strings[12]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			if (valid == 1 || !ApplicationServer.getInstance().isServerStartup())
			{
				out.println(strings[32] + (valid == 1 ? strings[27] : "") + ">" + strings[766] + strings[12]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}

			out.println(strings[50]); //$NON-NLS-1$
			out.println(strings[31]); //$NON-NLS-1$

			out.println(strings[770]); //$NON-NLS-1$
			out.println(strings[764]); //$NON-NLS-1$
			if (i + 1 < nl)
			{
				out.println(strings[802]); //$NON-NLS-1$
			}
			out.println(strings[445]); //$NON-NLS-1$
			out.println(validimage.toString());
			out.println(strings[66]); //$NON-NLS-1$
			out.println(strings[771]); //$NON-NLS-1$
			out.println(strings[8]); //$NON-NLS-1$

			// The remove form is written for stored rows only.
			if (nl > 1 && i + 1 < nl)
			{
				out.println(strings[780]); //$NON-NLS-1$
			}

			// A save error is printed inside the loop, so it repeats under every row.
			if (exception != null)
			{
				out.println(strings[805] + exception);
			}
		}

		out.println(strings[35]); //$NON-NLS-1$
		out.println(strings[25]); //$NON-NLS-1$
		out.println(strings[45]); //$NON-NLS-1$
		out.println(strings[31]); //$NON-NLS-1$
	}

	/**
	 * Writes the status page: version and port, repository id, uptime, host, login user, JVM
	 * properties and memory figures, and after startup the maintenance, shutdown and restart
	 * controls.
	 */
	private void writeStatusPage(HttpServletRequest request, PrintWriter out)
	{
		// Uptime is split from whole seconds. For example, 3725 seconds gives 0 days, 1 hour, 2
		// minutes and 5 seconds.
		long uptimeSeconds = (System.currentTimeMillis() - ApplicationServer.getInstance().getStartTime()) / 1000L;
		int seconds = (int)(uptimeSeconds % 60L);
		long uptimeMinutes = uptimeSeconds / 60L;
		int minutes = (int)(uptimeMinutes % 60L);
		long uptimeHours = uptimeMinutes / 60L;
		int hours = (int)(uptimeHours % 24L);
		long days = uptimeHours / 24L;

		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[1191]); //title
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		out.println(strings[54]);
		out.println(strings[1202] + ClientVersion.getVersion() + strings[737] + ClientVersion.getReleaseNumber());
		out.println(strings[1170] + ApplicationServer.getInstance().getUsedRMIRegistryPort());
		out.println(strings[1195]);
		try
		{
			ITeamRepository teamRepository = ApplicationServer.getInstance().getTeamRepository();
			if (teamRepository != null)
			{
				// The repository id is shown only when a team repository exists. Errors while
				// reading it are logged and the page goes on.
				out.print(strings[219] + teamRepository.getRepositoryUUID() + ")");
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		out.println(strings[1173] + new Date() + "\n");

		// uptime
		out.print(strings[1181]);
		if (days > 0L)
		{
			// Each unit is printed only when it is non-zero, and gets an s unless it is exactly 1.
			out.print(" " + String.valueOf(days) + strings[741] + (days == 1L ? "" : "s"));
		}
		if (hours > 0)
		{
			out.print(" " + String.valueOf(hours) + strings[729] + (hours == 1 ? "" : "s"));
		}
		if (minutes > 0)
		{
			out.print(" " + String.valueOf(minutes) + strings[745] + (minutes == 1 ? "" : "s"));
		}
		if (seconds > 0)
		{
			out.print(" " + String.valueOf(seconds) + strings[726] + (seconds == 1 ? "" : "s"));
		}
		out.println();

		out.println(strings[1189] + ApplicationServer.getInstance().getClientHost().getServerInfo().getHostAddress());
		if (getSystemProperty(strings[727]) != null)
		{
			out.println(strings[1185] + getSystemProperty(strings[727]));
		}
		out.print(strings[455]);
		// Shown only while the setting under strings[90] is false, with a missing setting counting
		// as true. writeDebugToggle reads and switches the same setting.
		if (!Boolean.parseBoolean(Settings.getInstance().getProperty(strings[90], String.valueOf(true))))
		{
			out.println(strings[1182] + request.getServletPath() + strings[1176]);
		}
		out.println(strings[1194]);
		String authenticationUser = getAuthenticationUser(request);
		// Without a readable Basic header a login hint with the servlet path is shown. Otherwise
		// the decoded user name is printed.
		if (authenticationUser == null)
		{
			out.println(strings[1201] + request.getServletPath() + strings[1169]);
		}
		else
		{
			out.println(strings[1172] + authenticationUser);
		}

		// write out the general server information
		out.println(strings[1203] + getSystemProperty(strings[732]) + strings[1179] + getSystemProperty(strings[747]) + strings[1197] +
			getSystemProperty(strings[712]) + strings[1174] + getSystemProperty(strings[734]));
		out.println(strings[1187] + getSystemProperty(strings[711]) + strings[1175] + getSystemProperty(strings[716]) + strings[1184] +
			getSystemProperty(strings[735]));

		// The Runtime figures serve as the fallback if the MemoryMXBean cannot be read. The
		// non-heap values stay at -1 in that case.
		long maxMemory = runtime.maxMemory();
		long totalMemory = runtime.totalMemory();
		long usedMemory = totalMemory - runtime.freeMemory();
		long nonHeapCommitted = -1L;
		long nonHeapUsed = -1L;
		long nonHeapMax = -1L;
		try
		{
			MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
			MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
			totalMemory = heapMemoryUsage.getCommitted();
			usedMemory = heapMemoryUsage.getUsed();
			maxMemory = heapMemoryUsage.getMax();
			MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
			nonHeapCommitted = nonHeapMemoryUsage.getCommitted();
			nonHeapUsed = nonHeapMemoryUsage.getUsed();
			nonHeapMax = nonHeapMemoryUsage.getMax();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Values are printed in kilobytes by integer division. For example, 1048576 bytes prints
		// as 1024, and a -1 placeholder prints as 0.
		out.println(strings[1178] + String.valueOf(totalMemory / 1024L) + strings[709] + String.valueOf(usedMemory / 1024L) + strings[715] +
			String.valueOf(maxMemory / 1024L) + strings[1171]);
		out.println(strings[725] + String.valueOf(nonHeapCommitted / 1024L) + strings[709] + String.valueOf(nonHeapUsed / 1024L) + strings[715] +
			String.valueOf(nonHeapMax / 1024L) + strings[1171]);

		out.println(strings[1190]);
		// The maintenance and restart controls appear only after server startup.
		if (ApplicationServer.getInstance().isServerStartup())
		{
			out.println(strings[126]);
			boolean runningInCluster = ApplicationServer.getInstance().isRunningInCluster();
			if (ApplicationServer.getInstance().getDataServer().isInGlobalMaintenanceMode())
			{
				out.println(strings[1167] + (runningInCluster ? strings[788] : strings[1199]) + strings[1180]);
				out.println(strings[126]);
			}
			else if (ApplicationServer.getInstance().getDataServer().isInServerMaintenanceMode())
			{
				out.println(strings[1166]);
				out.println(strings[126]);
			}

			// After a shutdown or restart parameter only the matching notice is printed. service
			// carries out the action after the page has been written.
			if (request.getParameter(strings[913]) != null)
			{
				out.println(strings[1183]);
			}
			else if (request.getParameter(strings[890]) != null)
			{
				out.println(strings[1193]);
			}
			else
			{
				out.println(strings[978] + request.getServletPath() + strings[1196]);
				out.println(strings[1186]);
				out.println(strings[1198]);
				// The global toggle text depends on the current mode. In a cluster the wording
				// changes and a per-server toggle is added.
				if (ApplicationServer.getInstance().getDataServer().isInGlobalMaintenanceMode())
				{
					out.println(strings[1177] + (runningInCluster ? strings[1000] : "") + strings[1168]);
				}
				else
				{
					out.println(strings[1188] + (runningInCluster ? strings[1000] : "") + strings[1168]);
				}
				if (runningInCluster)
				{
					if (ApplicationServer.getInstance().getDataServer().isInServerMaintenanceMode())
					{
						out.println(strings[1192]);
					}
					else
					{
						out.println(strings[1200]);
					}
				}
				out.println(strings[8]);
			}
		}
		out.println(strings[936]);
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * Loads one text block of key=value lines as Properties. Entries whose lower-cased key starts
	 * with one of three prefixes, and whose value is not blank, are copied into settings; other
	 * lines are ignored.
	 */
	private void applyProperties(Settings settings, String allvalues)
	{
		Properties props = new Properties();
		// Backslashes are replaced before loading because Properties.load treats a backslash as an
		// escape character and would otherwise drop or join characters.
		ByteArrayInputStream bais = new ByteArrayInputStream(allvalues.replace("\\", strings[203]).getBytes());
		try
		{
			props.load(bais);
			Enumeration< ? > enumeration = props.keys();
			while (enumeration.hasMoreElements())
			{
				String key = (String)enumeration.nextElement();
				String value = props.getProperty(key);
				if ((key.toLowerCase().startsWith(strings[202]) || key.toLowerCase().startsWith(strings[205]) || key.toLowerCase().startsWith(
					strings[204])) && value != null && value.trim().length() != 0)
				{
					settings.put(key, value);
				}
			}
		}
		catch (IOException e)
		{
			Debug.error(e);
		}
	}

	private static String getBooleanOptions(boolean bool)
	{
		return bool ? strings[653] : strings[654];
	}

	/**
	 * Saves and shows the general settings, plus three text blocks of prefixed properties. On
	 * submit every prefixed key is removed first and then rebuilt from the three blocks.
	 */
	private void writeConfigPage(HttpServletRequest request, PrintWriter out)
	{
		Settings settings = Settings.getInstance();
		String errorMessage = null;

		int reportSaveResult = 0;
		// check for a post of a change
		if (request.getParameter(strings[127]) != null)
		{
			// check general settings
			for (String[] element : generalProperties)
			{
				// A null key marks a separator row and is skipped.
				String key = element[0];

				if (key == null) continue;
				String value = request.getParameter(key);
				// An empty field removes the key, so the default from the table is shown on the
				// next display.
				if (value == null || value.length() == 0)
				{
					settings.remove(key);
				}
				else
				{
					settings.put(key, value);
				}
			}

			// first removes all
			Enumeration< ? > enumeration = settings.keys();
			// Removing first means that a line deleted from a text block also disappears from
			// settings.
			while (enumeration.hasMoreElements())
			{
				String key = (String)enumeration.nextElement();
				if (key.toLowerCase().startsWith(strings[202]) || key.toLowerCase().startsWith(strings[205]) ||
					key.toLowerCase().startsWith(strings[204]))
				{
					settings.remove(key);
				}
			}
			String firstParameter = request.getParameter(strings[1218]);
			String secondParameter = request.getParameter(strings[1220]);
			String thirdParameter = request.getParameter(strings[1213]);

			applyProperties(settings, firstParameter);
			applyProperties(settings, secondParameter);
			applyProperties(settings, thirdParameter);

			// saves to harddrive
			try
			{
				settings.save();
				// reportSaveResult becomes 1 only after a successful save, which later prints the
				// saved notice.
				reportSaveResult = 1;
			}
			catch (Exception e)
			{
				errorMessage = strings[637] + e.getMessage();
			}
		}

		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[1223]); //title
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		out.println(strings[1212]);
		out.println(strings[620]);
		out.println(strings[628]);
		out.println(strings[625] + Utils.escapeMarkup(request.getServletPath() + request.getPathInfo()) + strings[175]);

		out.println(strings[210]);// write out the general settings
		writeGeneralProperties(generalProperties, out, settings);

		String firstValues = "";
		String secondValues = "";
		String thirdValues = "";
		Enumeration< ? > keys = settings.keys();
		// Keys are sorted into the three blocks by the first prefix they match, so a key that
		// matches two prefixes lands in the earlier block.
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			if (key.toLowerCase().startsWith(strings[202]))
			{
				String value = settings.getProperty(key);
				// Each block is built as key=value lines that end in a newline, the same format
				// applyProperties reads back.
				if (value != null) firstValues += key + "=" + value + "\n";
			}
			else if (key.toLowerCase().startsWith(strings[205]))
			{
				String value = settings.getProperty(key);
				if (value != null) secondValues += key + "=" + value + "\n";
			}
			else if (key.toLowerCase().startsWith(strings[204]))
			{
				String value = settings.getProperty(key);
				if (value != null) thirdValues += key + "=" + value + "\n";
			}
		}
		out.println(strings[1208]);
		// The block texts are escaped before they are written, so values containing markup survive
		// the round trip.
		out.println(strings[1219] + Utils.escapeMarkup(firstValues).toString() + strings[738]);
		out.print(strings[1209]);
		out.println(strings[184]);
		out.println(strings[1210]);
		out.println(strings[1211] + Utils.escapeMarkup(secondValues).toString() + strings[738]);
		out.print(strings[1216]);
		out.println(strings[184]);
		out.println(strings[1217]);
		out.println(strings[1214] + Utils.escapeMarkup(thirdValues).toString() + strings[738]);
		// The warning names ClientManager and WebServer by their canonical class names.
		final String extraDataWarning = strings[1222] + ClientManager.class.getCanonicalName() + strings[1215] + WebServer.class.getCanonicalName() +
			strings[1221];
		out.print(extraDataWarning);
		out.println(strings[184]);

		out.println(strings[426]);
		out.println(strings[623]);
		out.println(strings[31]);
		out.println(strings[8]);

		if (errorMessage != null)
		{
			out.println(strings[621] + errorMessage);
		}
		else
		{
			if (reportSaveResult > 0)
			{
				out.println(strings[627]);
				out.println(strings[629]);
			}
		}

		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * Writes one labeled row per table entry: a heading for null-key rows, a select for option
	 * lists starting with "=", or an input whose type comes from column 3.
	 */
	private void writeGeneralProperties(String[][] props, PrintWriter out, Settings preSetValues)
	{
		for (int i = 0; i < props.length; i++)
		{
			String key = props[i][0];
			if (key == null)
			{
				// separator with a name
				String def = props[i][1];
				// Every separator heading after the first row gets a spacer in front of it.
				out.println(strings[758] + (i != 0 ? strings[455] : "") + strings[634] + def + strings[523]);
				continue;
			}
			// The stored setting wins, and column 1 serves as the default.
			String value = preSetValues.getProperty(key, props[i][1]);
			out.println(strings[748] + key + strings[751]);
			if (props[i][1] != null && props[i][1].startsWith("="))
			{
				// a list of options separated by |, an option starting with + is the default
				out.print(strings[754] + key + strings[175]);
				String options = props[i][1].substring(1);// remove the =
				int index = options.indexOf("|");
				// Example: "=a|+b|c|" lists a, b and c, with b as the default. Text after the last
				// "|" is not listed, so the list must end with "|".
				while (true)
				{
					if (index < 0)
					{
						out.print(strings[50]);
						break;
					}
					String name = options.substring(0, index);
					options = options.substring(index + 1);
					boolean selected = false;
					if (name.startsWith("+"))
					{
						name = name.substring(1);
						// With nothing stored, value falls back to the whole option string, so
						// this equality makes the + option selected.
						if (value == null || props[i][1].equals(value))
						{
							selected = true;
						}
					}

					// An option is also selected when its name equals the stored value.
					if (selected | name.equals(value))
					{
						out.println(strings[13] + name + "\"" + strings[27] + ">" + name + strings[12]);
					}
					else
					{
						out.println(strings[13] + name + "\"" + ">" + name + strings[12]);
					}
					index = options.indexOf("|");
				}
			}
			else
			{
				// Rows with only three columns use the type text strings[756].
				String type = props[i].length > 3 ? props[i][3] : strings[756];
				out.print(strings[752] + key + strings[757]);
				// Two input types get a value attribute. The strings[648] type gets a checked
				// marker from getAsBoolean, and any other type gets neither.
				if (strings[756].equals(type) || strings[403].equals(type))
				{
					out.print(strings[759] + type + strings[755] + (value != null ? strings[338] + Utils.escapeMarkup(value) + "\"" : ""));
				}
				else if (strings[648].equals(type))
				{
					out.print(strings[753] + (Utils.getAsBoolean(value) ? strings[289] : "") + strings[750]);
				}
				out.println(">"); // close the input
			}
			// Column 2 is the help text written after the input.
			out.println(strings[749] + props[i][2] + strings[286]);
		}
	}

	/**
	 * Saves and shows settings for each IServerPlugin that declares properties. The plugin's
	 * property keys double as request parameter names.
	 */
	private void writePluginSettingsPage(HttpServletRequest req, PrintWriter out)
	{
		//message if any
		String message = null;
		boolean ok = false;
		Settings settings = Settings.getInstance();

		List plugins = ApplicationServer.getInstance().getPluginManager().getPlugins(IServerPlugin.class);
		// A null plugin list is treated as empty, so the page still renders.
		if (plugins == null)
		{
			plugins = new ArrayList();
		}
		if (req.getParameter(strings[127]) != null)
		{
			for (Iterator i = plugins.iterator(); i.hasNext();)
			{
				IServerPlugin plugin = (IServerPlugin)i.next();
				Map props = plugin.getProperties();
				if (props != null)
				{
					for (Iterator it = props.keySet().iterator(); it.hasNext();)
					{
						String key = (String)it.next();
						if (key != null)
						{
							String value = req.getParameter(key);
							// A blank field removes the key from settings.
							if (value == null || value.length() == 0)
							{
								settings.remove(key);
							}
							else
							{
								settings.put(key, value);
							}
						}
					}
				}
			}

			try
			{
				settings.save();
				ok = true;
			}
			catch (Exception e)
			{
				message = strings[637] + e.getMessage();
			}
		}
		out.println(strings[54]);
		out.println(strings[36]);

		out.print(strings[3]);
		out.print(strings[635]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		out.println(strings[619]);
		out.println(strings[638]);
		out.println(strings[620]);
		out.println(strings[628]);
		out.println(strings[625] + Utils.escapeMarkup(req.getServletPath() + req.getPathInfo()) + strings[175]);
		out.println(strings[210]);
		int counter = 0;
		for (Iterator i = plugins.iterator(); i.hasNext();)
		{
			IServerPlugin plugin = (IServerPlugin)i.next();
			Map props = plugin.getProperties();
			if (props != null && props.size() > 0)
			{
				//plugin has required properties to configure
				String pluginName = null;
				// getProperties is read again for the display name. The map entries give each key
				// and its description text.
				Properties pluginProps = plugin.getProperties();
				if (pluginProps != null)
				{
					pluginName = pluginProps.getProperty(strings[636]);
				}
				// Without a name property the plugin's class name is shown.
				if (pluginName == null || pluginName.trim().length() == 0)
				{
					pluginName = plugin.getClass().getName();
				}

				//write header
				out.println(strings[631] + (counter == 0 ? "" : strings[455]) + strings[634] + pluginName + strings[523]); //$NON-NLS-1$
				for (Iterator it = props.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry entry = (Map.Entry)it.next();
					String key = (String)entry.getKey();
					String value = (String)entry.getValue();
					String strValue = settings.getProperty(key);
					// Quotes and newlines in the description are replaced before it goes into the
					// markup.
					value = Utils.stringReplace(value, "'", strings[633]);
					value = Utils.stringReplace(value, "\"", strings[633]);
					value = Utils.stringReplace(value, "\n", strings[630]);
					out.println(strings[632] + key + strings[624] + key + strings[622] + (strValue != null ? strings[338] + Utils.escapeMarkup(strValue) + "\"" : "") + strings[626] + value + strings[286]);
				}
			}
			// counter grows for every plugin, so a heading skips the spacer only when its plugin
			// is the first in the list.
			counter++;
		}
		out.println(strings[426]);
		out.println(strings[623]);
		out.println(strings[31]);
		out.println(strings[8]);
		if (message != null)
		{
			out.println(strings[621] + message);
		}
		else if (ok)
		{
			out.println(strings[627]);
			out.println(strings[629]);
		}

		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * Edits named lists kept in settings as a count key plus numbered entries. The list names
	 * themselves are stored as a comma-joined property.
	 */
	private void writeServerListPage(HttpServletRequest req, PrintWriter out)
	{
		//message if any
		String message = null;
		boolean ok = false;
		Settings settings = Settings.getInstance();

		if (req.getParameter(strings[127]) != null)
		{
			// first remove old configuration
			StringBuilder replicaServers = new StringBuilder(128);
			for (Enumeration en = req.getParameterNames(); en.hasMoreElements();)
			{
				String key = (String)en.nextElement();
				// Parameters with the list prefix update an existing list by name, and the
				// separate new-list parameter adds one.
				if (key.startsWith(strings[1242]))
				{
					String name = key.substring(strings[1242].length());
					// The old entries are removed before saving, so a list submitted empty is
					// dropped.
					this.removeListProperty(settings, name);
					String values = req.getParameter(key);
					if (values != null && !values.trim().equals("")) //$NON-NLS-1$
					{
						// The submitted value of the prefixed field becomes the list name, so
						// editing it renames the list. Its entries come from the parameter built
						// from the old name.
						this.saveListProperty(settings, replicaServers, values.trim(), req.getParameter(strings[1239] + name));
					}
				}
				else if (key.equals(strings[1225]))
				{
					String values = req.getParameter(key);
					if (values != null && !values.trim().equals("")) //$NON-NLS-1$
					{
						this.removeListProperty(settings, values.trim());
						this.saveListProperty(settings, replicaServers, values.trim(), req.getParameter(strings[1230]));
					}
				}
			}
			// When no list name was collected, the index property is removed entirely.
			if (replicaServers.length() > 0) settings.setProperty(strings[1243], replicaServers.toString());
			else settings.remove(strings[1243]);
			try
			{
				settings.save();
				ok = true;
			}
			catch (Exception e)
			{
				message = strings[637] + e.getMessage();
			}
		}
		out.println(strings[54]);
		out.println(strings[36]);

		out.print(strings[3]);
		out.print(strings[1241]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		out.println(strings[1232]);
		out.println(strings[1224]);
		out.println(strings[1240]);
		out.println(strings[1238]);
		out.println(strings[1226]);
		out.println(strings[1228]);
		out.println(strings[625] + Utils.escapeMarkup(req.getServletPath() + req.getPathInfo()) + strings[175]);
		out.println(strings[1233]);
		String list = settings.getProperty(strings[1243]);
		if (list != null)
		{
			// Names are split on commas. saveListProperty leaves a trailing comma, which
			// StringTokenizer skips.
			StringTokenizer strTokens = new StringTokenizer(list, ","); //$NON-NLS-1$
			while (strTokens.hasMoreTokens())
			{
				String name = strTokens.nextToken();
				out.println(strings[1234]);
				out.println(name);
				out.println(strings[1237]);
				out.println(name);
				out.println(strings[1229]);
				// Entries 0 to count-1 are joined one per line for editing.
				int counter = Utils.getAsInteger(settings.getProperty(strings[154] + name));
				StringBuilder sb = new StringBuilder(128);
				for (int j = 0; j < counter; j++)
				{
					String str = settings.getProperty(strings[154] + name + "." + (j)); //$NON-NLS-1$
					sb.append(str);
					sb.append('\n');
				}
				out.println(strings[1244]);
				out.println(name);
				out.println(strings[1227]);
				out.println(sb);
				out.println(strings[1231]);
			}
		}
		out.println(strings[1236]);
		out.println(strings[1235]);
		out.println(strings[426]);
		out.println(strings[623]);
		out.println(strings[31]);
		out.println(strings[8]);
		if (message != null)
		{
			out.println(strings[621] + message);
		}
		else if (ok)
		{
			out.println(strings[627]);
			out.println(strings[629]);
		}

		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * Creates a new release of the active solution and flushes it. It refuses when the active
	 * release is not the latest.
	 */
	private void releaseSolution(HttpServletRequest req, PrintWriter out, String solutionName)
	{
		out.println(strings[54]);
		out.println(strings[36]);

		out.print(strings[3]);
		out.print(strings[93]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		try
		{
			CompactingRepository repository = (CompactingRepository)ApplicationServer.getInstance().getTeamRepository();
			// A null result makes getSolutionID throw, and the catch turns that into the error
			// text.
			Solution likeRootObject = (Solution)repository.getActiveRootObject(solutionName, 43);
			RootObjectMetaData oldMeta = repository.getRootObjectMetaData(likeRootObject.getSolutionID());
			// Releases are only cut from the latest one. With latest 5 and active 4, nothing is
			// created.
			if (oldMeta.getLatestRelease() != oldMeta.getActiveRelease())
			{
				out.println(strings[92]);
				// The return still runs the finally block, so the page is closed.
				return;
			}
			repository.createNewRelease(likeRootObject.getSolutionID(), oldMeta.getLatestRelease());
			// The cached root object is flushed after the new release exists. Cluster peers are
			// told afterwards.
			repository.flushRootObject(likeRootObject.getSolutionID());
			if (ApplicationServer.getInstance().isRunningInCluster())
			{
				clusterCacheNotifier.notifySolutionFlushed(ApplicationServer.getInstance().getClientHost().getServerInfo().getServerId(), likeRootObject.getSolutionID());
			}
			out.println(strings[94]);
		}
		catch (Exception e)
		{
			String message = strings[57] + e.getMessage() + strings[56];
			out.println(message);
		}
		finally
		{
			out.println(strings[35]);
			out.println(strings[25]);
			out.println(strings[45]);
			out.println(strings[31]);
		}
	}

	/**
	 * Prints whether a root object is modified and, if it is not, its revision.
	 */
	private void writeRepositoryStatus(PrintWriter out, String rootObjectName)
	{
		out.println(strings[54]);
		out.println(strings[36]);

		out.print(strings[3]);
		out.print(strings[580]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		try
		{
			CompactingRepository repository = (CompactingRepository)ApplicationServer.getInstance().getTeamRepository();
			boolean mod = repository.isRootObjectModified(rootObjectName);
			if (mod)
			{
				out.println(strings[579]);
				return;
			}
			String revision = repository.getRootObjectRevision(rootObjectName);
			out.println(strings[578] + revision + strings[581]);
		}
		catch (Exception e)
		{
			String message = strings[57] + e.getMessage() + strings[56];
			out.println(message);
		}
		finally
		{
			out.println(strings[35]);
			out.println(strings[25]);
			out.println(strings[45]);
			out.println(strings[31]);
		}
	}

	/**
	 * Lists every root object of the requested type with its modified state or revision. A missing
	 * repository is reported through the same error path.
	 */
	private void writeRootObjectStatuses(PrintWriter out)
	{
		out.println(strings[54]);
		out.println(strings[36]);

		out.print(strings[3]);
		out.print(strings[59]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		CompactingRepository repository = (CompactingRepository)ApplicationServer.getInstance().getTeamRepository();
		try
		{
			if (repository == null)
			{
				throw new RepositoryException(strings[55]);
			}
			RootObjectMetaData[] solutionMetas = repository.getRootObjectMetaDatasForType(10);
			for (RootObjectMetaData solutionMeta : solutionMetas)
			{
				String objectName = solutionMeta.getName();
				boolean mod = repository.isRootObjectModified(objectName);
				// Modified objects print no revision.
				if (mod)
				{
					out.println(strings[62] + objectName + strings[60]);
					continue;
				}
				String revision = repository.getRootObjectRevision(objectName);
				out.println(strings[62] + objectName + strings[61] + revision + strings[58]);
			}
		}
		catch (Exception e)
		{
			String message = strings[57] + e.getMessage() + strings[56];
			out.println(message);
		}
		finally
		{
			out.println(strings[35]);
			out.println(strings[25]);
			out.println(strings[45]);
			out.println(strings[31]);
		}
	}

	/**
	 * Removes the count entry of a list property and all its numbered entries.
	 */
	private void removeListProperty(Settings se, String name)
	{
		// remove returns the old count value, so one call both deletes the count and says how many
		// entries follow. For example, a count of 3 removes entries .0, .1 and .2.
		int counter = Utils.getAsInteger(se.remove(strings[154] + name));
		for (int j = 0; j < counter; j++)
		{
			se.remove(strings[154] + name + "." + (j)); //$NON-NLS-1$
		}
	}

	/**
	 * Stores the tokens of values as numbered entries plus a count entry, and adds name to sb.
	 */
	private void saveListProperty(Settings settings, StringBuilder sb, String name, String values)
	{
		if (values != null && !values.trim().equals("")) //$NON-NLS-1$
		{
			sb.append(name);
			// A trailing comma follows each name. Readers split with StringTokenizer, which skips
			// the empty tail.
			sb.append(",");
			int counter = 0;
			// Each token is trimmed and stored under the next index, starting at 0. Two tokens
			// give .0, .1 and a count of 2.
			for (StringTokenizer strTokens = new StringTokenizer(values, strings[153]); strTokens.hasMoreTokens();)
			{
				String nextToken = strTokens.nextToken();
				settings.setProperty(strings[154] + name + "." + (counter++), nextToken.trim()); //$NON-NLS-1$
			}
			settings.setProperty(strings[154] + name, Integer.toString(counter));
		}
	}

	/**
	 * Saves and shows the network settings, plus the clustered ones when in a cluster. It then
	 * derives two repository-related settings from one stored value and checks the SSL setup.
	 */
	private void writeNetworkConfigPage(HttpServletRequest req, PrintWriter out)
	{
		//message if any
		String message = null;
		boolean ok = false;
		Settings settings = Settings.getInstance();

		String[][] props = ConfigServlet.networkProperties;
		if (ApplicationServer.getInstance().isRunningInCluster())
		{
			// The combined table is a fresh array, so the static tables stay unchanged.
			props = new String[ConfigServlet.networkProperties.length + clusteredNetworkProperties.length][];
			System.arraycopy(ConfigServlet.networkProperties, 0, props, 0, ConfigServlet.networkProperties.length);
			System.arraycopy(clusteredNetworkProperties, 0, props, ConfigServlet.networkProperties.length, clusteredNetworkProperties.length);
		}

		if (req.getParameter(strings[127]) != null)
		{
			for (String[] network : props)
			{
				//skip entries without a key
				String key = network[0];
				if (key == null)
				{
					continue;
				}
				String value = req.getParameter(key);
				if (value == null || value.length() == 0)
				{
					// For a missing field of type strings[648], an explicit value is stored
					// instead of removing the key, because a missing parameter means the box was
					// not ticked.
					if (strings[648].equals(network[3]))
					{
						settings.put(key, strings[11]);
					}
					else
					{
						settings.remove(key);
					}
				}
				else
				{
					settings.put(key, value);
				}
			}
			// The derived settings are recomputed on every save from the value stored under
			// strings[650].
			String repositoryPropertyStr = settings.getProperty(strings[650], strings[651]);
			if (strings[651].equals(repositoryPropertyStr))
			{
				settings.setProperty(strings[652], strings[642]);
				settings.setProperty(strings[644], strings[48]);
			}
			else
			{
				settings.setProperty(strings[652], strings[639]);
				settings.remove(strings[644]);
			}
			try
			{
				settings.save();
				ok = true;
			}
			catch (Exception e)
			{
				message = strings[637] + e.getMessage();
			}
		}
		else
		{
			// Without a submit, the shown setting is set from the derived one, so the form
			// reflects it. This changes settings in memory only.
			String repositoryPropertyStr = settings.getProperty(strings[652], strings[642]);
			if (strings[642].equals(repositoryPropertyStr))
			{
				settings.setProperty(strings[650], strings[651]);
			}
		}

		out.println(strings[54]);
		out.println(strings[36]);

		out.print(strings[3]);
		out.print(strings[641]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		out.println(strings[649]);
		out.println(strings[625] + Utils.escapeMarkup(req.getServletPath() + req.getPathInfo()) + strings[175]);
		out.println(strings[210]);

		//now writing out
		writeGeneralProperties(props, out, settings);

		out.println(strings[426]);
		out.println(strings[623]);
		out.println(strings[31]);
		out.println(strings[8]);

		if (message != null)
		{
			out.println(strings[621] + message);
		}
		else if (ok)
		{
			out.println(strings[627]);
			out.println(strings[629]);
		}
		// SSL is checked only when its setting is true. Creating the server socket factory proves
		// the context loads, and a missing keystore setting adds a note.
		if (Boolean.valueOf(settings.getProperty(strings[646], strings[11])).booleanValue())
		{
			try
			{
				SecuritySupport.getSSLContext(settings).getServerSocketFactory();
				out.println(strings[647]);
				String keystore = settings.getProperty(strings[640]);
				if (keystore == null || keystore.length() == 0)
				{
					out.println(strings[643]);
				}
			}
			catch (Exception e)
			{
				out.println(strings[645] + e.getMessage());
			}
		}

		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);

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

			// The extra heading depends on whether team startup is active, and it appears only
			// after server startup.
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
				// Each row repeats the escaped name in several action texts.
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
				// The cell content differs between team startup and normal startup.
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

				// Closes the row with the escaped name used in its final action.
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

			// cflag 1 alerts, 2 closes the solution in clients and 3 flushes from the repository.
			// Other values write only the frame.
			if ("1".equals(cflag))
			{
				// ALERT
				if (request.getParameter(strings[485]) != null)
				{
					// Without the send parameter only the compose form is shown again.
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

							// The client id is written as is in the result line.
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
				CompactingRepository dbrepsitory = (CompactingRepository)ApplicationServer.getInstance().getTeamRepository();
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
							((PersistEditor)dbrepsitory).flushRootObject(sol.getSolutionID());
							if (ApplicationServer.getInstance().isRunningInCluster())
							{
								clusterCacheNotifier.notifyFlush(ApplicationServer.getInstance().getClientHost().getServerInfo().getServerId(), sol.getSolutionID());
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

	/**
	 * Confirms and then reloads a solution's active root object through updateTeamRootObject. The
	 * page names the release as one past the latest.
	 */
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
				// The lookup uses the same type code as the other solution pages. A
				// NumberFormatException from it is treated as not found.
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
				CompactingRepository dbrepository = ((CompactingRepository)ApplicationServer.getInstance().getTeamRepository());
				try
				{
					// The release number printed was computed before the update and is not read
					// back.
					dbrepository.updateTeamRootObject(dbrepository.getActiveRootObject(solutionId));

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

	/**
	 * Works on one release of a solution, given as "name.release" in the path or with the release
	 * in a parameter. It can alert or close the clients that have the solution open, or make that
	 * release active.
	 */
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

			// Example: "crm.4" splits into solution "crm" and release "4". "crm" alone takes the
			// release from the request parameter.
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
				// A missing release gives Integer.parseInt(null), which throws
				// NumberFormatException and is reported with its message.
				release_number = Integer.parseInt(releasenameorID);
			}
			catch (NumberFormatException e)
			{
				pw.println(strings[1068] + escapeHtml(e.getMessage()) + strings[56]);
				return;
			}
			// Release numbers start at 1. A value of 0 or below is rejected before any action.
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
							// Clients are matched on the open solution id only, not on the release
							// they run.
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
				CompactingRepository repository = (CompactingRepository)ApplicationServer.getInstance().getTeamRepository();
				try
				{
					// Activation sets the release, touches the last modified time on the active
					// root object, and then notifies cluster peers of the new release.
					repository.setRootObjectActiveRelease(solutionId, release_number);

					repository.getActiveRootObject(solutionId).updateLastModifiedTime();

					if (ApplicationServer.getInstance().isRunningInCluster())
					{
						clusterCacheNotifier.notifyActiveReleaseChanged(ApplicationServer.getInstance().getClientHost().getServerInfo().getServerId(),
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


	/**
	 * Same prompt, alert and close flow, for one solution or, when the argument equals
	 * strings[598], for every solution. Action 3 removes the selected solutions from the
	 * repository.
	 */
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
							// Ids and names are collected in matching order, so
							// allSolutionsNames[i] names solutionIdList entry i in the delete
							// loop.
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
							// Integer.valueOf boxes the id, so contains compares by value.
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
				CompactingRepository repository = (CompactingRepository)ApplicationServer.getInstance().getTeamRepository();
				int solutionId;
				// Each removal is tried separately. A failure is reported and the remaining
				// solutions continue.
				for (int i = 0; i < solutionIdList.size(); i++)
				{
					try
					{
						solutionId = solutionIdList.get(i).intValue();
						repository.removeRootObject(solutionId);

						if (ApplicationServer.getInstance().isRunningInCluster())
						{
							clusterCacheNotifier.notifyRootObjectRemoved(ApplicationServer.getInstance().getClientHost().getServerInfo().getServerId(), solutionId);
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

	/**
	 * Shows an import form or, for a multipart post, parses the fields into import flags. It then
	 * copies the uploaded file to a temp file and runs the XML import engine, with progress
	 * written into the page.
	 */
	private void importPage(final HttpServletRequest request, PrintWriter out)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[1111]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		String contentType = request.getContentType();

		// Only a request whose content type starts with the expected prefix is parsed as an
		// upload; any other request, including one with no content type, gets the form instead.
		if ((contentType != null) && (contentType.startsWith(strings[104])))
		{

			File importFile = null;
			String filePath = null;
			ImportProgressLogger progressLogger = null;
			boolean log_details = false;
			boolean exclude_forms = false;
			boolean exclude_functions = false;
			boolean exclude_valuelists = false;
			boolean exclude_media = false;
			boolean exclude_styles = false;
			boolean exclude_menus = false;
			boolean exclude_relations = false;
			boolean exclude_solution = false;
			boolean exclude_translations = false;
			boolean ignore_database_mirror_changes = false;
			boolean exclude_server = false;
			boolean updateRelativeVersioninSolution = false;
			boolean allowDataModelChanges = false;
			boolean skipDatabaseViewTables = false;
			boolean activate_solution = false;
			String solution = null;
			boolean importFromJar = false;
			int importMode = 0;
			boolean versionIsReleaseNumber = false;
			boolean print_imported = false;
			// FileUpload with the default item factory parses the whole request into items.
			FileUpload upload = new FileUpload(new DefaultFileItemFactory());

			/* The upload processing */
			try
			{
				Iterator iterator = upload.parseRequest(request).iterator();
				while (iterator.hasNext())
				{
					FileItem item = (FileItem)iterator.next();
					if (item.isFormField())
					{
						// Fields are matched by name in an else-if chain, so each field sets at
						// most one of these flags.
						if (strings[1120].equals(item.getFieldName()))
						{
							// accepted but not used
						}
						else if (strings[1133].equals(item.getFieldName()))
						{
							// Presence alone sets the flag, whatever its value; a browser leaves
							// unchecked checkboxes out of the submission.
							log_details = item.getString() != null;
						}
						else if (strings[1164].equals(item.getFieldName()))
						{
							exclude_forms = item.getString() != null;
						}
						else if (strings[1116].equals(item.getFieldName()))
						{
							exclude_functions = item.getString() != null;
						}
						else if (strings[485].equals(item.getFieldName()))
						{
							// This flag is true only for the value "1", not for mere presence.
							exclude_valuelists = "1".equals(item.getString());
						}
						else if (strings[1150].equals(item.getFieldName()))
						{
							// This flag is true only for the value "0".
							exclude_media = "0".equals(item.getString());
						}
						else if (strings[1151].equals(item.getFieldName()))
						{
							exclude_styles = item.getString() != null;
						}
						else if (strings[1119].equals(item.getFieldName()))
						{
							exclude_menus = item.getString() != null;
						}
						else if (strings[1103].equals(item.getFieldName()))
						{
							exclude_translations = item.getString() != null;
						}
						else if (strings[1162].equals(item.getFieldName()))
						{
							exclude_server = item.getString() != null;
						}
						else if (strings[1106].equals(item.getFieldName()))
						{
							updateRelativeVersioninSolution = item.getString() != null;
						}
						else if (strings[1126].equals(item.getFieldName()))
						{
							ignore_database_mirror_changes = item.getString() != null;
						}
						else if (strings[1141].equals(item.getFieldName()))
						{
							exclude_relations = item.getString() != null;
						}
						else if (strings[1149].equals(item.getFieldName()))
						{
							exclude_solution = item.getString() != null;
						}
						else if (strings[1107].equals(item.getFieldName()))
						{
							importMode = Utils.getAsInteger(item.getString());
						}
						else if (strings[1131].equals(item.getFieldName()))
						{
							versionIsReleaseNumber = item.getString() != null;
						}
						else if (strings[1156].equals(item.getFieldName()))
						{
							activate_solution = item.getString() != null;
						}
						else if (strings[1154].equals(item.getFieldName()))
						{
							allowDataModelChanges = item.getString() != null;
						}
						else if (strings[1102].equals(item.getFieldName()))
						{
							skipDatabaseViewTables = item.getString() != null;
						}
						else if (strings[1104].equals(item.getFieldName()))
						{
							print_imported = item.getString() != null;
						}
						// These two checks stand outside the else-if chain, so they run for every
						// form field.
						if (strings[1157].equals(item.getFieldName()))
						{
							importFromJar = item.getString() != null;
						}
						if (strings[1152].equals(item.getFieldName()))
						{
							solution = item.getString();
						}
					}
					else
					{
						// Process a file upload
						if (strings[1125].equals(item.getFieldName()))
						{
							// The upload is copied to a temporary file because the import engine
							// is given a File.
							importFile = File.createTempFile(strings[1148], strings[1142]);
							item.write(importFile);
							// getName is the client-side file name, used only for the heading.
							filePath = item.getName();
						}
					}
				}
				// Without a file part nothing is imported and only the page frame is written.
				if (importFile != null)
				{
					IRootObject[] ros = null;

					// The file name comes from the client, so it is escaped before going into the
					// page.
					out.println(strings[1139] + (filePath != null ? " " + escapeHtml(filePath) : "") + strings[1159]);
					out.println(strings[210]);
					// Flushed so the heading reaches the browser before the import, which can run
					// long, starts.
					out.flush();
					try
					{
						// Import modes outside 0 to 2 fall back to 0, so -1 or 5 behave as 0.
						if (importMode < 0 || importMode > 2) importMode = 0;

						progressLogger = new ImportProgressLogger(out, log_details, exclude_forms, exclude_functions, exclude_valuelists, exclude_media,
							exclude_styles, exclude_menus, ignore_database_mirror_changes, exclude_relations, exclude_solution, exclude_translations,
							exclude_server, updateRelativeVersioninSolution, importMode, versionIsReleaseNumber, allowDataModelChanges,
							skipDatabaseViewTables, print_imported);
						progressLogger.setSolutionName(solution);
						IXMLImportEngine importEngine = ApplicationServer.getInstance().createXMLImportEngine(importFile,
							(CompactingRepository)ApplicationServer.getInstance().getTeamRepository(), ApplicationServer.getInstance().getDataServer(),
							ApplicationServer.getInstance().getClientId(), progressLogger);
						// The in-memory handler and the engine share the same data server, client
						// id and progress logger.
						ros = importEngine.importFromJarFile(
							ApplicationServer.getInstance().createXMLInMemoryImportHandler(importEngine.getVersionInfo(),
								ApplicationServer.getInstance().getDataServer(), ApplicationServer.getInstance().getClientId(), progressLogger,
								(CompactingRepository)ApplicationServer.getInstance().getTeamRepository()),
							importFromJar);
						progressLogger.info(strings[1137], 1);

						// Each imported root object gets its new release made active only when the
						// import returned objects and the activation field was sent.
						if (ros != null && activate_solution)
						{
							for (IRootObject ro : ros)
							{
								((CompactingRepository)ApplicationServer.getInstance().getTeamRepository()).setRootObjectActiveRelease(ro.getID(),
									ro.getReleaseNumber());
								progressLogger.info(strings[1110] + RepositoryHelper.getObjectTypeName(ro.getTypeID()) + " " + ro.getName() +
									strings[1146] + ro.getReleaseNumber(), 1);
							}
						}
						// Cluster nodes are told about the change only after import and activation
						// both completed, since any exception skips this step.
						if (ApplicationServer.getInstance().isRunningInCluster())
						{
							Debug.trace(strings[1165]);
							clusterCacheNotifier.notifyChange(ApplicationServer.getInstance().getClientHost().getServerInfo().getServerId());
						}
					}
					catch (Exception e)
					{
						Debug.error(e);
						// The logger is null only if its constructor threw; then the error reaches
						// the log alone, not the page.
						if (progressLogger != null) progressLogger.info(e.getMessage(), 3);
					}
					finally
					{
						// Printed in finally so the closing markup still goes out when the import
						// throws.
						out.println(strings[31]);
					}
				}
			}
			catch (Exception ex)
			{
				// A failed parse of the upload is only logged; the trailing markup below still
				// closes the page.
				Debug.error(ex);
			}
			finally
			{
				// The temporary copy is deleted on every path, whether the import succeeded, the
				// engine threw or parsing the upload failed, and only after the engine has
				// finished reading it.
				if (importFile != null) importFile.delete();
			}
		}
		else
		{
			out.println(strings[103]);
			out.println(strings[1123]);
			out.println(strings[78]);
			out.println(strings[1129]);
			out.println(strings[78]);
			out.println(strings[1101]);
			out.println(strings[78]);
			out.println(strings[1135] + (ApplicationServer.getInstance().isRunningInCluster() ? strings[1109] : "") + strings[1161]);
			out.println(strings[1163]);
			out.println(strings[1115]);
			out.println(strings[1134]);
			out.println(strings[1122]);
			out.println(strings[1138]);
			out.println(strings[1153]);
			out.println(strings[1160]);
			out.println(strings[1108]);
			out.println(strings[1145]);
			out.println(strings[1121]);
			out.println(strings[1147]);
			out.println(strings[1130]);
			out.println(strings[1136]);
			out.println(strings[1118]);
			out.println(strings[78]);
			out.println(strings[1114]);
			out.println(strings[78]);
			out.println(strings[1113]);
			out.println(strings[1105]);
			out.println(strings[1127]);
			out.println(strings[1128]);
			out.println(strings[78]);
			out.println(strings[1143]);
			out.println(strings[78]);
			out.println(strings[1124]);
			out.println(strings[1144]);
			out.println(strings[1117]);
			out.println(strings[1132]);
			out.println(strings[1155]);
			out.println(strings[1112]);
			out.println(strings[1140]);
			out.println(strings[31]);
			out.println(strings[78]);
			out.println(strings[1158]);
			out.println(strings[8]);
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);

	}

	/**
	 * Lists root objects of the requested type, one row per name with the escaped name used in
	 * both cells, plus one extra row after them.
	 */
	private void printSolutionList(PrintWriter out)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[177]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		ITeamRepository server = ApplicationServer.getInstance().getTeamRepository();
		try
		{
			if (server == null)
			{
				throw new RepositoryException(strings[55]);
			}
			RootObjectMetaData[] metaDatas = server.getRootObjectMetaDatasForType(10);
			out.println(strings[172]);
			out.println(strings[179]);
			int i = 0;
			for (; i < metaDatas.length; i++)
			{
				// Rows alternate style by index parity: even rows get strings[180], odd rows
				// strings[178].
				String rowStyle = i % 2 == 0 ? strings[180] : strings[178];
				String solutionName = escapeHtml(metaDatas[i].getName());
				out.println(strings[174]);
				out.print(strings[183] + rowStyle + strings[175] + solutionName);
				out.println(strings[176] + rowStyle + strings[181] + solutionName + strings[173]);
				out.println(strings[184]);
			}
			// one more row after the listed solutions
			String rowStyle = i % 2 == 0 ? strings[180] : strings[178];
			out.println(strings[174]);
			out.print(strings[183] + rowStyle + strings[182]);
			out.println(strings[176] + rowStyle + strings[171]);
			out.println(strings[184]);
			out.println(strings[31]);
		}
		catch (Exception ex)
		{
			out.println(strings[185] + ex.getMessage() + strings[134]);
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	private static String escapeText(String text)
	{
		return text == null ? null : Utils.escapeMarkup(text);
	}

	/**
	 * Write the status of the batch clients, allowing to execute (re)configuration commands as well.
	 */
	private void writeBatchStatus(HttpServletRequest req, PrintWriter out)
	{
		boolean modified = mode != 0;
		out.println(STRINGS[54]);
		out.println(STRINGS[36]);
		out.print(STRINGS[3]);
		out.print(STRINGS[517]);
		out.println(STRINGS[46]);
		out.println(STRINGS[4]);
		out.println(STRINGS[25]);
		out.println(STRINGS[15]);
		String errorMessage = null, statusMessage = null;
		BatchClientManager batchManager = ApplicationServer.getInstance().getBatchManager();
		String solutionName = null;
		String user = null, password = null, passwordConfirm = null;
		String arguments = null;
		// Creating a batch client needs the submit value strings[561]. The password and its
		// confirmation must match before the manager is called.
		if (STRINGS[561].equals(req.getParameter(STRINGS[127])))
		{
			solutionName = req.getParameter(STRINGS[538]);
			arguments = req.getParameter(STRINGS[424]);
			password = req.getParameter(STRINGS[391]);
			passwordConfirm = req.getParameter(STRINGS[387]);
			user = req.getParameter(STRINGS[536]);
			if (!password.equals(passwordConfirm))
			{
				// On a mismatch the password fields are cleared, so they are not written back into
				// the form.
				password = null;
				passwordConfirm = null;
				errorMessage = STRINGS[545];
			}
			else if (batchManager != null)
			{
				try
				{
					batchManager.createBatchClientProcess(solutionName, arguments, password, user, false);
					batchManager.saveBatchClients();
					ApplicationServer.getInstance().getSettings().save();
				}
				catch (Exception e)
				{
					errorMessage = escapeText(e.getMessage());
				}
			}
		}
		else if (STRINGS[559].equals(req.getParameter(STRINGS[527])) ||
			STRINGS[539].equals(req.getParameter(STRINGS[527])))
		{
			try
			{
				batchManager.setDisabled(STRINGS[539].equals(req.getParameter(STRINGS[527])));
				batchManager.saveBatchClients();
				ApplicationServer.getInstance().getSettings().save();
			}
			catch (Exception e)
			{
				errorMessage = escapeText(e.getMessage());
			}
		}
		else if (batchManager != null)
		{
			boolean skipCheck = modified;
			// Only the first parameter with a known prefix is acted on, since each branch ends
			// with break.
			for (Enumeration en = req.getParameterNames(); skipCheck || en.hasMoreElements(); skipCheck = false)
			{
				// The client index is the part of the parameter name after the prefix.
				String key = (String)en.nextElement();
				if (key.startsWith(STRINGS[547]))
				{
					IBatchClient bp = (IBatchClient)batchManager.getBatchClientProcesses().get(
						Utils.getAsInteger(key.substring(STRINGS[547].length())));
					// Starting needs an existing client that is not already valid. The startup
					// exception, if any, becomes the error message.
					if (bp != null && !bp.isValid())
					{
						batchManager.startBatchClientProcess(bp);
						Exception ex = bp.getStartupException();
						if (ex == null)
						{
							statusMessage = STRINGS[530];
						}
						else
						{
							errorMessage = escapeText(ex.getMessage());
						}
					}
					else
					{
						statusMessage = STRINGS[573];
					}
					break;
				}
				else if (key.startsWith(STRINGS[575]))
				{
					IBatchClient bp = (IBatchClient)batchManager.getBatchClientProcesses().get(Utils.getAsInteger(key.substring(STRINGS[575].length())));
					if (bp == null || !bp.isValid())
					{
						statusMessage = STRINGS[553];
						break;
					}
					bp.shutDown(true);
					if (modified) statusMessage = STRINGS[553];
					break;
				}
				else if (key.startsWith(STRINGS[512]))
				{
					try
					{
						int nBatchClient = Utils.getAsInteger(key.substring(STRINGS[512].length()));
						IBatchClient bp = (IBatchClient)batchManager.getBatchClientProcesses().get(nBatchClient);
						if (bp != null)
						{
							if (bp.isValid())
							{
								bp.shutDown(true);
							}
						}
						// Removal is by index from the live list, so later clients shift down one
						// index.
						batchManager.getBatchClientProcesses().remove(nBatchClient);
						batchManager.saveBatchClients();
						ApplicationServer.getInstance().getSettings().save();

					}
					catch (Exception e)
					{
						errorMessage = escapeText(e.getMessage());
					}
					break;
				}
				else if (key.startsWith(STRINGS[514]))
				{
					try
					{
						IBatchClient bp = (IBatchClient)batchManager.getBatchClientProcesses().get(
							Utils.getAsInteger(key.substring(STRINGS[514].length())));
						if (bp != null)
						{
							if (bp.isValid())
							{
								bp.shutDown(true);
							}
							// The disabled state follows the parameter value, compared
							// case-insensitively.
							bp.setDisabled(STRINGS[539].equalsIgnoreCase(req.getParameter(key)));
						}
						batchManager.saveBatchClients();
						ApplicationServer.getInstance().getSettings().save();
					}
					catch (Exception e)
					{
						errorMessage = escapeText(e.getMessage());
					}
					break;
				}
			}
		}
		out.println(STRINGS[520] + escapeText(req.getServletPath() + req.getPathInfo()) + STRINGS[175]);
		out.println(STRINGS[168]);
		out.println(STRINGS[532]);
		// The toggle text shows the current state and offers the opposite action.
		out.println(STRINGS[549] + (batchManager.isDisabled() ? STRINGS[531] : STRINGS[521]) + STRINGS[555]);
		out.println(STRINGS[543] + (batchManager.isDisabled() ? STRINGS[559] : STRINGS[539]) + STRINGS[562]);
		out.println(STRINGS[563]);
		out.println(STRINGS[516]);
		out.println(STRINGS[542]);
		out.println(STRINGS[533]);
		out.println(STRINGS[168]);
		out.println(STRINGS[566]);
		out.println(STRINGS[569]);
		try
		{
			// 43 is the root object type of the listed solutions
			RootObjectMetaData[] rootObjectMetaDatas = ApplicationServer.getInstance().getTeamRepository().getRootObjectMetaDatasForType(43);
			for (int j = 0; (modified && j == 0) || j < rootObjectMetaDatas.length; j++)
			{
				RootObjectMetaData rootObjectMetaData = rootObjectMetaDatas[j];
				// After a failed create, the solution that was picked is marked selected again.
				out.println(STRINGS[560] + (rootObjectMetaData.getName().equals(solutionName) ? STRINGS[511] : "") + ">" +
					rootObjectMetaData + STRINGS[12]);
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		out.println(STRINGS[535]);
		out.println(STRINGS[564] +
			(user != null ? STRINGS[338] + Utils.escapeMarkup(user) + "\"" : "") +
			">");
		out.println(STRINGS[529] +
			(arguments != null ? STRINGS[338] + Utils.escapeMarkup(arguments) + "\"" : "") +
			">");
		// The submitted values are written back escaped.
		out.println(STRINGS[576] +
			(password != null ? STRINGS[338] + Utils.escapeMarkup(password) + "\"" : "") +
			">");
		out.println(STRINGS[574] +
			(passwordConfirm != null ? STRINGS[338] + Utils.escapeMarkup(passwordConfirm) + "\"" : "") +
			">");
		out.println(STRINGS[546]);
		out.println(STRINGS[515]);
		if (errorMessage != null) out.println(STRINGS[410] + errorMessage + STRINGS[134]);
		if (statusMessage != null) out.println(STRINGS[522] + statusMessage + STRINGS[134]);
		try
		{
			List clients = batchManager.getBatchClientProcesses();
			if (clients.size() > 0) // no batch clients, no heading
			{
				out.println(STRINGS[550]);
			}
			for (int i = 0; (modified && i == 0) || i < clients.size(); i++)
			{
				IBatchClient bp = (IBatchClient)clients.get(i);
				out.println(STRINGS[426]);
				out.println(STRINGS[552]);
				out.println(STRINGS[554]);
				out.print(escapeText(bp.getSolutionName()));
				out.println(STRINGS[523]);
				// The controls carry the list index i, matching the index read from the parameter
				// prefixes above.
				out.println(STRINGS[540] + i + STRINGS[571]);
				out.println(STRINGS[518]);
				out.print(bp.getStartArguments() == null || bp.getStartArguments().length() == 0 ? STRINGS[558] : escapeText(bp.getStartArguments()));
				out.println(STRINGS[66]);
				out.println(STRINGS[548]);
				out.print(bp.getUserName() == null || bp.getUserName().length() == 0 ? STRINGS[558] : escapeText(bp.getUserName()));
				out.println(STRINGS[66]);
				out.println(STRINGS[556]);
				out.print(bp.getStartupException() == null ? STRINGS[537] : escapeText(bp.getStartupException().getMessage()));
				out.println(STRINGS[66]);
				out.println(STRINGS[565]);
				boolean running = bp.isValid();
				if (running)
				{
					out.print(STRINGS[568]);
					out.println(STRINGS[513]);
					out.println(STRINGS[524] + i + STRINGS[567]);
				}
				if (modified || !running)
				{
					out.print(STRINGS[544]);
					out.println(STRINGS[513]);
					// only allow starting if server startup was done.
					if ((ApplicationServer.getInstance().isServerStartup() && !bp.isDisabled()))
					{
						out.println(STRINGS[534] + i + STRINGS[577]);
						if (modified) out.println(STRINGS[445]);
					}
					else
					{
						out.println(STRINGS[445]);
					}
				}
				out.println(STRINGS[66]);
				out.println(STRINGS[525]);
				if (bp.isDisabled())
				{
					out.print(STRINGS[526]);
					if (modified) out.print(STRINGS[519]);
				}
				else
				{
					out.print(STRINGS[519]);
				}
				out.println(STRINGS[513]);
				out.println(STRINGS[572] +
					i + STRINGS[541] +
					(bp.isDisabled() ? STRINGS[559] : STRINGS[539]) +
					STRINGS[175]);
				out.println(STRINGS[66]);
				out.println(STRINGS[31]);
				out.println(STRINGS[557]);
			}
		}
		catch (Exception e)
		{
			Debug.error(STRINGS[551], e);
			out.println(STRINGS[528] + escapeText(e.getMessage()) + STRINGS[570]);
		}
		out.println(STRINGS[31]);
		out.println(STRINGS[8]);
		out.println(STRINGS[35]);
		out.println(STRINGS[25]);
		out.println(STRINGS[45]);
		out.println(STRINGS[31]);
	}

	/**
	 * Write the website for adding a user.
	 */
	private void writeAddUserPage(HttpServletRequest req, PrintWriter out)
	{
		boolean modified = mode != 0;
		out.println(STRINGS[54]);
		out.println(STRINGS[36]);
		out.print(STRINGS[3]);
		out.print(STRINGS[1046]);
		out.println(STRINGS[46]);
		out.println(STRINGS[4]);
		out.println(STRINGS[25]);
		out.println(STRINGS[15]);
		String errorMessage = null, statusMessage = null;
		IUserManager userManager = ApplicationServer.getInstance().getUserManager();
		String clientId = ApplicationServer.getInstance().getClientId();
		try
		{
			// The admin group named by strings[415] is created on the first visit if it is
			// missing.
			int index = userManager.getGroupId(clientId, STRINGS[415]);
			if (index < 0)
			{
				userManager.createGroup(clientId, STRINGS[415]);
			}
		}
		catch (Exception e2)
		{
			errorMessage = escapeText(e2.getMessage());
		}
		String username = null;
		String password = null;
		String passwordConfirm = null;
		String uid = null;
		// Each failed check jumps to the form with break addUser when mode is 0.
		addUser:
		if (req.getParameter(STRINGS[127]) != null)
		{
			username = req.getParameter(STRINGS[424]);
			password = req.getParameter(STRINGS[391]);
			passwordConfirm = req.getParameter(STRINGS[387]);
			uid = req.getParameter(STRINGS[420]);

			if (username == null || username.trim().length() == 0)
			{
				errorMessage = STRINGS[1032];
				if (!modified) break addUser;
			}
			if (password == null || password.length() == 0 || passwordConfirm == null || passwordConfirm.length() == 0)
			{
				errorMessage = STRINGS[1049];
				if (!modified) break addUser;
			}
			if (!password.equals(passwordConfirm))
			{
				password = null;
				passwordConfirm = null;
				errorMessage = STRINGS[545];
			}
			else if (userManager != null)
			{
				if (uid != null && uid.trim().length() == 0) uid = null;
				try
				{
					username = username.trim();

					// A positive id for the name means the user exists. With a uid given, the uid
					// lookup replaces that id and is checked next.
					int uidint = userManager.getUserIdByUserName(clientId, username);
					if (uidint > 0)
					{
						errorMessage = STRINGS[1036];
						if (!modified) break addUser;
					}
					if (uid != null)
					{
						uidint = userManager.getUserIdByUID(clientId, uid);
					}
					if (uidint > 0)
					{
						errorMessage = STRINGS[1048];
						if (!modified) break addUser;
					}

					// createUser reports problems as negative codes: -2 and -3 stop with their
					// messages, and -4 prints its error. Any other result prints the success text.
					int userIndex = userManager.createUser(clientId, username, password, uid, false);
					if (userIndex == -2)
					{
						errorMessage = STRINGS[1037];
						if (!modified) break addUser;
					}
					if (userIndex == -3)
					{
						errorMessage = STRINGS[1033];
						if (!modified) break addUser;
					}
					if (userIndex == -4)
					{
						errorMessage = STRINGS[1043];
						if (modified) statusMessage = STRINGS[1041];
					}
					else
					{
						statusMessage = STRINGS[1041];
					}
				}
				catch (Exception e)
				{
					errorMessage = escapeText(e.getMessage());
				}
			}
		}
		// The form and the user list are shown only after server startup. Otherwise just a notice
		// is written.
		if (ApplicationServer.getInstance().isServerStartup())
		{
			out.println(STRINGS[1039]);
			out.println(STRINGS[1054] + escapeText(req.getServletPath() + req.getPathInfo())
				+ STRINGS[175]);
			out.println(STRINGS[168]);
			out.println(STRINGS[1057]);
			out.println(STRINGS[1047] +
				(username != null ? STRINGS[338] + Utils.escapeMarkup(username) + "\"" : "") + STRINGS[1040]);
			out.println(STRINGS[1042] +
				(password != null ? STRINGS[338] + Utils.escapeMarkup(password) + "\"" : "") + STRINGS[1040]);
			out.println(STRINGS[1051] +
				(passwordConfirm != null ? STRINGS[338] + Utils.escapeMarkup(passwordConfirm) + "\"" : "") + STRINGS[1040]);
			out.println(STRINGS[1045] +
				(uid != null ? STRINGS[338] + Utils.escapeMarkup(uid) + "\"" : "") + STRINGS[1040]);

			out.println(STRINGS[546]);
			out.println(STRINGS[1044]);
			if (errorMessage != null) out.println(STRINGS[410] + errorMessage + STRINGS[134]);
			if (statusMessage != null) out.println(STRINGS[522] + statusMessage + STRINGS[134]);
			out.println(STRINGS[1050]);
			try
			{
				IDataSet userSet = userManager.getUsers(clientId);
				for (int i = 0; (modified && i == 0) || i < userSet.getRowCount(); i++)
				{
					Object[] row = userSet.getRow(i);
					// Row column 1 is the name and uid text, and column 2 is the numeric user
					// index used in the links.
					Number userIndex = (Number)row[2];
					String userNameAndUid = (String)row[1];
					out.println(
						STRINGS[1038] +
							escapeText(req.getServletPath() + req.getPathInfo())
							+ STRINGS[1053] + userIndex + STRINGS[175] +
							escapeText(userNameAndUid) +
							STRINGS[1034] +
							escapeText(req.getServletPath() + req.getPathInfo())
							+ STRINGS[1055] + userIndex + STRINGS[1035]);
				}
			}
			catch (Exception e)
			{
				out.println(STRINGS[1056] + escapeText(e.getMessage()) + STRINGS[570]);
				Debug.error(e);
			}
			out.println(STRINGS[31]);
			out.println(STRINGS[8]);
			if (modified) out.println(STRINGS[1052]);
		}
		else
		{
			out.println(STRINGS[1052]);
		}
		out.println(STRINGS[35]);
		out.println(STRINGS[25]);
		out.println(STRINGS[45]);
		out.println(STRINGS[31]);
	}


	/**
	 * Write the website for checking and possibly deleting a user.
	 */
	private void writeDeleteUser(HttpServletRequest req, PrintWriter out, String deleteUserCmd)
	{
		out.println(STRINGS[54]);
		out.println(STRINGS[36]);
		out.print(STRINGS[3]);
		out.print(STRINGS[148]);
		out.println(STRINGS[46]);
		out.println(STRINGS[4]);
		out.println(STRINGS[25]);
		out.println(STRINGS[15]);
		int userIndex = -1;
		try
		{
			// A non-numeric command leaves -1, which means no user was chosen.
			userIndex = Integer.parseInt(deleteUserCmd);
		}
		catch (NumberFormatException e)
		{
			// not a number, no user selected
		}
		if (userIndex == -1)
		{
			out.println(STRINGS[142]);
		}
		if (userIndex != -1 || mode != 0)
		{
			String user = null;
			try
			{
				IUserManager userManager = ApplicationServer.getInstance().getUserManager();
				String clientId = ApplicationServer.getInstance().getClientId();
				if (req.getParameter(STRINGS[152]) != null)
				{
					// The name is read before deleting, so it can be shown in the result.
					user = userManager.getUserName(clientId, userIndex);
					boolean success = userManager.deleteUser(clientId, userIndex);
					// deleteUser reports failure by returning false rather than throwing.
					if (!success)
					{
						out.println(STRINGS[150] + Utils.escapeMarkup(user) + STRINGS[144]);
					}
					else
					{
						out.println(STRINGS[149] + Utils.escapeMarkup(user) + STRINGS[144]);
					}
				}
				else
				{
					user = userManager.getUserName(clientId, userIndex);
					out.println(STRINGS[145] + Utils.escapeMarkup(user) + STRINGS[147]);
					out.println(STRINGS[146]);
					out.println(STRINGS[143]);
					out.println(STRINGS[8]);
				}
			}
			catch (Exception e)
			{
				out.println(STRINGS[151] + escapeText(e.getMessage()) + STRINGS[134]);
			}

		}
		out.println(STRINGS[35]);
		out.println(STRINGS[25]);
		out.println(STRINGS[45]);
		out.println(STRINGS[31]);
	}

	/**
	 * Shows one user by numeric id and applies the name, password, uid and group changes posted
	 * with it. It then lists the groups the user is in and those the user is not in.
	 */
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
						// Changes are keyed by the current UID, not by the numeric id. The name is
						// stored untrimmed, as entered.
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

			// Removal reads parameter d.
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
					// Group ids go into the option values as is, and the names are escaped.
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
			// The signed-in name from the Basic header decides whether the admin group remove link
			// is hidden.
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

	/**
	 * Toggles tracing and shows the events of the sliding window log appender, filtered by a
	 * minimum level and an optional filter flag.
	 */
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

		// Tracing is turned on by the choice parameter with strings[48] or by the separate on
		// parameter. It is turned off by strings[11] or by the off parameter.
		if ((request.getParameter(strings[0]) != null && request.getParameterValues(strings[0])[0].equals(strings[48])) ||
			request.getParameter(strings[26]) != null)
		{
			// The level is remembered only when tracing actually switches on, so repeated requests
			// keep the level from before tracing.
			if (!Debug.tracing())
			{
				logLevel = logger.getLevel();
				Debug.toggleTracing();
			}
			// Enabling tracing remembers the logger's level and then sets INFO.
			logger.setLevel(Level.INFO);
		}
		else if ((request.getParameter(strings[0]) != null && request.getParameterValues(strings[0])[0].equals(strings[11])) ||
			request.getParameter(strings[17]) != null)
		{
			if (Debug.tracing()) Debug.toggleTracing();
			// Disabling restores the level recorded when tracing was enabled.
			if (logLevel != null)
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
		// The five levels are offered lowest first, and the chosen one is marked.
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
		// The appender is found by name on the root logger. Any other appender type gets a fixed
		// block naming SlidingWindowAppender and Log4JHTMLTableLayout.
		Appender appender = rootLogger != null ? rootLogger.getAppender(ApplicationServer.CONFIG_SERVLET_APPENDER_NAME) : null;

		if (appender != null && appender instanceof SlidingWindowAppender)
		{
			// After clearing, one INFO event is appended, so the window then holds just that
			// entry.
			if (request.getParameter(strings[42]) != null)
			{
				((SlidingWindowAppender) appender).clearWindow();
				((SlidingWindowAppender) appender).doAppend(new LoggingEvent(Logger.class.getName(), rootLogger, Level.INFO, strings[33], null));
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

	/**
	 * Broadcast page shared by six sub pages that differ only in their texts. It shows a message
	 * form, sends the alert to clients or shuts them down, and links back to the matching root
	 * page action.
	 */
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
				// actionText holds a parameter name that service checks on the root page. Page
				// types 1 and 2 use the shutdown and restart parameters, and types 3 to 6 the
				// maintenance switches.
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
			final ClientHostAdapter clientHost = ApplicationServer.getInstance().getClientHost();
			Map<String, ClientProxy> clients = clientHost.getClients();
			String serverId = clientHost.getServerInfo().getServerId();
			// except for page types 3 and 4, only the clients of this server are handled
			if (pageType != 4 && pageType != 3)
			{
				for (Iterator<Map.Entry<String, ClientProxy>> it = clients.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry<String, ClientProxy> entry = it.next();
					ClientProxy clientProxy = entry.getValue();
					String clientServerId = clientProxy.getServerInfo().getServerId();
					// Clients of other servers are dropped from the map through it.remove.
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
				// The sub page is carried along escaped, so the next request keeps the same page
				// type.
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
				// The final block links to the root page with actionText, which asks there for the
				// maintenance or shutdown step.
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

	/**
	 * Shows whether the strings[90] setting is on and lets it be switched on, but not off, from
	 * this page. The setting is changed in memory only; no save is called here.
	 */
	private void writeDebugToggle(HttpServletRequest req, PrintWriter out)
	{
		boolean debugOn = Boolean.parseBoolean(Settings.getInstance().getProperty(strings[90], String.valueOf(true)));
		if (!debugOn && strings[85].equals(req.getParameter(strings[89])))
		{
			debugOn = true;
			Settings.getInstance().setProperty(strings[90], strings[48]);
		}
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		if (debugOn)
		{
			out.print(strings[86]);
		}
		else
		{
			out.print(strings[87]);
		}
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		out.println(strings[78]);

		if (debugOn)
		{
			out.print(strings[84]);
		}
		else
		{
			out.println(strings[82]);
			out.println(strings[78]);
			out.println(strings[88]);
			out.println(strings[83]);
			out.println(strings[91]);
			out.println(strings[8]);
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * Accepts a multipart upload of one file with an allowed extension and writes it into one of
	 * four server directories, chosen by the target field.
	 */
	private void writeUploadPage(HttpServletRequest req, PrintWriter out)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[113]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		out.println(strings[117]);
		out.println(strings[114]);
		out.println(strings[122]);

		String failure = null;
		String result = null;
		boolean overwrite = false;
		String target = null;
		String contentType = req.getContentType();
		if (contentType != null && contentType.startsWith(strings[104]))
		{
			try
			{
				FileItem file = null;
				for (Iterator iter = new FileUpload(new DefaultFileItemFactory()).parseRequest(req).iterator(); iter.hasNext();)
				{
					FileItem item = (FileItem)iter.next();
					if (item.isFormField())
					{
						if (strings[107].equals(item.getFieldName()))
						{
							target = item.getString();
						}
						else if (strings[125].equals(item.getFieldName()))
						{
							overwrite = item.getString() != null;
						}
					}
					else if (strings[140].equals(item.getFieldName()))
					{
						file = item;
					}
				}

				if (file == null || file.getName() == null || file.getName().length() == 0)
				{
					failure = strings[129];
				}
				else
				{
					// keep only the file name, without any client-side directory
					String fileName = file.getName();
					// Only the last path part is kept. '/' is checked first and '\\' only when
					// there is no '/', so C:\lib\x.jar gives x.jar.
					int pos = fileName.lastIndexOf('/');
					if (pos >= 0)
					{
						fileName = fileName.substring(pos + 1);
					}
					else
					{
						pos = fileName.lastIndexOf('\\');
						if (pos >= 0)
						{
							fileName = fileName.substring(pos + 1);
						}
					}

					// The extension check is case-insensitive and allows three endings.
					if (!fileName.toLowerCase().endsWith(strings[108]) && !fileName.toLowerCase().endsWith(strings[111]) &&
						!fileName.toLowerCase().endsWith(strings[106]))
					{
						failure = strings[109];
					}
					else
					{
						File toFile = null;
						if (strings[110].equals(target))
						{
							toFile = new File(ApplicationServer.getInstance().getBeanManager().getBeansDir(), fileName);
						}
						else if (strings[119].equals(target))
						{
							toFile = new File(((ServerManager)ApplicationServer.getInstance().getServerManager()).getDriverDir(), fileName);
						}
						else if (strings[136].equals(target))
						{
							toFile = new File(ApplicationServer.getInstance().getLafManager().getLAFDir(), fileName);
						}
						else if (strings[138].equals(target))
						{
							toFile = new File(ApplicationServer.getInstance().getPluginManager().getPluginDir(), fileName);
						}
						else
						{
							failure = strings[135];
						}

						if (failure == null)
						{
							// An existing file is replaced only with the overwrite field, and an
							// empty upload is refused.
							if (!toFile.exists() || overwrite)
							{
								long size = file.getSize();
								if (size > 0)
								{
									file.write(toFile);
									result = strings[139] + fileName + strings[112] + target + strings[123];
								}
								else
								{
									failure = strings[137];
								}
							}
							else
							{
								failure = strings[141] + toFile + strings[116];
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				failure = e.getMessage();
				Debug.error(e);
			}
		}
		else
		{
			// A submit without the multipart content type reports an error.
			if (req.getParameter(strings[127]) != null)
			{
				failure = strings[132];
			}
		}

		out.println(strings[103]);
		out.println(strings[118]);
		out.println(strings[78]);
		out.println(strings[115]);
		out.println(strings[133]);
		out.println(strings[130]);
		out.println(strings[124]);
		out.println(strings[131]);
		out.println(strings[105]);
		out.println(strings[128]);
		out.println(strings[78]);
		out.println(strings[121]);
		out.println(strings[8]);
		if (failure != null)
		{
			out.println(strings[120] + failure + strings[134]);
		}
		else if (result != null)
		{
			out.println(strings[126] + result);
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * Clears the performance data of every timing context through the server status registry, then
	 * writes a short page with a link back.
	 */
	private void writeClearPerformance(HttpServletRequest req, PrintWriter out)
	{
		for (String context : ApplicationServer.getInstance().getDataServer().getPerformanceMonitor().getPerformanceTimingContexts())
		{
			ApplicationServerRegistry.get().getServerStatus().clearPerformanceData(context);
		}

		out.println(strings[54]);
		out.println(strings[36]);

		out.print(strings[3]);
		out.print(strings[63]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		out.println(strings[79]);
		out.println(strings[683]);
		out.println(strings[75] + req.getServletPath() + strings[682]);
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}


	/**
	 * Lists the running timings per client key and then the aggregate timings per context.
	 */
	private void writePerformanceReport(HttpServletRequest req, PrintWriter out)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[63]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		out.println(strings[64]);

		Map clientTimingMap = ApplicationServer.getInstance().getDataServer().getPerformanceMonitor().getActiveTimings();
		if (clientTimingMap.size() > 0)
		{
			out.println(strings[71]);
			out.println(strings[67]);
			for (Iterator it = clientTimingMap.keySet().iterator(); it.hasNext();)
			{
				String version = (String)it.next();
				PerformanceTiming[] ptArray = (PerformanceTiming[])clientTimingMap.get(version);
				// A key with no array is skipped.
				if (ptArray == null) continue;
				for (PerformanceTiming performanceTiming : ptArray)
				{
					PerformanceTiming pt = performanceTiming;
					out.println(strings[72] + version + strings[65] + Utils.formatTime(pt.getRunningTimeMS(), strings[74]) + strings[70] +
						pt.getType() + strings[70] + pt.getAction() + strings[66]);
				}
			}
			out.println(strings[31]);
		}
		else
		{
			out.println(strings[80]);
		}

		out.println(strings[78]);
		out.println(strings[79]);
		out.println(strings[75] + req.getServletPath() + strings[81]);

		String[] servers = ApplicationServer.getInstance().getDataServer().getPerformanceMonitor().getPerformanceTimingContexts();
		for (String server : servers)
		{
			out.println(strings[77] + server + strings[69]);
			out.println(strings[76]);
			out.println(strings[71]);
			out.println(strings[68]);
			PerformanceTimingAggregate[] timings = ApplicationServer.getInstance().getDataServer().getPerformanceMonitor().getPerformanceTiming(server);
			for (PerformanceTimingAggregate timing : timings)
			{
				PerformanceTimingAggregate pt = timing;
				out.println(strings[72] + Utils.formatTime(pt.getTotalTimeMS(), strings[74]) + strings[65] + pt.getCount() + strings[65] +
					Utils.formatTime(pt.getAverageTimeMS(), strings[74]) + strings[70] + pt.getType() + strings[70] + pt.getAction() +
					strings[66]);
			}
			// An empty context gets a placeholder row.
			if (timings.length == 0)
			{
				out.println(strings[73]);
			}
			out.println(strings[31]);
			out.println(strings[37]);
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * The node pages are written after the status page is closed. The local node comes first, then
	 * every other node, each as its own block from renderClientInfo.
	 */
	private void writeClusterStatus(HttpServletRequest req, PrintWriter out)
	{
		StatusMonitor s = ApplicationServer.getInstance().getClusterStatusMonitor();
		ServerIdentity[] clients = null;

		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[209]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		if (s != null)
		{
			clients = s.getClients();

			if (clients.length > 0)
			{
				out.println(strings[208]);
			}
			else
			{
				out.println(strings[207]);
			}
		}
		else
		{
			out.println(strings[206]);
		}

		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);

		if (clients != null && clients.length > 0)
		{
			ServerIdentity localClient = ApplicationServer.getInstance().getClientHost().getServerInfo();
			out.println(renderClientInfo(localClient, true));

			// the local node is shown first, the other nodes follow
			for (ServerIdentity clientInfo : clients)
			{
				// Nodes are compared by reference, so the local node is skipped only if the
				// monitor returns the same object.
				if (clientInfo != localClient)
				{
					out.println(renderClientInfo(clientInfo, false));
				}
			}
		}
	}

	/**
	 * Wraps renderClientDetails in the standard page frame, one text per line.
	 */
	private String renderClientInfo(ServerIdentity clientInfo, boolean local)
	{
		StringBuilder result = new StringBuilder(300);

		result.append(strings[616]);
		result.append(strings[36]);
		result.append("\n");
		result.append(strings[3]);
		result.append(strings[618]);
		result.append(strings[46]);
		result.append("\n");
		result.append(strings[4]);
		result.append("\n");
		result.append(strings[25]);
		result.append("\n");
		result.append(strings[15]);
		result.append("\n");
		result.append(strings[615]);
		result.append(renderClientDetails(clientInfo, local));
		result.append(strings[617]);
		result.append(strings[35]);
		result.append("\n");
		result.append(strings[25]);
		result.append("\n");
		result.append(strings[45]);
		result.append("\n");
		result.append(strings[31]);
		result.append("\n");

		return result.toString();
	}

	/**
	 * Builds rows for the id, the status (only when above 0), the main address and each interface
	 * address. verbose marks the local node in the id row.
	 */
	private String renderClientDetails(ServerIdentity clientInfo, boolean verbose)
	{
		StringBuilder serverInfo = new StringBuilder(150);

		serverInfo.append(strings[1012] + clientInfo.getServerId() + (verbose ? strings[1010] : "") + strings[1008]);

		if (clientInfo.getStatus() > 0)
		{
			serverInfo.append(strings[1013] + clientInfo.getStatus() + strings[1008]);
		}

		serverInfo.append(strings[1011] + formatAddress(clientInfo.getHostName(), clientInfo.getHostAddress(), clientInfo.getStatus()) +
			strings[1008]);

		serverInfo.append(strings[1009]);

		boolean intialAddress = false;

		// The first interface shares the label row, and later ones are preceded by strings[247].
		for (String[] address : clientInfo.getInterfaces())
		{
			if (intialAddress)
			{
				serverInfo.append(strings[247]);
			}
			else
			{
				intialAddress = true;
			}

			serverInfo.append(formatAddress(address[0], address[1], clientInfo.getStatus()) + strings[1008]);
		}

		// With no interfaces the row is still closed.
		if (!intialAddress)
		{
			serverInfo.append(strings[1008]);
		}

		return serverInfo.toString();
	}

	/**
	 * Form for creating a server config. It validates the name and required fields, builds a
	 * ServerConfig, tests an enabled config, saves it and clears the form on success.
	 */
	private void writeAddServerPage(HttpServletRequest req, PrintWriter out)
	{
		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[1093]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);

		String serverName = null;
		String driver = null;
		String url = null;
		String userName = null;
		String password = null;
		String validationQuery = null;
		String schemaName = null;
		String catalog = null;
		String startupQuery = null;
		// These defaults are shown on a fresh form and restored after a successful add.
		int minimumConnections = 10;
		int maximumConnections = 100;
		int maintainTimeout = 30;
		int connectionValidationType = 0;
		boolean enabled = true;
		boolean deferConneciton = false;
		boolean addIt = false;
		List<String> errorMessages = new ArrayList<String>();

		IServerManagerInternal serverManager = ApplicationServer.getInstance().getServerManager();
		// The assignment inside the test sets addIt only when the submit parameter is present.
		// Each failed check below clears it without returning, so every field is still checked and
		// all errors are collected in one pass.
		if (addIt = (req.getParameter(strings[127]) != null))
		{
			// get all entered parameters
			serverName = req.getParameter(strings[350]);
			// A server name must be non-empty, must not start with the reserved prefix and must be
			// a valid Java identifier. A duplicate name is reported only when the name itself is
			// well formed.
			if (serverName == null || serverName.length() == 0 || (serverName.startsWith(strings[1087])) || !IdentDocumentValidator.isJavaIdentifier(serverName))
			{
				errorMessages.add(strings[1075]);
				addIt = false;
			}
			else if (serverManager.getServerConfig(serverName) != null)
			{
				errorMessages.add(strings[1094] + serverName + strings[1073]);
				addIt = false;
			}
			driver = req.getParameter(strings[1081]);
			if (driver == null || driver.length() == 0)
			{
				errorMessages.add(strings[1096]);
				addIt = false;
			}
			url = req.getParameter(strings[119]);
			if (url == null || url.length() == 0)
			{
				errorMessages.add(strings[1098]);
				addIt = false;
			}
			userName = req.getParameter(strings[424]);
			password = req.getParameter(strings[403]);

			validationQuery = req.getParameter(strings[1088]);
			schemaName = req.getParameter(strings[1089]);
			maintainTimeout = Utils.getAsInteger(req.getParameter(strings[329]));
			minimumConnections = Utils.getAsInteger(req.getParameter(strings[348]));
			maximumConnections = Utils.getAsInteger(req.getParameter(strings[369]));
			String connTypeStr = req.getParameter(strings[297]);
			// Only the exact texts "0", "1" and "2" are accepted. A missing or any other value is
			// an error rather than falling back to the default of 0.
			if (String.valueOf(0).equals(connTypeStr))
			{
				connectionValidationType = 0;
			}
			else if (String.valueOf(1).equals(connTypeStr))
			{
				connectionValidationType = 1;
			}
			else if (String.valueOf(2).equals(connTypeStr))
			{
				connectionValidationType = 2;
			}
			else
			{
				errorMessages.add(strings[1084]);
				addIt = false;
			}
			catalog = req.getParameter(strings[331]);
			startupQuery = req.getParameter(strings[316]);
			// An empty startup query is stored as null, so a blank field means no startup query.
			if ("".equals(startupQuery)) startupQuery = null;
			// Checkboxes are sent only when ticked, so a missing parameter means false.
			enabled = req.getParameter(strings[296]) != null;
			deferConneciton = req.getParameter(strings[1086]) != null;
			if (addIt)
			{
				ServerConfig serverCfg = new ServerConfig(serverName, userName, password, driver, null, url, validationQuery, schemaName, maintainTimeout,
					minimumConnections, maximumConnections, connectionValidationType, catalog, startupQuery, enabled, deferConneciton, null);
				boolean configOk = true;
				// A connection test runs only for enabled configs. A disabled config goes straight
				// to validation and saving.
				if (serverCfg.isEnabled())
				{
					// test the connection
					try
					{
						serverManager.testServerConfigConnection(serverCfg, 0);
					}
					catch (Exception e)
					{
						configOk = false;
						errorMessages.add(strings[1079]);
						// The exception message is escaped before it is written into the page. A
						// null message appears as the text "null".
						errorMessages.add(strings[303] + (e.getMessage() != null ? Utils.escapeMarkup(e.getMessage()) : null) + strings[134]);
					}
				}
				// The && short-circuits, so nothing is saved when the connection test failed.
				if (configOk && validateAndSaveServerConfig(serverManager, serverCfg, null, false, errorMessages))
				{
					// On success errorMessages holds the two success lines. addIt stays true, so
					// they print without the error heading.
					errorMessages.add(strings[1095] + serverName + strings[1090]);
					errorMessages.add(strings[1091]);
				}
				else
				{
					// Clearing addIt keeps the submitted values in the form, so the user can
					// correct them and send again.
					addIt = false;
				}
				// after a successful add the form is shown empty again
				if (addIt)
				{
					schemaName = validationQuery = driver = url = password = userName = serverName = null;
					maintainTimeout = 30;
					minimumConnections = 10;
					maximumConnections = 100;
					connectionValidationType = 0;
					catalog = startupQuery = null;
					enabled = true;
				}
			}
		}

		out.println(strings[1077]);
		out.println(strings[1074]);
		out.println(strings[1092] + Utils.escapeMarkup(req.getServletPath() + req.getPathInfo()) + strings[175]);
		out.println(strings[333]);
		out.println(strings[356]);

		out.println(strings[1099] + (serverName != null ? strings[338] + Utils.escapeMarkup(serverName) + "\"" : "") + ">");
		out.println(strings[357] + serverProperties[1][2] + strings[301]);
		out.println(strings[1047] + (userName != null ? strings[338] + Utils.escapeMarkup(userName) + "\"" : "") + ">");
		out.println(strings[357] + serverProperties[2][2] + strings[301]);
		out.println(strings[1085] + (password != null ? strings[338] + Utils.escapeMarkup(password) + "\"" : "") + ">");
		out.println(strings[357] + serverProperties[3][2] + strings[301]);
		out.println(strings[1078] + (driver != null ? strings[338] + Utils.escapeMarkup(driver) + "\"" : "") + ">");
		out.println(strings[357] + serverProperties[4][2] + strings[301]);
		out.println(strings[1076] + (url != null ? strings[338] + Utils.escapeMarkup(url) + "\"" : "") + ">");
		out.println(strings[357] + serverProperties[5][2] + strings[301]);
		out.println(strings[1080] + getEscapeMarkupNonEmptyOrValue(validationQuery) + strings[175]);
		out.println(strings[357] + serverProperties[6][2] + strings[301]);
		out.println(strings[1082] + getEscapeMarkupNonEmptyOrValue(schemaName) + strings[175]);
		out.println(strings[357] + serverProperties[7][2] + strings[301]);
		out.println(strings[310] + String.valueOf(maintainTimeout) + strings[175]);
		out.println(strings[357] + serverProperties[8][2] + strings[301]);
		out.println(strings[339] + String.valueOf(minimumConnections) + strings[175]);
		out.println(strings[357] + serverProperties[9][2] + strings[301]);
		out.println(strings[363] + String.valueOf(maximumConnections) + strings[175]);
		out.println(strings[357] + serverProperties[10][2] + strings[301]);
		out.print(strings[290]);
		out.print(strings[30] + (connectionValidationType == 0 ? strings[27] : "") +
			">" + ServerConfig.getConnectionValidationTypeAsString(0) + strings[12]);
		out.print(strings[32] +
			(connectionValidationType == 1 ? strings[27] : "") + ">" +
			ServerConfig.getConnectionValidationTypeAsString(1) + strings[12]);
		out.print(strings[379] +
			(connectionValidationType == 2 ? strings[27] : "") + ">" +
			ServerConfig.getConnectionValidationTypeAsString(2) + strings[12]);
		out.println(strings[50]);

		out.println(strings[357] + serverProperties[11][2] + strings[301]);
		out.println(strings[335] + (catalog != null ? strings[338] + Utils.escapeMarkup(catalog) + "\"" : "") + ">");
		out.println(strings[357] + serverProperties[12][2] + strings[301]);
		out.print(strings[311]);
		out.print(strings[344]);
		ServerConfig[] serverConfigs = serverManager.getServerConfigs();
		// Every configured server is offered as an option.
		for (ServerConfig element : serverConfigs)
		{
			ServerConfig dbcc = element;
			out.print(strings[13] + dbcc.getServerName() + strings[175] + dbcc.getServerName() + strings[12]);
		}
		out.println(strings[50]);
		out.println(strings[357] + serverProperties[13][2] + strings[301]);
		out.println(strings[328] + (enabled ? strings[289] : "") + ">");
		out.println(strings[357] + serverProperties[14][2] + strings[301]);
		out.println(strings[1100] + (deferConneciton ? strings[289] : "") + ">");
		out.println(strings[357] + serverProperties[16][2] + strings[301]);

		out.println(strings[1097]);
		out.println(strings[31]);
		out.println(strings[8]);
		if (errorMessages.size() > 0)
		{
			// addIt tells success messages from errors here; the error heading is printed only for
			// a failed add.
			if (!addIt) out.println(strings[1083]);
			for (Iterator<String> it = errorMessages.iterator(); it.hasNext();)
			{
				out.println(it.next().toString() + strings[455]);
			}
		}
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * Returns only the user name from a Basic Authorization header, without checking the password.
	 * Decoding errors are logged and give null.
	 */
	public String getAuthenticationUser(HttpServletRequest req)
	{
		try
		{
			String content = req.getHeader(strings[582]);
			if (content == null) return null;

			// Skips a fixed six-character scheme prefix before the Base64 credentials. A shorter
			// header throws and ends in the catch below.
			String encodeString = content.substring(6);
			String decodedLogin = new String(Utils.decodeBASE64(encodeString));
			int delatorPosition = decodedLogin.indexOf(':');
			// A missing colon (-1) or one at position 0 (empty user name) both give null.
			if (delatorPosition <= 0) return null;

			return decodedLogin.substring(0, delatorPosition);
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}

		return null;
	}

	/**
	 * Writes uptime, version, JVM properties, memory figures and a full thread dump with CPU times
	 * and lock owners.
	 */
	private void writeSystemInfoPage(HttpServletRequest req, PrintWriter out)
	{

		long milliseconds = System.currentTimeMillis() - ApplicationServer.getInstance().getStartTime();

		// Splits uptime into parts, e.g. 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second.
		int seconds = (int)(milliseconds / 1000 % 60);
		int minutes = (int)(milliseconds / (1000 * 60) % 60);
		int hours = (int)(milliseconds / (1000 * 60 * 60) % 24);
		long days = (milliseconds / (1000 * 60 * 60 * 24));

		out.println(strings[54]);
		out.println(strings[36]);
		out.print(strings[3]);
		out.print(strings[731]);
		out.println(strings[46]);
		out.println(strings[4]);
		out.println(strings[25]);
		out.println(strings[15]);
		out.println(strings[708]);
		out.println(strings[746] + new Date() + "\n");
		out.println(strings[742] + ClientVersion.getVersion() + strings[737] + ClientVersion.getReleaseNumber());
		out.println(strings[730] + ApplicationServer.getInstance().getUsedRMIRegistryPort());
		out.println(strings[720]);
		out.println();
		out.println(strings[746] + new Date() + "\n");
		out.print(strings[739]);
		// Parts equal to zero are left out and the plural "s" is added unless a part is 1. An
		// uptime under one second prints nothing after the label.
		if (days > 0) out.print(" " + String.valueOf(days) + strings[741] + (days == 1 ? "" : "s"));
		if (hours > 0) out.print(" " + String.valueOf(hours) + strings[729] + (hours == 1 ? "" : "s"));
		if (minutes > 0) out.print(" " + String.valueOf(minutes) + strings[745] + (minutes == 1 ? "" : "s"));
		if (seconds > 0) out.print(" " + String.valueOf(seconds) + strings[726] + (seconds == 1 ? "" : "s"));
		out.println();
		if (getSystemProperty(strings[727]) != null) out.println(strings[736] + getSystemProperty(strings[727]));
		out.println(
			strings[707] + getSystemProperty(strings[732]) + strings[719] + getSystemProperty(strings[747]) + strings[718] + getSystemProperty(strings[712]) +
				strings[722] + getSystemProperty(strings[734]));
		out.println(
			strings[744] + getSystemProperty(strings[711]) + strings[714] + getSystemProperty(strings[716]) + strings[717] + getSystemProperty(strings[735]));

		// The Runtime figures are a fallback; they are replaced by the MemoryMXBean heap figures
		// when that bean can be read.
		long maxMemory = runtime.maxMemory();
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		long usedMemory = totalMemory - freeMemory;

		// -1 marks a figure that could not be read. Java integer division prints it as 0 after
		// /1024, and so does a heap maximum that the JVM reports as undefined (-1).
		long heapTotalMemory = -1L;
		long heapUsedMemory = -1L;
		long heapMaxMemory = -1L;
		long nonHeapTotalMemory = -1L;
		long nonHeapUsedMemory = -1L;
		long nonHeapMaxMemory = -1L;
		try
		{
			MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();

			MemoryUsage mu = mbean.getHeapMemoryUsage();
			heapTotalMemory = mu.getCommitted();
			heapUsedMemory = mu.getUsed();
			heapMaxMemory = mu.getMax();
			totalMemory = heapTotalMemory;
			usedMemory = heapUsedMemory;
			maxMemory = heapMaxMemory;

			mu = mbean.getNonHeapMemoryUsage();
			nonHeapTotalMemory = mu.getCommitted();
			nonHeapUsedMemory = mu.getUsed();
			nonHeapMaxMemory = mu.getMax();
		}
		catch (Exception e)
		{
			Debug.error(strings[743], e);
		}

		out.println(
			strings[733] + String.valueOf(totalMemory / 1024) + strings[709] + String.valueOf(usedMemory / 1024) + strings[715] +
				String.valueOf(maxMemory / 1024) + "K");
		out.println(
			strings[725] + String.valueOf(nonHeapTotalMemory / 1024) + strings[709] + String.valueOf(nonHeapUsedMemory / 1024) +
				strings[715] + String.valueOf(nonHeapMaxMemory / 1024) + "K");
		out.println();

		ThreadMXBean tBean = ManagementFactory.getThreadMXBean();
		for (long threadId : tBean.getAllThreadIds())
		{
			// Integer.MAX_VALUE requests the full stack depth of each thread.
			ThreadInfo tInfo = tBean.getThreadInfo(threadId, Integer.MAX_VALUE);
			out.print(strings[724] + tInfo.getThreadName());
			out.print(strings[710] + tInfo.getThreadState());
			if (tBean.isThreadCpuTimeSupported())
			{
				// CPU and user times are reported in nanoseconds; dividing by 1000000.0 gives
				// milliseconds with a fraction.
				out.print(strings[740] + (tBean.getThreadCpuTime(threadId) / 1000000.0) + strings[485]);
				out.print(strings[713] + (tBean.getThreadUserTime(threadId) / 1000000.0) + strings[485]);
			}
			// A lock owner id of -1 means the thread is not blocked on a lock held by another
			// thread.
			if (tInfo.getLockOwnerId() != -1)
			{
				out.print(strings[728] + tInfo.getLockOwnerName() + strings[721] + tInfo.getLockName());
			}
			out.println();

			// Each stack frame gets an indent text in front of it.
			for (StackTraceElement line : tInfo.getStackTrace())
			{
				out.print(strings[723]);
				out.println(line);
			}
			out.println();
		}
		out.println(strings[738]);
		out.println(strings[35]);
		out.println(strings[25]);
		out.println(strings[45]);
		out.println(strings[31]);
	}

	/**
	 * Turns a startup setting on or off, saves it, tells cluster peers and then redraws the
	 * release list.
	 */
	private void updateStartupSetting(HttpServletRequest req, PrintWriter out, String propertyName)
	{
		Settings settings = ApplicationServer.getInstance().getSettings();

		// The setting is stored when the parameter is absent and removed when it is present.
		boolean set = req.getParameter(strings[283]) == null;
		if (set) settings.setProperty(strings[282] + propertyName, strings[11]);
		else settings.remove(strings[282] + propertyName);
		// A failed save is only logged. The cluster is still notified and the page is still
		// written.
		try
		{
			settings.save();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		if (ApplicationServer.getInstance().isRunningInCluster())
		{
			// Peers receive this node's id along with the property name and new state.
			clusterCacheNotifier.notifyStartupSettingChanged(ApplicationServer.getInstance().getClientHost().getServerInfo().getServerId(), propertyName, set);
		}

		// The release list shows the new state, since it reads the same settings keys.
		writeReleaseList(out);
	}

	/**
	 * Same flow as updateStartupSetting, but it reads a different request parameter and writes
	 * under a different property prefix.
	 */
	private void updateOptionalSetting(HttpServletRequest req, PrintWriter out, String propertyName)
	{
		Settings settings = ApplicationServer.getInstance().getSettings();

		boolean set = req.getParameter(strings[1072]) == null;
		if (set) settings.setProperty(strings[472] + propertyName, strings[11]);
		else settings.remove(strings[472] + propertyName);
		try
		{
			settings.save();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
		if (ApplicationServer.getInstance().isRunningInCluster())
		{
			clusterCacheNotifier.notifyOptionalSettingChanged(ApplicationServer.getInstance().getClientHost().getServerInfo().getServerId(), propertyName, set);
		}

		// The release list shows the new state, since it reads the strings[472] keys.
		writeReleaseList(out);
	}

	/**
	 * Entry point for every request. It authenticates, routes by path info, writes the common
	 * frame, runs one page handler and then acts on the shutdown parameters. All errors are
	 * logged, and the writer is closed in finally.
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PrintWriter writer = null;
		try
		{
			IUserManager userManager = ApplicationServer.getInstance().getUserManager();
			String header = request.getHeader(strings[582]);
			// Authentication is required only when the user manager reports administrators.
			// Otherwise every page is open.
			if (((IUserManagerInternal)userManager).checkIfAdministratorsAreAvailable(ApplicationServer.getInstance().getClientId()))
			{
				boolean isAdmin = false;
				if (header != null)
				{
					// basic authentication: base64 encoded "user:password" after the scheme
					String encoded = header.substring(6);
					String credentials = new String(Utils.decodeBASE64(encoded));
					int colon = credentials.indexOf(':');
					// Credentials without a colon, or with an empty name, leave isAdmin false.
					if (colon > 0)
					{
						String username = credentials.substring(0, colon);
						String password = credentials.substring(colon + 1);
						try
						{
							String userUid = userManager.checkPasswordForUserName(ApplicationServer.getInstance().getClientId(), username, password);
							if (userUid != null)
							{
								// A valid password is not enough: the user must also be an
								// administrator.
								isAdmin = ((IUserManagerInternal)userManager).checkIfUserIsAdministrator(ApplicationServer.getInstance().getClientId(), userUid);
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
					// A 401 with the authenticate header asks the browser for credentials again.
					response.setHeader(strings[820], strings[908]);
					response.sendError(401);
					return;
				}
			}

			String pathInfo = request.getPathInfo();
			if (pathInfo == null)
			{
				// Without path info the request is redirected to the same URI plus "/", so
				// relative links resolve.
				response.sendRedirect(request.getRequestURI() + "/");
				return;
			}

			// select the page code, and for prefixed paths the argument after the prefix
			int page;
			String argument = null;
			// Exact paths are tested with equals and argument paths with startsWith, in this
			// order, and the first match wins. A longer prefix listed after a shorter matching one
			// is never reached.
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
				// strings[308] is the same prefix writeServerConfig puts in its first action link,
				// so that link leads to page 31.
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
				// strings[360] is the prefix of writeServerConfig's second action link, so that
				// link leads to page 48, the delete page.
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
				// Unknown paths get a 404 before anything is written.
				response.sendError(404);
				return;
			}

			// The frame below is written for every page before the handler adds its own content.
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
			// The menu links differ by cluster mode and by two settings flags.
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
			// The settings flags default to strings[48] when unset.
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
				// Each switch saves settings right after changing the mode. Several can apply in
				// one request, in this order.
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
				// Page 0 writes both the status page and the general config page.
				case 0 :
					writeStatusPage(request, writer);
					writeConfigPage(request, writer);
					break;
				case 1 :
					writeServerConfigPage(request, writer, argument);
					break;
				case 2 :
					writeServerListPage(request, writer);
					break;
				case 3 :
				// Several codes share a handler, which receives the code to pick its scope.
				case 54 :
					writeClientListPage(request, writer, page);
					break;
				case 4 :
				case 5 :
				case 6 :
				case 51 :
					sendAlert(request, writer, page, argument);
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
					processLockRelease(request, writer, page, argument);
					break;
				case 15 :
					printTransactions(writer);
					break;
				case 16 :
				case 17 :
				case 18 :
				case 19 :
				case 20 :
				case 21 :
				case 22 :
				case 23 :
					writeEndTransactionsPage(request, writer, page, argument);
					break;
				case 24 :
					printSolutionList(writer);
					break;
				case 25 :
					handleSolutionAction(request, writer, argument, false);
					break;
				case 26 :
					importPage(request, writer);
					break;
				case 27 :
					releaseSolution(request, writer, argument);
					break;
				case 28 :
					writeSettingsPage(request, writer);
					break;
				case 29 :
					flushClientCaches(request, writer);
					break;
				case 30 :
					writeSystemInfoPage(request, writer);
					break;
				case 31 :
					writeSequenceSyncPage(request, writer, argument, false);
					break;
				case 32 :
					writeAddUserPage(request, writer);
					break;
				case 33 :
					writeDeleteUser(request, writer, argument);
					break;
				case 34 :
					writeUserDetails(request, writer, argument);
					break;
				case 35 :
					writePluginSettingsPage(request, writer);
					break;
				case 36 :
					printClientInfo(writer, argument);
					break;
				case 37 :
					writeNetworkConfigPage(request, writer);
					break;
				case 38 :
					writeDebugToggle(request, writer);
					break;
				case 39 :
					writePerformanceReport(request, writer);
					break;
				case 40 :
					writeAddServerPage(request, writer);
					break;
				case 41 :
					writeClearPerformance(request, writer);
					break;
				case 42 :
					writeBatchStatus(request, writer);
					break;
				case 43 :
					writeSequenceSyncPage(request, writer, null, true);
					break;
				case 44 :
					handleSolutionAction(request, writer, null, true);
					break;
				case 46 :
					handleReleaseUpdate(request, writer, argument);
					break;
				case 47 :
					processAllSolutionsRequest(request, writer, argument);
					break;
				case 48 :
					writeDeleteServerPage(request, writer, argument);
					break;
				case 49 :
					processSolutionRequest(request, writer, argument);
					break;
				case 50 :
					writeClusterStatus(request, writer);
					break;
				case 53 :
					writeUploadPage(request, writer);
					break;
				case 55 :
					writeLoggingPage(request, writer);
					break;
				case 56 :
					writeServerConfig(request, writer, argument);
					break;
				case 57 :
					updateStartupSetting(request, writer, argument);
					break;
				case 58 :
					writeClientsPage(request, writer);
					break;
				case 59 :
					updateOptionalSetting(request, writer, argument);
					break;
				case 60 :
					writeRootObjectStatuses(writer);
					break;
				case 61 :
					writeRepositoryStatus(writer, argument);
					break;
				case 62 :
					writeReleaseList(writer);
					break;
				// Every code assigned above has a case, so the default is not reached.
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
					// The writer is flushed and closed first, so the finished page reaches the
					// browser before the server shuts down.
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
			// Closing again after the shutdown branch has already closed the writer has no effect
			// for a PrintWriter.
			if (writer != null)
			{
				writer.flush();
				writer.close();
			}
		}
	}

	private static XmlTraceHandler[] traceHandlers;

	public static XmlTraceHandler[] getTraceHandlers()
	{
		return traceHandlers;
	}

	public static void setTraceHandlers(XmlTraceHandler[] traceHandlers)
	{
		ConfigServlet.traceHandlers = traceHandlers;
	}

	// a hidden (empty) key is read as absent
	private static String getSystemProperty(String key)
	{
		return key.length() == 0 ? null : System.getProperty(key);
	}

	// "id (user@host)" of a connected client, or the id alone when it is gone
	private String getClientDescription(String clientId)
	{
		ClientProxy client = ApplicationServer.getInstance().getClientHost().getClient(clientId);
		if (client == null || client.getClientInfo() == null) return escapeHtml(clientId);
		ClientInfo info = client.getClientInfo();
		// The whole description is escaped once, e.g. id 7 with user a<b gives "7 (a&lt;b@host)".
		return escapeHtml(clientId + " (" + info.getUserName() + "@" + info.getHostName() + ")");
	}

	// the escaped value, or a non-breaking space for an empty one so a table cell keeps its height
	private static String getEscapeMarkupNonEmptyOrValue(String value)
	{
		return value == null || value.length() == 0 ? "&nbsp;" : Utils.escapeMarkup(value);
	}

	private static String formatAddress(String hostName, String hostAddress, int status)
	{
		// Example: host name h with address a and status 2 gives "h (a) [2]". A null host name, or
		// one equal to the address, shows the address only.
		String address = hostName == null || hostName.equals(hostAddress) ? hostAddress : hostName + " (" + hostAddress + ")";
		return escapeHtml(address) + (status == 0 ? "" : " [" + status + "]");
	}

	public static String getApplicationTypeAsString(int type)
	{
		// Types 1, 2 and 4 to 7 have their own text. 3 and any other value share the default.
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
