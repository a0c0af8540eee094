package com.pritalia.j2db.server.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.IBeanManagerInternal;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IServiceRegistry;
import com.pritalia.j2db.server.shared.IWebClientSessionFactory;
import com.pritalia.j2db.server.starter.ServerStarterUtils;
import com.pritalia.j2db.util.LocalRegistry;
import com.pritalia.j2db.util.Settings;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/**
 * The server's bean manager (ExtensionBeanManager, the role of 010's ExtensionManager / ClientBeanManager): bean jars and loose
 * bean classes of a beans folder are loaded through its own class loader, and instances are created from them.
 */
public class BeanFolderLoadingTest
{
	public static class JarBean extends Applet
	{
	}

	public static class JarPart
	{
		@Override
		public String toString()
		{
			return "p010 bean";
		}
	}

	@Test
	public void loadsBeansFromFolderAndCreatesInstances() throws Exception
	{
		File dir = Files.createTempDirectory("p010_beans").toFile();
		ClassLoader own = getClass().getClassLoader();
		// a bean jar: an Applet bean named in its service list
		String jarEntry = JarBean.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, "p010_bean.jar")));
			InputStream in = own.getResourceAsStream(jarEntry))
		{
			out.putNextEntry(new JarEntry(jarEntry));
			in.transferTo(out);
			String partEntry = JarPart.class.getName().replace('.', '/') + ".class";
			out.putNextEntry(new JarEntry(partEntry));
			own.getResourceAsStream(partEntry).transferTo(out);
			out.putNextEntry(new JarEntry("META-INF/services/" + Applet.class.getName()));
			out.write((JarBean.class.getName() + "\n").getBytes("UTF-8"));
		}
		// a loose bean class in the folder
		String loose = BeanFolderLooseBean.class.getName().replace('.', '/') + ".class";
		File looseFile = new File(dir, loose);
		looseFile.getParentFile().mkdirs();
		try (InputStream in = own.getResourceAsStream(loose))
		{
			Files.copy(in, looseFile.toPath());
		}

		// the parent is the platform loader, so the beans can only come from the folder
		ExtensionBeanManager beans = new ExtensionBeanManager(ClassLoader.getPlatformClassLoader(), dir.getPath());
		beans.init();
		List<String> names = Arrays.stream(beans.getAllBeanClasses()).map(Class::getName).sorted().toList();
		assertEquals(Arrays.asList(JarBean.class.getName(), BeanFolderLooseBean.class.getName()), names);

		Object bean = beans.createInstance(JarPart.class.getName());
		assertEquals(JarPart.class.getName(), bean.getClass().getName());
		assertNotSame(JarPart.class, bean.getClass());
		assertEquals("p010 bean", bean.toString());
		assertTrue(beans.findBeanClass(JarBean.class.getName()).getClassLoader() != own);
		beans.dispose();
	}

	@Test
	public void runningServerHandsOutItsBeanManager() throws Exception
	{
		// the start as ApplicationServerStartTest makes it; then the server's bean manager, as its start pages ask for it
		Settings settings = Settings.getInstance();
		settings.loadFromFile(new File(ServerStarterUtils.getPritaliaApplicationServerDirectory(settings), Settings.FILE_NAME));
		ApplicationServerRegistry.setServiceRegistry(new LocalRegistry());
		IServiceRegistry registry = ApplicationServerRegistry.getServiceRegistry();
		registry.registerService(IWebClientSessionFactory.class, new WebClientSessionFactory());
		ApplicationServerStarter starter = new ApplicationServerStarter(settings, registry);
		starter.setAppServerStartup(true);
		starter.init();
		ServerManager serverManager = (ServerManager)registry.getService(IServerManagerInternal.class);
		serverManager.createNewServer("", "postgres", "", "jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", null, null, true, true, null);
		starter.startRMIServer();
		try
		{
			starter.start();
		}
		catch (RuntimeException stopped)
		{
			// the start stops at the web server's port (hidden configuration file name, README "Hidden strings")
		}

		IBeanManagerInternal beans = ApplicationServerRegistry.get().getBeanManager();
		assertTrue(beans instanceof ExtensionBeanManager);
		assertSame(beans, ApplicationServerRegistry.get().getBeanManager());
		// the beans folder's name is a hidden string, read as absent: no folder is walked, no bean class loaded
		assertNull(beans.getBeansDir());
		assertEquals(0, beans.getAllBeanClasses().length);
		assertEquals(String.class, beans.createInstance(String.class.getName()).getClass());
	}
}

class BeanFolderLooseBean
{
}
