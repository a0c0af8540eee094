package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.dataprocessing.ClientDataCoordinator;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.main.ClusterCacheNotifier;
import com.pritalia.j2db.server.main.ServerLicenses;
import com.pritalia.j2db.server.shared.TransactionInfo;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Level;

@TerracottaInstrumentedClass
public class ConfigServlet extends HttpServlet
{
	private volatile Level logLevel = null;
	@TerracottaRoot
	private final ClusterCacheNotifier clusterNotifier = new ClusterCacheNotifier();

	public static int mode;

	private static final String[] strings;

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
			ClientDataCoordinator dataServer = ApplicationServer.getInstance().getDataServer();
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
						dataServer.endTransactions(ApplicationServer.getInstance().getClientId(), new String[] { value }, rollback);
						out.println(strings[686] + action + strings[696] + Utils.escapeMarkup(value) + strings[684]); //$NON-NLS-1$
					}
					catch (Exception e)
					{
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

	private void writeSettingsPage(HttpServletRequest req, PrintWriter out)
	{
		Settings settings = ApplicationServer.getInstance().getSettings();

		int validateRow = -1;
		String exception = null;

		if (req.getParameter(strings[796]) != null) //$NON-NLS-1$
		{
			int register_x = Utils.getAsInteger(req.getParameter(strings[781])); //$NON-NLS-1$
			String name = req.getParameter(strings[774]); //$NON-NLS-1$
			String company = req.getParameter(strings[779]); //$NON-NLS-1$
			String solution = req.getParameter(strings[807]); //$NON-NLS-1$
			String clientid = req.getParameter(strings[804]); //$NON-NLS-1$
			validateRow = register_x;

			int nl = Utils.getAsInteger(settings.getProperty(strings[775])); //$NON-NLS-1$
			if ((name != null && name.length() != 0) || (company != null && company.length() != 0) || (solution != null && solution.length() != 0))
			{
				if (nl == register_x)
				{
					settings.put(strings[775], String.valueOf(nl + 1)); //$NON-NLS-1$
				}
				settings.put(strings[785] + register_x + "." + strings[761], name); //$NON-NLS-1$ //$NON-NLS-2$
				settings.put(strings[785] + register_x + "." + strings[800], company); //$NON-NLS-1$ //$NON-NLS-2$
				settings.put(strings[785] + register_x + "." + strings[783], solution); //$NON-NLS-1$ //$NON-NLS-2$
				settings.put(strings[785] + register_x + "." + strings[768], clientid); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (ApplicationServer.getInstance().isServerStartup())
			{
				ServerLicenses.initAsServer(settings);
			}
			else
			{
				ServerLicenses.initAsDeveloper(settings);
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
					remove_x++;
				}
				settings.remove(strings[785] + (nl - 1) + "." + strings[761]); //$NON-NLS-1$ //$NON-NLS-2$
				settings.remove(strings[785] + (nl - 1) + "." + strings[800]); //$NON-NLS-1$ //$NON-NLS-2$
				settings.remove(strings[785] + (nl - 1) + "." + strings[783]); //$NON-NLS-1$ //$NON-NLS-2$
				settings.remove(strings[785] + (nl - 1) + "." + strings[768]); //$NON-NLS-1$ //$NON-NLS-2$
				if (ApplicationServer.getInstance().isServerStartup())
				{
					ServerLicenses.initAsServer(settings);
				}
				else
				{
					ServerLicenses.initAsDeveloper(settings);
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
		out.println(strings[78] + ServerLicenses.getServerRegisterHTMLText()); //$NON-NLS-1$

		Iterator<Map.Entry<String, Integer>> it = ServerLicenses.getEatenLicenses().entrySet().iterator();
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

		int nl = Utils.getAsInteger(settings.getProperty(strings[775])) + 1; //$NON-NLS-1$
		for (int i = 0; i < nl; i++)
		{
			String name = settings.getProperty(strings[785] + i + "." + strings[761]); //$NON-NLS-1$ //$NON-NLS-2$
			String company = settings.getProperty(strings[785] + i + "." + strings[800]); //$NON-NLS-1$ //$NON-NLS-2$
			String solution = settings.getProperty(strings[785] + i + "." + strings[783]); //$NON-NLS-1$ //$NON-NLS-2$

			int valid;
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
			if (i + 1 < nl)
			{
				if (ServerLicenses.getValidLicenses().contains(new Integer(i)))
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
						link.append(solution != null ? URLEncoder.encode(solution) : null);
						link.append(strings[799]);
						link.append(company != null ? URLEncoder.encode(company) : null);
						link.append(strings[769]);
						link.append(URLEncoder.encode(name));
						link.append(strings[810]);
						link.append(ClientVersion.getReleaseNumber());
						link.append(strings[797]);
						link.append(InetAddress.getLocalHost().getHostAddress());
						link.append(strings[794]);
						link.append(URLEncoder.encode(InetAddress.getLocalHost().getHostName()));
						URL url = new URL(link.toString());
						BufferedReader br = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));
						String estimatedcount = br.readLine().trim();
						br.close();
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

			if (nl > 1 && i + 1 < nl)
			{
				out.println(strings[780]); //$NON-NLS-1$
			}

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
}
