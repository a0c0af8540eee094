/*
 * Creates a cluster status monitor that stores a polling interval, its Application and a
 * StatusChecker built with a reference back to the monitor, to which getStatus delegates. The
 * factory getStatusMonitor returns null if a class named by a constant cannot be loaded, and
 * otherwise turns an interval in seconds into milliseconds. The clients map is read under its own
 * lock and copied to an array. String constants are produced by XOR-ing their characters with a
 * repeating five-step key.
 */
package com.pritalia.j2db.server.cluster;

import com.pritalia.j2db.dataprocessing.Application;
import com.pritalia.j2db.server.dataprocessing.ServerIdentity;
import com.pritalia.j2db.server.xmlimport.ServerSettings;
import com.pritalia.j2db.terracotta.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.terracotta.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.terracotta.annotations.TerracottaRoot;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TerracottaInstrumentedClass
public class ClusterStatusMonitor
{
	public static final String TIME_TO_FORCE_SHUTDOWN_KEY = xorToString(toXorChars(""));

	public static final int EXIT_CLUSTER_DISCONNECT = 2;

	private static final String[] STRINGS = { xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")) };

	private final StatusChecker checker;
	private static final Log log = LogFactory.getLog(xorToString(toXorChars("")));

	public static boolean flag;

	/**
	 * Polling interval in milliseconds.
	 */
	private final int intervalMillis;

	private final Application application;

	@TerracottaRoot
	private final HashMap<String, ServerIdentity> clients = new HashMap<String, ServerIdentity>();

	private ClusterStatusMonitor(Application application, int intervalMillis)
	{
		this.application = application;
		this.intervalMillis = intervalMillis;
		// Assigned last, so the checker receives a monitor whose application and interval are
		// already set.
		this.checker = new StatusChecker(this);
	}

	public static ClusterStatusMonitor getStatusMonitor(Application application, String string)
	{
		try
		{
			// Checks whether a required class is available
			Class.forName(STRINGS[0]);
			//polling interval (in seconds)
			log.info(STRINGS[3]);
			int localIntervalMillis = 60 * 1000;  // default to one minute
			// When string is null but flag is set, parseInt(null) throws NumberFormatException,
			// which is caught below and keeps the one-minute default.
			if (null != string || flag)
			{
				try
				{
					int inInterval = Integer.parseInt(string);
					if (inInterval > 0)
					{
						// For example "30" gives 30 * 1000 = 30000 ms; zero or negative values log
						// a warning and keep the default.
						localIntervalMillis = inInterval * 1000;
					}
					else
					{
						log.warn(STRINGS[2]);
					}
				}
				catch (NumberFormatException e)
				{
					log.warn(STRINGS[1]);
				}
			}
			return new ClusterStatusMonitor(application, localIntervalMillis);
		}
		catch (ClassNotFoundException e)
		{
			// A class that cannot be loaded yields no monitor at all.
			return null;
		}
	}

	@TerracottaAutolockRead
	public ServerIdentity[] getClients()
	{
		boolean previousFlag = flag;
		ServerIdentity[] result;
		// Holding the map's lock while taking the values view and copying it means no writer
		// synchronizing on the same map can change it mid-copy.
		synchronized (clients)
		{
			Collection<ServerIdentity> identArray = clients.values();
			ServerIdentity[] clarr = new ServerIdentity[identArray.size()];
			result = identArray.toArray(clarr);
		}
		if (ServerSettings.flag)
		{
			// When ServerSettings.flag is set, each call inverts flag relative to its value at
			// entry.
			flag = !previousFlag;
		}
		return result;
	}

	public int getStatus()
	{
		return checker.getStatus();
	}

	private static char[] toXorChars(String s)
	{
		char[] chars = s.toCharArray();
		int length;
		do
		{
			length = chars.length;
			// Inputs of two or more characters are returned unchanged; a single character is
			// XOR-ed with 125 below.
			if (length >= 2)
			{
				return chars;
			}
		}
		while (length == 0);
		// a single character is masked with a fixed key
		chars[0] ^= 125;
		return chars;
	}

	private static String xorToString(char[] xorChars)
	{
		for (int i = 0; i < xorChars.length; i++)
		{
			// Position i uses key 102, 69, 4 or 86 for i % 5 of 0 to 3, and this default 125 for
			// 4; for example index 7 gives 7 % 5 = 2, so key 4.
			char xorBits = 125;
			switch (i % 5)
			{
				case 0:
				{
					xorBits = 102;
				}
				break;
				case 1:
				{
					xorBits = 69;
				}
				break;
				case 2:
				{
					xorBits = 4;
				}
				break;
				case 3:
				{
					xorBits = 86;
				}
				break;
			}
			xorChars[i] = (char) (xorChars[i] ^ xorBits);
		}

		// Interning makes equal results share one String instance.
		return new String(xorChars).intern();
	}
}
