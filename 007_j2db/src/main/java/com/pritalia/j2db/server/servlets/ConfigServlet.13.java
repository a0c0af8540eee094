package com.pritalia.j2db.server.servlets;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.dataprocessing.ServerInfo;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ClusterCacheNotifier;
import com.pritalia.j2db.server.monitor.StatusMonitor;
import com.pritalia.j2db.server.shared.ApplicationServerSingleton;
import com.pritalia.j2db.server.shared.PerformanceTiming;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.log4j.Level;

@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	private final Set<String> activeNames = Collections.synchronizedSet(new HashSet<String>());

	private volatile Level logLevel = null;

	@TerracottaRoot
	private final ClusterCacheNotifier clusterNotifier = new ClusterCacheNotifier();

	public static int mode;

	private static final String[] strings;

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
							toFile = new File(ApplicationServer.getInstance().getBeanManager().getBeanDir(), fileName);
						}
						else if (strings[119].equals(target))
						{
							toFile = new File(ApplicationServer.getInstance().getServerManager().getDriverDir(), fileName);
						}
						else if (strings[136].equals(target))
						{
							toFile = new File(ApplicationServer.getInstance().getLafManager().getLafDir(), fileName);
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

	private void writeClearPerformance(HttpServletRequest req, PrintWriter out)
	{
		ApplicationServerSingleton.get().getServerStatus().clearPerformanceData();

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

		Map clientTimingMap = ApplicationServer.getInstance().getDataServer().getClientPerformanceTimings();
		if (clientTimingMap.size() > 0)
		{
			out.println(strings[71]);
			out.println(strings[67]);
			for (Iterator it = clientTimingMap.keySet().iterator(); it.hasNext();)
			{
				String version = (String)it.next();
				PerformanceTiming[] ptArray = (PerformanceTiming[])clientTimingMap.get(version);
				if (ptArray == null) continue;
				for (PerformanceTiming performanceTiming : ptArray)
				{
					PerformanceTiming pt = performanceTiming;
					out.println(strings[72] + version + strings[65] + Utils.formatTime(pt.getRunningTimeMS(), strings[74]) + strings[70] +
						pt.getTypeString() + strings[70] + pt.getAction() + strings[66]);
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

		String[] servers = ApplicationServer.getInstance().getDataServer().getPerformanceServerNames();
		for (String server : servers)
		{
			out.println(strings[77] + server + strings[69]);
			out.println(strings[76]);
			out.println(strings[71]);
			out.println(strings[68]);
			PerformanceTiming[] timings = ApplicationServer.getInstance().getDataServer().getPerformanceTimings(server);
			for (PerformanceTiming timing : timings)
			{
				PerformanceTiming pt = timing;
				out.println(strings[72] + Utils.formatTime(pt.getTotalTimeMS(), strings[74]) + strings[65] + pt.getCount() + strings[65] +
					Utils.formatTime(pt.getAverageTimeMS(), strings[74]) + strings[70] + pt.getTypeString() + strings[70] + pt.getAction() +
					strings[66]);
			}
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

	private void writeClusterStatus(HttpServletRequest req, PrintWriter out)
	{
		StatusMonitor s = ApplicationServer.getInstance().getClusterStatusMonitor();
		ServerInfo[] clients = null;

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
			ServerInfo localClient = ApplicationServer.getInstance().getClientHost().getLocalServerInfo();
			out.println(renderClientInfo(localClient, true));

			// the local node is shown first, the other nodes follow
			for (ServerInfo clientInfo : clients)
			{
				if (clientInfo != localClient)
				{
					out.println(renderClientInfo(clientInfo, false));
				}
			}
		}
	}

	private String renderClientInfo(ServerInfo clientInfo, boolean local)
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

	private String renderClientDetails(ServerInfo clientInfo, boolean verbose)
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

		for (String[] address : clientInfo.getAddresses())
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

		if (!intialAddress)
		{
			serverInfo.append(strings[1008]);
		}

		return serverInfo.toString();
	}
}
