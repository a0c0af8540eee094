package com.pritalia.j2db.server.servlets;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.RootObjectMetaData;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.plugins.IServerPlugin;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ClusterCacheNotifier;
import com.pritalia.j2db.server.repository.PritaliaRepositoryDb;
import com.pritalia.j2db.util.SecuritySupport;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Applications servlet for server/client configuration.
 */
@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{

	public static final String[][] networkProperties;

	public static final String[][] clusteredNetworkProperties;

	private static final String[] strings;

	private final Set<String> activeNames = Collections.synchronizedSet(new HashSet<String>());

	@TerracottaRoot
	private final ClusterCacheNotifier clusterNotifier = new ClusterCacheNotifier();

	// control flow switch, 0 in normal operation
	public static int flowState;

	private void writePluginSettingsPage(HttpServletRequest req, PrintWriter out)
	{
		//message if any
		String message = null;
		boolean ok = false;
		Settings settings = Settings.getInstance();

		List plugins = ApplicationServer.getInstance().getPluginManager().getServerPlugins();
		if (plugins == null)
		{
			plugins = new ArrayList();
		}
		if (req.getParameter(strings[127]) != null)
		{
			for (Iterator i = plugins.iterator(); i.hasNext();)
			{
				IServerPlugin plugin = (IServerPlugin)i.next();
				Map props = plugin.getRequiredPropertyNames();
				if (props != null)
				{
					for (Iterator it = props.keySet().iterator(); it.hasNext();)
					{
						String key = (String)it.next();
						if (key != null)
						{
							String value = req.getParameter(key);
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
			Map props = plugin.getRequiredPropertyNames();
			if (props != null && props.size() > 0)
			{
				//plugin has required properties to configure
				String pluginName = null;
				Properties pluginProps = plugin.getProperties();
				if (pluginProps != null)
				{
					pluginName = pluginProps.getProperty(strings[636]);
				}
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
					value = Utils.stringReplace(value, "'", strings[633]);
					value = Utils.stringReplace(value, "\"", strings[633]);
					value = Utils.stringReplace(value, "\n", strings[630]);
					out.println(strings[632] + key + strings[624] + key + strings[622] + (strValue != null ? strings[338] + Utils.escapeMarkup(strValue) + "\"" : "") + strings[626] + value + strings[286]);
				}
			}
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
				if (key.startsWith(strings[1242]))
				{
					String name = key.substring(strings[1242].length());
					this.removeListProperty(settings, name);
					String values = req.getParameter(key);
					if (values != null && !values.trim().equals("")) //$NON-NLS-1$
					{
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
			StringTokenizer strTokens = new StringTokenizer(list, ","); //$NON-NLS-1$
			while (strTokens.hasMoreTokens())
			{
				String name = strTokens.nextToken();
				out.println(strings[1234]);
				out.println(name);
				out.println(strings[1237]);
				out.println(name);
				out.println(strings[1229]);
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
			PritaliaRepositoryDb repository = (PritaliaRepositoryDb)ApplicationServer.getInstance().getTeamRepository();
			Solution likeRootObject = (Solution)repository.getActiveRootObject(solutionName, 43);
			RootObjectMetaData oldMeta = repository.getRootObjectMetaData(likeRootObject.getSolutionID());
			if (oldMeta.getLatestRelease() != oldMeta.getActiveRelease())
			{
				out.println(strings[92]);
				return;
			}
			repository.createNewRelease(likeRootObject.getSolutionID(), oldMeta.getLatestRelease());
			repository.flushRootObject(likeRootObject.getSolutionID());
			if (ApplicationServer.getInstance().isRunningInCluster())
			{
				clusterNotifier.notifySolutionFlushed(ApplicationServer.getInstance().getClientHost().getClusterHandler().getHostId(), likeRootObject.getSolutionID());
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
			PritaliaRepositoryDb repository = (PritaliaRepositoryDb)ApplicationServer.getInstance().getTeamRepository();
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

		PritaliaRepositoryDb repository = (PritaliaRepositoryDb)ApplicationServer.getInstance().getTeamRepository();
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
			sb.append(",");
			int counter = 0;
			for (StringTokenizer strTokens = new StringTokenizer(values, strings[153]); strTokens.hasMoreTokens();)
			{
				String nextToken = strTokens.nextToken();
				settings.setProperty(strings[154] + name + "." + (counter++), nextToken.trim()); //$NON-NLS-1$
			}
			settings.setProperty(strings[154] + name, Integer.toString(counter));
		}
	}

	private void writeNetworkConfigPage(HttpServletRequest req, PrintWriter out)
	{
		//message if any
		String message = null;
		boolean ok = false;
		Settings settings = Settings.getInstance();

		String[][] props = ConfigServlet.networkProperties;
		if (ApplicationServer.getInstance().isRunningInCluster())
		{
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
		if (Boolean.valueOf(settings.getProperty(strings[646], strings[11])).booleanValue())
		{
			try
			{
				SecuritySupport.getSSLServerSocketFactory(settings);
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
}
