package com.pritalia.j2db.log4j;

import com.pritalia.j2db.log4j.appender.DebugConsoleAppender;
import com.pritalia.j2db.log4j.logging.IDebuggerConsole;
import com.pritalia.j2db.log4j.logging.IPritaliaLookup;
import com.pritalia.j2db.log4j.lookup.PritaliaLookup;
import com.pritalia.j2db.log4j.util.LoggingUtils;

import org.apache.logging.log4j.core.selector.BasicContextSelector;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator
{
	private IDebuggerConsole debuggerConsole;
	private IPritaliaLookup pritaliaLookup;
	private boolean debuggerConsoleExtensionPointLoaded = false;

	@Override
	public void start(BundleContext context) throws Exception
	{
		// The selector property has to be set before configureLog4j runs, because the context
		// selector is chosen when log4j initializes.
		if (System.getProperty("Log4jContextSelectorOverride") == null) // use the basic context selector unless an override is requested
		{
			System.setProperty("Log4jContextSelector", BasicContextSelector.class.getName());
		}
		LoggingUtils.configureLog4j();
		// Both suppliers are lazy, so the extension registry is only queried when an appender or
		// lookup first asks for a value, not during start.
		DebugConsoleAppender.setDebuggerConsole(() -> getDebuggerConsoleExtensionPoint());
		PritaliaLookup.setPritaliaLookup(() -> getPritaliaLookupExtensionPoint());
	}

	private IDebuggerConsole getDebuggerConsoleExtensionPoint()
	{
		// The separate flag caches a missing console as well. Without it, a null result would
		// trigger a registry lookup on every log event.
		if (!debuggerConsoleExtensionPointLoaded)
		{
			// this optional extension point may be missing
			debuggerConsoleExtensionPointLoaded = true;
			debuggerConsole = loadClassFromExtensionPoint("j2db_log4j.debuggerconsole");
		}
		return debuggerConsole;
	}

	private IPritaliaLookup getPritaliaLookupExtensionPoint()
	{
		if (pritaliaLookup == null)
		{
			// this optional extension point may be missing
			pritaliaLookup = loadClassFromExtensionPoint("j2db_log4j.servoylookup");
			// The fallback keeps pritaliaLookup non-null, so the registry is queried at most once
			// per bundle lifetime.
			if (pritaliaLookup == null)
			{
				// use dummy lookup
				pritaliaLookup = (clientId, key) -> "Extension point missing for j2db_log4j.servoylookup, no lookup for key '" + key + "'";
			}
		}
		return pritaliaLookup;
	}

	/**
	 * Returns null when there is no extension, no configuration element, or instantiation fails.
	 * The cast to T is unchecked, so a wrong class only fails at the caller.
	 */
	private static <T> T loadClassFromExtensionPoint(String extensionPoint)
	{
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint_ = registry.getExtensionPoint(extensionPoint);
		IExtension[] extensions = extensionPoint_.getExtensions();
		// only the first extension is used
		try
		{
			if (extensions != null && extensions.length > 0)
			{
				IConfigurationElement[] ce = extensions[0].getConfigurationElements();
				if (ce != null && ce.length > 0)
				{
					@SuppressWarnings("unchecked")
					T instance = (T)ce[0].createExecutableExtension("class");
					return instance;
				}
			}
			return null; // not loaded successfully
		}
		catch (CoreException e)
		{
			e.printStackTrace();
			return null; // not loaded successfully
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		// Only the console is reset, so that a restart reloads it. The cached pritaliaLookup is
		// kept.
		debuggerConsole = null;
		debuggerConsoleExtensionPointLoaded = false;
	}
}
