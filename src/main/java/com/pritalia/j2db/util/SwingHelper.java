package com.pritalia.j2db.util;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;

import javax.swing.Timer;

/**
 * Swing helpers.
 */
public class SwingHelper
{
	/**
	 * Lets the event queue dispatch what is pending for the given time, so a window shown or closed just before is
	 * painted. On the event thread the events are pumped by a secondary loop; on another thread it waits the time and
	 * then for the events queued before to be dispatched.
	 */
	public static void dispatchEvents(int millis)
	{
		if (EventQueue.isDispatchThread())
		{
			final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			Timer timer = new Timer(millis, e -> loop.exit());
			timer.setRepeats(false);
			timer.start();
			loop.enter();
		}
		else
		{
			try
			{
				Thread.sleep(millis);
				EventQueue.invokeAndWait(() -> {
				});
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
	}
}
