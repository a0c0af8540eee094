/*
 * An abstract HTTP servlet that answers GET requests with generated text pages assembled from a
 * string table decoded once when the class loads. doGet first stops early in developer startup or
 * maintenance mode, takes an optional profile name from the path, and reads every setting through
 * getProfileOrRealProperty so that profile-specific values override plain ones. The content of the
 * path then chooses one of three outputs: a listing of bean or look-and-feel extension resources,
 * a single resource or plugin entry, or a solution launch page that builds startup arguments, may
 * hand a method call to an already running client, and sets a client cookie. Subclasses supply URL
 * resolution, the state prefix, the extension resolver and long settings, and the launch page and
 * version number depend on them.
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
import com.pritalia.j2db.util.JarManager.ExtensionResource;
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
 * Every servlet entry point is final, so subclasses change behaviour only through the four
 * abstract hooks declared below.
 */
public abstract class ConfigServletBase extends HttpServlet
{
	/**
	 * Captured once per instance and reported as the modification time of static pages, so it
	 * stays fixed for the servlet's lifetime.
	 */
	private final long startTime;
	private static final long serialVersionUID = 1L;
	private final String sessionPrefix;
	/**
	 * Decimal release number; doGet writes it into every version tag unless the settings produce a
	 * value above zero.
	 */
	private final String releaseVersion;

	/**
	 * The static table has already been filled by the class initializer when this runs, so the
	 * lookup is valid.
	 */
	public ConfigServletBase()
	{
		this.startTime = System.currentTimeMillis();
		this.sessionPrefix = strings[145];
		this.releaseVersion = Integer.toString(ClientVersion.getReleaseNumber());
	}

	/**
	 * Delegates only; being final keeps subclasses from skipping the base initialisation.
	 */
	@Override
	public final void init(ServletConfig servletconfig) throws ServletException
	{
		super.init(servletconfig);
	}

	/**
	 * Sets the same content type as an ordinary GET but writes no body.
	 */
	@Override
	protected final void doHead(HttpServletRequest req, HttpServletResponse res)
	{
		res.setContentType(strings[0]);
	}

	@Override
	protected final void doPost(HttpServletRequest req, HttpServletResponse res)
	{
	}

	/**
	 * Returning the current time makes every request look modified, while returning startTime lets
	 * the container's conditional-GET handling answer repeat requests that carry If-Modified-Since
	 * with not-modified. Dev mode is read here from the plain setting only, unlike doGet, which
	 * honours a profile override.
	 */
	@Override
	protected final long getLastModified(HttpServletRequest req)
	{
		final boolean devMode = Utils.getAsBoolean(Settings.getInstance().getProperty(strings[72], strings[117]));
		if (devMode)
		{
			return System.currentTimeMillis();
		}
		// static requests report the server start time as their modification time
		final String pathInfo = req.getPathInfo();
		// Requests without path info or with a query string are treated as dynamic.
		if (pathInfo == null || //
			req.getQueryString() != null) //
		{
			return System.currentTimeMillis();
		}
		// A path starting with strings[141], or one without the strings[138] marker, is static;
		// marker paths (launch pages) stay dynamic.
		if (pathInfo.startsWith(strings[141]) || //
			!pathInfo.contains(strings[138])) //
		{
			return startTime;
		}
		return System.currentTimeMillis();
	}

	@Override
	protected final void doPut(HttpServletRequest req, HttpServletResponse res)
	{
	}

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// The strings[28] parameter bypasses the developer-startup page; the same parameter later
		// selects content type strings[89].
		if (((ApplicationServer)ApplicationServerRegistry.get()).isDeveloperStartup() && request.getParameter(strings[28]) == null)
		{
			// user developer startup
			final PrintWriter out = response.getWriter();
			out.println(strings[12]);
			out.flush();
			return;
		}
		// Either maintenance mode returns 503 with no body, before any cache or content headers
		// are set.
		if (((ApplicationServer)ApplicationServerRegistry.get()).getDataServer().isInServerMaintenanceMode() ||
			((ApplicationServer)ApplicationServerRegistry.get()).getDataServer().isInGlobalMaintenanceMode())
		{
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}

