package com.pritalia.j2db.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Base of the managers of extension jars (drivers, beans, look and feels, plugins): finds the jars of a directory,
 * the classes in them of a given type and the definitions (jar + its support libs) per package.
 */
public class JarManager
{
	/**
	 * A jar of an extension (or a support lib of one).
	 */
	public static class ExtensionResource
	{
		public URL jarUrl;
		public String jarFileName;
		public long jarFileModTime;
		public List<ExtensionResource> libs;
		public boolean refersToBeans;
		public boolean hasClasses;

		public ExtensionResource(URL jarUrl, long jarFileModTime)
		{
			this(jarUrl, nameOf(jarUrl), jarFileModTime);
		}

		public ExtensionResource(URL jarUrl, String jarFileName, long jarFileModTime)
		{
			this.jarUrl = jarUrl;
			this.jarFileName = jarFileName;
			this.jarFileModTime = jarFileModTime;
		}

		private static String nameOf(URL url)
		{
			String path = url.getPath();
			if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
			return path.substring(path.lastIndexOf('/') + 1);
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof ExtensionResource && ((ExtensionResource)obj).jarUrl.toString().equals(jarUrl.toString());
		}

		@Override
		public int hashCode()
		{
			return jarUrl.toString().hashCode();
		}

		@Override
		public String toString()
		{
			return jarFileName;
		}
	}

	/**
	 * A class of a searched type found in an extension jar.
	 */
	public static class Extension<T> extends ExtensionResource
	{
		public final ExtensionResource jar;
		public final Class<T> instanceClass;
		public final Class<T> searchType;

		@SuppressWarnings("unchecked")
		public Extension(ExtensionResource jar, Class< ? > instanceClass, Class<T> searchType)
		{
			super(jar.jarUrl, jar.jarFileName, jar.jarFileModTime);
			this.libs = jar.libs;
			this.jar = jar;
			this.instanceClass = (Class<T>)instanceClass;
			this.searchType = searchType;
		}
	}

	public JarManager()
	{
	}

	/**
	 * @return the urls of the resources and of their support libs
	 */
	public static URL[] getUrls(List<ExtensionResource> resources)
	{
		Set<URL> urls = new LinkedHashSet<URL>();
		if (resources != null)
		{
			for (ExtensionResource rsc : resources)
			{
				urls.add(rsc.jarUrl);
				if (rsc.libs != null)
				{
					for (ExtensionResource lib : rsc.libs)
					{
						urls.add(lib.jarUrl);
					}
				}
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}

	private static boolean isJar(File f)
	{
		String name = f.getName().toLowerCase();
		return f.isFile() && (name.endsWith(".jar") || name.endsWith(".zip"));
	}

	/**
	 * Collects the jars of dir: those directly in it go to extensions, those in its subdirectories are support libs
	 * (added to supportLibs when given, and to the libs of the jar of the same base name as their directory).
	 * With definitions given, every jar without a definition gets one of its own.
	 *
	 * @return the names of the classes lying loose (not in a jar) in dir; dir itself is then added to extensions
	 */
	public static List<String> readDir(File dir, List<ExtensionResource> extensions, List<ExtensionResource> supportLibs,
		Map<String, List<ExtensionResource>> definitions, boolean supportLibsOnly) throws IOException
	{
		List<String> classNames = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files == null) return classNames;
		Arrays.sort(files);
		Map<String, ExtensionResource> byBaseName = new LinkedHashMap<String, ExtensionResource>();
		for (File f : files)
		{
			if (!isJar(f)) continue;
			ExtensionResource rsc = new ExtensionResource(f.toURI().toURL(), f.getName(), f.lastModified());
			if (supportLibsOnly)
			{
				if (supportLibs != null && !supportLibs.contains(rsc)) supportLibs.add(rsc);
			}
			else
			{
				if (!extensions.contains(rsc)) extensions.add(rsc);
				byBaseName.put(f.getName().substring(0, f.getName().length() - 4), rsc);
				if (definitions != null && !containsResource(definitions.values(), rsc))
				{
					List<ExtensionResource> def = new ArrayList<ExtensionResource>();
					def.add(rsc);
					definitions.put(f.getName(), def);
				}
			}
		}
		for (File f : files)
		{
			if (!f.isDirectory()) continue;
			List<ExtensionResource> libs = new ArrayList<ExtensionResource>();
			collectJars(f, libs);
			if (libs.size() == 0) continue;
			ExtensionResource owner = byBaseName.get(f.getName());
			if (owner != null)
			{
				if (owner.libs == null) owner.libs = new ArrayList<ExtensionResource>();
				owner.libs.addAll(libs);
			}
			for (ExtensionResource lib : libs)
			{
				if (supportLibs != null && !supportLibs.contains(lib)) supportLibs.add(lib);
			}
		}
		if (!supportLibsOnly)
		{
			collectClassNames(dir, "", classNames);
			if (classNames.size() > 0)
			{
				ExtensionResource dirResource = new ExtensionResource(dir.toURI().toURL(), dir.getName(), dir.lastModified());
				dirResource.hasClasses = true;
				if (!extensions.contains(dirResource)) extensions.add(dirResource);
			}
		}
		return classNames;
	}

	private static boolean containsResource(Collection<List<ExtensionResource>> lists, ExtensionResource rsc)
	{
		for (List<ExtensionResource> list : lists)
		{
			if (list.contains(rsc)) return true;
		}
		return false;
	}

	private static void collectJars(File dir, List<ExtensionResource> jars) throws IOException
	{
		File[] files = dir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files)
		{
			if (f.isDirectory()) collectJars(f, jars);
			else if (isJar(f)) jars.add(new ExtensionResource(f.toURI().toURL(), f.getName(), f.lastModified()));
		}
	}

