package com.pritalia.j2db.server.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.tomcat.starter.TomcatStartStop;
import org.junit.Test;

/**
 * The admin servlet (007 ConfigServlet) on the server's own web container: webapps/config of the server directory.
 */
public class ConfigServletPagesTest
{
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	@Test
	public void adminPagesAnswerOnTheServersWebContainer() throws Exception
	{
		boolean started = !ApplicationServerRegistry.exists();
		if (started)
		{
			// the start of ApplicationServerStartTest, with the repository server on PostgreSQL
			Settings settings = Settings.getInstance();
			settings.loadFromFile(new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME));
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			ApplicationServerStarter starter = new ApplicationServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());
			starter.setAppServerStartup(true);
			starter.init();
			((ServerManager)ApplicationServerRegistry.getService(IServerManagerInternal.class)).createNewServer("", "postgres", "", URL,
				"org.postgresql.Driver", null, null, true, true, null);
			try
			{
				starter.start();
			}
			catch (RuntimeException stopped)
			{
				// stops at the web server's port, a hidden string (README)
			}
		}
		ServerManager serverManager = (ServerManager)ApplicationServerRegistry.getService(IServerManagerInternal.class);
		// a database server of its own (an alias of the repository server would be listed under the repository's name)
		serverManager.createNewServer("p007_cfg", "root", "", "jdbc:mariadb://127.0.0.1:3306/test", "org.mariadb.jdbc.Driver", null, null, true, true, null);
		File work = new File("work");
		boolean hadWork = work.exists();
		// the server's container glue on the server directory (the working directory): it deploys webapps/config with the servlet.
		// The start's own web server job reads that directory under a hidden (empty) settings key, which other hidden keys overwrite.
		TomcatStartStop.startTomcat(new File("").getAbsolutePath());
		try
		{
			String root = get("/config/", 20000);
			// every other path reaches the database server page: the page paths are hidden (empty) strings
			String servers = get("/config/anything", 0);
			assertTrue(servers, servers.contains("p007_cfg"));
			// the status page's host line
			assertTrue(root, root.contains(ApplicationServer.getInstance().getClientHost().getServerInfo().getHostAddress()));
		}
		finally
		{
			TomcatStartStop.stopTomcat();
			if (!hadWork) delete(work);
			serverManager.deleteServer("p007_cfg");
			if (started) ApplicationServerRegistry.clear();
		}
	}

	private static String get(String path, long timeout) throws Exception
	{
		long end = System.currentTimeMillis() + timeout;
		while (true)
		{
			HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:8080" + path).openConnection();
			try
			{
				int code = c.getResponseCode();
				if (code == 404 && System.currentTimeMillis() < end)
				{
					Thread.sleep(200); // not deployed yet
					continue;
				}
				assertEquals(path, 200, code);
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				try (InputStream in = c.getInputStream())
				{
					in.transferTo(page);
				}
				return page.toString("UTF-8");
			}
			catch (ConnectException notYet)
			{
				if (System.currentTimeMillis() > end) throw notYet;
				Thread.sleep(200);
			}
			finally
			{
				c.disconnect();
			}
		}
	}

	private static void delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null) for (File child : children)
			delete(child);
		f.delete();
	}
}
