package com.pritalia.j2db.server.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.server.starter.StarterCallback;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import com.pritalia.j2db.util.UUID;
import java.nio.file.Files;
import java.awt.Point;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.pritalia.j2db.persistence.Field;
import com.pritalia.j2db.persistence.Form;
import com.pritalia.j2db.persistence.GraphicalComponent;
import com.pritalia.j2db.persistence.ScriptMethod;
import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.persistence.IRepository;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.persistence.SolutionMetaData;
import com.pritalia.j2db.server.servlets.ErrorFilter;
import com.pritalia.j2db.server.transaction.CompactingRepository;

import org.apache.tomcat.starter.TomcatStartStop;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlets and filters of the server's root web application (server/webapps/ROOT), on the web container the server starts.
 */
public class WebAppServletsTest
{
	private static boolean started;
	private static boolean hadWork;
	private static File userHome;

	@BeforeClass
	public static void startServerAndWebContainer() throws Exception
	{
		started = !ApplicationServerRegistry.exists();
		if (started)
		{
			// the start of ApplicationServerStartTest, with the repository server on PostgreSQL
			Settings settings = Settings.getInstance();
			settings.loadFromFile(new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME));
			ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
			// the web client session factory, as ApplicationServer.main registers it
			ApplicationServerRegistry.getServiceRegistry().registerService(IWebClientSessionFactory.class, new WebClientSessionFactory());
			ApplicationServerStarter starter = new ApplicationServerStarter(settings, ApplicationServerRegistry.getServiceRegistry());
			starter.setAppServerStartup(true);
			starter.init();
			((ServerManager)ApplicationServerRegistry.getService(IServerManagerInternal.class)).createNewServer("", "postgres", "",
				"jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", null, null, true, true, null);
			try
			{
				starter.start();
			}
			catch (RuntimeException stopped)
			{
				// stops at the web server's port, a hidden string (README)
			}
		}
		// a plugin's web service, registered the way plugins do it, through the server access they are handed
		ApplicationServer.getInstance().getServerAccess().registerWebService("p001echo", new HttpServlet()
		{
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
			{
				resp.getWriter().print("echo " + req.getParameter("v"));
			}
		});
		hadWork = new File("work").exists();
		userHome = Files.createTempDirectory("p001home").toFile();
		System.setProperty("pritalia.user.home", userHome.getPath());
		IServiceRegistry registry = ApplicationServerRegistry.getServiceRegistry();
		registry.registerService(StarterCallback.class, new StartupJobScheduler(new Activator(), registry));
		ApplicationServer.getInstance().startWebServer();
		get("/servlets/p001echo?v=1", 20000, 200); // wait for the deployment
	}

	@AfterClass
	public static void stop()
	{
		TomcatStartStop.stopTomcat();
		if (!hadWork) delete(new File("work"));
		if (started) ApplicationServerRegistry.clear();
		System.clearProperty("pritalia.user.home");
		delete(userHome);
	}

	@Test
	public void loggingInitializerMadeTheServerDirOfEachWebApplication()
	{
		// LoggingServletContainerInitializer, found by the container through META-INF/services, ran for the root application
		assertTrue(new File(userHome, ".pritalia/server").isDirectory());
	}

	@Test
	public void webServicesServletDispatchesToTheRegisteredService() throws Exception
	{
		assertEquals("echo abc", get("/servlets/p001echo/more?v=abc", 0, 200));
		// an unknown service: 404 with the (sanitized) name in the page; the page's text around it is hidden (empty)
		assertEquals("&lt;b&gt;", get("/servlets/%3Cb%3E", 0, 404));
	}

	@Test
	public void messagesServletWritesTheMessagesAsProperties() throws Exception
	{
		// no solution, no i18n data source: an empty properties file (its comment lines only)
		String page = get("/messages", 0, 200);
		assertTrue(page, page.startsWith("#"));
		assertEquals(page, 0, page.replaceAll("(?m)^#.*$", "").trim().length());
	}

	@Test
	public void jarServletServesTheJarsOfTheServersWebApplication() throws Exception
	{
		File jar = new File("webapps/ROOT/p001client.jar");
		Files.write(jar.toPath(), "p001 jar bytes".getBytes("UTF-8"));
		try
		{
			assertEquals("p001 jar bytes", get("/p001client.jar", 0, 200));
			get("/p001missing.jar", 0, 404);
		}
		finally
		{
			jar.delete();
		}
	}

	@Test
	public void warWebStartServletServesTheClientsJnlp() throws Exception
	{
		File jnlp = new File("webapps/ROOT/p001client.jnlp");
		Files.write(jnlp.toPath(), "<jnlp><resources><jar href=\"p001client.jar\"/></resources></jnlp>".getBytes("UTF-8"));
		try
		{
			// parsed and written again by the XML resource processor (the element names it rewrites are hidden)
			String page = get("/p001client.jnlp", 0, 200);
			assertTrue(page, page.startsWith("<?xml") && page.contains("<jar href=\"p001client.jar\"/>"));
			get("/p001missing.jnlp", 0, 404);
		}
		finally
		{
			jnlp.delete();
		}
	}

	@Test
	public void errorFilterShowsTheStartupErrorInsteadOfThePage() throws Exception
	{
		ErrorFilter.errorMessage = "p001 startup error";
		try
		{
			assertEquals("p001 startup error", get("/servlets/p001echo?v=2", 0, 200));
		}
		finally
		{
			ErrorFilter.errorMessage = null;
		}
	}

	@Test
	public void defaultStyleSheetFilterServesTheDefaultStyleForAStyleSheetThatIsNotThere() throws Exception
	{
		// no such file: the filter writes the CSS of the repository's style of the default name (hidden, empty: no style, no text)
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:8080/p011default.css").openConnection();
		assertEquals(200, c.getResponseCode());
		long lastModified = c.getLastModified();
		assertTrue(lastModified > 0);
		assertEquals(0, c.getInputStream().readAllBytes().length);
		c = (HttpURLConnection)new URL("http://127.0.0.1:8080/p011default.css").openConnection();
		c.setIfModifiedSince(lastModified);
		assertEquals(304, c.getResponseCode());
		// a style sheet of the web application goes on to the container
		File css = new File("webapps/ROOT/p011own.css");
		Files.write(css.toPath(), "body { color: red; }".getBytes("UTF-8"));
		try
		{
			assertEquals("body { color: red; }", get("/p011own.css", 0, 200));
		}
		finally
		{
			css.delete();
		}
	}

	@Test
	public void webStartClientPropertiesServletWritesTheClientsSettings() throws Exception
	{
		Properties properties = new Properties();
		properties.load(new StringReader(get("/webstart/client.properties", 0, 200)));
		assertEquals("127.0.0.1", properties.getProperty("host"));
		assertEquals(String.valueOf(ApplicationServer.getInstance().getUsedRMIRegistryPort()), properties.getProperty("port"));
	}

	@Test
	public void webClientServletShowsTheFirstFormOfTheSolutionOfTheRequestWithItsElements() throws Exception
	{
		get("/webclient/", 0, 404); // no solution named
		String page = get("/webclient/?solution=p001none", 0, 503);
		assertTrue(page, page.contains("No solution p001none that this client can open"));

		// a table of three rows made through the server's table API, on a data server of its own (another URL than the repository's)
		Server data = ((ServerManager)ApplicationServerRegistry.getService(IServerManagerInternal.class)).createNewServer("webapp_data", "postgres", "",
			"jdbc:postgresql://127.0.0.1:5432/test?ApplicationName=webapp", "org.postgresql.Driver", null, null, true, true, null);
		String tableName = "webapp_orders_" + ProcessHandle.current().pid();
		Table table = data.createNewTable(null, tableName);
		table.createNewColumn(null, "id", Types.INTEGER, 0, false, true);
		table.createNewColumn(null, "name", Types.VARCHAR, 50, true);
		try
		{
			data.syncTableObjWithDB(table, false, true, null);
		}
		catch (SQLException hiddenLabel)
		{
			// the table is created; reading its columns back stops at the hidden result set labels (README, "Hidden strings")
		}
		try (Connection c = data.getRawConnection(); PreparedStatement ps = c.prepareStatement("insert into " + tableName + " values (?, ?)"))
		{
			for (int i = 1; i <= 3; i++)
			{
				ps.setInt(1, i);
				ps.setString(2, "quince " + i);
				ps.execute();
			}
		}
		// two solutions stored in the server's repository as the designer stores them: the first form on the table with a label, a field
		// and a button running a form method, the other's with a label only
		CompactingRepository repository = (CompactingRepository)ApplicationServerRegistry.get().getLocalRepository();
		Solution shop = solution(repository, "Quince orders of the week");
		Form form = (Form)shop.getAllObjects().next();
		form.setProperty("serverName", "webapp_data");
		form.setProperty("tableName", tableName);
		Field field = (Field)form.createNewElement(IRepository.FIELDS, new Point(10, 40));
		field.setProperty("dataProviderID", "name");
		UUID methodUuid = UUID.randomUUID();
		ScriptMethod method = (ScriptMethod)shop.getChangeHandler().createNewObject(form, IRepository.METHODS, repository.getElementIdForUUID(methodUuid),
			methodUuid);
		method.updateName(null, "mark");
		// the method sees the first row as it is saved when it runs
		method.setDeclaration("function mark() { var c = java.sql.DriverManager.getConnection('jdbc:postgresql://127.0.0.1:5432/test', 'postgres', '');"
			+ " var s = c.prepareStatement('select name from " + tableName + " where id = ?'); s.setInt(1, 1); var rs = s.executeQuery(); rs.next();"
			+ " java.lang.System.setProperty('webapp.marked', '' + rs.getString(1)); c.close(); }");
		form.addChild(method);
		GraphicalComponent button = (GraphicalComponent)form.createNewElement(IRepository.GRAPHICALCOMPONENTS, new Point(10, 70));
		button.setProperty("text", "Mark");
		button.setProperty("onActionMethodID", method.getID());
		repository.updateRootObject(shop);
		Solution other = solution(repository, "Customers to call");
		CookieHandler.setDefault(new CookieManager()); // the session of the redirect to the rendered page
		try
		{
			// the servlet opens it in a client of the server and answers with the page of the form it shows (MainPage)
			page = get("/webclient/?solution=" + shop.getName(), 0, 200);
			assertTrue(page, page.contains(">Quince orders of the week</span>") && page.contains(">Mark</button>"));
			assertTrue(page, page.contains("left:10px;top:40px\" value=\"quince 1\" name=\"e" + field.getID() + "\""));

			// a changed value posted with the form goes to the selected record, which is saved
			Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
			assertTrue(action.find());
			post(action.group(1), "e" + field.getID() + "=quince jelly");
			assertEquals("quince jelly", firstName(data, tableName));
			// an emptied field is a null value, saved as NULL
			post(action.group(1), "e" + field.getID() + "=");
			assertEquals(null, firstName(data, tableName));

			// the button's call posts the form's values with it: they are saved before its method runs on the server
			Matcher call = Pattern.compile("'([^']*BehaviorListener[^']*)'").matcher(page);
			assertTrue(call.find());
			post(call.group(1).replace("&amp;", "&"), "e" + field.getID() + "=quince curd");
			assertEquals("quince curd", firstName(data, tableName));
			assertEquals("quince curd", System.getProperty("webapp.marked"));

			page = get("/webclient/?solution=" + other.getName(), 0, 200);
			assertTrue(page, page.contains(">Customers to call</span>") && !page.contains("Quince"));
		}
		finally
		{
			CookieHandler.setDefault(null);
			repository.removeRootObject(shop.getID());
			repository.removeRootObject(other.getID());
			data.removeTable(table);
		}
	}

	private static void post(String path, String body) throws Exception
	{
		HttpURLConnection post = (HttpURLConnection)new URL("http://127.0.0.1:8080/webclient/" + path).openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(body.getBytes("UTF-8"));
		assertEquals(200, post.getResponseCode());
	}

	private static String firstName(Server data, String tableName) throws Exception
	{
		try (Connection c = data.getRawConnection(); ResultSet rs = c.createStatement().executeQuery("select name from " + tableName + " where id = 1"))
		{
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	/**
	 * A solution stored in the server's repository whose form holds a label with the text.
	 */
	private static Solution solution(CompactingRepository repository, String labelText) throws Exception
	{
		UUID uuid = UUID.randomUUID();
		Solution solution = (Solution)repository.createNewRootObject("p001web_" + uuid.toString().substring(0, 8), IRepository.SOLUTIONS,
			repository.getElementIdForUUID(uuid), uuid);
		solution.getSolutionMetaData().setSolutionType(SolutionMetaData.SOLUTION);
		UUID formUuid = UUID.randomUUID();
		Form form = (Form)solution.getChangeHandler().createNewObject(solution, IRepository.FORMS, repository.getElementIdForUUID(formUuid), formUuid);
		form.updateName(null, "orders");
		solution.addChild(form);
		GraphicalComponent label = (GraphicalComponent)form.createNewElement(IRepository.GRAPHICALCOMPONENTS, new Point(10, 10));
		label.setProperty("text", labelText);
		repository.updateRootObject(solution);
		return solution;
	}

	static String get(String path, long timeout, int expected) throws Exception
	{
		long end = System.currentTimeMillis() + timeout;
		while (true)
		{
			HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:8080" + path).openConnection();
			try
			{
				int code = c.getResponseCode();
				if (code != expected && System.currentTimeMillis() < end)
				{
					Thread.sleep(200); // not deployed yet
					continue;
				}
				assertEquals(path, expected, code);
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream())
				{
					if (in != null) in.transferTo(page);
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