		// disable cache for all
		HTTPUtils.setNoCacheHeaders(response);

		// An absent path becomes the empty string, so the later indexOf and lastIndexOf calls need
		// no null checks.
		final String pathInfo = request.getPathInfo() == null ? "" : request.getPathInfo();
		String profile = null;
		// The profile is the second-to-last path segment: for "/a/b/c" the last slash is at 4, the
		// previous at 2, and the candidate is "b". "/x" has no previous slash and gives no
		// profile, and an empty candidate is always rejected because every string ends with "".
		int idx = pathInfo.lastIndexOf('/');
		if (idx != -1)
		{
			idx = pathInfo.lastIndexOf('/', idx - 1);
			if (idx != -1)
			{
				final String profileCandidate = pathInfo.substring(idx + 1, pathInfo.lastIndexOf('/'));
				if (!strings[108].endsWith(profileCandidate))
				{
					profile = profileCandidate;
				}
			}
		}

		final Settings settings = Settings.getInstance();

		final String baseProfile = getProfileOrRealProperty(settings, profile, strings[87], strings[90]);
		final String publicUrlPrefix = getProfileOrRealProperty(settings, profile, strings[132], null);
		final String isCacheHeadersEnabledProp = getProfileOrRealProperty(settings, profile, strings[104], strings[117]);
		boolean enableCacheHeaders = Utils.getAsBoolean(isCacheHeadersEnabledProp);
		// Used only as a flag at the check below; a non-zero value marks the page as static.
		int maxAgeSeconds = 60 * 60;
		if (request.getQueryString() != null)
		{
			// request with parameters are dynamic pages
			maxAgeSeconds = 0;
		}

		final boolean devMode = Utils.getAsBoolean((getProfileOrRealProperty(settings, profile, strings[72], strings[117])));
		// Static pages outside dev mode report startTime in the strings[99] date header; when
		// ConfigServlet.TEST is non-zero the second call replaces it with the current time.
		if (maxAgeSeconds != 0 && !devMode)
		{
			// static page outside dev mode: report the server start time
			response.setDateHeader(strings[99], startTime);
			if (ConfigServlet.TEST != 0) response.setDateHeader(strings[99], System.currentTimeMillis());
		}
		else
		{
			response.setDateHeader(strings[99], System.currentTimeMillis());
		}

		if (request.getParameter(strings[28]) != null)
		{
			response.setContentType(strings[89]);
		}
		else
		{
			String boundary = request.getParameter(strings[49]);
			// A value containing CR or LF is dropped so the request parameter cannot split the
			// response header into further lines.
			if (boundary != null && boundary.indexOf('\r') == -1 && boundary.indexOf('\n') == -1)
			{
				response.setHeader(strings[47], boundary);
			}
			response.setContentType(strings[0]);
		}

		// The request URI is written into the extension pages.
		final String prefix = request.getRequestURI();
		final PrintWriter out = response.getWriter();

		final String contextPath = request.getContextPath();

		final String baseURL;
		// A non-blank configured public prefix wins. Otherwise the URL is built from scheme,
		// strings[40], server name, port and context path, and always ends in a slash.
		if (publicUrlPrefix != null && publicUrlPrefix.trim().length() != 0)
		{
			baseURL = publicUrlPrefix;
		}
		else
		{
			String serverName = request.getServerName();
			baseURL = new StringBuilder(String.valueOf(request.getScheme())).append(strings[40]).append(serverName).append("").append(request.getServerPort()).append(
				contextPath).append('/').toString();
		}
		final ILAFManagerInternal lafManager = ApplicationServerRegistry.get().getLafManager();
		final IBeanManagerInternal beanManager = ApplicationServerRegistry.get().getBeanManager();

