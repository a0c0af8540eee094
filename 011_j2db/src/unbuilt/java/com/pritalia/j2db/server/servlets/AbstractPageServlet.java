/*
 * Answers GET requests with text chosen by the request path: a listing of extension jars with
 * their modification times, a listing or rewritten copy of a single resource, or a full launch
 * page for a solution that also issues a per-solution client cookie. doGet reads each setting
 * through getProfileOrRealProperty, so a profile taken from the path can override a global
 * property, and relies on the four abstract hooks for resource lookup, key prefix, template
 * rewriting and numeric properties. Most literal text comes from the table z, which the static
 * initializer fills once when the class loads. getLastModified and doGet share startTime, so
 * cacheable responses report the servlet's creation time.
 */
package com.pritalia.j2db.server.servlets;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.ILAFManagerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.persistence.Solution;
import com.pritalia.j2db.plugins.IServerPlugin;
import com.pritalia.j2db.scripting.StartupArguments;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.HTTPUtils;
import com.pritalia.j2db.util.HtmlUtils;
import com.pritalia.j2db.util.JarManager;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the client startup page, the solution launch cookies and the jar version listings.
 */
public abstract class AbstractPageServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
	 * Captured once per servlet instance, so responses for paths without a query string report a
	 * stable time across requests while the caching setting is off.
	 */
	private final long startTime = System.currentTimeMillis();
	/**
	 * The static initializer runs before any instance initializer, so z is already filled when
	 * this index is read.
	 */
	private final String resourcePrefix = z[143];
	/**
	 * Decimal release number; doGet uses a local copy that a positive resource timestamp can
	 * replace.
	 */
	private final String releaseVersion;
	/**
	 * Table of literals addressed by position throughout the class; valid indexes are 0 to 143.
	 */
	private static final String[] z;

	static
	{
		String[] strings = new String[144];
		for (int i = 0; i < strings.length; i++)
		{
			strings[i] = decode("");
		}
		z = strings;
	}

	// strings are stored xor-ed with a repeating five value key
	private static String decode(String encoded)
	{
		// Each character is XOR-ed with the key picked by its position modulo 5, so position 7
		// uses the key of case 2. XOR is its own inverse, so running the function twice restores
		// the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 92;
					break;
				case 1 :
					key = 68;
					break;
				case 2 :
					key = 76;
					break;
				case 3 :
					key = 41;
					break;
				default :
					key = 16;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	public AbstractPageServlet()
	{
		releaseVersion = Integer.toString(ClientVersion.getReleaseNumber());
	}

	@Override
	public final void init(ServletConfig config) throws ServletException
	{
		// Declared final so subclasses cannot change initialization; it only delegates.
		super.init(config);
	}

	@Override
	protected final void doHead(HttpServletRequest req, HttpServletResponse resp)
	{
		// HEAD gets a content type only and no body.
		resp.setContentType(z[3]);
	}

	/**
	 * POST and PUT are final and empty, so they write nothing and set nothing.
	 */
	@Override
	protected final void doPost(HttpServletRequest req, HttpServletResponse resp)
	{
	}

	@Override
	protected final long getLastModified(HttpServletRequest req)
	{
		// The current time means the page always counts as modified. That happens when the caching
		// setting is on, when there is no path, when a query string is present, or when the path
		// holds the index-106 marker without starting with the index-142 prefix. Only the
		// remaining paths return startTime, which lets HttpServlet answer conditional GETs with
		// not-modified.
		if (Utils.getAsBoolean(Settings.getInstance().getProperty(z[99], z[58])))
		{
			return System.currentTimeMillis();
		}
		String pathInfo = req.getPathInfo();
		if (pathInfo == null || req.getQueryString() != null || (!pathInfo.startsWith(z[142]) && pathInfo.contains(z[106])))
		{
			return System.currentTimeMillis();
		}
		return startTime;
	}

	@Override
	protected final void doPut(HttpServletRequest req, HttpServletResponse resp)
	{
	}

	@Override
	protected final void doGet(final HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		// Read once per request. In debug mode many branches below run both alternatives, or keep
		// going after an output section instead of stopping.
		boolean debug = ConfigServlet.debugMode;

		// A developer startup without the index-92 parameter gets one fixed line, returned before
		// the maintenance check and before any headers are set.
		if (((ApplicationServer)ApplicationServerRegistry.get()).isDeveloperStartup() && req.getParameter(z[92]) == null)
		{
			PrintWriter pw = resp.getWriter();
			pw.println(z[38]);
			pw.flush();
			return;
		}
		else if (((ApplicationServer)ApplicationServerRegistry.get()).getDataServer().isInServerMaintenanceMode() ||
			((ApplicationServer)ApplicationServerRegistry.get()).getDataServer().isInGlobalMaintenanceMode())
		{
			// Status 503 with no body while the data server is in server or global maintenance.
			resp.setStatus(503);
			return;
		}

		HTTPUtils.setNoCacheHeaders(resp);

		String pathInfo = req.getPathInfo();
		if (pathInfo == null) pathInfo = "";

		String profile = null;
		// The profile is the segment between the last two slashes. For "/a/b/c" the last slash is
		// at 4 and the previous one at 2, giving "b". A path with a single slash leaves profile
		// null.
		int p1 = pathInfo.lastIndexOf('/');
		if (p1 != -1)
		{
			p1 = pathInfo.lastIndexOf('/', p1 - 1);
			if (p1 != -1)
			{
				profile = pathInfo.substring(p1 + 1, pathInfo.lastIndexOf('/'));
				if (z[31].endsWith(profile)) profile = null;
			}
		}

		Settings settings = Settings.getInstance();

		String instanceId = getProfileOrRealProperty(settings, profile, z[112], z[4]);
		String baseUrl = getProfileOrRealProperty(settings, profile, z[113], null);
		boolean addHeadInfo = Utils.getAsBoolean(getProfileOrRealProperty(settings, profile, z[14], z[58]));
		// Only requests without a query string count as cacheable here.
		boolean cachePage = req.getQueryString() == null;
		boolean enableCache = Utils.getAsBoolean(getProfileOrRealProperty(settings, profile, z[99], z[58]));

		if (cachePage && !enableCache)
		{
			resp.setDateHeader(z[102], startTime);
			if (debug) resp.setDateHeader(z[102], System.currentTimeMillis());
		}
		else
		{
			resp.setDateHeader(z[102], System.currentTimeMillis());
		}

		// When plain text is requested only the first content type is set. In debug mode the block
		// below also runs, and its later setContentType call wins.
		boolean plainTextRequested = req.getParameter(z[92]) != null;
		if (plainTextRequested)
		{
			resp.setContentType(z[128]);
		}

		if (!plainTextRequested || debug)
		{
			String encoding = req.getParameter(z[0]);
			if (encoding != null)
			{
				resp.setHeader(z[89], encoding);
			}

			resp.setContentType(z[3]);
		}

		// The request URI is escaped because it is echoed into the page.
		String requestURI = HtmlUtils.escapeMarkup(req.getRequestURI()).toString();
		PrintWriter pw = resp.getWriter();

		String contextPath = req.getContextPath();

		String webclientUrl;
		// A non-blank configured base URL wins outside debug. Otherwise the URL is rebuilt from
		// scheme, host, port and context path, and always ends in '/'.
		if (baseUrl != null && baseUrl.trim().length() != 0 && !debug)
		{
			webclientUrl = baseUrl;
		}
		else
		{
			String serverName = req.getServerName();
			webclientUrl = new StringBuilder(String.valueOf(req.getScheme())).append(z[59]).append(serverName).append("").append(req.getServerPort()).append(contextPath).append('/').toString();
		}

		ILAFManagerInternal lafmm = ApplicationServerRegistry.get().getLafManager();
		IBeanManagerInternal bmm = ApplicationServerRegistry.get().getBeanManager();

		// Each output section leaves this block via break handling. In debug mode it falls
		// through, so one request can produce several sections.
		handling :
		{
			if (pathInfo.indexOf(z[54]) != -1 || pathInfo.indexOf(z[111]) != -1)
			{
				// Cuts the last five characters, so a 14-character path yields its first 9,
				// leading slash included.
				String jarName = pathInfo.substring(0, pathInfo.length() - 5);
				List<JarManager.ExtensionResource> beans = null;
				String prefix = null;
				// The index-111 marker selects look-and-feel definitions; otherwise bean
				// definitions are used. Each kind has its own prefix written before the jar names.
				if (pathInfo.indexOf(z[111]) != -1)
				{
					beans = JarManager.getExtensions(lafmm.getLoadedLAFDefs(), jarName);
					prefix = z[74];
				}
				else
				{
					beans = JarManager.getExtensions(bmm.getLoadedBeanDefs(), jarName);
					prefix = z[34];
				}
				pw.println(z[91]);
				pw.println(z[90]);

				pw.println(z[133] + webclientUrl + "");
				pw.println(z[101] + requestURI + z[1]);
				pw.println(z[7]);
				pw.println(z[30]);
				pw.println(z[119]);
				if (enableCache)
				{
					pw.println(z[100]);
				}
				pw.println(z[107]);
				pw.println(z[94]);
				if (beans != null)
				{
					for (JarManager.ExtensionResource jevr : beans)
					{
						// One entry per extension resource: prefix and jar file name, then its
						// modification time.
						pw.println(z[51] + prefix + jevr.jarFileName + z[43] + jevr.jarFileModTime + z[32]);
					}
				}
				pw.println(z[105]);
				pw.println(z[13]);
				pw.println(z[88]);
				pw.println(z[70]);
				pw.println(z[124]);
				pw.println(z[131]);
				if (!debug) break handling;
			}
			if (pathInfo.indexOf(z[138]) != -1)
			{
				String fileName = pathInfo.substring(1);
				// A resource found under the full name is rewritten by the locator using the
				// instance id and client URL. A null result ends handling without writing this
				// section.
				if (findResource(fileName) != null)
				{
					String data = getResourceLocator().rewriteReferences(fileName, instanceId, webclientUrl);
					if (data == null) break handling;
					pw.print(data);
					if (!debug) break handling;
				}
				// Otherwise the last five characters are dropped and the shorter name is looked up
				// as a resource.
				fileName = fileName.substring(0, fileName.length() - 5);
				URL url = findResource(fileName);
				if (url == null)
				{
					// Falls back to the client plugin whose jar file name ends the requested name.
					// Outside debug the first match wins; in debug the loop continues and the last
					// match wins.
					for (JarManager.Extension element : ApplicationServerRegistry.get().getPluginManager().loadClientPluginDefs())
					{
						if (fileName.endsWith(element.jar.jarFileName))
						{
							url = element.jar.jarUrl;
							if (!debug) break;
						}
					}
				}

				if (url == null) break handling;

				pw.println(z[91]);
				pw.println(z[90]);

				pw.println(z[133] + webclientUrl + "");
				pw.println(z[101] + requestURI + z[1]);
				pw.println(z[7]);
				pw.println(z[130]);
				pw.println(z[119]);
				if (enableCache)
				{
					pw.println(z[100]);
				}
				pw.println(z[107]);
				pw.println(z[94]);
				// Opening the connection can throw IOException, which propagates out of doGet.
				pw.println(z[51] + fileName + z[43] + url.openConnection().getLastModified() + z[32]);
				pw.println(z[105]);
				pw.println(z[13]);
				pw.println(z[88]);
				pw.println(z[70]);
				pw.println(z[124]);
				pw.println(z[131]);
				if (!debug) break handling;
			}
			if (pathInfo.contains(z[106]))
			{
				boolean hasSolutionParameter = false;
				StartupArguments solutionCall = new StartupArguments(req.getParameterMap());
				String solutionName = solutionCall.getSolutionName();
				if (solutionName != null)
				{
					hasSolutionParameter = true;
				}
				// Without a solution parameter, the name is the text between the last slash and
				// the index-106 marker, and only when the marker comes after that slash. With the
				// slash at 5 and the marker at 9, characters 6 to 8 form the name.
				if (solutionName == null || debug)
				{
					int solutionsIndex = pathInfo.indexOf(z[106]);
					int nameIndex = pathInfo.lastIndexOf('/');
					if (nameIndex != -1 && nameIndex < solutionsIndex)
					{
						solutionName = pathInfo.substring(nameIndex + 1, solutionsIndex);
						// The index-50 name means no solution; a leading index-115 prefix is
						// stripped before the name is stored.
						if (solutionName.equals(z[50]))
						{
							solutionName = null;
						}
						else
						{
							if (solutionName.startsWith(z[115]))
							{
								solutionName = solutionName.substring(z[115].length());
							}
							solutionCall.setSolutionName(solutionName);
							hasSolutionParameter = true;
						}
					}
				}

				String methodName = solutionCall.getMethodName();
				String cookie = null;
				// With both a solution and a method, an existing client cookie for that solution
				// lets the server run the method in the already open client. On success a fixed
				// plain-text reply is sent and no page is written.
				if (solutionName != null && methodName != null)
				{
					Cookie[] cookies = req.getCookies();
					if (cookies != null && cookies.length > 0)
					{
						for (Cookie element : cookies)
						{
							if (element.getName().equals(z[56] + solutionName))
							{
								cookie = element.getValue();
								break;
							}
						}
					}
					if (cookie != null)
					{
						solutionCall.setClientIdentifier(cookie);
						ApplicationServer as = (ApplicationServer)ApplicationServerRegistry.get();
						if (as.activateSolutionMethodInClient(cookie, solutionName, methodName, solutionCall))
						{
							resp.setContentType(z[128]);
							resp.getWriter().print(z[26]);
							return;
						}
					}
				}
				if (solutionName != null)
				{
					// Every page for a named solution gets a fresh random identifier. An existing
					// cookie of the same name (the last match) is reused with the new value;
					// otherwise a new one is made.
					cookie = UUID.randomUUID().toString();
					solutionCall.setClientIdentifier(cookie);
					Cookie solCookie = null;
					Cookie[] cookies = req.getCookies();
					if (cookies != null && cookies.length > 0)
					{
						for (Cookie element : cookies)
						{
							if (element.getName().equals(z[56] + solutionName)) solCookie = element;
						}
					}
					if (solCookie == null)
					{
						solCookie = new Cookie(z[56] + solutionName, cookie);
						if (debug)
						{
							solCookie.setValue(cookie);
						}
					}
					else
					{
						solCookie.setValue(cookie);
					}
					solCookie.setPath("");
					// The cookie lasts 86400 seconds. It is marked secure when the index-72
					// setting parses as true or the request itself is secure.
					solCookie.setMaxAge(24 * 60 * 60);// max 24 hours
					solCookie.setSecure(Boolean.parseBoolean(Settings.getInstance().getProperty(z[72], z[58])) || req.isSecure());
					resp.addCookie(solCookie);
				}
				// Profile arguments are stored under the index-121 key, then a count property and
				// numbered entries are read. Each entry is split at its first '=', so "a=b=c"
				// gives key "a" and value "b=c". An entry without '=' becomes a key with an empty
				// value.
				if (profile != null)
				{
					solutionCall.put(z[121], profile);
					int cnt = Utils.getAsInteger(settings.getProperty(z[16] + profile));
					for (int i = 0; i < cnt; i++)
					{
						String value = settings.getProperty(z[16] + profile + "" + i);
						int ix = value.indexOf('=');
						if (ix != -1)
						{
							solutionCall.put(value.substring(0, ix), value.substring(ix + 1));
							if (debug) solutionCall.put(value, "");
						}
						else
						{
							solutionCall.put(value, "");
						}
					}
				}
				boolean useDebugUi = Utils.getAsBoolean(settings.getProperty(z[21], z[58]));

				pw.println(z[91]);
				pw.print(z[90] + (useDebugUi ? z[6] : ""));
				pw.print(z[67] + webclientUrl + "");
				// Only without a query string, the escaped servlet path (minus its leading slash)
				// plus the path info is added. Path info is non-null here because this branch
				// needs the marker.
				if (req.getQueryString() == null)
				{
					pw.print(z[75] + HtmlUtils.escapeMarkup(req.getServletPath().substring(1) + req.getPathInfo()).toString());
					pw.print("");
				}
				pw.println("");

				pw.println(z[7]);

				String titleText = getProfileOrRealProperty(settings, profile, z[129], null);
				String readableSolutionName = null;
				// Looks up the solution for its readable title. A repository error is logged and
				// the raw name is used instead.
				try
				{
					Solution sol = (Solution)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository().getActiveRootObject(solutionName, 43);
					if (sol != null)
					{
						readableSolutionName = sol.getTitleText();
					}
				}
				catch (RepositoryException e)
				{
					Debug.error(e);
				}
				boolean customTitle = addHeadInfo && titleText != null && !titleText.equals("");
				if (customTitle)
				{
					// replaceAll treats the placeholder as a regular expression, and '$' or '\' in
					// the escaped title are special in the replacement.
					if (titleText.contains(z[109]) && (hasSolutionParameter))
					{
						titleText = titleText.replaceAll(z[109],
							HtmlUtils.escapeMarkup(readableSolutionName != null ? readableSolutionName : solutionName).toString());
					}
					pw.print(z[48]);
					pw.print(titleText);
				}
				if (!customTitle || debug)
				{
					pw.print(z[33]);
					if (hasSolutionParameter)
					{
						pw.print(z[8]);
						pw.print(HtmlUtils.escapeMarkup(readableSolutionName != null ? readableSolutionName : solutionName).toString());
					}
				}
				pw.println(z[97]);

				String headText = getProfileOrRealProperty(settings, profile, z[85], null);
				if (addHeadInfo && headText != null)
				{
					// The configured head text is written unescaped.
					pw.println(z[23]);
					pw.print(headText);
					pw.print(z[132]);
					if (debug) pw.println(z[25]);
				}
				else
					pw.println(z[25]);

				pw.println(z[53]);
				pw.println(z[78]);
				// The stylesheet, startup script and head-append script are each written only when
				// head info is enabled and the value is non-empty. Otherwise a default line is
				// written; debug writes both.
				String cssSrc = getProfileOrRealProperty(settings, profile, z[83], null);
				if (addHeadInfo && cssSrc != null && !cssSrc.equals(""))
				{
					pw.println(z[87] + cssSrc + z[42]);
				}
				String startupSrc = getProfileOrRealProperty(settings, profile, z[49], null);
				if (addHeadInfo && startupSrc != null && !startupSrc.equals(""))
				{
					pw.println(z[66] + startupSrc + z[32]);
					if (debug)
						pw.println(z[122]);
				}
				else
					pw.println(z[122]);

				String headAppendScript = getProfileOrRealProperty(settings, profile, z[123], null);
				if (addHeadInfo && headAppendScript != null && !headAppendScript.equals(""))
				{
					pw.println(z[127] + headAppendScript + z[65]);
					if (debug)
						pw.println(z[61]);
				}
				else
					pw.println(z[61]);

				if (enableCache)
				{
					pw.println(z[100]);
				}

				boolean lessFallback = Utils.getAsBoolean(getProfileOrRealProperty(settings, profile, z[45], z[103]));
				if (lessFallback && req.getQueryString() == null)
				{
					pw.println(z[2]);
					pw.println(z[10]);
					pw.println(z[126]);
				}

				pw.println(z[107]);
				if (useDebugUi)
				{
					pw.println(z[94]);
					pw.println(z[68]);
					pw.println(z[105]);
				}
				pw.println(z[94]);

				String pritaliaContainerWidth = "";
				// A width style is added for any value other than 64, for example 100 gives a
				// style carrying 100. Height is added only when positive.
				int cw = Utils.getAsInteger(getProfileOrRealProperty(settings, profile, z[108], z[98]));
				if (cw != 64)
				{
					pritaliaContainerWidth = z[120] + cw + z[96];
				}
				String pritaliaContainerHeight = "";
				int ch = Utils.getAsInteger(getProfileOrRealProperty(settings, profile, z[29], null));
				if (ch > 0)
				{
					pritaliaContainerHeight = z[84] + ch + z[96];
				}

				String pritaliaContainerAdditionalStyle = "";
				String csp = getProfileOrRealProperty(settings, profile, z[64], z[36]);
				if (csp != null && csp.trim().length() > 0)
				{
					pritaliaContainerAdditionalStyle = z[20] + csp.trim() + "";
				}

				String[] additionalRmiSocketFactoryJars = ((ApplicationServer)ApplicationServerRegistry.get()).getClientRmiSocketFactoryLibraries();
				String clientProps = getClientKeyPrefix();
				String releaseVersion = this.releaseVersion;
				// Each lookup gets the previous result as its default. If getLongProperty returns
				// the default for absent keys, the last key that is present wins; extra socket
				// factory jars are looked up by their own names.
				long resourceTimestamp = getLongProperty(clientProps + z[22], 0);
				resourceTimestamp = getLongProperty(clientProps + z[71], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[134], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[46], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[104], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[118], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[77], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[135], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[19], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[76], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[37], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[35], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[44], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[27], resourceTimestamp);
				resourceTimestamp = getLongProperty(clientProps + z[117], resourceTimestamp);
				if (additionalRmiSocketFactoryJars != null)
				{
					for (String element : additionalRmiSocketFactoryJars)
					{
						resourceTimestamp = getLongProperty(element, resourceTimestamp);
					}
				}

				// A positive timestamp replaces the release number as the version tag on every
				// resource line below.
				if (resourceTimestamp > 0) releaseVersion = Long.toString(resourceTimestamp);

				String dockingMode = getProfileOrRealProperty(settings, profile, z[5], z[81]);
				String mode = getProfileOrRealProperty(settings, profile, z[57], z[47]);

				// The docking setting sets light on the index-81 value, and auto on the index-47
				// value unless light is already set outside debug. The mode setting then forces
				// auto on index-47 and light on index-81. With neither flag set, the light
				// container line is the fallback; in debug a light page writes it twice.
				boolean lightDocking = false;
				boolean autoDocking = false;
				if (dockingMode.equals(z[81])) lightDocking = true;
				if ((!lightDocking || debug) && dockingMode.equals(z[47])) autoDocking = true;

				if (mode.equals(z[47])) autoDocking = true;
				if ((!mode.equals(z[47]) || debug) && mode.equals(z[81])) lightDocking = true;
				if (autoDocking || lightDocking)
				{
					if (autoDocking) pw.println(z[11] + pritaliaContainerHeight + " " + pritaliaContainerWidth + " " + pritaliaContainerAdditionalStyle + z[62]);
					if (lightDocking) pw.println(z[41] + pritaliaContainerHeight + " " + pritaliaContainerWidth + " " + pritaliaContainerAdditionalStyle + z[62]);
				}
				if (!(autoDocking || lightDocking) || (lightDocking && debug))
				{
					pw.println(z[41] + pritaliaContainerHeight + " " + pritaliaContainerWidth + " " + pritaliaContainerAdditionalStyle + z[62]);
				}
				pw.print(z[28]);
				pw.print(releaseVersion);
				pw.println(z[86]);

				// Fixed resource lines, each versioned with releaseVersion and an empty prefix.
				writeTagLine(pw, z[55], releaseVersion, "");
				writeTagLine(pw, z[73], releaseVersion, "");
				writeTagLine(pw, z[9], releaseVersion, "");
				writeTagLine(pw, z[125], releaseVersion, "");
				writeTagLine(pw, z[12], releaseVersion, "");
				writeTagLine(pw, z[69], releaseVersion, "");
				writeTagLine(pw, z[95], releaseVersion, "");
				writeTagLine(pw, z[80], releaseVersion, "");
				writeTagLine(pw, z[114], releaseVersion, "");
				writeTagLine(pw, z[116], releaseVersion, "");
				writeTagLine(pw, z[24], releaseVersion, "");
				writeTagLine(pw, z[110], releaseVersion, "");
				writeTagLine(pw, z[137], releaseVersion, "");
				writeTagLine(pw, z[60], releaseVersion, "");
				if (additionalRmiSocketFactoryJars != null)
				{
					for (String element : additionalRmiSocketFactoryJars)
					{
						writeTagLine(pw, element, releaseVersion, "");
					}
				}
				writeResourceEntries(pw, bmm.getLoadedBeanDefs(), z[82], "");
				writeResourceEntries(pw, lafmm.getLoadedLAFDefs(), z[17], "");

				for (JarManager.Extension element : ApplicationServerRegistry.get().getPluginManager().loadClientPluginDefs())
				{
					// Server-side plugin classes are left out of the client list except in debug.
					if (IServerPlugin.class.isAssignableFrom(element.instanceClass) && !debug) continue;

					String jarname = element.jar.jarFileName + z[106];
					URL url = findResource(z[79] + jarname);

					// The jar's own modification time is used unless a resource exists under the
					// index-79 prefix, in which case the locator's timestamp for the index-138
					// path replaces it.
					long time = element.jar.jarFileModTime;
					if (url != null)
					{
						time = getResourceLocator().getTimestamp(z[138] + jarname);
					}
					pw.print(z[15] + element.jar.jarFileName + z[136] + jarname + z[39]);
					pw.print(time);
					pw.println(z[32]);
				}

				pw.println(z[105]);

				pw.println(z[52]);
				pw.println(z[93]);
				// Writes every startup argument with a non-blank key and a non-null value. A
				// String becomes a one-element array, and values of other types are skipped. Key
				// "a" with ["x", " ", "y"] yields lines for x and y only, each escaped.
				Iterator it = solutionCall.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry me = (Map.Entry)it.next();
					String key = (String)me.getKey();
					Object val = me.getValue();
					if (key != null && key.trim().length() != 0 && val != null)
					{
						key = HtmlUtils.escapeMarkup(key).toString();
						if (val instanceof String) val = new String[] { (String)val };
						if (val instanceof String[])
						{
							for (String elem : (String[])val)
							{
								if (elem != null && elem.trim().length() != 0)
								{
									elem = HtmlUtils.escapeMarkup(elem).toString();
									pw.println(z[63] + key + ':' + elem + z[18]);
								}
							}
						}
					}
				}
				pw.println(z[40]);
				pw.println(z[88]);
				pw.println(z[70]);
				pw.println(z[124]);
				pw.println(z[131]);
			}
		}
		// Also runs when no section matched, leaving an empty body with the headers already set.
		pw.flush();
	}

	/**
	 * The profile key joins the index-16 prefix, the profile and the name. If that key exists it
	 * wins even with an empty value; otherwise the global property or defaultsTo is returned. A
	 * null profile always reads the global property.
	 */
	public static String getProfileOrRealProperty(Settings settings, String profile, String name, String defaultsTo)
	{
		if (profile != null)
		{
			String profileProp = z[16] + profile + "" + name;
			if (settings.containsKey(profileProp))
			{
				return settings.getProperty(profileProp);
			}
		}
		return settings.getProperty(name, defaultsTo);
	}

	/**
	 * Locates a resource by relative path; null means not found and drives the fallbacks in doGet.
	 */
	protected abstract URL findResource(String path);

	/**
	 * Prefix prepended to each client property key used when computing the resource timestamp.
	 */
	protected abstract String getClientKeyPrefix();

	/**
	 * Supplies template rewriting and timestamps for resources served under the index-138 path.
	 */
	protected abstract TemplateVersioner getResourceLocator();

	/**
	 * Reads a numeric property; doGet chains calls by passing the previous result as the default.
	 */
	protected abstract long getLongProperty(String key, long defaultValue);

	/**
	 * Walks every list in the map and skips resources that refer to beans but carry no classes.
	 * Each line holds the prefix and jar name twice, then the modification time.
	 */
	private void writeResourceEntries(PrintWriter out, Map<String, List<JarManager.ExtensionResource>> beans, String prefix, String urlPrefix)
	{
		Iterator<List<JarManager.ExtensionResource>> it = beans.values().iterator();
		while (it.hasNext())
		{
			Iterator<JarManager.ExtensionResource> it2 = it.next().iterator();
			while (it2.hasNext())
			{
				JarManager.ExtensionResource jevr = it2.next();
				if (!jevr.hasClasses && jevr.refersToBeans) continue;
				out.print(z[140] + prefix + "" + jevr.jarFileName + z[139] + prefix + "" + jevr.jarFileName + z[141]);
				out.print(jevr.jarFileModTime);
				out.println(z[32]);
			}
		}
	}

	/**
	 * Writes one resource line: opening text, prefix, URL, separator, version and closing text.
	 * Every caller in this class passes an empty prefix.
	 */
	private void writeTagLine(PrintWriter pw, String url, String version, String prefix)
	{
		pw.print(z[51]);
		pw.print(prefix);
		pw.print(url);
		pw.print(z[39]);
		pw.print(version);
		pw.println(z[86]);
	}
}
