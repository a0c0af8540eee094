package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Pair;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The settings of a web start client, from the server's: the host it reached the server on and the port of the server's RMI registry
 * (the keys the client reads, "host" and "port"), with the settings of the server's client socket factory, as a properties file.
 */
public class WebStartClientPropertiesServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		if (!ApplicationServerRegistry.exists())
		{
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}
		ApplicationServer server = (ApplicationServer)ApplicationServerRegistry.get();
		Properties properties = new Properties();
		Pair<String, String>[] socketFactorySettings = server.getClientRmiSocketFactorySettings();
		if (socketFactorySettings != null)
		{
			for (Pair<String, String> setting : socketFactorySettings)
			{
				if (setting.getLeft() != null && setting.getRight() != null) properties.setProperty(setting.getLeft(), setting.getRight());
			}
		}
		properties.setProperty("host", request.getServerName()); //$NON-NLS-1$
		properties.setProperty("port", String.valueOf(server.getUsedRMIRegistryPort())); //$NON-NLS-1$
		response.setContentType("text/plain"); //$NON-NLS-1$
		response.setCharacterEncoding("ISO-8859-1"); //$NON-NLS-1$
		properties.store(response.getOutputStream(), null);
	}
}
