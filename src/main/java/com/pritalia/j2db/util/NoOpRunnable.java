/*
 * Runnable that holds a SchedulingThreadPool reference; its run does nothing.
 */
package com.pritalia.j2db.util;

class NoOpRunnable implements Runnable
	{
		final SchedulingThreadPool outer;
		NoOpRunnable(final SchedulingThreadPool outer)
		{
		    this.outer=outer;
		}

		public void run()
		{
		}
	}
