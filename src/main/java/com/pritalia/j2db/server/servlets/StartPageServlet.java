/*
 * Answers HTTP GET requests for client start-up and chooses one of several documents from markers
 * in the request path. A path with either of two extension markers lists the jars of the matching
 * bean or look-and-feel extension. A path with the XML marker returns a rewritten resource or a
 * single-jar listing. A path with the start-up marker builds a full solution document with
 * libraries, plugins, client arguments and a client-identifier cookie. All fixed text comes from a
 * table filled once in the static initializer. Settings are read per profile through
 * getProfileOrRealProperty, and subclasses supply resource lookup, the server id, XML rewriting
 * and long-valued settings.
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
import com.pritalia.j2db.util.JarManager.Extension;
import com.pritalia.j2db.util.JarManager.ExtensionResource;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.UUID;
import com.pritalia.j2db.util.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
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
 * Server startup servlet.
 */
public abstract class StartPageServlet extends HttpServlet
{

	private final static long serialVersionUID = 1L;

	/**
	 * Table of 144 fixed texts, read everywhere by index; it is filled once in the static block
	 * and never changed afterwards.
	 */
	private static final String[] STRINGS;

	/**
	 * Static initialization finishes before any instance exists, so instance field initializers
	 * such as pathPrefix can already read the table.
	 */
	static
	{
		String[] decoded = new String[144];
		for (int i = 0; i < decoded.length; i++)
		{
			decoded[i] = decode("");
		}
		STRINGS = decoded;
	}

	/**
	 * Taken once when the servlet instance is created, so cacheable responses report the same
	 * modification time until the instance is replaced.
	 */
	private final long startTime = System.currentTimeMillis();

	/**
	 * Hook that resolves a relative resource name to a URL; a null result means the resource is
	 * absent, and doGet then tries other sources or writes nothing.
	 */
	protected abstract URL findResourceUrl(String resourceName);

	protected abstract String getServerId();

	/**
	 * Supplies both the XML rewriting used for the XML branch and the timestamps used for
	 * separately provided plugin resources.
	 */
	protected abstract XmlResourceProcessor getResourceLookup();

	/**
	 * Called in a chain in doGet, each time with the previous result as the default, so a missing
	 * key keeps the value gathered so far.
	 */
	protected abstract long readLongSetting(String key, long defaultValue);

	private final String pathPrefix = STRINGS[143];
	/**
	 * Fallback version text for the start-up document, used only when no stored revision above
	 * zero is found.
	 */
	private final String releaseVersion = Integer.toString(ClientVersion.getReleaseNumber());

