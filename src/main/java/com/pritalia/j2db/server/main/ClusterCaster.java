/*
 * Sends and answers small text datagrams on a multicast group at port 6776 to decide whether this
 * process holds a named lease. One instance is made lazily, and a daemon thread runs its receive
 * loop while callers on other threads call acquireLease; both sides share the leases table. A
 * lease counts as held if, after the 2.5 second wait that follows announcing it, its count is
 * still at or below the caller's limit.
 */
package com.pritalia.j2db.server.main;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Singleton that uses a multicast group to let several processes compete for a lease on a shared resource.
 */
public class ClusterCaster implements Runnable
{
	private static ClusterCaster instance;

	/**
	 * The first call creates the instance and starts the daemon thread that keeps reading packets;
	 * later calls return the same object.
	 */
	public static ClusterCaster getCaster()
	{
		if (instance == null)
		{
			instance = new ClusterCaster();
			Thread t = new Thread(instance);
			t.setDaemon(true);
			t.start();
		}
		return instance;
	}

	private Hashtable leases = null;
	private InetAddress group;
	private MulticastSocket socket;
	// encoded string table, decoded once at class load
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode("") };

	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 86;
					break;
				case 1 :
					key = 62;
					break;
				case 2 :
					key = 32;
					break;
				case 3 :
					key = 33;
					break;
				default :
					key = 51;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@SuppressWarnings("nls")
	private ClusterCaster()
	{
		// Resolution and join errors are swallowed, which can leave group or socket unset.
		leases = new Hashtable();
		try
		{
			group = InetAddress.getByName(STRINGS[1]);
		}
		catch (UnknownHostException e)
		{
		}
		try
		{
			socket = new MulticastSocket(6776);
			socket.joinGroup(group);
		}
		catch (IOException ioe)
		{
		}
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		// Blocks in receive on every pass; the loop never ends, and the daemon flag keeps it from
		// holding the JVM open.
		while (true)
		{
			handlePacket();
		}
	}

	public boolean acquireLease(String resource, int wait)
	{
		// Replaces any earlier lease entry for the same resource before announcing it.
		leases.put(resource, new Lease(wait, 0));
		broadcastLease(resource, wait);
		try
		{
			// The 2.5 second pause gives other members time to answer while the receive thread
			// updates this lease.
			Thread.sleep(2500);
		}
		catch (InterruptedException ie)
		{
		}
		return isLeaseHeld(resource, wait);
	}

	private boolean isLeaseHeld(String resource, int wait)
	{
		Lease l = (Lease)leases.get(resource);
		// Held while the count is at most wait; for example, with wait 2, two counted packets
		// still leave it held and a third does not.
		return (l != null && l.count <= wait);
	}

	@SuppressWarnings("nls")
	private void broadcastLease(String resource, int wait)
	{
		String s = STRINGS[0] + resource + "" + wait + "";
		byte[] buffer = s.getBytes();
		DatagramPacket packet;
		try
		{
			packet = new DatagramPacket(buffer, buffer.length, group, 6776);
			socket.send(packet);
		}
		catch (IOException e)
		{
		}
	}

	@SuppressWarnings("nls")
	private void handlePacket()
	{
		try
		{
			byte[] buf = new byte[1000];
			DatagramPacket recv = new DatagramPacket(buf, buf.length);
			socket.receive(recv);
			String command = null;
			String resource = null;
			String wait = null;
			// Only the first three tokens are read, and a packet missing any of them is ignored.
			StringTokenizer st = new StringTokenizer(new String(recv.getData()), "");
			if (st.hasMoreTokens())
			{
				command = st.nextToken();
			}
			if (st.hasMoreTokens())
			{
				resource = st.nextToken();
			}
			if (st.hasMoreTokens())
			{
				wait = st.nextToken();
			}
			if (command != null && resource != null && wait != null)
			{
				if (command.equals(STRINGS[3]))
				{
					Lease l = (Lease)leases.get(resource);
					// Packets naming a resource this process never asked for are dropped.
					if (l == null)
					{
						return;
					}
					// Resets this lease's count, then replies to the group with the resource and
					// the lease's string form.
					l.count = 0;

					String s = STRINGS[2] + resource + "" + l + "";
					byte[] buffer = s.getBytes();
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length, group, 6776);
					socket.send(packet);
					return;
				}
				if (command.equals(STRINGS[4]))
				{
					Lease l = (Lease)leases.get(resource);
					if (l != null)
					{
						// Each such packet raises the count that isLeaseHeld compares with the
						// wait limit.
						l.count++;
					}
				}
			}
		}
		catch (IOException e)
		{
		}
	}

}
