/*
 * Log4j plugin resolving ${pritalia:key}. It takes the client id from the event's context data, or
 * from the current thread's context when there is no event. It passes that id and the key to the
 * IPritaliaLookup from the supplier set by setPritaliaLookup, and gives null while no supplier or
 * lookup is there.
 */
package com.pritalia.j2db.log4j.lookup;

import com.pritalia.j2db.log4j.logging.IPritaliaLookup;

import java.util.function.Supplier;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.StrLookup;

/**
 * Log4j lookup ${pritalia:key}: asks the lookup that the Activator supplies, for the client id of the logging thread.
 */
@Plugin(name = "pritalia", category = StrLookup.CATEGORY)
public class PritaliaLookup implements StrLookup
{
	public static final String CLIENT_ID = "clientid";

	/**
	 * The static supplier is shared by all plugin instances and is asked again on every lookup.
	 */
	private static Supplier<IPritaliaLookup> pritaliaLookup;

	public static void setPritaliaLookup(Supplier<IPritaliaLookup> pritaliaLookup)
	{
		PritaliaLookup.pritaliaLookup = pritaliaLookup;
	}

	public String lookup(String key)
	{
		return lookup(ThreadContext.get(CLIENT_ID), key);
	}

	public String lookup(LogEvent event, String key)
	{
		// The event's own context data is used when there is an event, so the client id is the one
		// recorded with the event rather than the one of the current thread.
		return lookup(event != null ? event.getContextData().<String> getValue(CLIENT_ID) : ThreadContext.get(CLIENT_ID), key);
	}

	private static String lookup(String clientId, String key)
	{
		IPritaliaLookup lookup = pritaliaLookup != null ? pritaliaLookup.get() : null;
		return lookup != null ? lookup.lookup(clientId, key) : null;
	}
}
