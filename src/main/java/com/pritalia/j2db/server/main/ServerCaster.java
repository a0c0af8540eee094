/*
 * Runs a daemon thread that listens on a multicast group at port 6776 and keeps a counter per
 * probed host. probeHost registers an entry for a host, multicasts a probe, sleeps 2.5 seconds and
 * then checks that entry. The listener thread may update the entry during that wait.
 * receiveMessage splits each datagram into a message kind, a host and an argument. One kind resets
 * the host's counter and multicasts a reply, and another kind increments it. The entries table is
 * shared between the calling thread and the listener.
 */
package com.pritalia.j2db.server.main;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ServerCaster implements Runnable
{
	private static ServerCaster instance;

	private MulticastSocket socket;
	private InetAddress group;
	/**
	 * Host name to CasterEntry; probeHost writes it on caller threads and the listener thread
	 * reads and updates it, and Hashtable synchronizes each single get or put.
	 */
	private Hashtable entries;

	private ServerCaster()
	{
		entries = new Hashtable();
		try
		{
			group = InetAddress.getByName(stringTable[0]);
		}
		catch (UnknownHostException e)
		{
		}
		try
		{
			// The same fixed port 6776 is used for listening and as the destination of every
			// packet this class sends.
			socket = new MulticastSocket(6776);
			socket.joinGroup(group);
		}
		catch (IOException e)
		{
		}
	}

	@Override
	public void run()
	{
		while (true)
			receiveMessage();
	}

	/**
	 * Creates the single instance on first use and starts its listener thread; the thread is a
	 * daemon, so it does not keep the JVM alive.
	 */
	public static ServerCaster getCaster()
	{
		if (instance == null)
		{
			instance = new ServerCaster();
			Thread th = new Thread(instance);
			th.setDaemon(true);
			th.start();
		}
		return instance;
	}

	public boolean probeHost(String host, int port)
	{
		// A fresh entry with count 0 replaces any earlier one for this host before the probe goes
		// out, so messages arriving during the sleep update this entry.
		entries.put(host, new CasterEntry(port, 0));
		sendProbe(host, port);
		try
		{
			// The result depends only on what the listener recorded within this fixed 2.5-second
			// window.
			Thread.sleep(2500);
		}
		catch (InterruptedException e)
		{
		}
		return isConfirmed(host, port);
	}

	private boolean isConfirmed(String host, int port)
	{
		CasterEntry entr = (CasterEntry)entries.get(host);
		return entr != null && entr.count <= port;
	}

	private void sendProbe(String host, int port)
	{
		String msg = new String((String)stringTable[1] + host + "" + port + ""); //$NON-NLS-1$ //$NON-NLS-2$
		byte msgData[] = msg.getBytes();
		DatagramPacket pack;
		try
		{
			pack = new DatagramPacket(msgData, msgData.length, group, 6776);
			socket.send(pack);
		}
		catch (IOException e)
		{
		}
	}

	private void receiveMessage()
	{
		try
		{
			// Receive cuts off any datagram longer than 1000 bytes.
			byte msgData[] = new byte[1000];
			DatagramPacket pack = new DatagramPacket(msgData, msgData.length);
			socket.receive(pack);
			String msg = new String(pack.getData());
			String which = null;
			String host = null;
			String args = null;
			StringTokenizer stk = new StringTokenizer(msg, ""); //$NON-NLS-1$
			if (stk.hasMoreTokens())
				which = stk.nextToken();
			if (stk.hasMoreTokens())
				host = stk.nextToken();
			if (stk.hasMoreTokens())
				args = stk.nextToken();
			// Datagrams with fewer than three tokens are dropped.
			if (which == null || host == null || args == null)
				return;
			if (which.equals(stringTable[3]))
			{
				CasterEntry entr = (CasterEntry)entries.get(host);
				// Hosts never registered by probeHost on this instance have no entry and are
				// ignored.
				if (entr == null)
					return;
				// The counter is reset before the reply carrying the host and the entry is
				// multicast to the group.
				entr.count = 0;
				String emsg = new String((String)stringTable[4] + host + "" + entr + ""); //$NON-NLS-1$ //$NON-NLS-2$
				byte eData[] = emsg.getBytes();
				DatagramPacket epack = new DatagramPacket(eData, eData.length, group, 6776);
				socket.send(epack);
			}
			else if (which.equals(stringTable[2]))
			{
				CasterEntry entr = (CasterEntry)entries.get(host);
				if (entr == null)
					return;
				entr.count++;
			}
		}
		catch (IOException e)
		{
		}
	}

	private static final String stringTable[];
	static
	{
		// string constants are stored XOR-encoded
		String strings[] = new String[] { "", "", "", "", "" };
		for (int n = 0; n < strings.length; n++)
		{
			char charArray[] = strings[n].toCharArray();
			for (int x = 0; x < charArray.length; x++)
			{
				char oldC = charArray[x];
				char newC;
				switch (x % 5)
				{
					case 0:
						newC = '\u0070';
						break;

					case 1:
						newC = '\u006A';
						break;

					case 2:
						newC = '\004';
						break;

					case 3:
						newC = '\u0021';
						break;

					default:
						newC = 'd';
						break;
				}
				charArray[x] = (char)(oldC ^ newC);
			}
			strings[n] = new String(charArray).intern();
		}
		stringTable = strings;
		// The singleton is cleared here, so the first getCaster call creates it and starts the
		// listener.
		instance = null;
	}
}
