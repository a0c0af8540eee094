/*
 * Describes one server instance by a random id that is unique among live instances, the local
 * host's name and address, and a name/address list for the machine's network interface addresses.
 * The constructor does all the work: it claims an id in a static set shared by all instances, then
 * walks the interfaces and resolves the local host. cleanupServer gives an id back to that set.
 * addressLock guards the addresses array, while the status field is set and read without locking.
 */
package com.pritalia.j2db.server.dataprocessing;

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

/**
 * Identifies a server instance: a unique server id, the local host name and address, and the addresses of all
 * network interfaces.
 */
@TerracottaInstrumentedClass
public class ServerInfo
{
	private String serverId;
	private String hostAddress;
	private String hostName;
	private int status;
	public static int accessCount;
	
	private String[][] addresses;
	private static final String[] encodedStrings = new String[]{"",""};
	private final Object addressLock = new Object();
	
	@TerracottaRoot
	private static HashSet<String> existingServerIds = new HashSet<String>();
	
	@TerracottaAutolockWrite
	public ServerInfo()
	{
		synchronized (existingServerIds)
		{
			// Drawing and adding under the set's lock keeps two constructors from claiming the
			// same id.
			do
			{
				serverId = UUID.randomUUID().toString();
			}
			while (existingServerIds.contains(serverId));
			existingServerIds.add(serverId);
		}
		
		try
		{
			// also get all interfaces in case the client can access multiple interfaces/ips 
			ArrayList<String[]> al = new ArrayList<String[]>();
			int count = 0;
			Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
			if (networks != null)
			{
				while (networks.hasMoreElements())
				{
					NetworkInterface network = networks.nextElement();
					Enumeration<InetAddress> nwaddresses = network.getInetAddresses();
					while (nwaddresses.hasMoreElements())
					{
						InetAddress address = nwaddresses.nextElement();
						count++;
						// An address is kept only if neither its host name nor its host address
						// equals the filter strings; kept entries are name/address pairs in
						// interface order.
						if (!encodedStrings[1].equals(address.getHostName()) &&
							!encodedStrings[0].equals(address.getHostAddress()))
						{
							al.add(new String[] { address.getHostName(), address.getHostAddress() });
						}
					}
				}
			}
			
			InetAddress localaddr = InetAddress.getLocalHost();
			hostName = localaddr.getHostName();
			hostAddress = localaddr.getHostAddress();
			synchronized (addressLock)
			{
				// The target array has exactly the list's size, so toArray fills it with the
				// collected pairs.
				addresses = al.toArray(new String[al.size()][2]);
			}
		}
		catch (UnknownHostException e)
		{
			// On either failure the exception is only logged, and fields not yet assigned,
			// addresses included, stay null.
			Debug.log(e);
		}
		catch (SocketException e)
		{
			Debug.log(e);
		}
		
	}
	
	/**
	 * @return the addresses
	 */
	@TerracottaAutolockRead
	public String[][] getAddresses()
	{
		@SuppressWarnings("unused")
		String s;
		synchronized (addressLock)
		{	
			for (String[] a : addresses)
			{
				// read every element while holding the lock
				s = a[0];
				s = a[1];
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

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}

	@TerracottaAutolockWrite
	public static void cleanupServer(String serverid)
	{
		synchronized (existingServerIds)
		{
			// Frees the id for reuse; an id not in the set is ignored.
			existingServerIds.remove(serverid);
		}
	}

	@Override
	public String toString()
	{
		// The host name and the host address are each followed by the same separator string.
		return hostName + encodedStrings[0] + hostAddress + encodedStrings[0];
	}

}
