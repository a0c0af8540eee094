package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerConfig;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ClusterCacheNotifier;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;
import com.pritalia.j2db.util.docvalidator.IdentDocumentValidator;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Level;

@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	public static final String[][] serverProperties;
	private final Runtime r = Runtime.getRuntime();

	private final Set<String> activeNames = Collections.synchronizedSet(new HashSet<String>());

	private volatile Level logLevel = null;
	@TerracottaRoot
	private final ClusterCacheNotifier clusterCacheNotifier = new ClusterCacheNotifier();
	public static int mode;
	private static final String[] strings;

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
		if (System.getProperty(strings[727]) != null) out.println(strings[736] + System.getProperty(strings[727]));
		out.println(
			strings[707] + System.getProperty(strings[732]) + strings[719] + System.getProperty(strings[747]) + strings[718] + System.getProperty(strings[712]) +
				strings[722] + System.getProperty(strings[734]));
		out.println(
			strings[744] + System.getProperty(strings[711]) + strings[714] + System.getProperty(strings[716]) + strings[717] + System.getProperty(strings[735]));

		// The Runtime figures are a fallback; they are replaced by the MemoryMXBean heap figures
		// when that bean can be read.
		long maxMemory = r.maxMemory();
		long totalMemory = r.totalMemory();
		long freeMemory = r.freeMemory();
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
			clusterCacheNotifier.notifyStartupSettingChanged(ApplicationServer.getInstance().getClientHost().getClusterNode().getId(), propertyName, set);
		}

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
			clusterCacheNotifier.notifyOptionalSettingChanged(ApplicationServer.getInstance().getClientHost().getClusterNode().getId(), propertyName, set);
		}

		writeReleaseList(out);
	}
}