	private static void collectClassNames(File dir, String packagePrefix, List<String> classNames)
	{
		File[] files = dir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files)
		{
			String name = f.getName();
			if (f.isDirectory())
			{
				collectClassNames(f, packagePrefix + name + '.', classNames);
			}
			else if (name.endsWith(".class") && name.indexOf('$') < 0)
			{
				classNames.add(packagePrefix + name.substring(0, name.length() - 6));
			}
		}
	}

	/**
	 * Reads the jars of dir and its subdirectories.
	 * @return url -> resource of every jar
	 */
	public static Map<URL, ExtensionResource> loadLibs(File dir) throws IOException
	{
		Map<URL, ExtensionResource> libs = new LinkedHashMap<URL, ExtensionResource>();
		if (dir != null && dir.isDirectory())
		{
			List<ExtensionResource> jars = new ArrayList<ExtensionResource>();
			collectJars(dir, jars);
			for (ExtensionResource jar : jars)
			{
				libs.put(jar.jarUrl, jar);
			}
		}
		return libs;
	}

	/**
	 * @return the classes of the jars (the keys of libs, urls) that can be assigned to type: those the jar declares as service
	 *         (META-INF/services) of type, else all its public concrete classes of that type
	 */
	public static Class< ? >[] getAssignableClasses(ClassLoader loader, Class< ? > type, Map< ? , ? > libs)
	{
		List<Class< ? >> result = new ArrayList<Class< ? >>();
		for (Object key : libs.keySet())
		{
			URL url = key instanceof URL ? (URL)key : ((ExtensionResource)libs.get(key)).jarUrl;
			for (Class< ? > cls : findClasses(loader, type, url))
			{
				if (!result.contains(cls)) result.add(cls);
			}
		}
		return result.toArray(new Class[result.size()]);
	}

	/**
	 * @return for every resource the classes in it (loaded through loader) that are of searchType
	 */
	@SuppressWarnings("unchecked")
	public static <T> Extension<T>[] getExtensions(ClassLoader loader, Class<T> searchType, List<ExtensionResource> resources)
	{
		List<Extension<T>> result = new ArrayList<Extension<T>>();
		if (loader != null && resources != null)
		{
			for (ExtensionResource rsc : resources)
			{
				for (Class< ? > cls : findClasses(loader, searchType, rsc.jarUrl))
				{
					rsc.hasClasses = true;
					result.add(new Extension<T>(rsc, cls, searchType));
				}
			}
		}
		return result.toArray(new Extension[result.size()]);
	}

	/**
	 * @return the definition (list of resources) stored under name, else the one holding a jar of that name
	 */
	public static List<ExtensionResource> getExtensions(Map<String, List<ExtensionResource>> definitions, String name)
	{
		if (definitions == null || name == null) return null;
		List<ExtensionResource> def = definitions.get(name);
		if (def != null) return def;
		for (List<ExtensionResource> list : definitions.values())
		{
			for (ExtensionResource rsc : list)
			{
				if (name.equals(rsc.jarFileName) || name.endsWith('/' + rsc.jarFileName)) return list;
			}
		}
		return null;
	}

	/**
	 * Adds the jar (and its libs) of every extension to the definition of the package of its class.
	 */
	public static <T> void addCommonPackageToDefinitions(Extension<T>[] extensions, Map<String, List<ExtensionResource>> definitions)
	{
		if (extensions == null) return;
		for (Extension<T> ext : extensions)
		{
			addToDefinition(definitions, packageOf(ext.instanceClass.getName()), ext.jar);
		}
	}

	/**
	 * Adds the resource (and its libs) to the definition of the package of every class name.
	 */
	public static void addCommonPackageToDefinitions(ExtensionResource rsc, List<String> classNames, Map<String, List<ExtensionResource>> definitions)
	{
		for (String className : classNames)
		{
			addToDefinition(definitions, packageOf(className), rsc);
		}
	}

	private static void addToDefinition(Map<String, List<ExtensionResource>> definitions, String key, ExtensionResource rsc)
	{
		List<ExtensionResource> def = definitions.get(key);
		if (def == null)
		{
			def = new ArrayList<ExtensionResource>();
			definitions.put(key, def);
		}
		if (!def.contains(rsc)) def.add(rsc);
		if (rsc.libs != null)
		{
			for (ExtensionResource lib : rsc.libs)
			{
				if (!def.contains(lib)) def.add(lib);
			}
		}
	}

	private static String packageOf(String className)
	{
		int index = className.lastIndexOf('.');
		return index < 0 ? "" : className.substring(0, index);
	}

	/**
	 * @return the names of the entries of the manifest whose attribute key is true (entry names of class files given as class names)
	 */
	public static List<String> getClassNamesForKey(Manifest manifest, String key)
	{
		List<String> names = new ArrayList<String>();
		if (manifest == null) return names;
		try
		{
			Attributes.Name attributeName = new Attributes.Name(key);
			for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet())
			{
				Object value = entry.getValue().get(attributeName);
				if (value != null && Boolean.parseBoolean(value.toString().trim()))
				{
					String name = entry.getKey();
					if (name.endsWith(".class")) name = name.substring(0, name.length() - 6);
					names.add(name.replace('/', '.'));
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			// not a valid attribute name: no entry has it
		}
		return names;
	}

	/**
	 * @return the entries of the Class-Path of the manifest of the jar, null when it has none
	 */
	public static List<String> getManifestClassPath(URL jarUrl)
	{
		try
		{
			InputStream is = jarUrl.openStream();
			try
			{
				Manifest manifest = new JarInputStream(is, false).getManifest();
				if (manifest == null) return null;
				String classPath = manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
				if (classPath == null) return null;
				List<String> entries = new ArrayList<String>();
				StringTokenizer st = new StringTokenizer(classPath);
				while (st.hasMoreTokens())
				{
					entries.add(st.nextToken());
				}
				return entries;
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException e)
		{
			Debug.error(e);
			return null;
		}
	}

	private static List<Class< ? >> findClasses(ClassLoader loader, Class< ? > type, URL url)
	{
		List<Class< ? >> result = new ArrayList<Class< ? >>();
		if ("file".equals(url.getProtocol()) && toFile(url).isDirectory())
		{
			List<String> names = new ArrayList<String>();
			collectClassNames(toFile(url), "", names);
			for (String name : names)
			{
				addIfAssignable(loader, type, name, result);
			}
			return result;
		}
		List<String> services = new ArrayList<String>();
		List<String> classes = new ArrayList<String>();
		String serviceEntry = "META-INF/services/" + type.getName();
		try
		{
			InputStream is = url.openStream();
			try
			{
				JarInputStream jar = new JarInputStream(is, false);
				JarEntry entry;
				while ((entry = jar.getNextJarEntry()) != null)
				{
					String name = entry.getName();
					if (name.equals(serviceEntry))
					{
						BufferedReader reader = new BufferedReader(new InputStreamReader(jar, StandardCharsets.UTF_8));
						String line;
						while ((line = reader.readLine()) != null)
						{
							int comment = line.indexOf('#');
							if (comment >= 0) line = line.substring(0, comment);
							line = line.trim();
							if (line.length() > 0) services.add(line);
						}
					}
					else if (name.endsWith(".class") && name.indexOf('$') < 0 && !name.startsWith("META-INF/"))
					{
						classes.add(name.substring(0, name.length() - 6).replace('/', '.'));
					}
				}
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException e)
		{
			Debug.error(e);
			return result;
		}
		for (String name : services.size() > 0 ? services : classes)
		{
			addIfAssignable(loader, type, name, result);
		}
		return result;
	}

	private static File toFile(URL url)
	{
		try
		{
			return new File(url.toURI());
		}
		catch (URISyntaxException | IllegalArgumentException e)
		{
			return new File(url.getPath());
		}
	}

	private static void addIfAssignable(ClassLoader loader, Class< ? > type, String name, List<Class< ? >> result)
	{
		try
		{
			Class< ? > cls = Class.forName(name, false, loader);
			int mod = cls.getModifiers();
			if (type.isAssignableFrom(cls) && Modifier.isPublic(mod) && !Modifier.isAbstract(mod) && !cls.isInterface())
			{
				result.add(cls);
			}
		}
		catch (Throwable t)
		{
			// a class that can not be loaded (missing dependency) is no extension
		}
	}
}
