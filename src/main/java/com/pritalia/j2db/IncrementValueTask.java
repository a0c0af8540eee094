/*
 * Sets the client's progress bar to one past the stored count when run, so count 4 shows 5.
 */
package com.pritalia.j2db;

class IncrementValueTask implements Runnable
{
	final int value;
	final J2DBClient counter;

	IncrementValueTask(J2DBClient j2dbClient, int count)
	{
		counter = j2dbClient;
		value = count;
	}

	public void run()
	{
		J2DBClient.getProgressBar(counter).setValue(value + 1);
	}
}
