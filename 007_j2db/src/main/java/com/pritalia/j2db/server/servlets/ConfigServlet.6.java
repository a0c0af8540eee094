package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.dataprocessing.ClientManager;
import com.pritalia.j2db.persistence.ITeamRepository;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ClusterCacheNotifier;
import com.pritalia.j2db.server.main.WebServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	// page texts, filled in the static initializer
	private static final String[] strings;

	public static int mode;

	// stores the runtime info
	private final Runtime runtime = Runtime.getRuntime();

	private final Set<String> activeNames = Collections.synchronizedSet(new HashSet<String>());

	@TerracottaRoot
	private final ClusterCacheNotifier clusterNotifier = new ClusterCacheNotifier();

	public static final String[][] generalProperties;

	private void writeStatusPage(HttpServletRequest request, PrintWriter out)
	{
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

		out.println(strings[1189] + ApplicationServer.getInstance().getClientHost().getConnectionInfo().getAddress());
		if (System.getProperty(strings[727]) != null)
		{
			out.println(strings[1185] + System.getProperty(strings[727]));
		}
		out.print(strings[455]);
		if (!Boolean.parseBoolean(Settings.getInstance().getProperty(strings[90], String.valueOf(true))))
		{
			out.println(strings[1182] + request.getServletPath() + strings[1176]);
		}
		out.println(strings[1194]);
		String authenticationUser = getAuthenticationUser(request);
		if (authenticationUser == null)
		{
			out.println(strings[1201] + request.getServletPath() + strings[1169]);
		}
		else
		{
			out.println(strings[1172] + authenticationUser);
		}

		// write out the general server information
		out.println(strings[1203] + System.getProperty(strings[732]) + strings[1179] + System.getProperty(strings[747]) + strings[1197] +
			System.getProperty(strings[712]) + strings[1174] + System.getProperty(strings[734]));
		out.println(strings[1187] + System.getProperty(strings[711]) + strings[1175] + System.getProperty(strings[716]) + strings[1184] +
			System.getProperty(strings[735]));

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
		out.println(strings[1178] + String.valueOf(totalMemory / 1024L) + strings[709] + String.valueOf(usedMemory / 1024L) + strings[715] +
			String.valueOf(maxMemory / 1024L) + strings[1171]);
		out.println(strings[725] + String.valueOf(nonHeapCommitted / 1024L) + strings[709] + String.valueOf(nonHeapUsed / 1024L) + strings[715] +
			String.valueOf(nonHeapMax / 1024L) + strings[1171]);

		out.println(strings[1190]);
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

	private void applyProperties(Settings settings, String allvalues)
	{
		Properties props = new Properties();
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
				String key = element[0];

				if (key == null) continue;
				String value = request.getParameter(key);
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
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			if (key.toLowerCase().startsWith(strings[202]))
			{
				String value = settings.getProperty(key);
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
		out.println(strings[1219] + Utils.escapeMarkup(firstValues).toString() + strings[738]);
		out.print(strings[1209]);
		out.println(strings[184]);
		out.println(strings[1210]);
		out.println(strings[1211] + Utils.escapeMarkup(secondValues).toString() + strings[738]);
		out.print(strings[1216]);
		out.println(strings[184]);
		out.println(strings[1217]);
		out.println(strings[1214] + Utils.escapeMarkup(thirdValues).toString() + strings[738]);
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

	private void writeGeneralProperties(String[][] props, PrintWriter out, Settings preSetValues)
	{
		for (int i = 0; i < props.length; i++)
		{
			String key = props[i][0];
			if (key == null)
			{
				// separator with a name
				String def = props[i][1];
				out.println(strings[758] + (i != 0 ? strings[455] : "") + strings[634] + def + strings[523]);
				continue;
			}
			String value = preSetValues.getProperty(key, props[i][1]);
			out.println(strings[748] + key + strings[751]);
			if (props[i][1] != null && props[i][1].startsWith("="))
			{
				// a list of options separated by |, an option starting with + is the default
				out.print(strings[754] + key + strings[175]);
				String options = props[i][1].substring(1);// remove the =
				int index = options.indexOf("|");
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
						if (value == null || props[i][1].equals(value))
						{
							selected = true;
						}
					}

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
				String type = props[i].length > 3 ? props[i][3] : strings[756];
				out.print(strings[752] + key + strings[757]);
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
			out.println(strings[749] + props[i][2] + strings[286]);
		}
	}

}