	/**
	 * Reverses the character mask applied to the stored texts.
	 */
	private static String decode(String encoded)
	{
		// Each character is XORed with a mask picked by its position modulo 5, so the masks cycle
		// 108, 22, 108, 73, 18; position 7 gives 7 % 5 = 2 and mask 108. Because XOR undoes
		// itself, applying the same masks again restores the input. Interning returns the
		// canonical String instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 108;
					break;
				case 1 :
					mask = 22;
					break;
				case 2 :
					mask = 108;
					break;
				case 3 :
					mask = 73;
					break;
				default :
					mask = 18;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public final void init(ServletConfig webCfg) throws ServletException
	{
		// Declared final so subclasses cannot change initialization; it only delegates to the
		// container's default handling.
		super.init(webCfg);
	}

	@Override
	protected final void doHead(HttpServletRequest req, HttpServletResponse resp)
	{
		// HEAD gets only a content type and no body, so it does not run any of the GET branches.
		resp.setContentType(STRINGS[79]);
	}

	@Override
	protected final void doPost(HttpServletRequest req, HttpServletResponse resp)
	{
		// Don't serve posts whatsoever.
		return;
	}

	/**
	 * HttpServlet compares this value with If-Modified-Since for GET and may answer 304 without
	 * calling doGet. When the no-cache setting is true, the current time is returned, so nothing
	 * ever looks unchanged.
	 */
	@Override
	protected final long getLastModified(HttpServletRequest req)
	{
		if (Utils.getAsBoolean(Settings.getInstance().getProperty(STRINGS[44], STRINGS[58])))
		{
			return System.currentTimeMillis();
		}
		String pathInfo = req.getPathInfo();
		// Only requests with path info and no query string can be cacheable, and then only if the
		// path starts with one stored prefix or lacks the start-up marker. They get startTime;
		// every other request gets the current time.
		if (pathInfo != null && req.getQueryString() == null && (pathInfo.startsWith(STRINGS[139]) || !pathInfo.contains(STRINGS[76]))) return startTime;
		else return System.currentTimeMillis(); // no cache
	}

	@Override
	protected final void doPut(HttpServletRequest req, HttpServletResponse resp)
	{
		// Don't serve puts whatsoever.
		return;
	}

	@Override
	protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		// In developer start-up, a request without the parameter at index 11 gets a fixed text and
		// returns before the maintenance checks and all header handling.
		final boolean developerStartup = ((ApplicationServer)ApplicationServerRegistry.get()).isDeveloperStartup() &&
			req.getParameter(STRINGS[11]) == null;
		if (developerStartup)
		{
			PrintWriter pw = resp.getWriter();
			pw.println(STRINGS[120]);
			pw.flush();
			return;
		}
		// Either maintenance mode answers 503 with no body, before any settings are read.
		if (((ApplicationServer)ApplicationServerRegistry.get()).getDataServer().isInServerMaintenanceMode() ||
			((ApplicationServer)ApplicationServerRegistry.get()).getDataServer().isInGlobalMaintenanceMode())
		{
			resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}

		// Sets no-cache headers first, so the date header written a few lines later comes after
		// them.
		HTTPUtils.setNoCacheHeaders(resp);

		// the path segment before the last one selects a settings profile
		String profile = null;
		// Null path info is treated as empty, so the later indexOf and contains checks never see
		// null.
		String pathInfo = req.getPathInfo();
		if (pathInfo == null) pathInfo = "";
		// For "/a/b/c", spos is 4 and spos2 is 2, so the profile is "b". A path with a single
		// slash, such as "/c", gets no profile. An empty segment, as in "//x", never becomes a
		// profile because every string ends with the empty string.
		int spos = pathInfo.lastIndexOf('/');
		if (spos != -1)
		{
			int spos2 = pathInfo.lastIndexOf('/', spos - 1);
			if (spos2 != -1)
			{
				String tmp = pathInfo.substring(spos2 + 1, spos);
				if (!STRINGS[34].endsWith(tmp)) profile = tmp;
			}
		}

		Settings s = Settings.getInstance();
		final String xmlRewriteValue = StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[31], STRINGS[133]);
		final String serverUrl = StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[50], null);
		final boolean customizationEnabled = Utils.getAsBoolean(StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[3], STRINGS[58]));
		// The value only tells a plain request (3600) from one with a query string (0); it matters
		// only for the zero test below.
		int cacheSeconds = 60 * 60; // 1 hour
		if (req.getQueryString() != null) cacheSeconds = 0;
		final boolean noCache = Utils.getAsBoolean(StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[44], STRINGS[58]));
		// A query string or the no-cache setting dates the response now; otherwise it carries the
		// fixed instance start time.
		if (cacheSeconds == 0 || noCache) resp.setDateHeader(STRINGS[67], System.currentTimeMillis()); // no cache
		else
		{
			resp.setDateHeader(STRINGS[67], startTime);
		}

		if (req.getParameter(STRINGS[11]) != null)
		{
			resp.setContentType(STRINGS[78]);
		}
		else
		{
			String forwardedHeader = req.getParameter(STRINGS[30]);
			// A forwarded value containing CR or LF is dropped, so a parameter can never begin a
			// new header line.
			if (forwardedHeader != null && forwardedHeader.indexOf('\r') == -1 && forwardedHeader.indexOf('\n') == -1)
			{
				resp.setHeader(STRINGS[56], forwardedHeader);
			}

			resp.setContentType(STRINGS[79]);
		}

		// The page name (gets used for each JNLP resource again)
		String page = HtmlUtils.escapeMarkup(req.getRequestURI()).toString();

		// Every branch below writes to this one writer; a path matching no branch just gets an
		// empty flushed body.
		PrintWriter pw = resp.getWriter();

		String contextPath = req.getContextPath();
		final String baseURL;
		// A non-blank configured server URL wins outright. Otherwise the base is built from the
		// request's scheme, host, port and context path and always ends with '/'.
		if (serverUrl != null && serverUrl.trim().length() != 0)
		{
			baseURL = serverUrl;
		}
		else
		{
			String host = req.getServerName();
			baseURL = req.getScheme() + STRINGS[15] + host + "" + req.getServerPort() + (contextPath) + '/';
		}

		ILAFManagerInternal lafManager = ApplicationServerRegistry.get().getLafManager();
		IBeanManagerInternal beanManager = ApplicationServerRegistry.get().getBeanManager();
		// The two extension markers share this branch; the marker at index 0 selects look-and-feel
		// definitions and the other selects bean definitions.
		if (pathInfo.indexOf(STRINGS[138]) != -1 || pathInfo.indexOf(STRINGS[0]) != -1)
		{
			// Drops the last five characters and keeps the leading slash; a 12-character path
			// leaves a 7-character name.
			String jarName = pathInfo.substring(0, pathInfo.length() - 5);
			String jnlpSubPath = null;
			List<ExtensionResource> extensionResources = null;
			if (pathInfo.indexOf(STRINGS[0]) != -1)
			{
				extensionResources = JarManager.getExtensions(lafManager.getLoadedLAFDefs(), jarName);
				jnlpSubPath = STRINGS[70];
			}
			else
			{
				extensionResources = JarManager.getExtensions(beanManager.getLoadedBeanDefs(), jarName);
				jnlpSubPath = STRINGS[13];
			}

			pw.println(STRINGS[61]);
			pw.println(STRINGS[69]);
			pw.println(STRINGS[66] + baseURL + "");
			pw.println(STRINGS[135] + page + STRINGS[108]);
			pw.println(STRINGS[114]);
			pw.println(STRINGS[89]);
			pw.println(STRINGS[91]);
			if (noCache) pw.println(STRINGS[129]);
			pw.println(STRINGS[62]);
			pw.println(STRINGS[46]);

			// A null extension list still produces the surrounding document, just with no per-jar
			// lines.
			if (extensionResources != null)
			{
				Iterator<ExtensionResource> it = extensionResources.iterator();
				while (it.hasNext())
				{
					ExtensionResource res = it.next();
					// Each jar line carries the jar's modification time, which changes the line
					// whenever the jar changes.
					pw.println(STRINGS[9] + jnlpSubPath + res.jarFileName + STRINGS[119] + res.jarFileModTime + STRINGS[92]);
				}
			}

			pw.println(STRINGS[41]);
			pw.println(STRINGS[29]);
			pw.println(STRINGS[27]);
			pw.println(STRINGS[137]);
			pw.println(STRINGS[65]);
			pw.println(STRINGS[75]);

		}
		else if (pathInfo.indexOf(STRINGS[36]) != -1)
		{
			// Strips the leading slash so the path can be resolved as a relative resource name.
			String relativeXmlFilePath = pathInfo.substring(1);
			final URL rawXmlConfigURL = findResourceUrl(relativeXmlFilePath);
			// When the raw XML exists, its rewritten form is the whole response; a null rewrite
			// leaves the body empty.
			if (rawXmlConfigURL != null)
			{
				String xmlContent = getResourceLookup().rewriteXml(relativeXmlFilePath, xmlRewriteValue, baseURL);
				if (xmlContent != null) pw.print(xmlContent);
				pw.flush();
				return;
			}


			// The name is resolved as a resource first, then matched against client plugin jars by
			// suffix, and the first plugin that matches wins.
			String jarName = relativeXmlFilePath.substring(0, relativeXmlFilePath.length() - 5);
			URL jarResource = findResourceUrl(jarName);
			if (jarResource == null)
			{
				// fall back to the client plugins
				Extension pluginDefs[] = ApplicationServerRegistry.get().getPluginManager().loadClientPluginDefs();
				for (Extension ext : pluginDefs)
				{
					if (jarName.endsWith(ext.jar.jarFileName))
					{
						jarResource = ext.jar.jarUrl;
						break;
					}
				}
			}
			// Neither lookup found the jar, so the response body stays empty.
			if (jarResource == null)
			{
				pw.flush();
				return;
			}

			pw.println(STRINGS[61]);
			pw.println(STRINGS[69]);
			pw.println(STRINGS[66] + baseURL + "");
			pw.println(STRINGS[135] + page + STRINGS[108]);
			pw.println(STRINGS[114]);
			pw.println(STRINGS[104]);
			pw.println(STRINGS[91]);
			if (noCache) pw.println(STRINGS[129]);
			pw.println(STRINGS[62]);
			pw.println(STRINGS[46]);

			// The connection is opened only for its modification time, which is 0 when the source
			// does not report one.
			URLConnection connection = jarResource.openConnection();
			pw.println(STRINGS[9] + jarName + STRINGS[119] + connection.getLastModified() + STRINGS[92]);

			pw.println(STRINGS[41]);
			pw.println(STRINGS[29]);
			pw.println(STRINGS[27]);
			pw.println(STRINGS[137]);
			pw.println(STRINGS[65]);
			pw.println(STRINGS[75]);
		}
		else if (pathInfo.contains(STRINGS[76]))
		{
			boolean isJnlpStartUpForSolution = false;

			// Start-up arguments begin as the request parameters; the solution name, client
			// identifier and profile entries are added to them later.
			StartupArguments argsMap = new StartupArguments(req.getParameterMap());

			String solutionName = argsMap.getSolutionName();

			if (solutionName != null)
			{
				isJnlpStartUpForSolution = true;
			}

			if (solutionName == null)
			{
				// take the solution name from the file name in the path
				int ext = pathInfo.indexOf(STRINGS[76]);
				// If the marker starts at index 6 of "/s/crm", dotpos is 2 and the name is "crm".
				// One reserved name yields no solution, and a stored prefix is stripped from the
				// front.
				int dotpos = pathInfo.lastIndexOf('/');
				if (dotpos != -1 && dotpos < ext)
				{
					solutionName = pathInfo.substring(dotpos + 1, ext);
					if (solutionName.equals(STRINGS[35]))
					{
						solutionName = null;
					}
					else if (solutionName.startsWith(STRINGS[6]))
					{
						solutionName = solutionName.substring(STRINGS[6].length());
					}

					if (solutionName != null)
					{
						argsMap.setSolutionName(solutionName);
						isJnlpStartUpForSolution = true;
					}
				}
			}

			String methodName = argsMap.getMethodName();

			if (solutionName != null && methodName != null)
			{
				// try to run the method in an already running client first
				String clientIdentifier = null;
				// An existing client is identified by the cookie named with the stored prefix plus
				// the solution name; the first such cookie wins.
				Cookie cookie;
				Cookie[] allCookies = req.getCookies();
				if (allCookies != null && allCookies.length > 0)
				{
					for (Cookie storedCookie : allCookies)
					{
						if (storedCookie.getName().equals(STRINGS[132] + solutionName))
						{
							cookie = storedCookie;
							clientIdentifier = cookie.getValue();
							break;
						}
					}
				}

				if (clientIdentifier != null)
				{
					argsMap.setClientIdentifier(clientIdentifier);
					// If the running client accepts the method, a fixed text is returned at once,
					// without a new identifier or cookie refresh.
					if (((ApplicationServer)ApplicationServerRegistry.get()).activateSolutionMethodInClient(clientIdentifier, solutionName, methodName,
						argsMap))
					{
						resp.setContentType(STRINGS[78]);
						resp.getWriter().print(STRINGS[106]);
						return;
					}
				}
			}

			if (isJnlpStartUpForSolution)
			{
				// A new identifier replaces any one set above, so a failed activation still starts
				// a fresh client.
				String clientIdentifier = UUID.randomUUID().toString();
				argsMap.setClientIdentifier(clientIdentifier);

				Cookie selectedCookie = null;
				Cookie[] allCookies = req.getCookies();
				if (allCookies != null && allCookies.length > 0)
				{
					// The loop does not break, so with duplicate cookie names the last match is
					// the one reused.
					for (Cookie storedCookie : allCookies)
					{
						if (storedCookie.getName().equals(STRINGS[132] + solutionName))
						{
							selectedCookie = storedCookie;
						}
					}
				}

				if (selectedCookie == null)
				{
					selectedCookie = new Cookie(STRINGS[132] + solutionName, clientIdentifier);
				}
				else
				{
					selectedCookie.setValue(clientIdentifier);
				}

				selectedCookie.setPath("");
				// Cookie lives one day: 60 * 60 * 24 = 86400 seconds.
				selectedCookie.setMaxAge(60 * 60 * 24);
				// Marked secure when the setting says so or the request itself came over a secure
				// channel.
				selectedCookie.setSecure(Boolean.parseBoolean(Settings.getInstance().getProperty(STRINGS[121], STRINGS[58])) || req.isSecure());
				resp.addCookie(selectedCookie);
			}

			if (profile != null)
			{
				// The profile name becomes an argument, followed by numbered extra entries whose
				// count is stored under the profile's key.
				argsMap.put(STRINGS[51], profile);

				// extra arguments configured for the profile, each as key=value or key
				int numProperties = Utils.getAsInteger(s.getProperty(STRINGS[32] + profile));
				for (int i = 0; i < numProperties; i++)
				{
					String key = s.getProperty(STRINGS[32] + profile + "" + i);
					// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; an entry
					// without '=' gets an empty value.
					int equalsIndex = key.indexOf('=');
					if (equalsIndex != -1)
					{
						argsMap.put(key.substring(0, equalsIndex), key.substring(equalsIndex + 1));
					}
					else
					{
						argsMap.put(key, "");
					}
				}
			}

			// Extended mode adds extra text to this header line and an extra block after the
			// shared section.
			boolean extendedHeader = Utils.getAsBoolean(s.getProperty(STRINGS[115], STRINGS[58]));
			pw.println(STRINGS[61]);
			pw.print(STRINGS[69] + (extendedHeader ? STRINGS[26] : ""));
			pw.print(STRINGS[59] + baseURL + "");
			// Only requests without a query string get the self reference built from the servlet
			// path minus its slash plus the escaped path info.
			if (req.getQueryString() == null)
			{
				pw.print(STRINGS[55] + req.getServletPath().substring(1) + HtmlUtils.escapeMarkup(req.getPathInfo()).toString());
				pw.print("");
			}
			pw.println("");
			pw.println(STRINGS[114]);
			final String captionPattern = StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[73], null);
			String solutionCaption = null;
			// Repository errors are logged, and the caption then falls back to the solution name.
			try
			{
				Solution oneSolution = (Solution)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository().getActiveRootObject(solutionName,
					43);
				if (oneSolution != null)
				{
					solutionCaption = oneSolution.getTitleText();
				}
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}
			// A non-empty custom caption is used only when customization is enabled. Its
			// placeholder is replaced only for a solution start-up, and replaceAll treats the
			// placeholder as a regular expression.
			if (customizationEnabled && captionPattern != null && !captionPattern.equals(""))
			{
				String eval = captionPattern;
				if (eval.contains(STRINGS[8]) && isJnlpStartUpForSolution)
				{
					eval = eval.replaceAll(STRINGS[8], HtmlUtils.escapeMarkup(solutionCaption != null ? solutionCaption : solutionName).toString());
				}
				pw.print(STRINGS[112]);
				pw.print(eval);
			}
			else
			{
				pw.print(STRINGS[4]);
				if (isJnlpStartUpForSolution)
				{
					pw.print(STRINGS[23]);
					pw.print(HtmlUtils.escapeMarkup(solutionCaption != null ? solutionCaption : solutionName).toString());
				}
			}
			pw.println(STRINGS[105]);
			final String customBlock = StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[117], null);
			// The custom block is printed exactly as configured, not escaped like the caption.
			if (customizationEnabled && customBlock != null)
			{
				pw.println(STRINGS[60]);
				pw.print(customBlock);
				pw.print(STRINGS[2]);
			}
			else
			{
				pw.println(STRINGS[16]);
			}
			pw.println(STRINGS[122]);
			pw.println(STRINGS[77]);
			final String customInfoText = StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[126], null);
			if (customizationEnabled && customInfoText != null && !customInfoText.equals(""))
			{
				pw.println(STRINGS[5] + customInfoText + STRINGS[19]);
			}
			final String customInfoAttribute = StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[94], null);
			if (customizationEnabled && customInfoAttribute != null && !customInfoAttribute.equals(""))
			{
				pw.println(STRINGS[68] + customInfoAttribute + STRINGS[92]);
			}
			else
			{
				pw.println(STRINGS[109]);
			}
			final String customResourceText = StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[100], null);
			if (customizationEnabled && customResourceText != null && !customResourceText.equals(""))
			{
				pw.println(STRINGS[136] + customResourceText + STRINGS[84]);
			}
			else
			{
				pw.println(STRINGS[96]);
			}


			if (noCache) pw.println(STRINGS[129]);
			// The extra block also needs a request without a query string.
			boolean printExtraBlock = Utils.getAsBoolean(StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[130], STRINGS[33]));
			if (printExtraBlock && req.getQueryString() == null)
			{
				pw.println(STRINGS[37]);
				pw.println(STRINGS[127]);
				pw.println(STRINGS[86]);
			}
			pw.println(STRINGS[62]);
			if (extendedHeader)
			{
				pw.println(STRINGS[46]);
				pw.println(STRINGS[63]);
				pw.println(STRINGS[41]);
			}
			pw.println(STRINGS[46]);

			String sizeOption = "";
			// The size option is left out when the setting equals 64. The count option is added
			// only above zero, and the text option only when it is non-blank after trimming.
			int sizeSetting = Utils.getAsInteger(StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[38], STRINGS[7]));
			if (sizeSetting != 64)
			{
				sizeOption = STRINGS[42] + sizeSetting + STRINGS[83];
			}
			String countOption = "";
			int countSetting = Utils.getAsInteger(StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[95], null));
			if (countSetting > 0)
			{
				countOption = STRINGS[74] + countSetting + STRINGS[83];
			}
			String textOption = "";
			String textSetting = StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[131], STRINGS[93]);
			if (textSetting != null && textSetting.trim().length() > 0)
			{
				textOption = STRINGS[25] + textSetting.trim() + "";
			}

			String[] rmiSocketFactoryLibraries = ((ApplicationServer)ApplicationServerRegistry.get()).getClientRmiSocketFactoryLibraries();
			String serverId = this.getServerId();
			String maxVersion = releaseVersion;
			// the highest stored revision of the client libraries becomes the version
			long maxRevision = 0;
			// Whether any stored value exceeds the fallback depends on readLongSetting; if the
			// final result is above zero, it replaces the release number as the version text.
			maxRevision = readLongSetting(serverId + STRINGS[1], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[40], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[18], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[134], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[128], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[49], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[102], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[111], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[101], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[110], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[10], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[98], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[24], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[118], maxRevision);
			maxRevision = readLongSetting(serverId + STRINGS[88], maxRevision);
			if (rmiSocketFactoryLibraries != null)
			{
				for (String vs2 : rmiSocketFactoryLibraries)
				{
					maxRevision = readLongSetting(vs2, maxRevision);
				}
			}
			if (maxRevision > 0) maxVersion = Long.toString(maxRevision);

			String primaryMode = StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[54], STRINGS[82]);
			String secondaryMode = StartPageServlet.getProfileOrRealProperty(s, profile, STRINGS[103], STRINGS[81]);
			boolean printFirstLine = false;
			boolean printSecondLine = false;
			// Each mode setting can switch on either line. If primary matches index 81 and
			// secondary matches index 82, both lines print, second before first. If neither mode
			// matches, the first-line form is printed anyway.
			if (primaryMode.equals(STRINGS[82]))
			{
				printFirstLine = true;
			}
			else if (primaryMode.equals(STRINGS[81]))
			{
				printSecondLine = true;
			}
			if (secondaryMode.equals(STRINGS[81]))
			{
				printSecondLine = true;
			}
			else if (secondaryMode.equals(STRINGS[82]))
			{
				printFirstLine = true;
			}

			if (printFirstLine || printSecondLine)
			{
				if (printSecondLine)
				{
					pw.println(STRINGS[87] + countOption + " " + sizeOption + " " + textOption + STRINGS[125]);
				}
				if (printFirstLine)
				{
					pw.println(STRINGS[124] + countOption + " " + sizeOption + " " + textOption + STRINGS[125]);
				}
			}
			else
			{
				pw.println(STRINGS[124] + countOption + " " + sizeOption + " " + textOption + STRINGS[125]);
			}

			pw.print(STRINGS[99]);
			pw.print(maxVersion);
			pw.println(STRINGS[20]);

			// Each library reference carries the same version, so one higher revision changes
			// every line at once.
			writeScriptTag(pw, STRINGS[45], maxVersion, "");
			writeScriptTag(pw, STRINGS[39], maxVersion, "");
			writeScriptTag(pw, STRINGS[12], maxVersion, "");
			writeScriptTag(pw, STRINGS[97], maxVersion, "");
			writeScriptTag(pw, STRINGS[71], maxVersion, "");
			writeScriptTag(pw, STRINGS[53], maxVersion, "");
			writeScriptTag(pw, STRINGS[28], maxVersion, "");
			writeScriptTag(pw, STRINGS[72], maxVersion, "");
			writeScriptTag(pw, STRINGS[43], maxVersion, "");
			writeScriptTag(pw, STRINGS[48], maxVersion, "");
			writeScriptTag(pw, STRINGS[57], maxVersion, "");
			writeScriptTag(pw, STRINGS[85], maxVersion, "");
			writeScriptTag(pw, STRINGS[52], maxVersion, "");
			writeScriptTag(pw, STRINGS[22], maxVersion, "");


			// RMI socket factory libraries are added after the fixed list, with the same version.
			if (rmiSocketFactoryLibraries != null)
			{
				for (String vs2 : rmiSocketFactoryLibraries)
				{
					writeScriptTag(pw, vs2, maxVersion, "");
				}
			}

			// Bean jars are written before look-and-feel jars, each under its own sub path.
			writeExtensionResources(pw, beanManager.getLoadedBeanDefs(), STRINGS[21], "");
			writeExtensionResources(pw, lafManager.getLoadedLAFDefs(), STRINGS[64], "");

			Extension[] pluginDefs = ApplicationServerRegistry.get().getPluginManager().loadClientPluginDefs();
			for (Extension ext : pluginDefs)
			{
				Class< ? > instanceClass = ext.instanceClass;
				// Server plugins are skipped; only client-side plugin classes are listed.
				if (!IServerPlugin.class.isAssignableFrom(instanceClass))
				{
					String jarName = ext.jar.jarFileName + STRINGS[76];
					// a separately provided resource for the plugin takes its own timestamp
					URL jarResource = findResourceUrl(STRINGS[47] + jarName);
					// Defaults to the jar's modification time, but a separately provided resource
					// takes the timestamp of its XML path instead.
					long version = ext.jar.jarFileModTime;
					if (jarResource != null) version = getResourceLookup().getTimestamp(STRINGS[36] + jarName);

					pw.print(STRINGS[80] + ext.jar.jarFileName + STRINGS[14] + jarName + STRINGS[113]);
					pw.print(version);
					pw.println(STRINGS[92]);
				}
			}
			pw.println(STRINGS[41]);

			pw.println(STRINGS[17]);
			pw.println(STRINGS[116]);
			for (Map.Entry<String, Object> entry : argsMap.entrySet())
			{
				String key = entry.getKey();
				Object value = entry.getValue();
				// Only non-blank keys with non-null values are written. A String value is wrapped
				// into a one-element array, and other value types are skipped.
				if (key != null && key.trim().length() != 0 && value != null)
				{
					String keyStr = HtmlUtils.escapeMarkup(key).toString();
					String[] keyValues;
					if (value instanceof String) value = new String[] { (String)value };

					if (value instanceof String[]) keyValues = (String[])value;
					else continue;

					for (String str : keyValues)
					{
						// For key "a" with values "x", " " and null, only "a:x" is written, with
						// both parts escaped.
						if (str != null && str.trim().length() != 0)
						{
							String escapeMarkup = HtmlUtils.escapeMarkup(str).toString();
							pw.println(STRINGS[123] + keyStr + ':' + escapeMarkup + STRINGS[107]);
						}
					}
				}
			}
			pw.println(STRINGS[90]);
			pw.println(STRINGS[27]);
			pw.println(STRINGS[137]);
			pw.println(STRINGS[65]);
			pw.println(STRINGS[75]);
		}

		// Flushes whatever the chosen branch wrote.
		pw.flush();
	}

	private void writeExtensionResources(final PrintWriter pw, Map<String, List<ExtensionResource>> loadedExtensions, String jnlpSubPath, String rootpath)
	{
		Iterator<List<ExtensionResource>> it1 = loadedExtensions.values().iterator();
		while (it1.hasNext())
		{
			Iterator<ExtensionResource> it = it1.next().iterator();
			while (it.hasNext())
			{
				ExtensionResource res = it.next();
				// Writes a resource when it has classes or does not refer to beans, so a bean-only
				// reference without classes is left out.
				if (res.hasClasses || !res.refersToBeans)
				{
					pw.print(STRINGS[142] + jnlpSubPath + "" + res.jarFileName + STRINGS[140] + jnlpSubPath + "" + res.jarFileName + STRINGS[141]);
					pw.print(res.jarFileModTime);
					pw.println(STRINGS[92]);
				}
			}
		}
	}

	private void writeScriptTag(PrintWriter pw, String source, String maxVersion, String rootpath)
	{
		// Writes one library reference with the root path, source name and version between fixed
		// texts.
		pw.print(STRINGS[9]);
		pw.print(rootpath);
		pw.print(source);
		pw.print(STRINGS[113]);
		pw.print(maxVersion);
		pw.println(STRINGS[20]);
	}

	public static String getProfileOrRealProperty(Settings s, String profile, String propertyName, String defaultValue)
	{
		// A profile-specific key is the stored prefix, the profile and the property name joined
		// together. If it exists, its value wins even when empty; otherwise the global property
		// with the given default is returned.
		if (profile != null)
		{
			String profilePropertyName = STRINGS[32] + profile + "" + propertyName;
			if (s.containsKey(profilePropertyName))
			{
				return s.getProperty(profilePropertyName);
			}
		}
		return s.getProperty(propertyName, defaultValue);
	}

}
