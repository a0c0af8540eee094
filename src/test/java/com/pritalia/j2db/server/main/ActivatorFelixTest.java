/*
 * Starts an embedded Felix framework on throwaway storage, runs the server's Activator against its
 * bundle context, and checks that the context is kept, that a server starter and a starter
 * callback are registered as services, and that the callback is the object the application server
 * registry hands out. The finally block clears the registry and stops the framework even when an
 * assertion fails.
 */
package com.pritalia.j2db.server.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.starter.IServerStarter;
import com.pritalia.j2db.server.starter.StarterCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class ActivatorFelixTest
{
	@Test
	public void registersServerStarterAndWebServerStarterInFelix() throws Exception
	{
		File storage = Files.createTempDirectory("p009_felix").toFile();
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
		// Cleaning on first init empties any bundle cache left in the storage directory, so the
		// framework starts bare.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// the JVM-wide URL handler factory is left to the web container (Tomcat registers its own)
		config.put(FelixConstants.SERVICE_URLHANDLERS_PROP, "false");
		Felix felix = new Felix(config);
		felix.start();
		try
		{
			BundleContext context = felix.getBundleContext();
			Activator activator = new Activator();
			// The activator is started by hand, not from an installed bundle.
			activator.start(context);

			assertSame(context, Activator.getContext());
			ServiceReference starterRef = context.getServiceReference(IServerStarter.class.getName());
			assertNotNull(starterRef);
			assertTrue(context.getService(starterRef) instanceof ApplicationServerStarter);
			ServiceReference callbackRef = context.getServiceReference(StarterCallback.class.getName());
			assertNotNull(callbackRef);
			// the application server finds the web server starter through the registry the activator set
			assertSame(context.getService(callbackRef), ApplicationServerRegistry.getServiceRegistry().getService(StarterCallback.class));
			activator.stop(context);
		}
		finally
		{
			// The registry is static, so clearing it keeps later tests of this JVM from finding
			// this run's services.
			ApplicationServerRegistry.clear();
			felix.stop();
			// The wait is capped at 10000 ms; a framework still stopping after that is left
			// running.
			felix.waitForStop(10000);
		}
	}
}
