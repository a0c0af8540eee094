package com.pritalia.j2db.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * This is a thread that reads lines from the wrapper's input stream and pumps them
 * into the input of a process.
 *
 */
class ProcessOutputPump extends Thread
{
	private BufferedReader reader;
	private PrintWriter writer;
	private static final String message;
	
	private boolean running;
	
	static 
	{
		char[] ab = "".toCharArray();
		int tb = ab.length;
		int j = 0;
		// every character is xor-ed with a repeating five-value key
		while (j < tb)
		{
			ab[j] ^= (j % 5 == 0 ? 11 : j % 5 == 1 ? 69 : j % 5 == 2 ? 60 : j % 5 == 3 ? 86 : 72);
			j++;
		}
		message = new String(ab).intern();
	}

	/**
	 * Constructor for ProcessOutputPump.
	 */
	public ProcessOutputPump(Process p, ProcessWrapper wrapper)
	{
		super();
		setDaemon(true);
		
		InputStreamReader r = new InputStreamReader(wrapper.getInputStream());
		reader = new BufferedReader(r);
		BufferedOutputStream outstream = new BufferedOutputStream(p.getOutputStream());
		writer = new PrintWriter(new OutputStreamWriter(outstream), true);
		running = true;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		try
		{
			while(reader.ready() || running)
			{
				if (reader.ready())
				{
					writer.println(reader.readLine());
				}
			}
		}
		catch(IOException ioe)
		{
			System.err.println(message);
			System.err.println(ioe);
		}
	}

	public void stopReading()
	{
		running = false;
	}

}
