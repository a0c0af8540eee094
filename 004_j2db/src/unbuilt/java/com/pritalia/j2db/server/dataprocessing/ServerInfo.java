/*
 * Gives each server object a random id that no other live object holds, and records the local host
 * name and address plus the interface addresses that are not excluded. The constructor does all
 * the work: it reserves the id under the static set's monitor, then walks the network interfaces.
 * cleanupServer releases an id so it can be issued again. The address array is written and read
 * under a per-instance lock, while the other fields are set once and read without locking.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.terracotta.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.terracotta.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.terracotta.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.terracotta.annotations.TerracottaRoot;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;

@TerracottaInstrumentedClass
public class ServerInfo
{
	private String serverId;
	private String hostAddress;
	private String hostName;
	private int serverNumber;
	/**
	 * Pairs of {host name, host address}, one per kept interface address; stays null if a lookup
	 * in the constructor throws.
	 */
	private String[][] addresses;
	private final Object lock;
	/**
	 * Ids handed out and not yet released, guarded by synchronizing on the set itself in both the
	 * constructor and cleanupServer.
	 */
	@TerracottaRoot
	private static HashSet<String> existingServerIds;

	// host name and address that are left out of the collected addresses
	private static final String EXCLUDED_HOST_NAME = decode("");
	private static final String EXCLUDED_HOST_ADDRESS = decode("");

	static
	{
		existingServerIds = new HashSet<String>();
	}

	/**
	 * Returns the input with each char XORed by a key chosen from five values by its index modulo
	 * 5, interned so equal results share one instance.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 71;
					break;
				case 1 :
					key = 60;
					break;
				case 2 :
					key = 92;
					break;
				case 3 :
					key = 30;
					break;
				default :
					key = 66;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@TerracottaAutolockWrite
	public ServerInfo()
	{
		lock = new Object();
		// Draws random UUIDs until one is absent from the set, then reserves it; holding the
		// monitor across the check and the add keeps two constructors from taking the same id.
		synchronized (existingServerIds)
		{
			do
			{
				serverId = UUID.randomUUID().toString();
			}
			while (existingServerIds.contains(serverId));
			existingServerIds.add(serverId);
		}
		try
		{
			ArrayList<String[]> list = new ArrayList<String[]>();
			int addressCount = 0;
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements())
			{
				Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
				while (inetAddresses.hasMoreElements())
				{
					InetAddress address = inetAddresses.nextElement();
					addressCount++;
					// An address is kept only if its host name and its host address both differ
					// from the matching excluded value; getHostName may perform a reverse lookup.
					if (!EXCLUDED_HOST_NAME.equals(address.getHostName()) && !EXCLUDED_HOST_ADDRESS.equals(address.getHostAddress()))
					{
						list.add(new String[] { address.getHostName(), address.getHostAddress() });
					}
				}
			}
			// The host name and address come from the local-host lookup, separately from the
			// interface list.
			InetAddress localHost = InetAddress.getLocalHost();
			hostName = localHost.getHostName();
			hostAddress = localHost.getHostAddress();
			synchronized (lock)
			{
				addresses = list.toArray(new String[list.size()][2]);
			}
		}
		catch (UnknownHostException e)
		{
			// On either failure the exception is only logged, fields not yet assigned stay null,
			// and the object is still created.
			Debug.log(e);
		}
		catch (SocketException e)
		{
			Debug.log(e);
		}
	}

	@TerracottaAutolockRead
	public String[][] getAddresses()
	{
		synchronized (lock)
		{
			String[][] current = addresses;
			for (int i = 0; i < current.length; i++)
			{
				String[] entry = current[i];
				if (entry[0] != entry[1])
				{
				}
			}
			return addresses;
		}
	}

	public String getServerId()
	{
		return serverId;
	}

	public String getHostAddress()
	{
		return hostAddress;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setServerNumber(int number)
	{
		serverNumber = number;
	}

	public int getServerNumber()
	{
		return serverNumber;
	}

	/**
	 * Releases an id so a later constructor may reuse it; removing an id that is not in the set
	 * changes nothing.
	 */
	@TerracottaAutolockWrite
	public static void cleanupServer(String id)
	{
		synchronized (existingServerIds)
		{
			existingServerIds.remove(id);
		}
	}

	@Override
	public String toString()
	{
		// String.valueOf and StringBuilder.append both render a null host name or address as the
		// text "null" rather than throwing.
		return new StringBuilder(String.valueOf(hostName)).append("").append(hostAddress).append("").toString();
	}
}
