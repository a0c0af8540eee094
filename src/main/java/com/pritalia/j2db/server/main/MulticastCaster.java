/*
 * Exchanges text messages about named solutions over UDP multicast on port 6776. One shared
 * instance, made by getCaster, joins the group and runs receivePacket forever on a daemon thread.
 * checkAvailability resets the solution's entry, sends a request, waits 2.5 seconds while the
 * receiver thread raises the entry's count for each message of one command, and then compares the
 * count with the given number. Messages of another command zero the count of a known solution and
 * are answered on the group. The entries table is shared between the caller's thread and the
 * receiver thread.
 */
package com.pritalia.j2db.server.main;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class MulticastCaster implements Runnable
{
	private static MulticastCaster instance = null;

	private InetAddress groupAddress;
	private MulticastSocket socket;
	/**
	 * Maps solution name to CasterEntry; Hashtable methods are synchronized, so the caller's put
	 * and the receiver's get do not interleave within one call.
	 */
	private Hashtable entries = null;

	/**
	 * Joins the multicast group on port 6776.
	 */
	private MulticastCaster()
	{
		entries = new Hashtable();
		try
		{
			// An unresolvable name leaves groupAddress null; the exception is ignored.
			groupAddress = InetAddress.getByName(multicastNames[3]);
		}
		catch (UnknownHostException ex)
		{
		}
		try
		{
			socket = new MulticastSocket(6776);
			socket.joinGroup(groupAddress);
		}
		catch (IOException ex)
		{
		}
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		while (true)
		{
			receivePacket();
		}
	}

	public static MulticastCaster getCaster()
	{
		if (instance == null)
		{
			instance = new MulticastCaster();
			Thread casterThread = new Thread(instance);
			// Daemon, so the endless receive loop does not keep the JVM running.
			casterThread.setDaemon(true);
			casterThread.start();
		}
		return instance;
	}

	/**
	 * Check if the count of instances for this solution is lesser then or equal to the asked number
	 */
	public boolean checkAvailability(String solutionName, int number)
	{
		// The entry is reset before sending, so only messages counted during the following wait
		// affect the result.
		entries.put(solutionName, new CasterEntry(number, 0));
		sendRequest(solutionName, number);
		try
		{
			// An interrupt ends the wait early and the count at that moment is used.
			Thread.sleep(2500);
		}
		catch (InterruptedException e)
		{
		}
		return isReady(solutionName, number);
	}

	private boolean isReady(String solutionName, int number)
	{
		CasterEntry ce = (CasterEntry)entries.get(solutionName);
		// With number 2, counts 0, 1 and 2 pass and 3 fails; a solution without an entry fails.
		if (ce == null || ce.count > number)
		{
			return false;
		}
		return true;
	}

	private void sendRequest(String solutionName, int number)
	{
		String theMessage = multicastNames[4] + solutionName + "" + Integer.toString(number) + "";
		// Encoded with the platform default charset, as is the decoding in receivePacket.
		byte[] mess = new String(theMessage).getBytes();
		DatagramPacket messageOut = null;
		try
		{
			messageOut = new DatagramPacket(mess, mess.length, groupAddress, 6776);
			socket.send(messageOut);
		}
		catch (IOException ex)
		{
		}
	}

	private void receivePacket()
	{
		try
		{
			// Datagrams longer than 1000 bytes are cut to the buffer length.
			byte[] buffer = new byte[1000];
			DatagramPacket messageIn;

			messageIn = new DatagramPacket(buffer, buffer.length);
			socket.receive(messageIn);

			String command = null;
			String solutionName = null;
			String number = null;

			StringTokenizer st = new StringTokenizer(new String(messageIn.getData()), "");
			if (st.hasMoreTokens())
			{
				command = st.nextToken();
			}
			if (st.hasMoreTokens())
			{
				solutionName = st.nextToken();
			}
			if (st.hasMoreTokens())
			{
				number = st.nextToken();
			}

			// Messages with fewer than three tokens are ignored.
			if (command != null && solutionName != null && number != null)
			{
				if (command.equals(multicastNames[1]))
				{
					// Only solutions with an entry here are answered; the count is zeroed and the
					// entry's text form is sent back to the group.
					CasterEntry ce = (CasterEntry)entries.get(solutionName);
					if (ce == null)
					{
						return;
					}
					ce.count = 0;
					String theMessage = multicastNames[2] + solutionName + "" + ce + "";
					byte[] mess = new String(theMessage).getBytes();
					DatagramPacket messageOut;

					messageOut = new DatagramPacket(mess, mess.length, groupAddress, 6776);
					socket.send(messageOut);
				}
				else if (command.equals(multicastNames[0]))
				{
					CasterEntry ce = (CasterEntry)entries.get(solutionName);
					if (ce != null)
					{
						// Counts arriving for a solution without an entry are dropped.
						ce.count++;
					}
				}
			}
		}
		catch (IOException ex)
		{
		}
	}

	private static final String[] multicastNames;
	static
	{
		String[] encoded = new String[] { "", "", "", "", "" };
		multicastNames = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			multicastNames[i] = decode(encoded[i]);
		}
	}

	/**
	 * Reverses the XOR masking of a string constant.
	 */
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			// Position modulo 5 picks one of 51, 75, 84, 107 or 116 to XOR into each char;
			// position 8 uses 107.
			switch (i % 5)
			{
				case 0 :
					mask = 51;
					break;
				case 1 :
					mask = 75;
					break;
				case 2 :
					mask = 84;
					break;
				case 3 :
					mask = 107;
					break;
				default :
					mask = 116;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
