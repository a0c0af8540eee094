package com.pritalia.j2db.util;

/**
 * Hands a piece of a program's output to its wrapper, on the Swing thread.
 */
class OutputNotifier implements Runnable
{
	private final ProcessWrapper listener;
	private final String text;

	OutputNotifier(ProcessWrapper listener, String text)
	{
		this.listener = listener;
		this.text = text;
	}

	public void run()
	{
		listener.outputReceived(text);
	}
}
