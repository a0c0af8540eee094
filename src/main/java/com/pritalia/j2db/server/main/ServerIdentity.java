/*
 * Gives the server process one identity: getInstance builds it on first call, drawing a random id
 * that is also recorded in the static set of known server ids, and reading the local host name and
 * address. For each up, non-loopback interface that has a hardware address, it adds one entry per
 * bound address. Port and status are set later by callers, and cleanupServer takes an id out of
 * the shared set again. Lookup failures are logged: they leave host name and address null, or
 * leave the interface list holding what was collected before the failure.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton identity of this server: a random id plus host and network interface details.
 * 
 */
@TerracottaInstrumentedClass
public final class ServerIdentity
{
	private final String serverId;

	private String hostName;
	private String hostAddress;
	// host name, host address and mac address of the up, non-loopback interfaces
	private List<String[]> interfaces;
	private int port;
	private int status;

	private final Object lock;

	@TerracottaRoot
	private static HashSet<String> existingServerIds = new HashSet<>();

	@TerracottaAutolockWrite
	private ServerIdentity()
	{
		lock = new Object();
		// The id is drawn and added while holding the set's monitor, the same one cleanupServer
		// locks, so adds and removes on the shared set do not interleave.
		synchronized (existingServerIds)
		{
			this.serverId = UUID.randomUUID().toString();
			existingServerIds.add(serverId);
		}

		try
		{
			// If the local host cannot be resolved, host name and address stay null and
			// construction goes on to the interfaces.
			InetAddress ip = InetAddress.getLocalHost();
			hostName = ip.getHostName();
			hostAddress = ip.getHostAddress();
		}
		catch (UnknownHostException e)
		{
			Debug.log(e);
		}

		List<String[]> tmpInterfaces = new ArrayList<>();
		try
		{
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			if (nets != null)
			{
				while (nets.hasMoreElements())
				{
					NetworkInterface ni = nets.nextElement();
					if (ni.isUp() && !ni.isLoopback())
					{
						// An interface with a null or empty hardware address is skipped entirely,
						// so none of its addresses are listed.
						byte[] mac = ni.getHardwareAddress();
						if (mac == null || mac.length == 0)
						{
							continue;
						}
						StringBuilder macAddress = new StringBuilder();
						for (int i = 0; i < mac.length; i++)
						{
							macAddress.append(String.format(byteFormat, Byte.valueOf(mac[i]), (i < mac.length - 1) ? "" : "")); //$NON-NLS-1$ //$NON-NLS-2$

						}

						// One entry per address of the interface, all with the same hardware
						// address text; an interface with two addresses gives two entries.
						Enumeration<InetAddress> ias = ni.getInetAddresses();
						while (ias.hasMoreElements())
						{
							InetAddress ia = ias.nextElement();
							tmpInterfaces.add(new String[] { ia.getHostName(), ia.getHostAddress(), macAddress.toString() });
						}
					}
				}
			}
		}
		catch (SocketException e)
		{
			Debug.log(e);
		}
		catch (Throwable t)
		{
			Debug.error(t);
		}

		finally
		{
			// Assigned in finally under the lock, so the list is set even after an error, and
			// getInterfaces reads it under the same lock.
			synchronized (lock)
			{
				interfaces = tmpInterfaces;
			}
		}
	}

	@TerracottaAutolockRead
	public List<String[]> getInterfaces()
	{
		// Returns the list object built at construction, not a copy, read under the lock that
		// published it.
		synchronized (lock)
		{
			for (String[] interfaceInfo : interfaces)
			{
				if (interfaceInfo[0] != interfaceInfo[1])
				{
					return interfaces;
				}
			}
			return interfaces;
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

	/**
	 * Package-private, so only code in this package sets the port; until then it is 0.
	 */
	void setPort(int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	private static ServerIdentity meMyselfAndI;

	/**
	 * @return instance
	 */
	public static ServerIdentity getInstance()
	{
		// Created on the first call; later calls return the same instance, whose id stays in the
		// shared set until cleanupServer removes it.
		if (meMyselfAndI == null)
		{
			meMyselfAndI = new ServerIdentity();
		}
		return meMyselfAndI;
	}

	@TerracottaAutolockWrite
	public static void cleanupServer(String serverId)
	{
		// Removing an id that is not in the set leaves the set unchanged.
		synchronized (existingServerIds)
		{
			existingServerIds.remove(serverId);
		}
	}

	// format for one mac address byte, stored XOR-encoded
	private final static String byteFormat = decode("");

	/**
	 * Each character is XORed with a key chosen by its position modulo 5, so the keys repeat every
	 * five characters; the result is interned.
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
					key = 20;
					break;
				case 1 :
					key = 93;
					break;
				case 2 :
					key = 122;
					break;
				case 3 :
					key = 47;
					break;
				default :
					key = 119;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Host name followed by host address; a part reads as the text null when the local host
		// lookup failed.
		return hostName + "" + hostAddress + ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
