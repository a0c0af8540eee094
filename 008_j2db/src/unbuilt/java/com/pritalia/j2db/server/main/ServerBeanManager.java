package com.pritalia.j2db.server.main;

import com.pritalia.j2db.BeanManager;
import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.plugins.IBeanClassProvider;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.ExtendableURLClassLoader;
import com.pritalia.j2db.util.JarManager.Extension;
import com.pritalia.j2db.util.JarManager.ExtensionResource;
import com.pritalia.j2db.util.Settings;
import com.pritalia.j2db.util.Utils;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class ServerBeanManager extends BeanManager implements IBeanManagerInternal, IBeanClassProvider
{
	@SuppressWarnings("nls")
	private static final String beans_encoded[] = decode(new String[] { "svY@xdd\u00FF\u0000}yw}\u000Es\n\u0017`\r\t",
		"vzof\u0000Xqq?pi",
		"vzoQ\u0000d`\u0002-(#|ovseCoZj,(9dq`zw~jv'*{9ez,'uyusneb{}g",
		"uspK\u0001z\u007F{s\u000Blop",
		"{s{\u0000|bkhl\u007Figc>vhjjg~\b-{<j\u007F>eqtuv\u0007z\u007Fkvj9pd`L?|ehl8|{o|",
		"txqs]={vmb\u000Ezza_p\u007Fz",
		"{`vxi?{u|\u007F4{p}" });

	private final List<ExtensionResource> extensionResources = new ArrayList<ExtensionResource>();

	private final Map<String, List<ExtensionResource>> beanDefs = new HashMap<String, List<ExtensionResource>>();
	private Extension<Applet>[] beanExtensions;
	private List<String> beanClassNames;

	private final ClassLoader parentLoader;

	private final Object lock = new Object();

	private final File beansDir;

	// the strings are stored xor-masked with a rotating five value key
	private static String[] decode(String[] masked)
	{
		String[] plain = new String[masked.length];
		for (int i = 0; i < masked.length; i++)
		{
			char[] chars = masked[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 5)
				{
					case 0 :
						mask = 21;
						break;
					case 1 :
						mask = 10;
						break;
					case 2 :
						mask = 40;
						break;
					case 3 :
						mask = 46;
						break;
					default :
						mask = 118;
						break;
				}
				chars[j] = (char)(chars[j] ^ mask);
			}
			plain[i] = new String(chars).intern();
		}
		return plain;
	}

	public ServerBeanManager(ClassLoader cl, List<ExtensionResource> serverJars)
	{
		beansDir = null;
		parentLoader = cl;
		extensionResources.addAll(serverJars);
		_beansClassLoader = new ExtendableURLClassLoader(getUrls(serverJars), cl,
			beans_encoded[1]);
		init();
		for (ExtensionResource er : serverJars)
		{
			InputStream is = null;
			try
			{
				URL url = er.jarUrl;
				is = (InputStream)url.getContent(new Class[] { InputStream.class });
				if (is != null)
				{
					@SuppressWarnings("resource")
					JarInputStream jis = new JarInputStream(is, false);
					Manifest m = jis.getManifest();
					List<String> beans = getClassNamesForKey(m, beans_encoded[6]);
					if (beans.size() > 0)
					{
						er.refersToBeans = true;
						addCommonPackageToDefinitions(er, beans, beanDefs);
					}
					else
					{
						List<ExtensionResource> beanResourceList = new ArrayList<ExtensionResource>();
						beanResourceList.add(er);
						beanDefs.put("" + beanDefs.size(), beanResourceList);
					}
					jis.close();
				}
			}
			catch (IOException e)
			{
				Debug.error(e);
			}
			finally
			{
				Utils.close(is);
			}
		}
	}

	public ServerBeanManager(ClassLoader cl, String beanDir)
	{
		parentLoader = cl;
		this.beansDir = new File(beanDir);
	}

	public ServerBeanManager(ClassLoader cl)
	{
		parentLoader = cl;
		beansDir = new File(Settings.getInstance().getProperty(beans_encoded[3]) + File.separator + beans_encoded[4]);
	}

	@Override
	public File getBeansDir()
	{
		return beansDir;
	}

	private ClassLoader createBeansClassLoader()
	{
		if (_beansClassLoader == null)
		{
			try
			{
				if (extensionResources.size() == 0 && getBeansDir().isDirectory())
				{
					beanClassNames = readDir(getBeansDir(), extensionResources, extensionResources, beanDefs, false);
				}
				_beansClassLoader = new ExtendableURLClassLoader(getUrls(extensionResources), parentLoader, beans_encoded[1]); // set classpath to all jars and directories
			}
			catch (Throwable e)
			{
				Debug.error(beans_encoded[2] + e.getMessage()); // do not abort
				return null;
			}
		}
		return _beansClassLoader;
	}


	private Map<String, List<ExtensionResource>> loadBeanExtensions()
	{
		beanExtensions = getExtensions((ExtendableURLClassLoader)createBeansClassLoader(), Applet.class, extensionResources);
		addCommonPackageToDefinitions(beanExtensions, beanDefs);
		return beanDefs;
	}

	@Override
	public Map<String, List<ExtensionResource>> getLoadedBeanDefs()
	{
		synchronized (lock)
		{
			return beanDefs;
		}
	}

	public Class< ? >[] getAllBeanClasses()
	{
		synchronized (lock)
		{
			List<Class< ? >> allBeans = new ArrayList<Class< ? >>();
			for (Extension<Applet> e : beanExtensions)
			{
				allBeans.add(e.instanceClass);
			}
			if (beanClassNames != null)
			{
				for (String scriptClass : beanClassNames)
				{
					try
					{
						allBeans.add(_beansClassLoader.loadClass(scriptClass));
					}
					catch (Throwable e)
					{
						Debug.error(beans_encoded[5] + e.toString());
					}
				}
			}
			return allBeans.toArray(new Class< ? >[allBeans.size()]);
		}
	}

	public Class< ? > loadBeanClass(String c) throws ClassNotFoundException
	{
		synchronized (lock)
		{
			Class< ? > cls = null;
			if (_beansClassLoader != null)
			{
				cls = Class.forName(c, true, _beansClassLoader);
			}
			else
			{
				cls = Class.forName(c);
			}
			return cls;
		}
	}

	@Override
	public Object createInstance(String c) throws Exception
	{
		synchronized (lock)
		{
			return super.createInstance(c);
		}
	}

	@Override
	public void flushCachedItems()
	{
		super.flushCachedItems();
		beanDefs.clear();
	}

	@Override
	public void dispose()
	{
		flushCachedItems();
		if (_beansClassLoader instanceof URLClassLoader)
		{
			try
			{
				Method close = URLClassLoader.class.getMethod(beans_encoded[0], (Class< ? >[])null);
				close.invoke(_beansClassLoader, (Object[])null);
			}
			catch (Exception e)
			{
				//ignore
			}
		}
		_beansClassLoader = null;
	}

	@Override
	public void init()
	{
		synchronized (lock)
		{
			super.init();
			loadBeanExtensions();
		}
	}

}
