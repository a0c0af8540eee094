/*
 * Log4j appender plugin that forwards each formatted event to a debugger console obtained through
 * a static supplier set by setDebuggerConsole. The configuration must supply a layout. Events are
 * dropped while no supplier is set or while the supplier yields null.
 */
package com.pritalia.j2db.log4j.appender;

import com.pritalia.j2db.log4j.logging.IDebuggerConsole;

import java.io.Serializable;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;

@Plugin(name = DebugConsoleAppender.PLUGIN_NAME, category = "Core", elementType = "appender", printObject = true)
public class DebugConsoleAppender extends AbstractAppender
{
	public static final String PLUGIN_NAME = "DebugConsole";

	/**
	 * Static, so all instances share one supplier; it is queried on every append, so the console
	 * can appear or vanish without the appender being rebuilt.
	 */
	private static Supplier<IDebuggerConsole> debuggerConsole;

	@PluginFactory
	public static DebugConsoleAppender createAppender(
		@Required(message = "No layout provided for DebugConsoleAppender") @PluginElement("Layout") Layout<? extends Serializable> layout,
		@PluginAttribute("name") String name,
		@PluginAttribute(value = "ignoreExceptions", defaultBoolean = false) boolean ignoreExceptions)
	{
		return new DebugConsoleAppender(name, layout, ignoreExceptions);
	}

	private DebugConsoleAppender(String name, Layout<? extends Serializable> layout, boolean ignoreExceptions)
	{
		// No filter is attached; null is passed in its place.
		super(name, null, layout, ignoreExceptions);
	}

	@Override
	public void append(final LogEvent event)
	{
		if (debuggerConsole != null && debuggerConsole.get() != null)
		{
			// The flag is true for INFO and more severe levels such as WARN and ERROR, and false
			// for DEBUG and TRACE. The supplier is called twice per event, once in the check and
			// once here.
			debuggerConsole.get().reportToDebugger(getLayout().toSerializable(event).toString(), event.getLevel().isMoreSpecificThan(Level.INFO));
		}
	}

	public static void setDebuggerConsole(Supplier<IDebuggerConsole> debuggerConsole)
	{
		DebugConsoleAppender.debuggerConsole = debuggerConsole;
	}
}