		// First branch. entityName drops the last five characters, so pathInfo must be at least
		// five long or substring throws. A strings[130] path lists look-and-feel resources and any
		// other path lists bean resources, each line prefixed with its own debug prefix.
		if (pathInfo.indexOf(strings[61]) != -1 || //
			pathInfo.indexOf(strings[130]) != -1) //
		{
			final String entityName = pathInfo.substring(0, pathInfo.length() - 5);
			List<ExtensionResource> extensionResources = null;
			String debugPrefix = null;
			if (pathInfo.indexOf(strings[130]) != -1)
			{
				extensionResources = JarManager.getExtensions(lafManager.getLoadedLAFDefs(), entityName);
				debugPrefix = strings[116];
			}
			else
			{
				extensionResources = JarManager.getExtensions(beanManager.getLoadedBeanDefs(), entityName);
				debugPrefix = strings[27];
			}

			out.println(strings[53]);
			out.println(strings[69]);
			out.println(strings[79] + baseURL + "");
			out.println(strings[122] + prefix + strings[96]);
			out.println(strings[129]);
			out.println(strings[19]);
			out.println(strings[82]);

			if (devMode)
			{
				out.println(strings[39]);
			}

			out.println(strings[9]);
			out.println(strings[88]);

			// With no resources for the entity, only the fixed lines are written.
			if (extensionResources != null)
			{
				for (ExtensionResource element : extensionResources)
				{
					out.println(strings[2] + debugPrefix + element.jarFileName + strings[38] + element.jarFileModTime +
						strings[140]);
				}
			}
			out.println(strings[46]);
			out.println(strings[31]);
			out.println(strings[75]);
			out.println(strings[32]);
			out.println(strings[137]);
			out.println(strings[91]);
		}
		else if (pathInfo.indexOf(strings[80]) != -1)
		{
			// Second branch. Dropping the first character removes the leading slash. If the
			// subclass resolves the name, the extension resolver's content is printed raw, and a
			// null content prints nothing.
			final String entityName = pathInfo.substring(1);
			if (resolveUrl(entityName) != null)
			{
				final String jsCode = getExtensionResolver().getContent(entityName, baseProfile, baseURL);
				if (jsCode != null)
				{
					out.print(jsCode);
				}
			}
			else
			{
				// Otherwise the last five characters are removed and the shorter name is resolved,
				// falling back to the first client plugin whose jar file name is a suffix of it.
				final String shortName = entityName.substring(0, entityName.length() - 5);
				URL shortNameUrl = resolveUrl(shortName);
				if (shortNameUrl == null)
				{
					// look for a client plugin jar with this name
					JarManager.Extension[] pluginExtensions = ApplicationServerRegistry.get().getPluginManager().loadClientPluginDefs();
					for (JarManager.Extension extension : pluginExtensions)
					{
						if (shortName.endsWith(extension.jar.jarFileName))
						{
							shortNameUrl = extension.jar.jarUrl;
							break;
						}
					}
				}
				// If no URL is found, this branch writes no body.
				if (shortNameUrl != null)
				{
					out.println(strings[53]);
					out.println(strings[69]);
					out.println(strings[79] + baseURL + "");
					out.println(strings[122] + prefix + strings[96]);
					out.println(strings[129]);
					out.println(strings[95]);
					out.println(strings[82]);
					if (devMode)
					{
						out.println(strings[39]);
					}
					out.println(strings[9]);
					out.println(strings[88]);
					// The modification time comes from the resolved URL's connection, which
					// reports 0 when it is unknown.
					out.println(strings[2] + shortName + strings[38] + shortNameUrl.openConnection().getLastModified() + strings[140]);
					out.println(strings[46]);
					out.println(strings[31]);
					out.println(strings[75]);
					out.println(strings[32]);
					out.println(strings[137]);
					out.println(strings[91]);
				}
			}
		}
		else if (pathInfo.contains(strings[138]))
		{
			//split start arguments method/solution
			boolean addNoteClientFoundMessage = false;
			// Third branch, the launch page. A solution name from the request parameters takes
			// precedence over one in the path.
			StartupArguments startupArguments = new StartupArguments(request.getParameterMap());
			String solutionName = startupArguments.getSolutionName();
			if (solutionName != null)
			{
				addNoteClientFoundMessage = true;
			}
			else
			{
				// take the solution name from the path
				int solIdx = pathInfo.indexOf(strings[138]);
				// Takes the text between the last slash and the marker, only when that slash lies
				// before the marker. This reuses idx, which is safe because the profile was
				// already extracted. strings[134] means no solution, and a strings[70] prefix is
				// stripped.
				idx = pathInfo.lastIndexOf('/');
				if (idx != -1 && idx < solIdx)
				{
					final String solutionNameInPath = pathInfo.substring(idx + 1, solIdx);
					if (solutionNameInPath.equals(strings[134]))
					{
						solutionName = null;
					}
					else
					{
						solutionName = solutionNameInPath;
						if (solutionNameInPath.startsWith(strings[70]))
						{
							solutionName = solutionName.substring(strings[70].length());
						}
						startupArguments.setSolutionName(solutionName);
						addNoteClientFoundMessage = true;
					}
				}
			}
			final String methodName = startupArguments.getMethodName();
			String clientID = null;
			// Reusing a client needs both names. The first cookie named strings[83] plus the
			// solution name supplies the client id.
			if (solutionName != null && methodName != null)
			{
				// find cookie
				final Cookie[] cookies = request.getCookies();
				if (cookies != null && cookies.length > 0)
				{
					for (final Cookie element : cookies)
					{
						if (element.getName().equals(strings[83] + solutionName))
						{
							clientID = element.getValue();
							break;
						}
					}
				}

				// try to run the method in an already running client
				if (clientID != null)
				{
					startupArguments.setClientIdentifier(clientID);
					// When the running client accepts the method, the reply is strings[5] and the
					// request ends without a new client id or cookie.
					if (((ApplicationServer)ApplicationServerRegistry.get()).activateSolutionMethodInClient(clientID, solutionName, methodName, startupArguments))
					{
						response.setContentType(strings[89]);
						response.getWriter().print(strings[5]);
						return;
					}
				}
			}

			if (solutionName != null)
			{
				// Each launch gets a fresh random client id, even when a cookie already exists.
				final String newClientIdentifier = UUID.randomUUID().toString();
				startupArguments.setClientIdentifier(newClientIdentifier);

				// find cookie
				Cookie cookieFound = null;
				final Cookie[] cookies = request.getCookies();
				if (cookies != null && cookies.length > 0)
				{
					// This loop has no break, so the last matching cookie is reused, unlike the
					// first-match search above.
					for (final Cookie element : cookies)
					{
						if (element.getName().equals(strings[83] + solutionName))
						{
							cookieFound = element;
						}
					}
				}
				if (cookieFound == null)
				{
					cookieFound = new Cookie(strings[83] + solutionName, newClientIdentifier);
					if (ConfigServlet.TEST != 0) cookieFound.setValue(newClientIdentifier);
				}
				else
				{
					cookieFound.setValue(newClientIdentifier);
				}

				cookieFound.setPath((""));
				// The cookie lives one day (86400 seconds). It is secure when setting strings[139]
				// parses as true or the request itself is secure.
				cookieFound.setMaxAge(60 * 60 * 24);
				cookieFound.setSecure(Boolean.parseBoolean(Settings.getInstance().getProperty(strings[139], strings[117])) || request.isSecure());
				response.addCookie(cookieFound);
			}
			if (profile != null)
			{
				// add client attributes named by the user profile
				startupArguments.put(strings[78], profile);
				// Profile attributes come from a count key and indexed keys: with a count of 2,
				// keys ...0 and ...1 are read. "a=b=c" splits at the first '=' into "a" and "b=c",
				// and an entry without '=' gets an empty value. A missing indexed entry is null
				// and makes indexOf throw.
				final int size = Utils.getAsInteger(settings.getProperty(strings[114] + profile));
				for (int i = 0; i < size; i++)
				{
					final String nameValueStr = settings.getProperty(strings[114] + profile + "" + i);
					final int nameValueStrSplit = nameValueStr.indexOf('=');
					if (nameValueStrSplit != -1)
					{
						startupArguments.put(nameValueStr.substring(0, nameValueStrSplit), nameValueStr.substring(nameValueStrSplit + 1));
						if (ConfigServlet.TEST != 0) startupArguments.put(nameValueStr, "");
					}
					else
					{
						startupArguments.put(nameValueStr, "");
					}
				}
			}

			// Read from the plain setting, with no profile override.
			final boolean clientRedir = Utils.getAsBoolean(settings.getProperty(strings[126], strings[117]));
			out.println(strings[53]);
			out.print(strings[69] + (clientRedir ? strings[18] : ""));
			out.print(strings[71] + baseURL + "");
			if (request.getQueryString() == null)
			{
				// The path info is escaped before it goes into the markup.
				out.print(strings[124] + request.getServletPath().substring(1) + HtmlUtils.escapeMarkup(request.getPathInfo()));
				out.print("");
			}
			out.println("");
			out.println(strings[129]);

			final String title = getProfileOrRealProperty(settings, profile, strings[92], null);
			String solutionTitle = null;
			try
			{
				// solutionName may be null here. A repository failure is only logged, and the page
				// falls back to the solution name.
				Solution solution = (Solution)((ApplicationServer)ApplicationServerRegistry.get()).getLocalRepository().getActiveRootObject(
					solutionName,
					43);
				if (solution != null)
				{
					solutionTitle = solution.getTitleText();
				}
			}
			catch (RepositoryException e)
			{
				Debug.error(e);
			}

			// The strings[104] flag gates every custom title, body header, CSS, script and body
			// attribute below. Without it, or with an empty value, the built-in strings are
			// written.
			if (enableCacheHeaders && title != null && !title.equals(""))
			{
				String titleReplaced = title;
				if (titleReplaced.contains(strings[4]) && addNoteClientFoundMessage)
				{
					// replaceAll treats strings[4] as a regular expression. quoteReplacement keeps
					// '$' and '\' in the escaped title literal. Whenever the message flag is set,
					// solutionName is non-null, so the fallback never escapes null.
					titleReplaced = titleReplaced.replaceAll(strings[4],
						java.util.regex.Matcher.quoteReplacement(HtmlUtils.escapeMarkup(solutionTitle != null ? solutionTitle : solutionName).toString()));
				}
				out.print(strings[51]);
				out.print(titleReplaced);
			}
			else
			{
				out.print(strings[58]);
				if (addNoteClientFoundMessage)
				{
					out.print(strings[68]);
					out.print(HtmlUtils.escapeMarkup(solutionTitle != null ? solutionTitle : solutionName).toString());
				}
			}
			out.println(strings[65]);

			final String bodyHeader = getProfileOrRealProperty(settings, profile, strings[17], null);
			if (enableCacheHeaders && bodyHeader != null)
			{
				out.println(strings[45]);
				out.print(bodyHeader);
				out.print(strings[133]);
				if (ConfigServlet.TEST != 0) out.println(strings[10]);
			}
			else
			{
				out.println(strings[10]);
			}
			out.println(strings[34]);
			out.println(strings[22]);

			final String cssScript = getProfileOrRealProperty(settings, profile, strings[23], null);
			if (enableCacheHeaders && cssScript != null && !cssScript.equals(""))
			{
				out.println(strings[6] + cssScript + strings[25]);
			}

			final String headerScript = getProfileOrRealProperty(settings, profile, strings[30], null);
			if (enableCacheHeaders && headerScript != null && !headerScript.equals(""))
			{
				out.println(strings[93] + headerScript + strings[140]);
				if (ConfigServlet.TEST != 0) out.println(strings[29]);
			}
			else
			{
				out.println(strings[29]);
			}

			final String bodyAttrs = getProfileOrRealProperty(settings, profile, strings[120], null);
			if (enableCacheHeaders && bodyAttrs != null && !bodyAttrs.equals(""))
			{
				out.println(strings[135] + bodyAttrs + strings[48]);
				if (ConfigServlet.TEST != 0) out.println(strings[85]);
			}
			else
			{
				out.println(strings[85]);
			}

			if (devMode)
			{
				out.println(strings[39]);
			}

			// Developer tools appear only when the setting is true and the request has no query
			// string.
			final String showDeveloperTools = getProfileOrRealProperty(settings, profile, strings[101], strings[41]);
			if (Utils.getAsBoolean(showDeveloperTools) && //
				request.getQueryString() == null) //
			{
				out.println(strings[44]);
				out.println(strings[111]);
				out.println(strings[43]);
			}

			out.println(strings[9]);

			// Client redirect adds one more block before the main one.
			if (clientRedir)
			{
				out.println(strings[88]);
				out.println(strings[107]);
				out.println(strings[46]);
			}

			out.println(strings[88]);

			String height = "";
			// Height is omitted when it equals 64 and width unless it is positive. For example, 80
			// gives strings[94] + "80" + strings[20]. Align is trimmed and omitted when blank.
			int intHeight = Utils.getAsInteger(getProfileOrRealProperty(settings, profile, strings[112], strings[63]));
			if (intHeight != 64) height = strings[94] + intHeight + strings[20];

			String width = "";
			int intWidth = Utils.getAsInteger(getProfileOrRealProperty(settings, profile, strings[64], null));
			if (intWidth > 0) width = strings[121] + intWidth + strings[20];

			String align = "";
			String srtAlign = getProfileOrRealProperty(settings, profile, strings[127], strings[123]);
			if (srtAlign != null && srtAlign.trim().length() > 0) align = strings[33] + srtAlign.trim() + "";

			final String[] rmiSocketFactoryLibraries = ((ApplicationServer)ApplicationServerRegistry.get()).getClientRmiSocketFactoryLibraries();
			final String prefix2 = getStatePrefix();
			String version = releaseVersion;
			long releaseVersionInc = 0L;
			// Fifteen settings plus one per RMI library are threaded through getLongSetting, each
			// call receiving the previous result as its default. The result depends on the
			// subclass, and only a final value above zero replaces releaseVersion.
			releaseVersionInc = getLongSetting(prefix2 + (strings[36]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[110]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[56]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[74]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[67]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[8]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[125]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[24]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[109]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[16]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[136]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[84]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[15]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[98]), releaseVersionInc);
			releaseVersionInc = getLongSetting(prefix2 + (strings[59]), releaseVersionInc);
			if (rmiSocketFactoryLibraries != null)
			{
				for (final String lib : rmiSocketFactoryLibraries)
				{
					releaseVersionInc = getLongSetting(lib, releaseVersionInc);
				}
			}
			if (releaseVersionInc > 0)
			{
				version = Long.toString(releaseVersionInc);
			}

			String layoutType = getProfileOrRealProperty(settings, profile, strings[55], strings[37]);
			String mobileFallback = getProfileOrRealProperty(settings, profile, strings[14], strings[128]);
			boolean isPad = false, isPhone = false, isMobile = false;
			// With the defaults, strings[37] sets isPad and fallback strings[128] sets isPhone, so
			// the phone and pad lines are written. Fallback strings[103] with a pad layout sets
			// all three flags.
			if (layoutType.equals(strings[37]))
			{
				isPad = true;
			}
			else if (layoutType.equals(strings[128]))
			{
				isPhone = true;
			}
			else if (layoutType.equals(strings[103]))
			{
				isMobile = true;
			}
			if (mobileFallback.equals(strings[103]))
			{
				isMobile = true;
				if (isPad)
				{
					isPhone = true;
				}
			}
			else if (mobileFallback.equals(strings[128]))
			{
				isPhone = true;
			}
			// When no flag is set, the same phone and pad lines are written as with the defaults.
			if (isPad || isPhone || isMobile)
			{
				if (isMobile)
				{
					out.println(strings[119] + width + " " + height + " " + align + strings[73]);
				}
				if (isPhone)
				{
					out.println(strings[86] + width + " " + height + " " + align + strings[73]);
				}
				if (isPad)
				{
					out.println(strings[106] + width + " " + height + " " + align + strings[73]);
				}
			}
			else
			{
				out.println(strings[86] + width + " " + height + " " + align + strings[73]);
				out.println(strings[106] + width + " " + height + " " + align + strings[73]);
			}
			out.print(strings[26]);
			out.print(version);
			out.println(strings[1]);
			// Fourteen fixed tags follow, then one per RMI library, all carrying the same version.
			writeTag(out, strings[62], version, "");
			writeTag(out, strings[102], version, "");
			writeTag(out, strings[115], version, "");
			writeTag(out, strings[52], version, "");
			writeTag(out, strings[13], version, "");
			writeTag(out, strings[77], version, "");
			writeTag(out, strings[50], version, "");
			writeTag(out, strings[76], version, "");
			writeTag(out, strings[7], version, "");
			writeTag(out, strings[54], version, "");
			writeTag(out, strings[113], version, "");
			writeTag(out, strings[105], version, "");
			writeTag(out, strings[21], version, "");
			writeTag(out, strings[60], version, "");

			if (rmiSocketFactoryLibraries != null)
			{
				for (final String lib : rmiSocketFactoryLibraries) writeTag(out, lib, version, "");
			}

			writeExtensionResources(out, beanManager.getLoadedBeanDefs(), strings[42], "");
			writeExtensionResources(out, lafManager.getLoadedLAFDefs(), strings[118], "");

			//write plugin extensions
			JarManager.Extension[] allPluginsExtensions = ApplicationServerRegistry.get().getPluginManager().loadClientPluginDefs();
			for (JarManager.Extension extension : allPluginsExtensions)
			{
				String pluginName = extension.jar.jarFileName + strings[138];
				Class< ? > pluginClass = extension.instanceClass;
				// Classes implementing IServerPlugin are skipped unless ConfigServlet.TEST is
				// non-zero. The jar's own modification time is used unless the subclass resolves
				// the plugin, in which case the resolver's time is used.
				if (!IServerPlugin.class.isAssignableFrom(pluginClass) || ConfigServlet.TEST != 0)
				{
					URL pluginUrl = resolveUrl(strings[57] + pluginName);
					long plugInMof = extension.jar.jarFileModTime;
					if (pluginUrl != null)
					{
						plugInMof = getExtensionResolver().getLastModified(strings[80] + pluginName);
					}
					out.print(strings[35] + extension.jar.jarFileName + strings[11] + pluginName + strings[3]);
					out.print(plugInMof);
					out.println(strings[140]);
				}
			}

			out.println(strings[46]);
			out.println(strings[131]);
			out.println(strings[66]);

			final Iterator< ? > iterator = startupArguments.entrySet().iterator();
			while (iterator.hasNext())
			{
				final Map.Entry< ? , ? > entry = (Map.Entry< ? , ? >)iterator.next();
				String pattributename = (String)entry.getKey();
				Object objectvalue = entry.getValue();

				// Blank names and null values are skipped. A single String becomes a one-element
				// array, and values of any other type write nothing.
				if (pattributename == null || pattributename.trim().length() == 0 || objectvalue == null) continue;

				pattributename = HtmlUtils.escapeMarkup(pattributename).toString();

				if (objectvalue instanceof String) objectvalue = new String[] { (String)objectvalue };

				if (objectvalue instanceof String[])
				{
					String[] pattributesvalues = (String[])objectvalue;
					for (final String element : pattributesvalues)
					{
						if (element != null && element.trim().length() != 0)
						{
							final String pattributevalue = HtmlUtils.escapeMarkup(element).toString();
							// Names and values are both escaped and written as name:value, one
							// line per non-blank element.
							out.println(strings[97] + pattributename + ':' + pattributevalue + strings[81]);
						}
					}
				}
			}
			out.println(strings[100]);
			out.println(strings[75]);
			out.println(strings[32]);
			out.println(strings[137]);
			out.println(strings[91]);
		}
		// Every path that does not return early reaches this flush. A path matching no branch gets
		// headers but an empty body.
		out.flush();
	}

	/**
	 * Looks up strings[114] + profile + property: for profile "b" the key is strings[114] + "b" +
	 * property. containsKey lets a present but empty profile value still win. The default applies
	 * only to the plain lookup, and the same key prefix also holds the attribute count and indexed
	 * entries.
	 */
	public static String getProfileOrRealProperty(Settings settings, String profile, String property, String defaultValue)
	{
		if (profile != null)
		{
			final String key = strings[114] + profile + "" + property;
			if (settings.containsKey(key))
			{
				return settings.getProperty(key);
			}
		}
		// no profile specific value, use the plain property
		return settings.getProperty(property, defaultValue);
	}

	/**
	 * A null result is treated everywhere as not found.
	 */
	protected abstract URL resolveUrl(String path);

	protected abstract String getStatePrefix();

	protected abstract ExtensionResolver getExtensionResolver();

	/**
	 * Receives the running value as def, so implementations decide how successive settings
	 * combine.
	 */
	protected abstract long getLongSetting(String path, long def);

	/**
	 * Walks every list in the map, skipping resources that have no classes but refer to beans. The
	 * debug prefix is written before the jar name twice, followed by the jar's modification time.
	 */
	private void writeExtensionResources(PrintWriter out, Map<String, List<ExtensionResource>> resourceMap, String debugPrefix, String prefix)
	{
		Iterator<List<ExtensionResource>> it = resourceMap.values().iterator();
		while (it.hasNext())
		{
			List<ExtensionResource> files = it.next();
			for (ExtensionResource file : files)
			{
				if (!file.hasClasses && file.refersToBeans) continue;
				out.print(strings[143] + debugPrefix + "" + file.jarFileName + strings[142] + debugPrefix +
					"" + file.jarFileName + strings[144]);
				out.print(file.jarFileModTime);
				out.println(strings[140]);
			}
		}
	}

	/**
	 * Writes strings[2], prefix, name, strings[3], version and strings[1], the same opener that
	 * extension resource lines use.
	 */
	private void writeTag(PrintWriter out, String name, String version, String prefix)
	{
		out.print(strings[2]);
		out.print(prefix);
		out.print(name);
		out.print(strings[3]);
		out.print(version);
		out.println(strings[1]);
	}

	/**
	 * Indices 0 to 145 are fixed positions; every use in this class refers to an entry by its
	 * index.
	 */
	private static final String[] strings;
	static
	{
		// the literals are stored XOR-encoded with a five value rolling key
		final String[] encoded = new String[] { //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "", "", "", "", "", //
			"", "", "", "", "", "" };
		// Character k of each entry is XORed with key[k % 5], so position 7 uses key[2]. XOR
		// undoes itself, so the same key produces the stored form.
		final int[] key = { 45, 27, 75, 39, 17 };
		// The encoded array must have at least 146 entries because the loop reads one per index.
		String[] decodedStrings = new String[146];
		for (int n = 0; n < decodedStrings.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				chars[k] = (char)(chars[k] ^ key[k % 5]);
			}
			// Interning lets equal decoded strings share one instance.
			decodedStrings[n] = new String(chars).intern();
		}
		strings = decodedStrings;
	}
}
