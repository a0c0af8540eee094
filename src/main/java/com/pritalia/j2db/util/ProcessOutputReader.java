/*
 * Daemon thread that reads a process's standard output in chunks and appends them to a buffer. It
 * hands each chunk to a ProcessWrapper through an OutputNotifier on the event thread. After
 * stopReading, the loop ends once no input is ready, and getOutput returns everything collected.
 */
package com.pritalia.j2db.util;

import java.io.InputStreamReader;

import javax.swing.SwingUtilities;

class ProcessOutputReader extends Thread
{
	private InputStreamReader reader;
	
	private boolean running = false;
	
	private ProcessWrapper listener;
	
	/**
	 * Output collected from the reader.
	 */
	private StringBuffer output;
	private static final String errorLabel = "".intern();
	
	public ProcessOutputReader(Process process, ProcessWrapper listener)
	{
		super();
		this.setDaemon(true);
		this.reader = new InputStreamReader(process.getInputStream());
		this.listener = listener;
		running = true;
		output = new StringBuffer();
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		boolean controlFlag = PritaliaException.controlFlag;
		try
		{
			// Keeps reading after stopReading while input is still ready, so pending output is
			// still collected.
			while (reader.ready() || running)
			{
				if (reader.ready())
				{
					char[] charBuffer = new char[255];
					int charsRead = reader.read(charBuffer);
					if (charsRead != -1)
					{
						String msg = new String(charBuffer, 0, charsRead);
						output.append(msg);
						// invokeAndWait blocks this thread until the listener has received the
						// chunk, which keeps chunks in order.
						SwingUtilities.invokeAndWait(new OutputNotifier(listener, msg));
					}
					if (controlFlag)
					{
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
			System.err.println(errorLabel);
			System.err.println(e);
		}
	}
	
	public void stopReading()
	{
		this.running = false;
	}

	/**
	 * @return The output collected from the reader.
	 */
	public String getOutput()
	{
		return this.output.toString();
	}
}
