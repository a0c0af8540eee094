package com.pritalia.j2db;

class IncrementValueTask implements Runnable
{
	final int value;
	final ValueHolderOwner counter;

	IncrementValueTask(ValueHolderOwner j2dbClient, int count)
	{
		counter = j2dbClient;
		value = count;
	}

	public void run()
	{
		ValueHolderOwner.getValueHolder(counter).setValue(value + 1);
	}
}
