package com.pritalia.j2db.util;

/**
 * Reads a content on a thread of its own; the one who needs it waits for it.
 */
public abstract class ContentTask implements Runnable
{
	private Object content;
	private Exception error;
	private boolean done;

	public abstract Object readContent() throws Exception;

	public void run()
	{
		Object read = null;
		Exception failure = null;
		try
		{
			read = readContent();
		}
		catch (Exception e)
		{
			failure = e;
		}
		synchronized (this)
		{
			content = read;
			error = failure;
			done = true;
			notifyAll();
		}
	}

	/**
	 * Starts the reading on a daemon thread.
	 */
	public ContentTask start()
	{
		Thread thread = new Thread(this, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/**
	 * @return the content, once read; the reading's error is thrown
	 */
	public synchronized Object getContent() throws Exception
	{
		while (!done)
			wait();
		if (error != null) throw error;
		return content;
	}
}
